/*
 * Measures pixel brightness inside a sampling box copied from a Stats panel and plots the result
 * in its own window, as one of ten graph kinds chosen by histogramType. A constructor fixes the
 * kind, sizes the plot and runs one make method, which reads section rasters and fills histograms,
 * profiles or per-section arrays (drawramps, coreAvg and the per-channel statistics). Each make
 * method sets ifStackDone when it finishes, and only then does drawHistograms, reached through the
 * canvas, plot anything. A combo box drives saving, filtering, colour and gain-curve actions.
 * writeToDisk and readFromDisk keep the settings in one fixed order, and closing the window
 * releases every helper object.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One window per analysis, listening to its own window events and combo box. Fields prefixed ST_
 * hold display settings copied from a Stats panel by copyDataFrom and saved with the other
 * settings.
 */
class Histogram extends JFrame implements ActionListener, WindowListener, ItemListener {
	/**
	 * Saved and restored with the settings, and overwritten with the frame's current size on every
	 * paint2D.
	 */
	int width = 256, height = 256;
	HistogramCanvas canvas;
	Stats statsJPanel = null;
	OneHistogram redHist = null;
	OneHistogram greenHist = null;
	OneHistogram blueHist = null;
	OneProfile redProf = null;
	OneProfile greenProf = null;
	OneProfile blueProf = null;
	JTextField horizLoc = null;
	JTextField vertLoc = null;
	JPanel locpan = null;
	int maxVertVal = 256;
	CallibrationStats CallibStats = null;
	HistogramBox myBox = null;
	boolean ifShowRed = false;
	boolean ifShowGreen = false;
	boolean ifShowBlue = false;
	/**
	 * -1 means no single section is chosen; the constructors set it to the middle of zmin..zmax
	 * for types 1, 4 and 7.
	 */
	int ifJustOneSection = -1;
	boolean ifMonochrome = false;
	/**
	 * 1 shows red, 2 green, 3 blue and 4 all three; in the main constructor any other value leaves
	 * every channel off.
	 */
	int colorChoice = 1;
	Font myFont = null;
	JComboBox whatYouCanDo = null;
	/**
	 * Decides which make method the constructor runs and which branch drawHistograms takes; type 7
	 * is only set by the calibration constructor.
	 */
	int histogramType = 1; //	1 = 2-D single section histogram
	//			2 = stacked summed histograms
	//			3 = 3-D volume histogram
	//			4 = single section profile on a transect
	//			5 = stacked summed profiles on transect
	//			6 = profile curve through z-cores
	//			7 = gain curves from calibration slides
	//			8 = z-core profile with the darkest percentage of pixels discarded
	//			9 = bleach correction curve with "dim threshold" neglect
	//			10= bleach correction curve with the darkest percentage of pixels discarded
	int zmin, zmax;
	/**
	 * For types 2 and 5 indexed [section][x] and holding the screen y of the running sum; for
	 * types 6, 8, 9 and 10, row 0 holds each section's x and row 1 its y.
	 */
	short[][] drawramps = null;
	/**
	 * One value per section plus one spare slot; makeZCoreProfile stores the stack average in the
	 * spare slot, which drawZCoreProf prints.
	 */
	float coreAvg[] = null;
	/**
	 * Screen pixels per data unit on the vertical axis, chosen per type in the constructor.
	 */
	double plotscale = 1.;
	/**
	 * Top of the vertical axis; tellLocation maps a mouse y onto 0..scale.
	 */
	int scale = 255;
	/**
	 * Pixels sampled per section; starting at 1 keeps divisions by it finite before a constructor
	 * sets it.
	 */
	int nPtsInBox = 1;
	int Rthresh = 0;
	int Gthresh = 0;
	int Bthresh = 0;
	/**
	 * drawHistograms draws nothing while this is false; a make method that returns early leaves it
	 * false.
	 */
	boolean ifStackDone = false;
	/**
	 * Plot height and width in pixels; drawHorizGridLines picks its spacing from the height.
	 */
	int howTall = 256;
	int howWide = 256;
	/**
	 * Reused per type: the largest section average for z-cores, the summed value at bin 255 for
	 * stacked totals, and each section's logged total for volume histograms.
	 */
	double grandmax = 0.0;
	double pixelsPerMicrometer = 22.0;
	/**
	 * Example: zmin 0 and zmax 40 give a z-core plot 3 * 40 = 120 pixels wide.
	 */
	final static int pixPerCoreTic = 3; // how many horizontal pixels per x-axis tic
	/**
	 * Count in the tallest red bin for volume histograms; the z-core profile reuses it for the
	 * section number where the largest average occurs.
	 */
	long redPixAtPeak = 1;
	double[] redNormHist;
	double[] redTotHist;
	double redTotal;
	/**
	 * Filled by makeVolumeHistogram and printed by drawVolumeHistogram; the starting values of 1
	 * are replaced there.
	 */
	int redMean = 1, redPeak = 1, redStdDev = 1, redNbright = 1, redNblazing = 1;
	long greenPixAtPeak = 1;
	double[] greenNormHist;
	double[] greenTotHist;
	double greenTotal;
	int greenMean = 1, greenPeak = 1, greenStdDev = 1, greenNbright = 1, greenNblazing = 1;
	long bluePixAtPeak = 1;
	double[] blueNormHist;
	double[] blueTotHist;
	double blueTotal;
	int blueMean = 1, bluePeak = 1, blueStdDev = 1, blueNbright = 1, blueNblazing = 1;
	boolean ifDiskReadWorked = false;
	boolean ST_ifBoxIsVisible = true;
	boolean ST_ifInnerBoxValid = true;
	boolean ST_ifTransectLineVisible = true;
	double ST_enlargeRatio = 1.0;
	double ST_shrinkRatio = 1.0;
	int ST_curJFrame = 1;
	int ST_width = 3;
	int ST_blur = 30;
	/**
	 * Per-pixel brightness printed as BP/area under the stacked-totals plot.
	 */
	double howBright = 10;
	Color redd = new Color(255, 50, 50);
	Color greenn = new Color(100, 255, 100);
	Color bluee = new Color(100, 140, 255);
	/**
	 * Stay "nameless" until a constructor or readFromDisk sets them; the calibration constructor
	 * sets all three to null.
	 */
	String redFilename = "nameless";
	String greenFilename = "nameless";
	String blueFilename = "nameless";
	/**
	 * File name, without directory, of the stats file last written or read; captions print it as
	 * "hst = ".
	 */
	String myDiskName = null;

	/**
	 * Turns a canvas position into readouts, flipping y so the bottom is 0. Example: howTall 256,
	 * scale 255, yy 56 gives 0.49 + 200 * 255 / 256 = 199.7, shown as 199.
	 */
	public void tellLocation(int xx, int yy) {
		horizLoc.setText("x=" + xx + "/" + howWide);
		yy = (int) (0.49 + (double) ((howTall - yy) * scale) / howTall);
		vertLoc.setText("val=" + yy + "/" + scale);
	}
	/**
	 * Only logs; the frame releases its resources in windowClosing.
	 */
	public void finalize() {
		talk("                                                                 Histogram snuffs");
	}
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
	/**
	 * Calls sepuku on each helper that exists before dropping its reference, so no helper is left
	 * holding this frame's resources; dispose comes last, after the window is hidden.
	 */
	public void windowClosing(WindowEvent event) {
		setVisible(false);
		statsJPanel = null;
		if (myBox != null)
			myBox.sepuku();
		myBox = null;
		if (CallibStats != null)
			CallibStats.sepuku();
		CallibStats = null;
		if (canvas != null)
			canvas.sepuku();
		canvas = null;
		if (redHist != null)
			redHist.sepuku();
		redHist = null;
		if (greenHist != null)
			greenHist.sepuku();
		greenHist = null;
		if (blueHist != null)
			blueHist.sepuku();
		blueHist = null;
		if (redProf != null)
			redProf.sepuku();
		redProf = null;
		if (greenProf != null)
			greenProf.sepuku();
		greenProf = null;
		if (blueProf != null)
			blueProf.sepuku();
		blueProf = null;
		drawramps = null;
		coreAvg = null;
		redd = null;
		greenn = null;
		bluee = null;
		redNormHist = null;
		redTotHist = null;
		greenNormHist = null;
		greenTotHist = null;
		blueNormHist = null;
		blueTotHist = null;
		talk("Histogram panel frees memory assets");
		dispose();
	}
	public void windowClosed(WindowEvent event) {
	}
	/**
	 * Writes the settings in exactly the order readFromDisk reads them, including Bthresh before
	 * Gthresh, then the box's own block and the three file names. myBox must exist. myDiskName is
	 * taken from the archive's file name and the repaint shows it in the caption.
	 */
	public void writeToDisk(ArchiveMarks am) {
		am.writeNum(width, "    width");
		am.writeNum(height, "    height");
		am.writeNum(ifShowRed, "    ifShowRed");
		am.writeNum(ifShowGreen, "    ifShowGreen");
		am.writeNum(ifShowBlue, "    ifShowBlue");
		am.writeNum(ifJustOneSection, "    ifJustOneSection");
		am.writeNum(colorChoice, "    colorChoice");
		am.writeNum(zmin, "    zmin");
		am.writeNum(zmax, "    zmax");
		am.writeNum(scale, "    scale");
		am.writeNum(Rthresh, "    Rthresh");
		am.writeNum(Bthresh, "    Bthresh");
		am.writeNum(Gthresh, "    Gthresh");
		am.writeNum(histogramType, "    histogramType");
		am.writeNum(pixelsPerMicrometer, "    pixelsPerMicrometer");
		am.writeNum(ST_ifBoxIsVisible, "    ST_ifBoxIsVisible");
		am.writeNum(ST_ifInnerBoxValid, "    ST_ifInnerBoxValid");
		am.writeNum(ST_ifTransectLineVisible, "    ST_ifTransectLineVisible");
		am.writeNum(ST_enlargeRatio, "    ST_enlargeRatio");
		am.writeNum(ST_shrinkRatio, "    ST_shrinkRatio");
		am.writeNum(ST_curJFrame, "    ST_curJFrame");
		am.writeNum(ST_width, "    ST_width");
		am.writeNum(ST_blur, "    ST_blur");
		myBox.writeToDisk(am);
		am.writeAString(redFilename);
		am.writeAString(greenFilename);
		am.writeAString(blueFilename);
		myDiskName = noPath(am.filename);
		repaint();
	}
	/**
	 * Builds the sampling box from the Stats panel's box before handing this object to
	 * ArchiveMarks.readHistogram. This constructor itself makes no canvas, combo box or histograms
	 * and leaves ifStackDone false.
	 */
	public Histogram(Stats stp) { // reconstituting from disk
		super();
		statsJPanel = stp;
		myBox = new HistogramBox(stp.picJPanel, stp);
		stp.myBox.transferDataTo(myBox);
		ArchiveMarks reader = new ArchiveMarks();
		reader.readHistogram(this);
		addWindowListener(this);
	}
	/**
	 * Reads each value as a number, passing badval to every read; booleans are stored as numbers
	 * and any nonzero value means true. The order must stay the same as in writeToDisk, or every
	 * later field shifts by one.
	 */
	public void readFromDisk(ArchiveMarks am) {
		double badval = -7777.777;
		int ibool;
		width = (int) am.getNextFileDouble(badval);
		height = (int) am.getNextFileDouble(badval);
		ibool = (int) am.getNextFileDouble(badval);
		ifShowRed = ibool != 0;
		ibool = (int) am.getNextFileDouble(badval);
		ifShowGreen = ibool != 0;
		ibool = (int) am.getNextFileDouble(badval);
		ifShowBlue = ibool != 0;
		ifJustOneSection = (int) am.getNextFileDouble(badval);
		colorChoice = (int) am.getNextFileDouble(badval);
		zmin = (int) am.getNextFileDouble(badval);
		zmax = (int) am.getNextFileDouble(badval);
		scale = (int) am.getNextFileDouble(badval);
		Rthresh = (int) am.getNextFileDouble(badval);
		Bthresh = (int) am.getNextFileDouble(badval);
		Gthresh = (int) am.getNextFileDouble(badval);
		histogramType = (int) am.getNextFileDouble(badval);
		pixelsPerMicrometer = am.getNextFileDouble(badval);
		ibool = (int) am.getNextFileDouble(badval);
		ST_ifBoxIsVisible = ibool != 0;
		ibool = (int) am.getNextFileDouble(badval);
		ST_ifInnerBoxValid = ibool != 0;
		ibool = (int) am.getNextFileDouble(badval);
		ST_ifTransectLineVisible = ibool != 0;
		ST_enlargeRatio = am.getNextFileDouble(badval);
		ST_shrinkRatio = am.getNextFileDouble(badval);
		ST_curJFrame = (int) am.getNextFileDouble(badval);
		ST_width = (int) am.getNextFileDouble(badval);
		ST_blur = (int) am.getNextFileDouble(badval);
		myBox.readFromDisk(am);
		redFilename = am.readOneLine();
		greenFilename = am.readOneLine();
		blueFilename = am.readOneLine();
		myDiskName = noPath(am.filename);
	}
	/**
	 * Keeps the text after the last '/'. Example: "/a/b/c.hst" gives "c.hst"; with no slash
	 * lastIndexOf returns -1 and the whole name comes back. Only '/' counts as a separator.
	 */
	private String noPath(String pathname) {
		int slash = pathname.lastIndexOf('/'); // locate the last slash
		return pathname.substring(slash + 1);
	}
	/**
	 * Only gain-curve windows (type 7) pass clicks on to the calibration statistics; every other
	 * type ignores them.
	 */
	public void actOnMouseClick(int x, int y) {
		if (histogramType == 7) // gain curve stats graphics object
			if (CallibStats != null) {
				CallibStats.actOnMouseClick(x, y);
			}
	}
	/**
	 * Makes the two readouts that tellLocation updates; the 1x3 grid leaves the third cell for the
	 * combo box that each constructor adds.
	 */
	private void makeLocationTextFields() {
		WidgetMaker wmk = new WidgetMaker(this);
		horizLoc = wmk.makeAJTextField("x=0", 14);
		vertLoc = wmk.makeAJTextField("val=0", 14);
		locpan = new JPanel();
		locpan.setLayout(new GridLayout(1, 3));
		locpan.add(horizLoc);
		locpan.add(vertLoc);
	}
	/**
	 * Builds a gain-curve window (type 7) for calibration standards. It reads no section here;
	 * CallibrationStats supplies the curves and the red profile is built over the box's transect.
	 */
	public Histogram(Stats stp, double pixelsPerMicrometer, String hstName) { // for gain curves from calibration standards
		super("Statistical analysis of callibration standard pics");
		statsJPanel = stp;
		colorChoice = 1;
		zmin = 0;
		zmax = 0;
		WidgetMaker wmk = new WidgetMaker(this);
		myFont = wmk.alp;
		this.setFont(myFont);
		histogramType = 7; // gain curve
		// With howTall 510 this gives plotscale = 510 / 511, about 0.998 pixels per unit.
		scale = 511;
		this.pixelsPerMicrometer = pixelsPerMicrometer;
		Rthresh = 0;
		Gthresh = 0;
		Bthresh = 0;
		myBox = new HistogramBox(stp.picJPanel, stp);
		stp.myBox.transferDataTo(myBox);
		// Records the frame shown on the image canvas when this window opens, so it is saved with
		// the settings.
		ST_curJFrame = BioradCanvas.curJFrame;
		redFilename = null;
		greenFilename = null;
		blueFilename = null;
		if (hstName != null)
			myDiskName = hstName;
		ifJustOneSection = -1;
		ifStackDone = false;
		whatYouCanDo = wmk.makeAJComboBox(new String[]{
			"histogram options"
			,
			"print black on white"
			,
			"print in colors"
			,
			"overlay another set of gain curves"
			,
			"transfer quadratic gain curve fit to red channel LUT"
			,
			"transfer quadratic gain curve fit to green channel LUT"
			,
			"transfer quadratic gain curve fit to blue channel LUT"
			,
			"purge empty directories from gain curve directory"
		});
		whatYouCanDo.setLightWeightPopupEnabled(false);
		ifShowRed = true;
		ifShowGreen = false;
		ifShowBlue = false;
		// Gain curves sample along the transect, so the pixel count comes from its blur region
		// rather than from the box.
		nPtsInBox = myBox.myTransect.npixInBlur;
		redProf = new OneProfile(myBox, Rthresh, redd, 2);
		CallibStats = new CallibrationStats(this, myBox, redProf);
		// zmin and zmax are both 0 here, so the section is 0.
		ifJustOneSection = (zmin + zmax) / 2;
		howTall = 510;
		howWide = 1000;
		plotscale = ((double) howTall) / scale;
		// Loads the first set of curves before the canvas exists; the later forced repaint draws
		// them.
		CallibStats.overlayAnotherCurveSet();
		setBackground(Color.black);
		this.getContentPane().setLayout(new BorderLayout());
		canvas = new HistogramCanvas(this);
		canvas.rescale(howTall, howWide);
		makeLocationTextFields();
		locpan.add(whatYouCanDo);
		getContentPane().add("North", locpan);
		getContentPane().add("Center", canvas);
		// The frame is shown first and then sized to its final width and height.
		show();
		// The click menu stands in columns right of the plot, so the window reaches past its last
		// column.
		setSize(CallibrationStats.menuCol[4] + 60, howTall + 160);
		// No make method runs for type 7, so the flag is raised here to let drawHistograms draw.
		ifStackDone = true;
		canvas.forceRepaint = true;
		repaint();
		addWindowListener(this);
		whatYouCanDo.setVisible(true);
	}
	/**
	 * Builds every other kind of window: it stores the arguments, copies the Stats panel's box,
	 * builds the channel objects, runs the make method for histogramType and then lays out and
	 * shows the window.
	 */
	public Histogram(int histogramType, int zmin, int zmax, int colorChoice, int Rthresh, int Gthresh, int Bthresh, int scale, double pixelsPerMicrometer, Stats stp, String redfn, String greenfn, String bluefn, String hstName) {
		super("section stack(" + zmin + " thru " + zmax + ")");
		statsJPanel = stp;
		this.colorChoice = colorChoice;
		this.zmin = zmin;
		this.zmax = zmax;
		this.histogramType = histogramType;
		this.scale = scale;
		this.pixelsPerMicrometer = pixelsPerMicrometer;
		this.Rthresh = Rthresh;
		this.Gthresh = Gthresh;
		this.Bthresh = Bthresh;
		WidgetMaker wmk = new WidgetMaker(this);
		myFont = wmk.alp;
		this.setFont(myFont);
		myBox = new HistogramBox(stp.picJPanel, stp);
		stp.myBox.transferDataTo(myBox);
		ST_curJFrame = BioradCanvas.curJFrame;
		// A null argument means the name is taken from the picture panel, with its directory
		// removed.
		if (redfn == null)
			redFilename = noPath(myBox.picJPanel.redFilename);
		else
			redFilename = redfn;
		if (greenfn == null)
			greenFilename = noPath(myBox.picJPanel.greenFilename);
		else
			greenFilename = greenfn;
		if (bluefn == null)
			blueFilename = noPath(myBox.picJPanel.blueFilename);
		else
			blueFilename = bluefn;
		if (hstName != null)
			myDiskName = hstName;
		ifJustOneSection = -1;
		ifStackDone = false;
		// Only types 1 and 3 offer the low-pass choices and only the z-core and bleach types offer
		// the z-core export; itemStateChanged matches these exact strings.
		switch (histogramType) {
			case 1:
			case 3:
				whatYouCanDo = wmk.makeAJComboBox(new String[]{
					"histogram options"
					,
					"write as stats file to disk"
					,
					"become current stats object"
					,
					"print self"
					,
					"print black on white"
					,
					"print in colors"
					,
					"unfiltered histograms"
					,
					"1  Low Pass Filter iteration"
					,
					"2  Low Pass Filter iterations"
					,
					"3  Low Pass Filter iterations"
					,
					"4  Low Pass Filter iterations"
				});
				break;
			case 6: // z-core profiles, using simple histogram thresholding method
			case 8:
			case 9: // the following: bleach correction fac relative to ctrl
			case 10:
				whatYouCanDo = wmk.makeAJComboBox(new String[]{
					"histogram options"
					,
					"write as stats file to disk"
					,
					"become current stats object"
					,
					"print self"
					,
					"print black on white"
					,
					"print in colors"
					,
					"Write z-coreProfile data to disk file"
				});
				break;
			default:
				whatYouCanDo = wmk.makeAJComboBox(new String[]{
					"histogram options"
					,
					"write as stats file to disk"
					,
					"become current stats object"
					,
					"print self"
					,
					"print black on white"
					,
					"print in colors"
				});
				break;
		}
		whatYouCanDo.setLightWeightPopupEnabled(false);
		// Only the chosen channels are turned on; every flag starts false.
		switch (colorChoice) {
			case 1:
				ifShowRed = true;
				break;
			case 2:
				ifShowGreen = true;
				break;
			case 3:
				ifShowBlue = true;
				break;
			case 4:
				ifShowRed = true;
				ifShowGreen = true;
				ifShowBlue = true;
				break;
		}
		// Profiles average along the transect, so they count its blur pixels; histograms count the
		// box's pixels, which resetVoxPointers returns after rebuilding the box's pixel list.
		if ((histogramType == 4) || (histogramType == 5)) {
			nPtsInBox = myBox.myTransect.npixInBlur;
		} else {
			nPtsInBox = myBox.resetVoxPointers();
		}
		// Only the flagged channels get an object, and the draw and make methods check the same
		// flags before touching them.
		if ((histogramType == 4) || (histogramType == 5)) {
			if (ifShowRed)
				redProf = new OneProfile(myBox, Rthresh, redd, 2);
			if (ifShowGreen)
				greenProf = new OneProfile(myBox, Gthresh, greenn, 85);
			if (ifShowBlue)
				blueProf = new OneProfile(myBox, Bthresh, bluee, 170);
		} else {
			if (ifShowRed)
				redHist = new OneHistogram(myBox, Rthresh, redd, 2);
			if (ifShowGreen)
				greenHist = new OneHistogram(myBox, Gthresh, greenn, 85);
			if (ifShowBlue)
				blueHist = new OneHistogram(myBox, Bthresh, bluee, 170);
		}
		// Each case fixes the plot size and vertical scale before filling the data, because the
		// make methods turn values into screen positions with plotscale and howTall. A type with
		// no case keeps the default size and makes nothing.
		switch (histogramType) {
			case 1: // standard single section, histogram, red, green and/or blue
				ifJustOneSection = (zmin + zmax) / 2;
				howTall = 256;
				howWide = 256;
				// Example: 256 pixels tall, 1000 pixels in the box and scale 255 give 256 /
				// 255000, about 0.001 pixels per unit.
				plotscale = ((double) howTall) / ((double) nPtsInBox * scale);
				makeSingleSectionHistogram(ifJustOneSection);
				setTitle("section " + ifJustOneSection);
				break;
			case 2:
				howTall = 320;
				howWide = 256;
				plotscale = ((double) howTall) / ((double) nPtsInBox * scale);
				makeStackedTotalsHistogram();
				break;
			case 3:
				howTall = 256;
				howWide = 256;
				plotscale = ((double) howTall) / ((double) nPtsInBox * scale);
				makeVolumeHistogram();
				break;
			case 4:
				ifJustOneSection = (zmin + zmax) / 2;
				setTitle("section " + ifJustOneSection);
				howTall = 255;
				// The profile has one x position per pixel of transect length.
				howWide = (int) myBox.myTransect.transectLength;
				plotscale = ((double) howTall) / (scale);
				makeSingleProfile(ifJustOneSection);
				break;
			case 5:
				howTall = 255;
				howWide = (int) myBox.myTransect.transectLength;
				plotscale = ((double) howTall) / (scale);
				makeStackedProfile();
				break;
			case 6: // z-core profiles, using simple histogram thresholding method
			case 8:
				howTall = 320;
				howWide = pixPerCoreTic * (zmax - zmin);
				// Fixed 255-unit range: a section average of 255 reaches the top of the 320-pixel
				// plot.
				plotscale = ((double) howTall) / 255.;
				makeZCoreProfile();
				break;
			case 9: // bleach correction
			case 10: // bleach correction
				howTall = 320;
				howWide = pixPerCoreTic * (zmax - zmin);
				plotscale = ((double) howTall) / 255.;
				makeBleachCorrectionProfile();
				break;
		}
		setBackground(Color.black);
		this.getContentPane().setLayout(new BorderLayout());
		canvas = new HistogramCanvas(this);
		canvas.rescale(howTall, howWide);
		makeLocationTextFields();
		locpan.add(whatYouCanDo);
		getContentPane().add("North", locpan);
		getContentPane().add("Center", canvas);
		show();
		// Types 1, 3 and 4 get 182 extra pixels below the plot and the others 100, room for the
		// top row and the captions.
		if ((histogramType == 1) || (histogramType == 3) || (histogramType == 4))
			setSize(howWide + 3, howTall + 182);
		else
			setSize(howWide + 3, howTall + 100);
		repaint();
		addWindowListener(this);
		whatYouCanDo.setVisible(true);
	}
	/**
	 * Compares the chosen entry with the menu strings built by the constructors, so an entry's
	 * wording and its test here must match exactly.
	 */
	public void itemStateChanged(ItemEvent event) {
		// A choice fires a DESELECTED event for the old item and a SELECTED one for the new; only
		// the second acts, so each choice is carried out once.
		if (event.getStateChange() != ItemEvent.SELECTED)
			return;
		String arg = (String) ((JComboBox) event.getSource()).getSelectedItem();
		if (arg.equals("write as stats file to disk")) {
			talk("write as stats file to disk");
			ArchiveMarks writer = new ArchiveMarks();
			writer.writeHistogram(this);
		}
		if (arg.equals("Write z-coreProfile data to disk file")) {
			// Only the z-core and bleach types have drawramps and coreAvg laid out per section for
			// export.
			if ((histogramType == 6) || (histogramType == 8) || (histogramType == 9) || (histogramType == 10))
				write_zCoreDataToDisk();
		}
		if (arg.equals("become current stats object")) {
			talk("become current stats object");
			statsJPanel.adoptNewHistogram(this, true);
		}
		if (arg.equals("unfiltered histograms")) {
			// Only sets the box's iteration count and forces a full repaint; the filtering happens
			// when the histograms are drawn again.
			myBox.numLowPassIterations = 0;
			talk("Histogram suffers no low pass filtering iterations");
			canvas.forceRepaint = true;
			canvas.repaint();
		}
		if (arg.equals("1  Low Pass Filter iteration")) {
			myBox.numLowPassIterations = 1;
			talk("Putting histogram through " + myBox.numLowPassIterations + " low pass filtering iterations");
			canvas.forceRepaint = true;
			canvas.repaint();
		}
		if (arg.equals("2  Low Pass Filter iterations")) {
			myBox.numLowPassIterations = 2;
			talk("Putting histogram through " + myBox.numLowPassIterations + " low pass filtering iterations");
			canvas.forceRepaint = true;
			canvas.repaint();
		}
		if (arg.equals("3  Low Pass Filter iterations")) {
			myBox.numLowPassIterations = 3;
			talk("Putting histogram through " + myBox.numLowPassIterations + " low pass filtering iterations");
			canvas.forceRepaint = true;
			canvas.repaint();
		}
		if (arg.equals("4  Low Pass Filter iterations")) {
			myBox.numLowPassIterations = 4;
			talk("Putting histogram through " + myBox.numLowPassIterations + " low pass filtering iterations");
			canvas.forceRepaint = true;
			canvas.repaint();
		}
		if (arg.equals("print self")) {
			talk("print self");
		}
		if (arg.equals("print black on white")) {
			// Switches the frame, the canvas and the box to the white-background colour set;
			// "print in colors" below reverses each step.
			ifMonochrome = true;
			this.setBackground(Color.white);
			canvas.setBackground(Color.white);
			myBox.setColors(ifMonochrome);
		}
		if (arg.equals("print in colors")) {
			ifMonochrome = false;
			this.setBackground(Color.black);
			canvas.setBackground(Color.black);
			myBox.setColors(ifMonochrome);
		}
		if (arg.equals("transfer quadratic gain curve fit to red channel LUT")) {
			// Each of the three transfers needs fitted coefficients and a Stats panel; the first
			// argument picks the channel, 0 red, 1 green, 2 blue.
			if (CallibStats != null && CallibStats.gainCurveFitCoeffs != null) {
				if (statsJPanel != null) {
					statsJPanel.picJPanel.setNewGainCurveFit(0, CallibStats.concentrationMappedTo255, CallibStats.gainCurveFitCoeffs, true);
				}
			}
		}
		if (arg.equals("transfer quadratic gain curve fit to green channel LUT")) {
			if (CallibStats != null && CallibStats.gainCurveFitCoeffs != null) {
				if (statsJPanel != null) {
					statsJPanel.picJPanel.setNewGainCurveFit(1, CallibStats.concentrationMappedTo255, CallibStats.gainCurveFitCoeffs, true);
				}
			}
		}
		if (arg.equals("transfer quadratic gain curve fit to blue channel LUT")) {
			if (CallibStats != null && CallibStats.gainCurveFitCoeffs != null) {
				if (statsJPanel != null) {
					statsJPanel.picJPanel.setNewGainCurveFit(2, CallibStats.concentrationMappedTo255, CallibStats.gainCurveFitCoeffs, true);
				}
			}
		}
		if (arg.equals("overlay another set of gain curves")) {
			if (CallibStats != null) {
				CallibStats.overlayAnotherCurveSet();
			}
			canvas.forceRepaint = true;
			canvas.repaint();
		}
		if (arg.equals("purge empty directories from gain curve directory")) {
			if (CallibStats != null) {
				CallibStats.purgeEmptyDirectories();
			}
		}
	}
	/**
	 * Copies the Stats panel's display settings into the ST_ fields, which writeToDisk then saves.
	 */
	public void copyDataFrom(Stats arg) {
		ST_ifBoxIsVisible = arg.ifBoxIsVisible;
		ST_ifInnerBoxValid = arg.ifInnerBoxValid;
		ST_ifTransectLineVisible = arg.ifTransectLineVisible;
		ST_width = arg.tranwidth;
		ST_blur = arg.tranblur;
		ST_enlargeRatio = arg.enlargeRatio;
		ST_shrinkRatio = arg.shrinkRatio;
	}
	/**
	 * Only logs; the combo box reports through itemStateChanged.
	 */
	public void actionPerformed(ActionEvent event) {
		talk("actionPerformed...");
		if (event != null) {
			String arg = event.getActionCommand();
			talk("Should not happen. Got arg=" + arg + " in actionPerformed of class Histogram????");
		}
	}
	/**
	 * Draws the data that the constructor's make method left for histogramType. Blue and green are
	 * drawn before red, so red lies on top where curves overlap.
	 */
	public void drawHistograms(Graphics g) {
		if (!ifStackDone) {
			talk("stack not finished");
			return;
		}
		switch (histogramType) {
			case 1:
				drawHorizGridLines(g);
				if ((blueHist != null) && ifShowBlue)
					blueHist.draw(g, blueFilename, myDiskName);
				if ((greenHist != null) && ifShowGreen)
					greenHist.draw(g, greenFilename, myDiskName);
				if ((redHist != null) && ifShowRed)
					redHist.draw(g, redFilename, myDiskName);
				break;
			case 2:
				drawStackedtotals(g);
				break;
			case 3:
				drawVolumeHistogram(g);
				break;
			case 4:
				drawHorizGridLines(g);
				if ((blueProf != null) && ifShowBlue)
					blueProf.draw(g, howTall, scale, blueFilename, myDiskName);
				if ((greenProf != null) && ifShowGreen)
					greenProf.draw(g, howTall, scale, greenFilename, myDiskName);
				if ((redProf != null) && ifShowRed)
					redProf.draw(g, howTall, scale, redFilename, myDiskName);
				break;
			case 5:
				drawStackedProfs(g);
				break;
			case 6: // z-core profiles, using simple histogram thresholding method
			case 8:
				drawZCoreProf(g);
				break;
			case 7: // gain curve fits
				drawHorizGridLines(g);
				drawCallibStats(g);
				break;
			case 9: // the following: bleach correction fac relative to ctrl
			case 10:
				drawZCoreProf(g);
				break;
		}
	}
	/**
	 * Returns false when the raster is null or the read throws a RuntimeException. In that case
	 * the histogram is emptied, so that callers summing sections add nothing for it.
	 */
	private boolean makeAHistogram(BioradFile rawdat, OneHistogram theHistogram, int sectnum, String colorID) {
		boolean retval = false;
		try {
			byte raster[] = rawdat.readShiftedBioradRaster(sectnum);
			if (raster != null) {
				theHistogram.makeNewHistogram(raster);
				retval = true;
			}
		} catch (RuntimeException e) {
			talk("Couldn't read " + colorID + " channel raw data for section " + sectnum);
			talk("RuntimeException==" + e);
		}
		// Clears the counts left from the previous section, so callers that sum sections add zero
		// for this one.
		if (!retval) { java.util.Arrays.fill(theHistogram.hist, 0); theHistogram.hasHistogramChanged = true; }
		return retval;
	}
	/**
	 * Holds the Stats panel's web cache at level -1 during the read and returns it to 0
	 * afterwards. On a failed read the profile keeps whatever it held before.
	 */
	private boolean makeAProfile(BioradFile rawdat, OneProfile theProfile, int sectnum, String colorID) {
		int ier = 0;
		boolean retval = false;
		statsJPanel.webCacheLevel(-1);
		try {
			byte raster[] = rawdat.readShiftedBioradRaster(sectnum);
			if (raster != null) {
				theProfile.makeNewProfile(raster);
				retval = true;
			}
		} catch (RuntimeException e) {
			talk("Couldn't read " + colorID + " channel raw data for section " + sectnum + ", ier=" + ier);
			talk("RuntimeException==" + e);
		}
		statsJPanel.webCacheLevel(0);
		return retval;
	}
	/**
	 * Reads section ifJustOneSection once for each shown channel that has a file.
	 */
	private void makeSingleSectionHistogram(int nsect) {
		if (ifShowRed) {
			BioradFile rawdat;
			if ((rawdat = myBox.picJPanel.curStack.redfile) != null)
				makeAHistogram(rawdat, redHist, ifJustOneSection, "red");
		}
		if (ifShowGreen) {
			BioradFile rawdat;
			if ((rawdat = myBox.picJPanel.curStack.greenfile) != null)
				makeAHistogram(rawdat, greenHist, ifJustOneSection, "green");
		}
		if (ifShowBlue) {
			BioradFile rawdat;
			if ((rawdat = myBox.picJPanel.curStack.bluefile) != null)
				makeAHistogram(rawdat, blueHist, ifJustOneSection, "blue");
		}
		ifStackDone = true;
	}
	/**
	 * Same read as makeSingleSectionHistogram but for profiles; the caption offsets 1, 89 and 177
	 * place the three channels' captions side by side.
	 */
	private void makeSingleProfile(int nsect) {
		statsJPanel.webCacheLevel(-1);
		if (ifShowRed) {
			BioradFile rawdat;
			if ((rawdat = myBox.picJPanel.curStack.redfile) != null) {
				makeAProfile(rawdat, redProf, ifJustOneSection, "red");
				redProf.captionX = 1;
			}
		}
		if (ifShowGreen) {
			BioradFile rawdat;
			if ((rawdat = myBox.picJPanel.curStack.greenfile) != null) {
				makeAProfile(rawdat, greenProf, ifJustOneSection, "green");
				greenProf.captionX = 89;
			}
		}
		if (ifShowBlue) {
			BioradFile rawdat;
			if ((rawdat = myBox.picJPanel.curStack.bluefile) != null) {
				makeAProfile(rawdat, blueProf, ifJustOneSection, "blue");
				blueProf.captionX = 177;
			}
		}
		ifStackDone = true;
		statsJPanel.webCacheLevel(0);
	}
	private void cannotDo(String stg) {
		talk("can do only one color channel at a time for 3-D histogram stacks");
		talk("supressing " + stg);
	}
	/**
	 * Removes the darkest fraction of pixels, emptying bins from 0 upward. Example: bins 0..2 hold
	 * 5, 10, 85 (100 pixels) and fraction 0.12 gives junkPix 12; bin 0 empties, leaving 7, bin 1
	 * drops to 3, and 88 is returned. A fraction of 1 or more is capped to keep one pixel.
	 */
	private int purgeDarkestPixels(int[] hsto, double discardDarkFraction) {
		// return npix less the discarded pixels
		int i;
		int npix = 0;
		for (i = 0; i < 256; i++) {
			npix += hsto[i];
		}
		// now junk the darkest pixels;
		int junkPix = (int) (discardDarkFraction * npix + .499); // the darkest junkPix are to be junked
		if (junkPix >= npix)
			junkPix = npix - 1;
		npix -= junkPix;
		for (i = 0; i < 256; i++) {
			if (junkPix <= 0)
				break;
			if (junkPix >= hsto[i]) {
				junkPix -= hsto[i];
				hsto[i] = 0;
			} else {
				hsto[i] -= junkPix;
				junkPix = 0;
			}
		}
		return npix;
	}
	/**
	 * Refreshes the box, copies the current thresholds from the Stats panel and returns the one
	 * for irgb; any value other than 0 or 1 returns blue's.
	 */
	public int upDateRGBdims(int irgb) {
		myBox.upDateRGBdims();
		Rthresh = statsJPanel.Rthresh;
		Gthresh = statsJPanel.Gthresh;
		Bthresh = statsJPanel.Bthresh;
		if (irgb == 0)
			return Rthresh;
		if (irgb == 1)
			return Gthresh;
		return Bthresh;
	}
	/**
	 * Computes per-section boost factors that undo bleaching for a gain-corrected stack. Only the
	 * prescan sections and the sections each maps to are sampled; their average brightness feeds
	 * the factors, which are smoothed, written into the stack's config and plotted as one curve.
	 */
	private void makeBleachCorrectionProfile() {
		int i, j, nsects, Thresh;
		BioradFile rawdat = null; // the channel you are doing
		BioradStackConfig myStackConfig = null;
		int nPreScansects = 0;
		double maxCorrFac = -1.0;
		int irgb = 0; // red=0, green=1, blue=2
		String cword = "red";
		int[] xy = new int[2];
		byte[] ras = null;
		boolean ifWanderingCoreProfile = myBox.ifCoreBoxesWander;
		setTitle("gain/bleach correction factor");
		// Does nothing until the Stats panel's make-the-histogram flag is set, leaving ifStackDone
		// false.
		if (!statsJPanel.ifReallyMakeHistogram) {
			talk("Push the 'Make the Histogram' button to actually make the histogram");
			return;
		}
		talk("Doing auto bleach correction");
		redPixAtPeak = 0;
		grandmax = -1.;
		// Red is tested first and clears the other flags, so with all channels shown the
		// correction is made for red only.
		if (ifShowRed) {
			rawdat = myBox.picJPanel.curStack.redfile;
			irgb = 0;
			cword = "red";
			ifShowGreen = false; // generate only one color channel....
			ifShowBlue = false; // generate only one color channel....
		}
		if (ifShowGreen) {
			rawdat = myBox.picJPanel.curStack.greenfile;
			irgb = 1;
			cword = "green";
			ifShowRed = false; // generate only one color channel....
			ifShowBlue = false; // generate only one color channel....
		}
		if (ifShowBlue) {
			rawdat = myBox.picJPanel.curStack.bluefile;
			irgb = 2;
			cword = "blue";
			ifShowRed = false; // generate only one color channel....
			ifShowGreen = false; // generate only one color channel....
		}
		Thresh = upDateRGBdims(irgb);
		if (rawdat == null) {
			talk("OOPs. cannot find the raw data...");
			return;
		}
		myStackConfig = rawdat.myConfig;
		// Both checks leave ifStackDone false, so nothing is drawn.
		if (!myStackConfig.ifGainCurveCorrected_bleachCorrected_stack) {
			talk("You do not have the kind of stack to which I can apply automatic bleach correction.");
			return;
		}
		// make sure a bleach correction curve has already been defined
		if (!statsJPanel.picJPanel.assertRawDataTransformationMode(1)) {
			talk("You must first define a bleach correction curve...");
			return;
		}
		myStackConfig.bleachCorrectPreScanSections();
		// Sections below firstRealSection count as prescan sections.
		nPreScansects = myStackConfig.firstRealSection;
		zmin = 0;
		zmax = rawdat.numJFrames - 1;
		nsects = zmax - zmin + 1;
		drawramps = new short[2][nsects];
		coreAvg = new float[nsects + 1];
		// -1 marks a section not to be sampled; dimThresh -1 marks a section never thresholded.
		for (i = 0; i < nsects; i++) {
			coreAvg[i] = (float) -1.0; // denotes a section that is not sampled
			myStackConfig.dimThresh[i] = -1;
		}
		// -2 marks the prescan sections and the section each one maps to.
		for (i = 0; i < nPreScansects; i++) {
			coreAvg[i] = (float) -2.0; // denotes a section to be sampled
			coreAvg[myStackConfig.takeWanderingCoreBoundaryFromSection(i)] = (float) -2.0;
		}
		int hsto[] = new int[256];
		ShowPicJPanel picJPanel = statsJPanel.picJPanel;
		int fullWidth = picJPanel.fullWidth;
		if (rawdat != null)
			for (i = 0; i < nsects; i++) {
				// Any entry still at -1 is skipped, so only the -2 entries are read.
				if (coreAvg[i] > -1.5)
					continue; // only prescan sections and the sections they map to are sampled
				try {
					ras = rawdat.readShiftedBioradRaster(i + zmin);
					if (ifWanderingCoreProfile) {
						myBox.setSection(i + zmin);
						j = myBox.resetVoxPointers();
						talk("box has " + j + " pixels in section " + i);
					}
					myBox.resetVoxCycle();
					for (j = 0; j < 256; j++)
						hsto[j] = 0;
					while (myBox.voxCycle(xy)) {
						// Java bytes are signed, so 256 is added to negative values. Example: -3
						// becomes 253.
						int pix = ras[xy[1] * fullWidth + xy[0]];
						if (pix < 0)
							pix += 256;
						hsto[pix]++;
					}
					// The threshold is read again for each section and recorded in dimThresh.
					Thresh = upDateRGBdims(irgb); // re-read fresh threshold value
					myStackConfig.dimThresh[i] = Thresh;
					// Type 9 clears bins below the threshold; type 10 reads the threshold as a
					// percentage of pixels to discard, so 5 means the darkest 5 percent.
					if (histogramType != 10)
						for (j = 0; j < Thresh; j++)
							hsto[j] = 0;
					else // histogramType==10
						purgeDarkestPixels(hsto, .01 * Thresh);
					long sum = 0;
					int npix = 0, dimmestPix = -1;
					for (j = 0; j < 256; j++) {
						if ((dimmestPix < 0) && (hsto[j] > 0))
							dimmestPix = j;
						sum += j * hsto[j];
						npix += hsto[j];
					}
					// The 0.01 keeps an empty box from dividing by zero. Example: sum 12000 over
					// 100 pixels gives 119.99.
					coreAvg[i] = (float) (sum / (.01 + npix));
					myStackConfig.controlBrightness[i] = coreAvg[i];
					if (histogramType == 10)
						talk(cword + " sect " + (i + zmin) + " has avg intensity = " + coreAvg[i] + ", among " + npix + " pixels (" + Rthresh + " % dimmest pixels < " + dimmestPix + " discarded)");
					else
						talk(cword + " sect " + (i + zmin) + " has avg intensity = " + coreAvg[i] + " among " + npix + " (pixels brighter than " + Rthresh);
				} catch (RuntimeException e) {
					talk("make z-core profile couldn't read " + cword + " channel raw data for section " + i);
					talk("RuntimeException==" + e);
				}
			}
		for (i = 0; i < nPreScansects; i++) {
			// A prescan section's factor is 1 / preBleach(i); its mapped section gets that factor
			// times the brightness ratio. Example: 1.2 * 100 / 80 = 1.5.
			myStackConfig.boostFacToUnBleach[i] = 1. / myStackConfig.preBleach(i);
			int mapsto = myStackConfig.takeWanderingCoreBoundaryFromSection(i);
			myStackConfig.boostFacToUnBleach[mapsto] = myStackConfig.boostFacToUnBleach[i] * coreAvg[i] / coreAvg[mapsto];
			talk("boost factor for sect " + mapsto + " = " + myStackConfig.boostFacToUnBleach[mapsto] + " = " + myStackConfig.boostFacToUnBleach[i] + " * " + coreAvg[i] + " / " + coreAvg[mapsto]);
		}
		myStackConfig.boostFacToUnBleach[nPreScansects] = 1. / myStackConfig.preBleach(nPreScansects);
		// The factor table goes through lowPassBoostFacs with argument 4 before it is read back
		// for the plot.
		myStackConfig.lowPassBoostFacs(4);
		for (i = 0; i < nsects; i++) {
			coreAvg[i] = (float) myStackConfig.boostFacToUnBleach[i];
			if (maxCorrFac < coreAvg[i])
				maxCorrFac = coreAvg[i];
		}
		// The plot spans factors from 1 to 0.25 above the largest. Example: largest 1.5 gives
		// maxVal 0.75 and, with howTall 320, plotscale 426.7; factor 1.0 lands at y 320 and 1.5 at
		// y 106.
		double maxVal = maxCorrFac - 1.0 + .25;
		plotscale = ((double) howTall) / maxVal;
		for (i = 0; i < nsects; i++) {
			coreAvg[i] = (float) myStackConfig.boostFacToUnBleach[i];
			drawramps[0][i] = (short) (pixPerCoreTic * i);
			drawramps[1][i] = (short) (int) (plotscale * (maxVal - (coreAvg[i] - 1.0)));
		}
		ifStackDone = true;
	}

	/**
	 * Plots each section's average brightness inside the box from zmin to zmax for the first shown
	 * channel. Type 6 ignores pixels below the dim threshold and type 8 discards the darkest
	 * percentage; the stack average goes into the spare coreAvg slot.
	 */
	private void makeZCoreProfile() {
		int i, j, npix, nsects, Thresh;
		BioradFile rawdat = null;
		nsects = zmax - zmin + 1;
		Thresh = 0;
		String cword = "purple";
		int[] xy = new int[2];
		byte[] ras = null;
		boolean ifWanderingCoreProfile = myBox.ifCoreBoxesWander;
		if (!statsJPanel.ifReallyMakeHistogram) {
			talk("Push the 'Make the Histogram' button to actually make the histogram");
			return;
		}
		talk("Coring " + nsects + " sections: " + zmin + " to " + zmax);
		redPixAtPeak = 0;
		grandmax = -1.;
		if (ifShowRed) {
			rawdat = myBox.picJPanel.curStack.redfile;
			Thresh = Rthresh;
			cword = "red";
			ifShowGreen = false; // generate only one color channel....
			ifShowBlue = false; // generate only one color channel....
		}
		if (ifShowGreen) {
			rawdat = myBox.picJPanel.curStack.greenfile;
			Thresh = Gthresh;
			cword = "green";
			ifShowRed = false; // generate only one color channel....
			ifShowBlue = false; // generate only one color channel....
		}
		if (ifShowBlue) {
			rawdat = myBox.picJPanel.curStack.bluefile;
			Thresh = Bthresh;
			cword = "blue";
			ifShowRed = false; // generate only one color channel....
			ifShowGreen = false; // generate only one color channel....
		}
		if (rawdat == null) {
			talk("OOPs. cannot find the raw data...");
			return;
		}
		double avgbright = 0.0;
		drawramps = new short[2][nsects];
		coreAvg = new float[nsects + 1];
		int hsto[] = new int[256];
		ShowPicJPanel picJPanel = statsJPanel.picJPanel;
		int fullWidth = picJPanel.fullWidth;
		for (i = 0; i < nsects; i++) {
			try {
				ras = rawdat.readShiftedBioradRaster(i + zmin);
				// When core boxes wander, the box is moved to this section and its pixel list
				// rebuilt before counting.
				if (ifWanderingCoreProfile) {
					myBox.setSection(i + zmin);
					myBox.resetVoxPointers();
				}
				// generate histogram
				myBox.resetVoxCycle();
				for (j = 0; j < 256; j++)
					hsto[j] = 0;
				while (myBox.voxCycle(xy)) {
					int pix = ras[xy[1] * fullWidth + xy[0]];
					if (pix < 0)
						pix += 256;
					hsto[pix]++;
				}
				// Type 8 treats the threshold as a percentage of pixels to discard; the other
				// types clear bins below it.
				if (histogramType != 8) {
					for (j = 0; j < Thresh; j++)
						hsto[j] = 0;
				} else {
					purgeDarkestPixels(hsto, .01 * Thresh);
				}
				// read out the just made core-avg from histo
				long sum = 0;
				npix = 0;
				int dimmestPix = -1;
				for (j = 0; j < 256; j++) {
					if ((dimmestPix < 0) && (hsto[j] > 0))
						dimmestPix = j;
					sum += j * hsto[j]; // raw data (brightness=0 is black)
					npix += hsto[j];
				}
				drawramps[0][i] = (short) (pixPerCoreTic * i);
				// now compute the average core brightness for section i
				coreAvg[i] = (float) (sum / (.01 + npix));
				avgbright += coreAvg[i];
				// The peak and its section are taken from the unrounded average.
				if (coreAvg[i] > grandmax) {
					grandmax = coreAvg[i];
					redPixAtPeak = i + zmin;
				}
				// Rounds to two decimals, then flips for the screen. Example: 100.004 becomes
				// 100.0 and y = (320 / 255) * 154.501, about 193.9, stored as 193.
				coreAvg[i] = (float) (.01 * Math.round(100.0 * coreAvg[i]));
				drawramps[1][i] = (short) (int) (plotscale * (254.501 - coreAvg[i]));
				if (histogramType == 8)
					talk(cword + " sect " + (i + zmin) + " has avg intensity = " + coreAvg[i] + ", among " + npix + " pixels (" + Rthresh + " % dimmest pixels < " + dimmestPix + " discarded)");
				else
					talk(cword + " sect " + (i + zmin) + " has avg intensity = " + coreAvg[i] + " among " + npix + " (pixels brighter than " + Rthresh);
			} catch (RuntimeException e) {
				talk("make z-core profile couldn't read " + cword + " channel raw data for section " + i);
				talk("RuntimeException==" + e);
			}
		}
		// Divides by every section in the range, including any whose read threw and so added
		// nothing.
		avgbright /= nsects + .000001;
		talk("The average brightness of the stack is " + avgbright);
		coreAvg[nsects] = (float) avgbright; // store avg brightness
		ifStackDone = true;
	}
	/**
	 * Stacks the profiles of sections zmin..zmax: each section's curve is the running sum of all
	 * profiles so far, so the curves nest upward. Example: scale 255 gives plotscale 1 and a
	 * summed value 40 draws at y 255 - 40 = 215.
	 */
	private void makeStackedProfile() {
		int i, nsects;
		int k;
		nsects = zmax - zmin + 1;
		if (!statsJPanel.ifReallyMakeHistogram) {
			talk("Push the 'Make the Histogram' button to actually make the histogram");
			return;
		}
		talk("Doing sections " + zmin + " to " + zmax);
		statsJPanel.webCacheLevel(-1);
		if (ifShowRed && ifShowGreen) {
			if (ifShowGreen)
				cannotDo("green and blue");
			ifShowGreen = false;
			ifShowBlue = false;
		}
		if (ifShowGreen) {
			if (ifShowBlue)
				cannotDo("blue");
			ifShowBlue = false;
		}
		// One running total per x along the transect, shared by all sections of a channel.
		double grandTotal[] = new double[howWide];
		drawramps = new short[nsects][howWide];
		for (i = 0; i < howWide; i++)
			grandTotal[i] = 0.0;
		if (ifShowRed) {
			for (i = 0; i < nsects; i++) {
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.redfile) != null)
					makeAProfile(rawdat, redProf, i + zmin, "red");
				int rawProf[] = redProf.getRawProf();
				talk("red section " + (i + zmin));
				for (k = 0; k < howWide; k++) {
					grandTotal[k] += rawProf[k];
					drawramps[i][k] = (short) (int) (howTall - plotscale * grandTotal[k]);
				}
			}
		}
		if (ifShowGreen) {
			for (i = 0; i < nsects; i++) {
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.greenfile) != null)
					makeAProfile(rawdat, greenProf, i + zmin, "green");
				int rawProf[] = greenProf.getRawProf();
				talk("green section " + (i + zmin));
				for (k = 0; k < howWide; k++) {
					grandTotal[k] += rawProf[k];
					drawramps[i][k] = (short) (int) (howTall - plotscale * grandTotal[k]);
				}
			}
		}
		if (ifShowBlue) {
			for (i = 0; i < nsects; i++) {
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.bluefile) != null)
					makeAProfile(rawdat, blueProf, i + zmin, "blue");
				int rawProf[] = blueProf.getRawProf();
				talk("blue section " + (i + zmin));
				for (k = 0; k < howWide; k++) {
					grandTotal[k] += rawProf[k];
					drawramps[i][k] = (short) (int) (howTall - plotscale * grandTotal[k]);
				}
			}
		}
		grandTotal = null;
		ifStackDone = true;
		statsJPanel.webCacheLevel(0);
	}
	/**
	 * Stacks per-section histograms into running totals: each section adds its normalized curve
	 * weighted by its total / 255, and drawramps records the screen y after each section. Example:
	 * a total of 25500 gives weight 100, so a normalized value of 0.5 adds 50.
	 */
	private void makeStackedTotalsHistogram() {
		int i, nsects;
		int k;
		nsects = zmax - zmin + 1;
		if (!statsJPanel.ifReallyMakeHistogram) {
			talk("Push the 'Make the Histogram' button to actually make the histogram");
			return;
		}
		talk("Doing sections " + zmin + " to " + zmax);
		statsJPanel.webCacheLevel(-1);
		if (ifShowRed && ifShowGreen) {
			if (ifShowGreen)
				cannotDo("green and blue");
			ifShowGreen = false;
			ifShowBlue = false;
		}
		if (ifShowGreen) {
			if (ifShowBlue)
				cannotDo("blue");
			ifShowBlue = false;
		}
		double grandTotal[] = new double[256];
		drawramps = new short[nsects][256];
		for (i = 0; i < 256; i++)
			grandTotal[i] = 0.0;
		talk("make stacked histograms, scale=" + scale);
		if (ifShowRed) {
			for (i = 0; i < nsects; i++) {
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.redfile) != null)
					makeAHistogram(rawdat, redHist, i + zmin, "red");
				// Entries 0..255 hold the normalized curve and entry 256 holds the section's
				// total.
				double normTotHist[] = redHist.getnormalTotalHist();
				talk("red section " + (i + zmin) + " has total = " + normTotHist[256]);
				double total = normTotHist[256] / 255.0;
				for (k = 0; k < 256; k++) {
					grandTotal[k] += total * normTotHist[k];
					drawramps[i][k] = (short) (int) (howTall - plotscale * grandTotal[k]);
				}
			}
		}
		if (ifShowGreen) {
			for (i = 0; i < nsects; i++) {
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.greenfile) != null)
					makeAHistogram(rawdat, greenHist, i + zmin, "green");
				double normTotHist[] = greenHist.getnormalTotalHist();
				talk("green section " + (i + zmin) + " has total = " + normTotHist[256]);
				double total = normTotHist[256] / 255.0;
				for (k = 0; k < 256; k++) {
					grandTotal[k] += total * normTotHist[k];
					drawramps[i][k] = (short) (int) (howTall - plotscale * grandTotal[k]);
				}
			}
		}
		if (ifShowBlue) {
			for (i = 0; i < nsects; i++) {
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.bluefile) != null)
					makeAHistogram(rawdat, blueHist, i + zmin, "blue");
				double normTotHist[] = blueHist.getnormalTotalHist();
				talk("blue section " + (i + zmin) + " has total = " + normTotHist[256]);
				double total = normTotHist[256] / 255.0;
				for (k = 0; k < 256; k++) {
					grandTotal[k] += total * normTotHist[k];
					drawramps[i][k] = (short) (int) (howTall - plotscale * grandTotal[k]);
				}
			}
		}
		// The running sum at bin 255 after the last section is printed as TBP, and dividing it by
		// the box's pixel count gives BP/area.
		grandmax = grandTotal[255];
		howBright = grandmax / nPtsInBox;
		grandTotal = null;
		ifStackDone = true;
		statsJPanel.webCacheLevel(0);
	}
	/**
	 * Adds raw counts from every section, at or above the channel's threshold, into one histogram
	 * per channel, working from the last section to the first. It then derives the peak, bright
	 * and blazing counts, mean and standard deviation and rescales both curves for drawing.
	 */
	private void makeVolumeHistogram() {
		int i, k, nsects;
		nsects = zmax - zmin + 1;
		if (!statsJPanel.ifReallyMakeHistogram) {
			talk("Push the 'Make the Histogram' button to actually make the histogram");
			return;
		}
		talk("Doing sections " + zmin + " to " + zmax);
		statsJPanel.webCacheLevel(-1);
		if (ifShowRed) {
			redNormHist = new double[256];
			redTotHist = new double[256];
			for (i = 0; i < 256; i++)
				redNormHist[i] = 0.0;
			for (i = nsects - 1; i >= 0; i--) {
				grandmax = 0.0;
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.redfile) != null)
					makeAHistogram(rawdat, redHist, i + zmin, "red");
				int aHist[] = redHist.getRawHST();
				for (k = 0; k < 256; k++) {
					if (k >= Rthresh) {
						redNormHist[k] += aHist[k];
						grandmax += k * aHist[k];
					}
				}
				talk("red section " + (i + zmin) + " has total = " + grandmax);
			}
			// Bin 0 only seeds the peak search; only bins 1..255 enter the bright count, the
			// cumulative curve and the deviation.
			redPixAtPeak = (long) redNormHist[0];
			redPeak = 0;
			redTotHist[0] = 0.;
			redNbright = 0;
			redNblazing = 0;
			for (k = 1; k < 256; k++) {
				redNbright += redNormHist[k];
				if (k > 250)
					redNblazing += redNormHist[k];
				redTotHist[k] = redTotHist[k - 1] + k * redNormHist[k];
				if (redNormHist[k] > redPixAtPeak) {
					redPixAtPeak = (long) redNormHist[k];
					redPeak = k;
				}
			}
			redTotal = redTotHist[255];
			// The 1 in the divisor keeps an empty histogram from dividing by zero.
			redMean = (int) (.499 + redTotal / (1 + redNbright)); // re-calculate
			redStdDev = 0;
			for (k = 1; k < 256; k++) {
				double dev = k - redMean;
				// The deviation must be added before the next line overwrites the count with its
				// drawing height.
				redStdDev += redNormHist[k] * dev * dev;
				// Scales so the tallest bin and the cumulative total reach about 255, the plot's
				// height.
				redNormHist[k] = (1 + 255. * redNormHist[k]) / redPixAtPeak;
				redTotHist[k] = (1 + 255. * redTotHist[k]) / redTotal;
			}
			// Math.max keeps an empty histogram from dividing by zero.
			redStdDev = (int) (.499 + Math.sqrt(redStdDev/Math.max(1, redNbright)));
		}
		if (ifShowGreen) {
			greenNormHist = new double[256];
			greenTotHist = new double[256];
			for (i = 0; i < 256; i++)
				greenNormHist[i] = 0.0;
			for (i = nsects - 1; i >= 0; i--) {
				grandmax = 0.0;
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.greenfile) != null)
					makeAHistogram(rawdat, greenHist, i + zmin, "green");
				int aHist[] = greenHist.getRawHST();
				for (k = 0; k < 256; k++) {
					if (k >= Gthresh) {
						greenNormHist[k] += aHist[k];
						grandmax += k * aHist[k];
					}
				}
				talk("green section " + (i + zmin) + " has total = " + grandmax);
			}
			greenPixAtPeak = (long) greenNormHist[0];
			greenPeak = 0;
			greenTotHist[0] = 0.;
			greenNbright = 0;
			greenNblazing = 0;
			for (k = 1; k < 256; k++) {
				greenNbright += greenNormHist[k];
				if (k > 250)
					greenNblazing += greenNormHist[k];
				greenTotHist[k] = greenTotHist[k - 1] + k * greenNormHist[k];
				if (greenNormHist[k] > greenPixAtPeak) {
					greenPixAtPeak = (long) greenNormHist[k];
					greenPeak = k;
				}
			}
			greenTotal = greenTotHist[255];
			greenMean = (int) (.499 + greenTotal / (1 + greenNbright)); // re-calculate
			greenStdDev = 0;
			for (k = 1; k < 256; k++) {
				double dev = k - greenMean;
				greenStdDev += greenNormHist[k] * dev * dev;
				greenNormHist[k] = (1 + 255. * greenNormHist[k]) / greenPixAtPeak;
				greenTotHist[k] = (1 + 255. * greenTotHist[k]) / greenTotal;
			}
			greenStdDev = (int) (.499 + Math.sqrt(greenStdDev/Math.max(1, greenNbright)));
		}
		if (ifShowBlue) {
			blueNormHist = new double[256];
			blueTotHist = new double[256];
			for (i = 0; i < 256; i++)
				blueNormHist[i] = 0.0;
			for (i = nsects - 1; i >= 0; i--) {
				grandmax = 0.0;
				BioradFile rawdat;
				if ((rawdat = myBox.picJPanel.curStack.bluefile) != null)
					makeAHistogram(rawdat, blueHist, i + zmin, "blue");
				int aHist[] = blueHist.getRawHST();
				for (k = 0; k < 256; k++) {
					if (k >= Bthresh) {
						blueNormHist[k] += aHist[k];
						grandmax += k * aHist[k];
					}
				}
				talk("blue section " + (i + zmin) + " has total = " + grandmax);
			}
			bluePixAtPeak = (long) blueNormHist[0];
			bluePeak = 0;
			blueTotHist[0] = 0.;
			blueNbright = 0;
			blueNblazing = 0;
			for (k = 1; k < 256; k++) {
				blueNbright += blueNormHist[k];
				if (k > 250)
					blueNblazing += blueNormHist[k];
				blueTotHist[k] = blueTotHist[k - 1] + k * blueNormHist[k];
				if (blueNormHist[k] > bluePixAtPeak) {
					bluePixAtPeak = (long) blueNormHist[k];
					bluePeak = k;
				}
			}
			blueTotal = blueTotHist[255];
			blueMean = (int) (.499 + blueTotal / (1 + blueNbright)); // re-calculate
			blueStdDev = 0;
			for (k = 1; k < 256; k++) {
				double dev = k - blueMean;
				blueStdDev += blueNormHist[k] * dev * dev;
				blueNormHist[k] = (1 + 255. * blueNormHist[k]) / bluePixAtPeak;
				blueTotHist[k] = (1 + 255. * blueTotHist[k]) / blueTotal;
			}
			blueStdDev = (int) (.499 + Math.sqrt(blueStdDev/Math.max(1, blueNbright)));
		}
		ifStackDone = true;
		statsJPanel.webCacheLevel(0);
	}
	/**
	 * Cuts to one decimal toward zero. Example: 3.78 gives 3.7 and -1.25 gives -1.2.
	 */
	private double truncate(double xx) {
		int i = (int) (10. * xx);
		return i / 10.;
	}
	/**
	 * Draws each shown channel's rescaled count curve and cumulative curve, then a column of
	 * caption lines under the plot at x 175, 88 or 2 for blue, green and red; each column starts
	 * at y 271 so the columns align.
	 */
	private void drawVolumeHistogram(Graphics g) {
		int k, nsects, xto, xfrom, yfrom, yto, capy;
		nsects = zmax - zmin + 1;
		int thresh;
		int captionX = 10;
		int capdy = 15; // size of gap between lines of caption
		if (ifMonochrome) {
			g.setColor(Color.black);
		}
		capy = howTall + capdy;
		if (ifShowBlue) {
			thresh = Bthresh;
			if (!ifMonochrome)
				g.setColor(bluee);
			captionX = 175;
			xto = 0;
			yto = howTall - (int) blueNormHist[0];
			for (k = 1; k < 256; k++) {
				xfrom = xto;
				yfrom = yto;
				xto = k;
				yto = howTall - (int) blueNormHist[k];
				g.drawLine(xfrom, yfrom, xto, yto);
			}
			// now for the total histograms
			xto = 0;
			yto = howTall - (int) blueTotHist[0];
			for (k = 1; k < 256; k++) {
				xfrom = xto;
				yfrom = yto;
				xto = k;
				yto = howTall - (int) blueTotHist[k];
				g.drawLine(xfrom, yfrom, xto, yto);
			}
			capy = howTall + capdy;
			capy = 256 + capdy;
			g.drawString("sumBP=" + (int) blueTotal, captionX, capy);
			capy += capdy;
			int volume = (nsects * nPtsInBox);
			g.drawString("volume=" + volume, captionX, capy);
			capy += capdy;
			// Multiplying by 100, rounding and scaling by 0.01 keeps two decimals.
			g.drawString("BP/brightVox=" + (.01 * Math.round(100.0 * (blueTotal / blueNbright))), captionX, capy);
			capy += capdy;
			g.drawString("BP/area=" + (.01 * Math.round(100.0 * (blueTotal / nPtsInBox))), captionX, capy);
			capy += capdy;
			g.drawString("peak at " + bluePeak, captionX, capy);
			capy += capdy;
			g.drawString("" + bluePixAtPeak + " pix@peak", captionX, capy);
			capy += capdy;
			g.drawString("std dev=" + blueStdDev, captionX, capy);
			capy += capdy;
			// Share of the box's voxels, across all sections, brighter than bin 0.
			g.drawString("" + truncate(100. * blueNbright / volume) + "% pix >", captionX, capy);
			capy += capdy;
			g.drawString("   dim thresh=" + thresh, captionX, capy);
			capy += capdy;
			g.drawString("" + blueNblazing + " pix > 250", captionX, capy);
			capy += capdy;
			g.drawString("file=" + blueFilename, captionX, capy);
		}
		if (ifShowGreen) {
			thresh = Gthresh;
			if (!ifMonochrome)
				g.setColor(greenn);
			captionX = 88;
			xto = 0;
			yto = howTall - (int) greenNormHist[0];
			for (k = 1; k < 256; k++) {
				xfrom = xto;
				yfrom = yto;
				xto = k;
				yto = howTall - (int) greenNormHist[k];
				g.drawLine(xfrom, yfrom, xto, yto);
			}
			// now for the total histograms
			xto = 0;
			yto = howTall - (int) greenTotHist[0];
			for (k = 1; k < 256; k++) {
				xfrom = xto;
				yfrom = yto;
				xto = k;
				yto = howTall - (int) greenTotHist[k];
				g.drawLine(xfrom, yfrom, xto, yto);
			}
			capy = howTall + capdy;
			capy = 256 + capdy;
			g.drawString("sumBP=" + (int) greenTotal, captionX, capy);
			capy += capdy;
			int volume = (nsects * nPtsInBox);
			g.drawString("volume=" + volume, captionX, capy);
			capy += capdy;
			g.drawString("BP/brightVox=" + (.01 * Math.round(100.0 * (greenTotal / greenNbright))), captionX, capy);
			capy += capdy;
			g.drawString("BP/area=" + (.01 * Math.round(100.0 * (greenTotal / nPtsInBox))), captionX, capy);
			capy += capdy;
			g.drawString("peak at " + greenPeak, captionX, capy);
			capy += capdy;
			g.drawString("" + greenPixAtPeak + " pix@peak", captionX, capy);
			capy += capdy;
			g.drawString("std dev=" + greenStdDev, captionX, capy);
			capy += capdy;
			g.drawString("" + truncate(100. * greenNbright / volume) + "% pix >", captionX, capy);
			capy += capdy;
			g.drawString("   dim thresh=" + thresh, captionX, capy);
			capy += capdy;
			g.drawString("" + greenNblazing + " pix > 250", captionX, capy);
			capy += capdy;
			g.drawString("file=" + greenFilename, captionX, capy);
		}
		if (ifShowRed) {
			thresh = Rthresh;
			if (!ifMonochrome)
				g.setColor(redd);
			captionX = 2;
			xto = 0;
			yto = howTall - (int) redNormHist[0];
			for (k = 1; k < 256; k++) {
				xfrom = xto;
				yfrom = yto;
				xto = k;
				yto = howTall - (int) redNormHist[k];
				g.drawLine(xfrom, yfrom, xto, yto);
			}
			// now for the total histograms
			xto = 0;
			yto = howTall - (int) redTotHist[0];
			for (k = 1; k < 256; k++) {
				xfrom = xto;
				yfrom = yto;
				xto = k;
				yto = howTall - (int) redTotHist[k];
				g.drawLine(xfrom, yfrom, xto, yto);
			}
			capy = howTall + capdy;
			capy = 256 + capdy;
			g.drawString("sumBP=" + (int) redTotal, captionX, capy);
			capy += capdy;
			int volume = (nsects * nPtsInBox);
			g.drawString("volume=" + volume, captionX, capy);
			capy += capdy;
			g.drawString("BP/brightVox=" + (.01 * Math.round(100.0 * (redTotal / redNbright))), captionX, capy);
			capy += capdy;
			g.drawString("BP/area=" + (.01 * Math.round(100.0 * (redTotal / nPtsInBox))), captionX, capy);
			capy += capdy;
			g.drawString("peak at " + redPeak, captionX, capy);
			capy += capdy;
			g.drawString("" + redPixAtPeak + " pix@peak", captionX, capy);
			capy += capdy;
			g.drawString("std dev=" + redStdDev, captionX, capy);
			capy += capdy;
			g.drawString("" + truncate(100. * redNbright / volume) + "% pix >", captionX, capy);
			capy += capdy;
			g.drawString("   dim thresh=" + thresh, captionX, capy);
			capy += capdy;
			g.drawString("" + redNblazing + " pix > 250", captionX, capy);
			capy += capdy;
			g.drawString("file=" + redFilename, captionX, capy);
		}
		if (myDiskName != null) {
			capy += capdy;
			g.drawString("hst = " + myDiskName, 2, capy);
		}
	}
	/**
	 * Draws every section's stacked curve for each shown channel; the last shown channel decides
	 * the caption's x, threshold and file name.
	 */
	private void drawStackedtotals(Graphics g) {
		int i, k, nsects, xto, xfrom, yfrom, yto, capy;
		nsects = zmax - zmin + 1;
		int thresh = 0;
		int captionX = 2;
		int capdy = 15; // size of gap between lines of caption
		String Filename = null;
		if (ifMonochrome) {
			g.setColor(Color.black);
		}
		if (ifShowRed) {
			if (!ifMonochrome)
				g.setColor(redd);
			captionX = 2;
			for (i = 0; i < nsects; i++) {
				xto = 0;
				yto = drawramps[i][0];
				for (k = 1; k < 256; k++) {
					xfrom = xto;
					yfrom = yto;
					xto = k;
					yto = drawramps[i][k];
					g.drawLine(xfrom, yfrom, xto, yto);
				}
			}
			thresh = Rthresh;
			Filename = redFilename;
		}
		if (ifShowGreen) {
			if (!ifMonochrome)
				g.setColor(greenn);
			captionX = 50;
			for (i = 0; i < nsects; i++) {
				xto = 0;
				yto = drawramps[i][0];
				for (k = 1; k < 256; k++) {
					xfrom = xto;
					yfrom = yto;
					xto = k;
					yto = drawramps[i][k];
					g.drawLine(xfrom, yfrom, xto, yto);
				}
			}
			thresh = Gthresh;
			Filename = greenFilename;
		}
		if (ifShowBlue) {
			if (!ifMonochrome)
				g.setColor(bluee);
			captionX = 100;
			for (i = 0; i < nsects; i++) {
				xto = 0;
				yto = drawramps[i][0];
				for (k = 1; k < 256; k++) {
					xfrom = xto;
					yfrom = yto;
					xto = k;
					yto = drawramps[i][k];
					g.drawLine(xfrom, yfrom, xto, yto);
				}
			}
			thresh = Bthresh;
			Filename = blueFilename;
		}
		if (ifMonochrome) {
			g.setColor(Color.black);
		}
		capy = howTall + capdy;
		g.drawString("TBP = " + grandmax, captionX, capy);
		capy += capdy;
		g.drawString("BP/area=" + ((int) (.499 + howBright)) + ", max=" + scale, captionX, capy);
		capy += capdy;
		g.drawString("dim threshold = " + thresh, captionX, capy);
		if (!ifMonochrome)
			g.setColor(Color.yellow);
		capy += capdy;
		g.drawString(
			nsects + "-section (" + zmin + " thru " + zmax + ") histogram with volume=" + (nsects * nPtsInBox) + " voxels", 0, capy);
		capy += capdy;
		// Example: 4840 pixels at 22 pixels per micrometre give 4840 / 484 = 10.0 square
		// micrometres.
		g.drawString("Histogram area = " + nPtsInBox + " pixels = " + truncate((double) nPtsInBox / (pixelsPerMicrometer * pixelsPerMicrometer)) + " square um", 0, capy);
		capy += capdy;
		g.drawString("file=" + Filename, captionX, capy);
		if (myDiskName != null) {
			capy += capdy;
			g.drawString("hst = " + myDiskName, 2, capy);
		}
	}
	/**
	 * Writes one line per section (section number, average, depth from the stack config), then a
	 * header, the section count, the core box and summary lines. Red is checked last, so it
	 * decides threshold, file and config when several channels are on; a z-core make method leaves
	 * only one on.
	 */
	public void writeZCoreToDisk(ArchiveMarks am) {
		int i;
		int thresh = 0;
		int minsect=0;
		int maxsect=0;
		int nsects = zmax - zmin + 1;
		double min = 255.;
		double max = 0.;
		double avg = 0.;
		BioradStackConfig myConfig=null;
		String stg = "";
		String filename = "";
		talk("nsects=" + nsects);
		if (ifShowBlue) {
			thresh = Bthresh;
			filename = blueFilename;
			myConfig=myBox.picJPanel.curStack.bluefile.myConfig;
		}
		if (ifShowGreen) {
			thresh = Gthresh;
			filename = greenFilename;
			myConfig=myBox.picJPanel.curStack.greenfile.myConfig;
		}
		if (ifShowRed) {
			thresh = Rthresh;
			filename = redFilename;
			myConfig=myBox.picJPanel.curStack.redfile.myConfig;
		}
		avg = 0.;
		for (i = 0; i < nsects; i++) {
			avg += (double) coreAvg[i];
			if (coreAvg[i] > max){
				max = coreAvg[i];
				maxsect=i;
			}
			if (coreAvg[i] < min){
				min = coreAvg[i];
				minsect=i;
			}
		}
		// The tiny addend keeps an empty range from dividing by zero.
		avg /= nsects + 1.e-9;
		for (i = 0; i < nsects; i++) {
			stg=""+(i+zmin)+"    "+coreAvg[i]+"    "+myConfig.getZHeightFromSectNum(i+zmin);
			am.writeAString(stg);
			talk(stg);
		}
		stg="sect  rawAvg  depthIn uM  ";
		am.writeAString(stg);
		talk(stg);
		stg = " = number of sections of z-core data";
		am.writeNum(nsects, stg);
		talk(nsects + stg);
		myBox.writeCoreBoxToDisk(am);
		stg = " Z-core profile through " + nsects + "-sections (" + zmin + " to " + zmax + ")";
		am.writeAString(stg);
		talk(stg);
		stg = " average brightness = " + avg;
		am.writeAString(stg);
		talk(stg);
		stg = " Max value of " + max + " occurs in section " + maxsect;
		am.writeAString(stg);
		talk(stg);
		stg = " Min value of " + min + " occurs in section " + minsect;
		am.writeAString(stg);
		talk(stg);
		stg = " dim threshold = " + thresh;
		am.writeAString(stg);
		talk(stg);
		stg = " file=" + filename;
		am.writeAString(stg);
		talk(stg);
		if (myDiskName != null){
			stg=" hst = " + myDiskName;
			am.writeAString(stg);
		}
	}
	private void write_zCoreDataToDisk() {
		ArchiveMarks writer = new ArchiveMarks();
		writer.writeZCore(this);
	}
	/**
	 * Draws minor and major horizontal lines from the bottom up. Example: howTall 320 gives minor
	 * lines every 20 pixels at 300, 280, ... 0 and major ones at 220, 120 and 20; an unlisted
	 * height of 400 gives minor spacing 40.
	 */
	private void drawHorizGridLines(Graphics g) {
		int jump = 10;
		int majorJump = 100;
		Color dim = new Color(70, 70, 70);
		Color emp = new Color(110, 140, 120);
		if (ifMonochrome) {
			dim = new Color(180, 180, 180);
			emp = new Color(110, 110, 110);
		}
		switch (howTall) {
			case 255 :
			case 256 :
			case 320 :
				jump = 20;
				majorJump = 100;
				break;
			case 510 :
				jump = 50;
				majorJump = 100;
				break;
			default :
				jump = (1 + howTall) / 10;
				majorJump = 100;
		}
		g.setColor(dim);
		for (int i = howTall - jump; i >= 0; i -= jump) {
			g.drawLine(0, i, howWide, i);
		}
		g.setColor(emp);
		for (int i = howTall - majorJump; i >= 0; i -= majorJump) {
			g.drawLine(0, i, howWide, i);
		}
	}
	/**
	 * Plots the per-section points in drawramps as one line, with vertical grid lines at every
	 * fifth section and a caption from coreAvg, grandmax and redPixAtPeak.
	 */
	private void drawZCoreProf(Graphics g) {
		int i, nsects, xto, xfrom, yfrom, yto, capy;
		nsects = zmax - zmin + 1;
		int captionX = 10;
		int capdy = 15; // size of gap between lines of caption
		int thresh = 0;
		String filename = "";
		if (ifMonochrome)
			g.setColor(Color.lightGray);
		else
			g.setColor(Color.darkGray);
		// first 5-section grid mark at or above zmin
		int grid;
		// Finds the first multiple of 5 at or above zmin. Example: zmin 12 gives 15, drawn at the
		// x of index 3, which is 9.
		for (grid = 0; grid < zmin; grid += 5)
			;
		for (i = 0; i < nsects; i++) {
			if ((i + zmin) == grid) {
				g.drawLine(drawramps[0][i], 0, drawramps[0][i], howTall);
				grid += 5;
			}
		}
		// Horizontal grid lines are only drawn for types 6 and 8, whose vertical scale is the
		// fixed 0..255 range.
		if (histogramType <= 8)
			drawHorizGridLines(g);
		if (ifMonochrome) {
			g.setColor(Color.black);
		}
		captionX = 2;
		if (ifShowRed) {
			if (!ifMonochrome)
				g.setColor(redd);
			thresh = Rthresh;
			filename = redFilename;
		}
		if (ifShowGreen) {
			if (!ifMonochrome)
				g.setColor(greenn);
			thresh = Gthresh;
			filename = greenFilename;
		}
		if (ifShowBlue) {
			if (!ifMonochrome)
				g.setColor(bluee);
			thresh = Bthresh;
			filename = blueFilename;
		}
		// Needs at least one section; with one section only the starting point is set and no line
		// is drawn.
		xto = drawramps[0][0];
		yto = drawramps[1][0];
		for (int j = 0; j < (nsects - 1); j++) {
			xfrom = xto;
			yfrom = yto;
			xto = drawramps[0][j + 1];
			yto = drawramps[1][j + 1];
			g.drawLine(xfrom, yfrom, xto, yto);
		}
		capy = howTall + capdy;
		g.drawString("dim threshold = " + thresh + ". Full scale==255", captionX, capy);
		capy += capdy;
		g.drawString("Avg brightness thru all sections = " + truncate(coreAvg[nsects]), captionX, capy);
		capy += capdy;
		g.drawString("Max value of " + (int) grandmax + " occurs in section " + redPixAtPeak, captionX, capy);
		capy += capdy;
		g.drawString("Z-core profile through " + nsects + "-sections (" + zmin + " to " + zmax + ")", captionX, capy);
		capy += capdy;
		g.drawString("file=" + filename + ". Grid lines @5-sect marks", captionX, capy);
		if (myDiskName != null) {
			capy += capdy;
			g.drawString("hst = " + myDiskName, 2, capy);
		}
	}
	/**
	 * Draws the grid first so the calibration curves are painted over it.
	 */
	private void drawCallibStats(Graphics g) {
		drawHorizGridLines(g);
		CallibStats.draw(g, howWide, howWide);
	}
	/**
	 * Draws a tick every 5 micrometres along the bottom, the grid, the captions and each shown
	 * channel's stacked profile curves. Example: 22 pixels per micrometre gives ticks every 110
	 * pixels, and tic starting at -110 puts the first one at x 0.
	 */
	private void drawStackedProfs(Graphics g) {
		int i, k, nsects, xto, xfrom, yfrom, yto, capy;
		nsects = zmax - zmin + 1;
		int captionX = 10;
		int capdy = 15; // size of gap between lines of caption
		if (!ifMonochrome)
			g.setColor(Color.yellow);
		else
			g.setColor(Color.black);
		double tic = -5. * pixelsPerMicrometer;
		for (i = 0; i < howWide; i++) {
			if ((i - tic) >= (5. * pixelsPerMicrometer)) {
				g.drawLine(i, howTall, i, howTall + 6);
				tic += 5. * pixelsPerMicrometer;
			}
		}
		// draw horizontal grid lines
		drawHorizGridLines(g);
		capy = howTall + capdy;
		g.drawString(
			"stacked profiles for " + nsects + "-sections (" + zmin + " thru " + zmax + ")",
			captionX,
			capy);
		capy += capdy;
		g.drawString("Transect is " + ((int) myBox.myTransect.transectLength) + " pix = " + truncate(myBox.myTransect.transectLength / myBox.myTransect.pixelsPerMicrometer) + " um long.", captionX, capy);
		capy += capdy;
		g.drawString("avgeraging box is " + myBox.myTransect.width + " pix wide", captionX, capy);
		capy += capdy;
		g.drawString(
			"  by " + myBox.myTransect.blur + " pix blur along transect",
			captionX,
			capy);
		capy += capdy;
		g.drawString("maxVerticalScale = " + scale, captionX, capy);
		capy += capdy;
		if (ifShowRed) {
			if (!ifMonochrome)
				g.setColor(redd);
			captionX = 2;
			for (i = 0; i < nsects; i++) {
				xto = 0;
				yto = drawramps[i][0];
				for (k = 1; k < howWide; k++) {
					xfrom = xto;
					yfrom = yto;
					xto = k;
					yto = drawramps[i][k];
					g.drawLine(xfrom, yfrom, xto, yto);
				}
			}
			g.drawString("dim threshold = " + Rthresh, captionX, capy);
			capy += capdy;
			g.drawString("file=" + redFilename, captionX, capy);
		}
		if (ifShowGreen) {
			if (!ifMonochrome)
				g.setColor(greenn);
			captionX = 30;
			for (i = 0; i < nsects; i++) {
				xto = 0;
				yto = drawramps[i][0];
				for (k = 1; k < howWide; k++) {
					xfrom = xto;
					yfrom = yto;
					xto = k;
					yto = drawramps[i][k];
					g.drawLine(xfrom, yfrom, xto, yto);
				}
			}
			g.drawString("dim threshold = " + Gthresh, captionX, capy);
			capy += capdy;
			g.drawString("file=" + greenFilename, captionX, capy);
		}
		if (ifShowBlue) {
			if (!ifMonochrome)
				g.setColor(bluee);
			captionX = 60;
			for (i = 0; i < nsects; i++) {
				xto = 0;
				yto = drawramps[i][0];
				for (k = 1; k < howWide; k++) {
					xfrom = xto;
					yfrom = yto;
					xto = k;
					yto = drawramps[i][k];
					g.drawLine(xfrom, yfrom, xto, yto);
				}
			}
			g.drawString("dim threshold = " + Bthresh, captionX, capy);
			capy += capdy;
			g.drawString("file=" + blueFilename, captionX, capy);
		}
		if (myDiskName != null) {
			capy += capdy;
			g.drawString("hst = " + myDiskName, 2, capy);
		}
	}
	/**
	 * Every status and error message goes to standard output.
	 */
	static void talk(String stg) {
		System.out.println(stg);
	}
	public void paint(Graphics g) {
		paint2D((Graphics2D) g);
	}
	/**
	 * update goes straight to paint2D, which fills the whole frame itself, so no separate clear is
	 * needed.
	 */
	public void update(Graphics g) {
		paint2D((Graphics2D) g);
	}
	public void update2D(Graphics2D g) {
		paint2D(g);
	}
	/**
	 * Records the frame size, fills the background in the current colour scheme, then paints the
	 * canvas and the combo box over it; canvas and whatYouCanDo must already exist.
	 */
	public void paint2D(Graphics2D g) {
		width = getSize().width;
		height = getSize().height;
		if(ifMonochrome)
			g.setColor(Color.white);
		else	
			g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
		canvas.paint(g);
		whatYouCanDo.setVisible(true);
		whatYouCanDo.paint(g);
	}
}
