/*
 * Builds the program's main frame and routes every menu command. The constructor makes the
 * navigator, the three channel LUT windows and the colour picker, then the picture panel, which
 * receives this window, and only then the tools, each built on that panel; it hands the centrosome
 * and black-hole tools back to the panel, lays out the frame and draws the current section.
 * actionPerformed compares the command text with the labels set up in makeMenus: file commands run
 * at any time, and every other command returns early until the panel holds a stack. Tool windows
 * are placed beside the frame by showBeside, and stereo pictures registered through setHotPic
 * share colours and channel boosts with the main picture.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The main window: the navigator above the merged picture of the current section, and a menu bar
 * that offers the picture panel's commands and opens each tool window. It owns the channel LUT
 * windows, the colours, the mark windows and the tools, which reach each other through it.
 */
class ZseriesMainWindow extends JFrame implements ActionListener
{
	/**
	 * The picture panel, null only until the constructor makes it, which is why resize checks it.
	 */
	ShowPicJPanel picJPanel = null;
	SectionNavigator navigatorJPanel;
	/**
	 * Windows of the red, green and blue lookup tables, which chanLUT reaches by the indices 0, 1
	 * and 2.
	 */
	ShowLUT exhibitRedChanLUT, exhibitGreenChanLUT, exhibitBlueChanLUT;
	IfUseSqrtTransform iusqt = null;
	String aFileNameThatWorked = null;
	/**
	 * Open from a start of the click-intensity statistics until they are written, and null
	 * otherwise; writeClickStats takes null to mean they were never started.
	 */
	RandomAccessFile mouseCllickIntensityStats = null;
	boolean UseTriadFileNames = true;
	boolean ifWebStacks = false;
	int sectionType = 0;
	PickColors colorPicker = null;
	PickLeafShapes shapeJPanel;
	GoToHotSpots goJPanel;
	MoveMarksAndSections moveJPanel;
	Centrosomes centsJPanel;
	BlackHoles holesJPanel;
	Stats statsJPanel = null;
	Stereo3DReconstruction projectionsJPanel = null;
	Segmenter segmentationJPanel = null;
	writePointSpreadFile writePSF = null;
	DeconvolverPSF DPSF = null;
	Deconvolver decon = null;
	/**
	 * Stereo pictures that recolour automatically, kept in the order they became hot; the last one
	 * is the one whose boosts getBoosts returns.
	 */
	Vector hotPics = new Vector();
	/**
	 * winwidth and winheight start at 768 by 512 and are replaced by the picture size in resize.
	 */
	int xDrawOrg = 0, yDrawOrg = 0, winwidth = 768, winheight = 512;

	public ZseriesMainWindow(String redname, String greenname, String bluename) {
		super("Stax");
		navigatorJPanel = new SectionNavigator(this);
		exhibitRedChanLUT = new ShowLUT(this, 0);
		exhibitGreenChanLUT = new ShowLUT(this, 1);
		exhibitBlueChanLUT = new ShowLUT(this, 2);
		colorPicker = new PickColors(this);
		// The panel is made after the LUT windows and the colour picker and receives this window;
		// every tool below is built on the panel, so none of them can be made before it.
		picJPanel = new ShowPicJPanel(redname, greenname, bluename, this);
		moveJPanel = new MoveMarksAndSections(picJPanel);
		shapeJPanel = new PickLeafShapes(picJPanel);
		goJPanel = new GoToHotSpots(picJPanel);
		centsJPanel = new Centrosomes(picJPanel);
		holesJPanel = new BlackHoles(picJPanel);
		segmentationJPanel = new Segmenter(picJPanel);
		// The panel keeps its own references to these two tools.
		picJPanel.centsJPanel = centsJPanel;
		picJPanel.holesJPanel = holesJPanel;
		makeMenus();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("North", navigatorJPanel);
		// held at its own size, so a narrower stack leaves no old picture beside it
		JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		holder.add(picJPanel);
		getContentPane().add("Center", new JScrollPane(holder));
		picJPanel.setFocusable(true);
		// Closing the main window ends the whole program, tool windows included.
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { System.exit(0); } });
		// Sizing needs the panel and the navigator in place, and it runs before setVisible so the
		// frame first appears at the picture's size.
		resize();
		setVisible(true);
		// When the panel opened a stack, the section that BioradCanvas.curJFrame names is drawn
		// once the frame is visible, and focus then goes to the panel so its key commands reach
		// it.
		if (picJPanel.curStack != null) picJPanel.curStack.showAJFrame(BioradCanvas.curJFrame);
		picJPanel.requestFocus();
	}

	private void makeMenus() {
		WidgetMaker wmk = new WidgetMaker(this);
		// The first entry of each row is the menu title and the rest are its items;
		// actionPerformed matches these item labels exactly, so renaming one means changing its
		// test there as well, or the item does nothing.
		String[][] menus = {
			{"File", "open local .PIC files...", "open web stacks as XY sections", "open web stacks as XZ sections",
				"open web stacks as ZY sections", "show channel info pages", "tell file names",
				"split a raw .pic into raw01/02/03.pic...", "quit"},
			{"View", "go to section...", "red only", "green only", "blue only", "red off", "green off", "blue off",
				"all colors", "gray scale toggle", "16-bit data: sqrt or high byte...", "pick colors...",
				"show red LUT", "show green LUT", "show blue LUT", "key help"},
			{"Shifts", "shift all channels right", "shift all channels left", "shift all channels up",
				"shift all channels down", "shift all channels ++Z", "shift all channels --Z", "no red shift",
				"no green shift", "no blue shift", "no shifts", "merged pic shifts"},
			{"Marks", "show all marks", "hide all marks", "dock selected mark", "align selected mark",
				"align all marks", "unalign", "all marks adopt these leaf shapes", "move marks/sections window",
				"leaf shapes window", "go to / hot spots window", "save marks file...", "read marks file...",
				"save colors file...", "read colors file..."},
			{"Output", "write TIFF of the view...", "write GMO raster of the view...", "write JPEG of the view...",
				"start movie frames", "start movie frames to web file server", "stop movie",
				"start click-intensity statistics...", "write click-intensity statistics"},
			{"Tools", "Centrosome Locator", "Black Hole Locator", "Statistics panel", "Stereo 3-D reconstruction",
				"Segmentation", "Point spread function", "Deconvolver"}};
		JMenuBar bar = new JMenuBar();
		for (int m=0; m<menus.length; m++) {
			JMenu menu = new JMenu(menus[m][0]);
			menu.setFont(wmk.alp);
			for (int i=1; i<menus[m].length; i++) menu.add(wmk.makeAJMenuItem(menus[m][i]));
			bar.add(menu);
		}
		setJMenuBar(bar);
	}

	/** sizes the window to the picture, whose size ShowPicJPanel keeps in fullWidth and fullHeight */
	public void resize() {
		// The size is remembered even before the panel exists.
		winwidth = ShowPicJPanel.fullWidth;
		winheight = ShowPicJPanel.fullHeight;
		// Before the panel exists, only the remembered size is updated.
		if (picJPanel == null) return;
		picJPanel.setPreferredSize(new Dimension(winwidth, winheight));
		picJPanel.revalidate();
		// pack fits the frame to the panel's preferred size plus the navigator and the menu bar,
		// and the result is then clamped to the screen: a 2000 by 400 picture on a 1920 by 1080
		// screen gives a frame 1920 wide, and the scroll pane scrolls the rest.
		pack();
		Dimension screen = getToolkit().getScreenSize();
		setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
	}

	public void exhibitFileName(String name) { if (name != null) setTitle("Stax: "+name); }

	public void updateStackSliderPosition() {
		// Nothing moves until a stack is open; the navigator then shows the current section out of
		// the stack's NJFrames.
		if (picJPanel != null && picJPanel.curStack != null)
			navigatorJPanel.showSection(BioradCanvas.curJFrame, picJPanel.curStack.NJFrames);
	}

	public void repaintExhibitRGBChanLUTS() {
		exhibitRedChanLUT.canvas.repaint(); exhibitGreenChanLUT.canvas.repaint(); exhibitBlueChanLUT.canvas.repaint();
	}

	/**
	 * Any channel number other than 0 or 1 gives the blue window, so callers such as
	 * setNewGainCurveFit check the range first.
	 */
	ShowLUT chanLUT(int ch) { return (ch == 0) ? exhibitRedChanLUT : ((ch == 1) ? exhibitGreenChanLUT : exhibitBlueChanLUT); }

	public void setNewGainCurveFit(int ch, double concentrationMappedTo255, double[] coeffs, boolean ifPurge) {
		if (ch >= 0 && ch < 3) chanLUT(ch).setNewGainCurveFit(concentrationMappedTo255, coeffs, ifPurge);
	}

	/** sets the LUT mode of every open channel, and answers false when one of them refuses it */
	public boolean assertRawDataTransformationMode(int mode) {
		BioradFile[] files = {picJPanel.redfile, picJPanel.greenfile, picJPanel.bluefile};
		// Channels are taken in red, green, blue order. A channel with no file is skipped, as is
		// one already in the mode, so setMode runs only where a change is due. The first refusal
		// stops the loop and earlier channels keep the new mode: if red switches and green
		// refuses, red stays switched and blue is never tried.
		for (int ch=0; ch<3; ch++)
			if (files[ch] != null && chanLUT(ch).modeLUT != mode && !chanLUT(ch).setMode(mode)) return false;
		return true;
	}

	/**
	 * These hand out the colour picker's own arrays rather than copies, so a change made through
	 * them changes the picker's colours.
	 */
	public int[] getRedsColors() { return colorPicker.colors[0]; }
	public int[] getGreensColors() { return colorPicker.colors[1]; }
	public int[] getBluesColors() { return colorPicker.colors[2]; }
	public int[] getRedsCustLUT() { return colorPicker.custLUT[0]; }
	public int[] getGreensCustLUT() { return colorPicker.custLUT[1]; }
	public int[] getBluesCustLUT() { return colorPicker.custLUT[2]; }

	public void blotOutHoles(BioradStackConfig BSC, byte[] ras, int ncols, int nrows, int nsect) {
		// Without the black-hole tool, the raster is left as it is.
		if (holesJPanel != null) holesJPanel.blotOutHoles(BSC, ras, ncols, nrows, nsect);
	}

	/**
	 * A stereo picture that recolours automatically is a hot picture: while it stays one, the main
	 * picture takes its channel boosts, and a change of colours recolours it.
	 */
	public void setHotPic(StereoPairFrame spf, boolean ifAutoRecoloring) {
		// Removing first keeps a picture in the list at most once, and when it is added again it
		// moves to the end, which makes it the newest for getBoosts.
		hotPics.remove(spf);
		if (ifAutoRecoloring) hotPics.add(spf);
		// The main picture is redrawn at once because the boosts it takes may have changed.
		if (picJPanel != null && picJPanel.curStack != null) picJPanel.reallyReDraw();
	}

	/** the channel boosts of the newest hot picture, or 1 for each channel when there is none */
	public double[] getBoosts(int section) {
		// Each call builds a fresh array, so a caller may change it without affecting anything
		// else.
		if (hotPics.isEmpty()) return new double[] {1., 1., 1.};
		StereoPairFrame spf = (StereoPairFrame) hotPics.lastElement();
		return new double[] {spf.redChannelBoost, spf.greenChannelBoost, spf.blueChannelBoost};
	}

	/** redraws the picture and the hot pictures in the colours now picked */
	void recolor() {
		for (int i=0; i<hotPics.size(); i++) {
			StereoPairFrame spf = (StereoPairFrame) hotPics.get(i);
			// Each hot picture rescales its image before it repaints, so it takes up the new
			// colours; the main picture is redrawn only when a stack is open.
			spf.canvas.forceRescaleImage();
			spf.repaint();
		}
		if (picJPanel.curStack != null) picJPanel.reallyReDraw();
	}

	/** shows a tool window beside the main window the first time it is shown */
	void showBeside(java.awt.Window win) {
		// A window that is hidden and still at (0,0) is taken as never placed and goes 4 pixels to
		// the right of this frame, level with its top; a window placed before keeps its place.
		if (!win.isVisible() && win.getX() == 0 && win.getY() == 0) win.setLocation(getX()+getWidth()+4, getY());
		win.setVisible(true);
	}

	/** asks for a file name with a LOAD or SAVE dialog; null when cancelled */
	static String askForFile(java.awt.Frame owner, String prompt, int mode) {
		// The dialog is modal, so this line returns only after the choice is made; getFile is null
		// when the dialog is cancelled.
		FileDialog fd = new FileDialog(owner, prompt, mode);
		fd.setVisible(true);
		if (fd.getFile() == null) return null;
		return fd.getDirectory()+fd.getFile();
	}

	private void startClickStats() {
		String name = askForFile(this, "name of the click-intensity statistics file", FileDialog.SAVE);
		// Nothing is opened without a stack, since the clicks are counted per section of it.
		if (name == null || picJPanel.curStack == null) return;
		try {
			mouseCllickIntensityStats = new RandomAccessFile(name, "rw");
			// An existing file is truncated so the new statistics do not sit over the end of an
			// older, longer run.
			mouseCllickIntensityStats.setLength(0);
		}
		catch (IOException e) { talk("cannot open "+name+": "+e); mouseCllickIntensityStats = null; return; }
		// The panel's counts are reset only after the file has opened; on failure the field was
		// set back to null, so a later write is refused.
		picJPanel.initMouseClickIntensityStats();
		talk("click-intensity statistics go to "+name+"; each click in the picture adds to its section");
	}

	private void writeClickStats() {
		if (mouseCllickIntensityStats == null) { talk("start the click-intensity statistics first"); return; }
		// After the panel writes, the file is closed and the field cleared, so the next start
		// opens a new file.
		picJPanel.writeMouseClickIntensityStats();
		try { mouseCllickIntensityStats.close(); } catch (IOException e) { talk("closing failed: "+e); }
		mouseCllickIntensityStats = null;
	}

	private void startWebMovie() {
		try {
			// A cancelled prompt gives null and trim then throws, and a non-number throws from
			// parseInt; both land in the catch and the movie does not start, though a first number
			// read before the failure stays set.
			picJPanel.movieJFrameNum = Integer.parseInt(Tools.getString("first section of the movie", Color.green).trim());
			picJPanel.movieStopJFrame = Integer.parseInt(Tools.getString("last section of the movie", Color.green).trim());
		}
		catch (Exception e) { talk("no section range given: "+e); return; }
		// The plain movie command clears this flag, so each movie start decides where its frames
		// go.
		picJPanel.ifWriteWebfiles = true;
		picJPanel.start();
	}

	public void actionPerformed(ActionEvent event) {
		// Every branch below is tested in turn with no else, and a command runs only the branch
		// whose label it carries.
		String arg = event.getActionCommand();
		ShowPicJPanel p = picJPanel;
		if (arg.equals("open local .PIC files...")) {
			// Three dialogs ask in red, green, blue order, and a cancel leaves that channel out.
			String r = askForFile(this, "red channel's .PIC file (cancel for none)", FileDialog.LOAD);
			String g = askForFile(this, "green channel's .PIC file (cancel for none)", FileDialog.LOAD);
			String b = askForFile(this, "blue channel's .PIC file (cancel for none)", FileDialog.LOAD);
			// a channel left out is named "", which getNewStacks leaves empty
			p.getNewStacks(r == null ? "" : r, g == null ? "" : g, b == null ? "" : b, navigatorJPanel, 0, null);
		}
		// These labels are built as "open web stacks as " plus a name from
		// SectionNavigator.sectionTypeNames, so the File menu labels must equal them; t is also
		// the section type passed on.
		for (int t=0; t<3; t++)
			if (arg.equals("open web stacks as "+SectionNavigator.sectionTypeNames[t]))
				p.getNewStacks(navigatorJPanel, t, aFileNameThatWorked);
		if (arg.equals("show channel info pages")) {
			// Each channel's page is written with its own index, 0, 1 or 2.
			if (p.redfile != null) p.redfile.writeTrailerToHTMLFile(0);
			if (p.greenfile != null) p.greenfile.writeTrailerToHTMLFile(1);
			if (p.bluefile != null) p.bluefile.writeTrailerToHTMLFile(2);
		}
		if (arg.equals("tell file names")) p.tellFileNames();
		if (arg.equals("split a raw .pic into raw01/02/03.pic...")) {
			String name = askForFile(this, "raw .pic file to split", FileDialog.LOAD);
			if (name != null) showBeside(new RamifyRawDotPic(this, name));
		}
		if (arg.equals("quit")) System.exit(0);
		// Everything after this line needs an open stack. An open command that left no stack
		// returns quietly, and any other command is told to open one first.
		if (p.curStack == null) { if (!arg.startsWith("open")) talk("open a stack first"); return; }

		if (arg.equals("go to section...")) new GotoDialog(this, p);
		if (arg.equals("red only")) p.redOnly();
		if (arg.equals("green only")) p.greenOnly();
		if (arg.equals("blue only")) p.blueOnly();
		if (arg.equals("red off")) p.redOff();
		if (arg.equals("green off")) p.greenOff();
		if (arg.equals("blue off")) p.blueOff();
		if (arg.equals("all colors")) p.allColors();
		if (arg.equals("gray scale toggle")) p.grayToggle();
		if (arg.equals("16-bit data: sqrt or high byte...")) p.makeUseSqrtTransformButton();
		if (arg.equals("pick colors...")) showBeside(colorPicker);
		if (arg.equals("show red LUT")) showBeside(exhibitRedChanLUT);
		if (arg.equals("show green LUT")) showBeside(exhibitGreenChanLUT);
		if (arg.equals("show blue LUT")) showBeside(exhibitBlueChanLUT);
		if (arg.equals("key help")) p.instructions();

		// Rows grow downward, so up is y minus one; ++Z and --Z move by one section.
		if (arg.equals("shift all channels right")) p.allShift(1, 0, 0);
		if (arg.equals("shift all channels left")) p.allShift(-1, 0, 0);
		if (arg.equals("shift all channels up")) p.allShift(0, -1, 0);
		if (arg.equals("shift all channels down")) p.allShift(0, 1, 0);
		if (arg.equals("shift all channels ++Z")) p.allShift(0, 0, 1);
		if (arg.equals("shift all channels --Z")) p.allShift(0, 0, -1);
		// noShift takes the channel index, 0, 1 or 2.
		if (arg.equals("no red shift")) p.noShift(0);
		if (arg.equals("no green shift")) p.noShift(1);
		if (arg.equals("no blue shift")) p.noShift(2);
		if (arg.equals("no shifts")) p.noShifts();
		if (arg.equals("merged pic shifts")) p.MergedPicShifts();

		if (arg.equals("show all marks")) p.showHideMarks(true);
		if (arg.equals("hide all marks")) p.showHideMarks(false);
		// Docking and aligning act on the panel's current marker.
		if (arg.equals("dock selected mark")) p.dockMarker(p.curMarker);
		if (arg.equals("align selected mark")) p.alignMarker(p.curMarker);
		if (arg.equals("align all marks")) p.alignAllMarkers();
		if (arg.equals("unalign")) p.unalign();
		if (arg.equals("all marks adopt these leaf shapes")) shapeJPanel.allAdopt();
		if (arg.equals("move marks/sections window")) showBeside(moveJPanel);
		if (arg.equals("leaf shapes window")) showBeside(shapeJPanel);
		if (arg.equals("go to / hot spots window")) showBeside(goJPanel);
		if (arg.equals("save marks file...") || arg.equals("read marks file...")) {
			// One call either reads or writes, chosen by whether the label starts with save; the
			// marks, the tools' positions and the stack's shifts go together.
			new ArchiveMarks().readWriteMarks(arg.startsWith("save"), p.marks, colorPicker, centsJPanel, holesJPanel, goJPanel,
				p.curStack.Xshifts, p.curStack.Yshifts, p.curStack.Zshifts);
			// After a save as after a read, the picker shows its colours and every picture is
			// redrawn, since a read may bring new colours.
			colorPicker.showColors();
			recolor();
		}
		if (arg.equals("save colors file...")) new ArchiveMarks().readWriteColors(true, colorPicker);
		if (arg.equals("read colors file...")) { new ArchiveMarks().readWriteColors(false, colorPicker); colorPicker.showColors(); recolor(); }

		if (arg.equals("write TIFF of the view...")) p.writeTiff();
		if (arg.equals("write GMO raster of the view...")) p.writeGmoRas();
		if (arg.equals("write JPEG of the view...")) p.writeJpeg();
		if (arg.equals("start movie frames")) { p.ifWriteWebfiles = false; p.start(); }
		if (arg.equals("start movie frames to web file server")) startWebMovie();
		if (arg.equals("stop movie")) p.stopEverything();
		if (arg.equals("start click-intensity statistics...")) startClickStats();
		if (arg.equals("write click-intensity statistics")) writeClickStats();

		if (arg.equals("Centrosome Locator")) showBeside(centsJPanel);
		if (arg.equals("Black Hole Locator")) showBeside(holesJPanel);
		if (arg.equals("Statistics panel")) {
			// Built on first use and handed to the panel as well, so both refer to the same
			// window; later picks only show it again.
			if (statsJPanel == null) p.statsJPanel = statsJPanel = new Stats(p);
			showBeside(statsJPanel);
		}
		if (arg.equals("Stereo 3-D reconstruction")) {
			// Built on first use; later picks show the same window again.
			if (projectionsJPanel == null) projectionsJPanel = new Stereo3DReconstruction(p);
			showBeside(projectionsJPanel);
		}
		if (arg.equals("Segmentation")) {
			// This tool is built in the constructor, so it only needs showing.
			showBeside(segmentationJPanel);
		}
		if (arg.equals("Point spread function")) {
			if (writePSF == null) writePSF = new writePointSpreadFile(p);
			showBeside(writePSF);
		}
		if (arg.equals("Deconvolver")) {
			// DPSF is set elsewhere, from the point spread function window, and until it is, no
			// deconvolver is made. Once made, the deconvolver keeps the PSF it was built with,
			// because a later DPSF does not rebuild it.
			if (DPSF == null) talk("Load a deconvolver PSF object first, from the point spread function window.");
			else {
				if (decon == null) decon = new Deconvolver(DPSF, p);
				showBeside(decon);
			}
		}
	}

	/**
	 * Messages go to standard output, not to a dialog.
	 */
	static void talk(String stg) { System.out.println(stg); }
}
