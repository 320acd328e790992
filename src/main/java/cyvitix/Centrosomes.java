package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

/** control window for centrosomes, kept as a doubly-linked list of CrossMarks */

class Centrosomes extends JFrame implements ActionListener, WindowListener {
	ShowPicJPanel picJPanel;
	int nomwidth = 175; // nominal horizontal width of JPanel
	int nomheight = 238; // nominal vertical height of JPanel

	final static int PICK_NEAREST_CENT = 70;
	final static int MOVE_SELECTED_CENT = 71;
	final static int ADD_NEW_CENT = 72;

	boolean actOnIncomingMouseLocs = false; // signal to accept next mouse click
											// as action command; initialised
											// false so that old mouse clicks
											// get discarded
	int zero[] = new int[3];
	CrossMark rootCross = null; // root Cross Mark to initiate doubly-linked
								// list of centrosomes
	CrossMark selectedCross = null; // currently selected centrosomes from
									// linked list

	public Centrosomes(ShowPicJPanel picJPanel) {
		super("Centrosome Locator");
		this.picJPanel = picJPanel;
		int rr = 100, gg = 200, bb = 255;

		WidgetMaker wmk = new WidgetMaker(this);
		rootCross = new CrossMark(this); // root Cross Mark to initiate doubly-linked list of centrosomes
		selectedCross = rootCross; // currently selected centrosomes from linked-list

		// A single column, with one row added per button.
		getContentPane().setLayout(new GridLayout(0, 1));
		setSize(nomwidth, nomheight);

		// Each button shifts the colour by +10, -5 and -10. The last of these 14 buttons gets
		// (230, 135, 125), so all stay within 0–255.
		getContentPane().add(wmk.makeAJButton("add new centrosome at next click", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("shrink selected centrosome", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("enlarge selected centrosome", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("GoTo selected centrosome", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("select next centrosome", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("select previous centrosome", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("Select first centrosome", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("next click picks nearest cent", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("next click moves selected cent", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		
		getContentPane().add(wmk.makeAJButton("show all centrosomes", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("hide all centrosomes", rr, gg, bb));

		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("print shifts/centrosome data file", rr, gg, bb));
		
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("redraw", rr, gg, bb));
		rr += 10;
		gg -= 5;
		bb -= 10;
		getContentPane().add(wmk.makeAJButton("DELETE SELECTED CENTROSOME", rr, gg, bb));

		addWindowListener(this);
	}
	// /////////////////////////////////////////////////////////////////////

	public void windowActivated(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowClosing(WindowEvent event) {
		// Closing only hides the window, so the centrosome list survives and the window can be
		// shown again.
		setVisible(false);
	}

	public void windowClosed(WindowEvent event) {
	}

	// ///////////////////////////////////////////////////////////////////
	public void writeCentrosomeListToDisk(ArchiveMarks disker) {
		// each centrosome is written as one line like
	    // @sphere 1	41	1	3	100
		int[] xyz = new int[3];
		int radius;
		String stg;
		CrossMark cm = rootCross;
		// rootCross is an empty head node holding no centrosome, so each loop steps to next before
		// using a node.
		while (!cm.isLast()) {	//skip the root CrossMark
			cm = cm.next;
			xyz = cm.tellAbsLocation();
			// Mirrors y against 511 in place, e.g. a raw y of 100 is written as 411.
			xyz[1] = 511-xyz[1];  //NB make y-coordinate max minus raw value
			radius = cm.tellRadius();
			stg = "@sphere 1 "+xyz[0]+" "+xyz[1]+" "+xyz[2]+" "+radius;
			disker.writeAString(stg);
		}
	}
	// ///////////////////////////////////////////////////////////////////

	public void archiveCents(ArchiveMarks disker, boolean ifWrite) {
		int icent = 0; // count centrosomes
		int[] xyz = new int[3];
		double badval = 77777.7;

		if (ifWrite) {
			CrossMark cm = rootCross; // pointer to cm node for which we are
										// currently doing work; initialise with
										// root of doubly-linked list

			// write down each centrosome record
			while (!cm.isLast()) { // this is how we skip rootCross
				cm = cm.next;
				icent++;
				xyz = cm.tellAbsLocation();
				int radius = cm.tellRadius();

				disker.writeNum((double) radius, " = radius of centrosome "
						+ icent);
				disker.writeNum((double) xyz[0], " = x-coord of centrosome "
						+ icent);
				disker.writeNum((double) xyz[1], " = y-coord of centrosome "
						+ icent);
				disker.writeNum((double) xyz[2], " = z-coord of centrosome "
						+ icent);
			}

		}

		else { // try to recover centrosomes from disk

			talk("eliminating current centrosomes...");
			// Reading replaces the whole list rather than merging with it.
			deleteAllCentrosomes(); // delete all existing centrosomes

			// read down the data in the order it was written
			icent = 0;
			boolean ifgood = true;
			// Taken after deleteAllCentrosomes, so this is the new, empty head node.
			CrossMark cm = rootCross; // pointer to current CrossMark node of centrosome list -
						// initialise with rootCross
			ifgood = true;
			int radius;
			while (ifgood) {
				radius = (int) disker.getNextFileDouble(badval);
				// The stop value is compared after the int cast, so 77777.7 becomes 77777 and a
				// stored 77777 also ends reading. A radius of -7777 ends it too.
				if (radius == (int) badval || radius == -7777)
					ifgood = false;

				talk("got radius == " + radius);

				// Fields are read in the order archiveCents writes them: radius, x, y, z. If any
				// field fails, that partial record is dropped and reading stops.
				if (ifgood) {
					xyz[0] = (int) disker.getNextFileDouble(badval);
					if (xyz[0] == (int) badval)
						ifgood = false;
				}

				if (ifgood) {
					xyz[1] = (int) disker.getNextFileDouble(badval);
					if (xyz[1] == (int) badval)
						ifgood = false;
				}

				if (ifgood) {
					xyz[2] = (int) disker.getNextFileDouble(badval);
					if (xyz[2] == (int) badval)
						ifgood = false;
				}

				if (ifgood) {
					// Each record is inserted after the one before it, so the list keeps the file
					// order.
					selectedCross = cm.insertNewCrossMark(xyz, radius, this);
					// make a new object now ...
					cm = selectedCross;
					cm.appear();
					cm.tellStats();
					icent++;
				}
			}
			talk("Recovered " + icent + " centrosomes");
			// Leaves the head node selected, so no earlier node stays selected after the list is
			// rebuilt.
			selectedCross = rootCross; // should be pointless safeguard
			showAllCents();
		}
	}
	// ///////////////////////////////////////////////////////////////////

	public void drawCents(Graphics g, // object with which to perform graphics
										// context
			int xorg, int yorg) // offset of origin in window coordinates
	{
		CrossMark cm = rootCross; // pointer to current CrossMark node of centrosome list -
					// initialise with rootCross

		g.setColor(Color.green);
		while (!cm.isLast()) {
			cm = cm.next;
			cm.draw(g, xorg, yorg);
		}

		g.setColor(Color.magenta);
		// Runs even when the head node is selected, that is, when the list is empty.
		selectedCross.highlight(g, xorg, yorg);
	}

	// ///////////////////////////////////////////////////////////////////

	public void deleteAllCentrosomes() {
		// Walks to the tail, then excises nodes back toward the head until only the head is left.
		// It then replaces the head with a new empty one.
		CrossMark cm;

		// iterate down centrosomes, go to last one
		for (cm = rootCross; !cm.isLast(); cm = cm.next)
			;

		// iterate back up centrosomes, deleting as you go
		for (; !cm.isListRoot(); cm = cm.excise())
			;

		// now build a new and empty list rooted at rootCross
		rootCross = new CrossMark(this);
	}
	
	// ///////////////////////////////////////////////////////////////////
	public void hideAllCents() {
		CrossMark cm = rootCross;
		while (!cm.isLast()) { // this is how we skip rootCross
			cm = cm.next;
			cm.disappear();
		}
	}
	// ///////////////////////////////////////////////////////////////////
	public void showAllCents() {
		CrossMark cm = rootCross;
		while (!cm.isLast()) { // this is how we skip rootCross
			cm = cm.next;
			cm.appear();
		}
	}
	// ///////////////////////////////////////////////////////////////////
	private void primeMouseForCentrosomes(int whatTask) {
		// priming the mouse orders the manager to capture mouse locations

		actOnIncomingMouseLocs = true; // now if mouse news arrives, we want to act upon it immediately

		if (picJPanel != null) {
			picJPanel.primeMouseForTask(whatTask, this);
			picJPanel.parent.show(); // bring the image window back to the front
			picJPanel.requestFocus();

		}
	}

	// ///////////////////////////////////////////////////////////////////
	public CrossMark nearestCentTo(int[] xyz) {
		CrossMark cm = rootCross; // do work beginning with rootCross

		double dist = 777777.0; // silly-high distance by default
		// On an empty list the head node is returned. A centrosome 777777 or more away is never
		// picked.
		CrossMark ClosestCrossMark = cm; // safe default closest centrosome

		while (!cm.isLast()) {
			cm = cm.next;
			double dst = cm.distanceTo(xyz);
			if (dst < dist) {
				dist = dst;
				ClosestCrossMark = cm;
			}
		}

		return ClosestCrossMark;
	}

	public void processMouseClick(double[] mouseLoc, int doWhat) {

		// convert mouseLoc argument from double[] type to integer array to
		// conform to int type in CrossMark class

		talk("mouse loc came back as (" + mouseLoc[0] + ", " + mouseLoc[1]
				+ ", " + mouseLoc[2] + ")");
		// Adding 0.499 rounds to the nearest integer, except that .5 goes down: 3.6 gives 4, 3.5
		// gives 3. Negative values truncate toward zero.
		int xyz[] = { (int) (mouseLoc[0] + 0.499),
				(int) (mouseLoc[1] + 0.499), (int) (mouseLoc[2] + 0.499) };

		// The flag is cleared only in actionPerformed, so it stays set after a click is handled
		// here.
		if (actOnIncomingMouseLocs) {
			switch (doWhat) {
			case PICK_NEAREST_CENT:
				selectedCross = nearestCentTo(xyz);
				selectedCross.appear();
				reDraw();
				break;
			case MOVE_SELECTED_CENT:
				selectedCross.moveTo(xyz);
				reDraw();
				break;
			case ADD_NEW_CENT:
				// A new centrosome starts with radius 10 and goes right after the selected one, or
				// first when the head node is selected.
				selectedCross = selectedCross.insertNewCrossMark(xyz, 10, this); // insert new centrosome next to previously selected one
				selectedCross.appear();
				reDraw();
				break;
			default:
				break;
			}
		}

		else
			talk("No action taken by Centrosome Locator because mouse news arrived too late");

	}

	// ///////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent event) {
		// //////////////////////////////////////////////////////////////
		String arg = event.getActionCommand();

		// Any button press cancels a pending click task. The priming buttons below set it again.
		actOnIncomingMouseLocs = false; // ignore mouse news until the
										// mouse is primed again

		if (arg.equals("GoTo selected centrosome")) {
			if (selectedCross.isListRoot())
				talk("there is no centrosome to go to yet");
			else {
			selectedCross.appear();
			picJPanel.gotosection( selectedCross.tellAbsLocation()[2] );
			}
		}

		if (arg.equals("Select first centrosome")) {
			if (rootCross.isLast()) {
				// With no centrosomes, selection falls back to the head node.
				selectedCross = rootCross;
				talk("there are no centrosomes yet");
			} 
			else
				selectedCross = rootCross.next;
			
			selectedCross.appear();
			selectedCross.tellStats();
			reDraw();
		}

		if (arg.equals("shrink selected centrosome")) {
			selectedCross.shrink();
			reDraw();
		}
		
		if (arg.equals("enlarge selected centrosome")) {
			selectedCross.grow();
			reDraw();
		}

		if (arg.equals("select next centrosome")) {
			if (selectedCross.isLast()) {
				talk("you are at the last centrosome");
			} 
			else
				selectedCross = selectedCross.next;
			
			selectedCross.appear();
			selectedCross.tellStats();
			reDraw();
		}

		if (arg.equals("select previous centrosome")) {
			if (selectedCross.isFirst()) {
				talk("there is no previous centrosome");
			} 
			else
				selectedCross = selectedCross.prior;
			
			selectedCross.appear();
			selectedCross.tellStats();
			reDraw();

		}

		if (arg.equals("DELETE SELECTED CENTROSOME")) {
			// The selection moves to the node returned by excise.
			selectedCross = selectedCross.excise();
			selectedCross.appear();
			reDraw();
		}

		if (arg.equals("redraw")) {
			reDraw();
		}
		if (arg.equals("add new centrosome at next click")) {
			talk("add new centrosome at next mouse click");
			primeMouseForCentrosomes(ADD_NEW_CENT);
		}

		if (arg.equals("next click picks nearest cent")) {
			talk("next mouse picks nearest centrosome");
			primeMouseForCentrosomes(PICK_NEAREST_CENT);
		}

		if (arg.equals("next click moves selected cent")) {
			talk("next mouse relocates selected centrosome");
			primeMouseForCentrosomes(MOVE_SELECTED_CENT);
		}
		
		if (arg.equals("print shifts/centrosome data file")){
			ArchiveMarks disker = new ArchiveMarks();
			disker.writeCentrosomeList( this, picJPanel.curStack.Xshifts, picJPanel.curStack.Yshifts, picJPanel.curStack.Zshifts);
			disker = null;
			talk("print file with shifts/centrosome data");
		}

		if (arg.equals("hide all centrosomes")) {
			hideAllCents();
			reDraw();
		}
		if (arg.equals("show all centrosomes")) {
			showAllCents();
			reDraw();
		}

		return;
	}

	private void reDraw() {
		picJPanel.reDraw();
	}

	// //////////////////////////////////////////////////////////////////
	// ratio must be a conversion factor between the new and old
	// window size e.g. ratio=0.5 if you want the window half
	// as big as it is currently
	public void changeJPanelSize(double ratio) {
		int pwidth = getSize().width;
		int pheight = getSize().height;

		// Adding 0.4999 rounds to the nearest pixel. For example, 175 at ratio 0.5 gives 87.5,
		// which becomes 87.
		pwidth = (int) (ratio * pwidth + 0.4999);
		pheight = (int) (ratio * pheight + 0.4999);
		setSize(pwidth, pheight);
		show();
	}

	// ///////////////////////////////////////////////////////////////////

	static void talk(String stg)
	// simply for debugging
	{
		System.out.println(stg);
	}
}
