/*
 * Lets the user jump the picture panel to the marker last adopted and keep hot spots, each an
 * int[3] of x, y and section. The spots Vector and spotBox hold the same entries in the same
 * order, so one index names a spot in both; addSpot and the delete branch change them together.
 * archiveHotSpots stores the list as a count, then three numbers per spot.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

/** goes to the selected mark, and keeps a list of hot spots (x, y, section) to go back to */
class GoToHotSpots extends JFrame implements ActionListener
{
	ShowPicJPanel picJPanel;
	/**
	 * The index given by adoptNewMarker; it is 0 until then, which matches the first button label.
	 */
	int curMark = 0;
	JButton goMarkButton;
	JComboBox spotBox;
	java.util.Vector spots = new java.util.Vector();

	public GoToHotSpots(ShowPicJPanel picJPanel) {
		super("go to");
		this.picJPanel = picJPanel;
		WidgetMaker wmk = new WidgetMaker(this);
		getContentPane().setLayout(new GridLayout(0, 1));
		getContentPane().add(goMarkButton = wmk.makeAJButton("go to mark0"));
		getContentPane().add(wmk.makeAJButton("keep selected mark as a hot spot"));
		spotBox = new JComboBox();
		spotBox.setFont(wmk.alp);
		getContentPane().add(spotBox);
		getContentPane().add(wmk.makeAJButton("go to hot spot"));
		getContentPane().add(wmk.makeAJButton("delete hot spot"));
		setSize(200, 150);
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { setVisible(false); } });
	}

	public void adoptNewMarker(int iwh, RGBMarker mark) {
		curMark = iwh;
		// The label carries the index, so actionPerformed matches it with startsWith rather than
		// equals.
		goMarkButton.setText("go to mark"+iwh);
	}

	void addSpot(int[] xyz) {
		spots.add(xyz);
		spotBox.addItem("x="+xyz[0]+" y="+xyz[1]+" section "+xyz[2]);
		// Selecting the newest entry makes a following go to or delete act on it.
		spotBox.setSelectedIndex(spots.size()-1);
	}

	/** a count, then x, y and section of each hot spot */
	public void archiveHotSpots(ArchiveMarks disker, boolean ifWrite) {
		if (ifWrite) {
			disker.writeNum(spots.size(), " = number of hot spots");
			for (int i=0; i<spots.size(); i++) {
				int[] xyz = (int[]) spots.get(i);
				disker.writeNum(xyz[0], " = x of hot spot "+i);
				disker.writeNum(xyz[1], " = y of hot spot "+i);
				disker.writeNum(xyz[2], " = section of hot spot "+i);
			}
		}
		else {
			// Both are emptied before reading, so loaded spots are not added after old ones and
			// the indexes stay paired.
			spots.clear();
			spotBox.removeAllItems();
			int n = (int) disker.getNextFileDouble(0.);
			for (int i=0; i<n; i++) {
				int[] xyz = new int[3];
				for (int j=0; j<3; j++) xyz[j] = (int) disker.getNextFileDouble(0.);
				addSpot(xyz);
			}
		}
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		if (arg.startsWith("go to mark")) picJPanel.goToMarker(curMark);
		if (arg.equals("keep selected mark as a hot spot")) {
			double[] loc = picJPanel.marks[picJPanel.curMarker].tellAbsLoc();
			// Adding .4999 then truncating rounds a non-negative coordinate to the nearest whole
			// number, a half going down: 12.5 gives 12, 12.6 gives 13.
			addSpot(new int[] {(int)(loc[0]+.4999), (int)(loc[1]+.4999), (int)(loc[2]+.4999)});
		}
		int i = spotBox.getSelectedIndex();
		// With nothing selected, as when the list is empty, the index is -1 and going or deleting
		// does nothing.
		if (i < 0) return;
		if (arg.equals("go to hot spot")) picJPanel.gotosection(((int[]) spots.get(i))[2]);
		if (arg.equals("delete hot spot")) { spots.remove(i); spotBox.removeItemAt(i); }
	}
}
