/*
 * Opens up to three image stacks as the red, green and blue channels, builds a BioradCanvas
 * (curStack) from them, and paints that canvas through an offscreen image with centrosome, hole,
 * stats and marker overlays drawn on top. Mouse and key input run as a small state machine: a key
 * or a primeMouseForTask call sets mouseMode, mousePressed records the start point, and
 * mouseReleased dispatches on the mode, then usually falls back to reporting pixel colours.
 * Channel alignment lives in curStack's Xshifts/Yshifts/Zshifts arrays. The sign of
 * redness/greenness/blueness turns channels on and off, and newColors derives singleChan from
 * those signs. The Runnable side writes a numbered movie frame sequence on its own thread.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;

class ShowPicJPanel extends JPanel
	implements DialogCallback, Runnable, MouseListener, MouseMotionListener, KeyListener
	{
	   
	/**
	 * When true, recordTriadNames returns at once and getNewStacks skips calling it, so no stack
	 * names are recorded or shown.
	 */
	boolean ifMakingMask = false;
	/**
	 * Directory prefix for the triad-names file; recordTriadNames opens triadNamesDir +
	 * "staxTriadNames".
	 */
	String triadNamesDir = "../";
	Font alp =   new Font("application", Font.PLAIN, 9);
	JPanel topJBar;
    boolean ifdiags=false;
    int sectionType=0;
    boolean ifWebStacks = false;
    boolean ifWriteWebfiles = false;
    /**
     * Dialog id that dialogDone matches to jump to the chosen section.
     */
    static final int GOTO_SLICE_DLOG =2;
    /**
     * Values of mouseMode. bypassBooleanReturnFromOldMouseUp switches on them, and measureMarks
     * compares its argument with the measure-mark pair.
     */
    static final int MOUSE_PICKS_A_MARK = 10, MOUSE_MOVES_SELECTED_MARK = 11, MOUSE_REPORTS_LOCATION_COLORS=12;
    static final int MOUSE_MOVES_RED_SELECTED_LEAF=18,MOUSE_MOVES_GREEN_SELECTED_LEAF=19,
                                MOUSE_MOVES_BLUE_SELECTED_LEAF=20;
    static final int MOUSE_PICKS_MEASURE_MARK_1 = 21, MOUSE_PICKS_MEASURE_MARK_2 =22,
				MOUSE_MOVES_OUTERBOX_CENTER=23, MOUSE_MOVES_INNERBOX_CENTER=26,
				MOUSE_CLICKS_DEFINE_POLYGON=24,MOUSE_DRAGS_POLYGON_VERTEX=25,
				MOUSE_CLICKS_DEFINE_TRANSECT=28, MOUSE_DRAGS_TRANSECT_VERTEX=29,
				MOUSE_MOVES_TRANSECT_CENTER=27;
    /**
     * Centrosome and hole modes; releases in these modes go to centsJPanel or holesJPanel through
     * processMouseClick.
     */
    static final int PICK_NEAREST_CENT=70, MOVE_SELECTED_CENT=71, ADD_NEW_CENT=72,
		PICK_NEAREST_HOLE=73, MOVE_SELECTED_HOLE=74, ADD_NEW_HOLE=75;
    Centrosomes centsJPanel=null;
    Stats statsJPanel=null;
    BlackHoles holesJPanel=null; 
    
    
	String curMarkString = "mark0";
	boolean redJButtonsMoveMark=false, greenJButtonsMoveMark=false, blueJButtonsMoveMark=false;
    int XMIN=0, XMAX=2048, YMIN=0, YMAX=2048;
    /**
     * Static, so shared by every instance; setStackWidthAndHeight copies them from
     * curStack.nwide/nhigh and calls parent.resize() only when either changes.
     */
    static int fullWidth=768, fullHeight=512;
    int curWidth=fullWidth, curHeight=fullHeight; /** current width and height of image displayed */
    /**
     * Default mode: a release reports stack coordinates and channel values and feeds the click
     * statistics.
     */
    int mouseMode=MOUSE_REPORTS_LOCATION_COLORS;
    /**
     * Raster cache size handed to each BioradFile; the C and c keys change it through
     * curStack.adjustCacheSize, which returns the size actually kept.
     */
    int maxCache=10;
    /**
     * -1 unless exactly one channel is switched on, then 0, 1 or 2 for red, green or blue; set by
     * newColors and used to refuse leaf moves of hidden channels.
     */
    int singleChan = -1;
    ZseriesMainWindow parent=null;
    /**
     * Sign carries on/off and is flipped by negation, so the magnitude survives: redOff turns 1.0
     * into -1.0 and allColors turns it back into 1.0.
     */
    double redness=1.0, greenness=1.0, blueness=1.0;
    BioradFile redfile=null, greenfile=null, bluefile=null;
    boolean ifUseGrayScale=true, ifDrawZNumbers=false;
    BioradCanvas curStack = null;
    Image offScrImage = null;
    /**
     * offScrUpToDate false makes paint2D redraw curStack into offScrImage before copying it to the
     * screen.
     */
    boolean dragging=false, offScrUpToDate = false;
    /**
     * Screen position of the last press, also moved along during stats drags; release handling and
     * nearest-mark searches read these, not the release point.
     */
    int mouseStartX,mouseStartY;
    DataInputStream centroFile;
    int stackX = 0, stackY=0, stackZ=0, loadType=0;
    boolean showAllMarkers = false;
    int curMarker = 0, measureMark1 = 0, measureMark2 = 0;
    /**
     * Eleven markers. Mark 0 is selected at construction, while drawing, show/hide, nearest-mark
     * search and deselection cover only 1..10; the key '0' selects mark 10.
     */
    RGBMarker marks[] = {
			new RGBMarker(this),  new RGBMarker(this), new RGBMarker(this), new RGBMarker(this), new RGBMarker(this),
		   new RGBMarker(this), new RGBMarker(this), new RGBMarker(this), new RGBMarker(this), new RGBMarker(this),
			new RGBMarker(this)    };
    String redFilename="nameless", greenFilename="nameless", blueFilename="nameless";
    String lastOpenedRedName="nameless",lastOpenedGreenName="nameless",lastOpenedBlueName="nameless";


	/**
	 * Opened, rewound, written and closed inside each recordTriadNames call.
	 */
	RandomAccessFile triadNames;
    int mouseStatsNJFrames = 0;
    /**
     * Per-frame click counts and integer intensity sums, indexed by frame; null and
     * mouseStatsNJFrames 0 until initMouseClickIntensityStats runs.
     */
    int[] mouseStatsNclicks=null, mouseStatsSumRedIntens=null,
			mouseStatsSumGreenIntens=null, mouseStatsSumBlueIntens=null;
    Thread writeMovieJFrames = null;
    /**
     * movieJFrameNum is the next frame run() writes and movieStopJFrame the last one, inclusive;
     * run() keeps polling while jpegQuality stays negative.
     */
    int movieJFrameNum = -1, movieStopJFrame = -1, jpegQuality= -1;
    double jpegZoomFac = 1.0;
    String baseMovieJFrameName = null;
    boolean ifUseSqrtTransformFor16BitData = false;
	/**
	 * Set by repaintUrgently so paint2D can report how long the paint took to arrive.
	 */
	long lastMilliTime = -7777;
   	int maxDelay;
    /**
     * alreadyPainted is set at the end of paint2D and cleared by repaintUrgently;
     * repaintUrgentlyCalled makes the next paint2D skip overlays.
     */
    public boolean alreadyPainted = false, repaintUrgentlyCalled = false, moviePlaying=false;
    public boolean ifTellTiming = false;
    
    
    private long milliTimeNow() { return (new Date()).getTime(); } //allows time control of painting
    
    
   /**
	* Sets the flag used in paint2D() to decide whether a second paint request is skipped
	* while a movie is playing.
    */
    public void movieStatus(boolean st){ moviePlaying = st;}
    
    
    
    
    /**
     * Button is pushed to determine whether raw data is transformed by sq.root to 0-255 range.
    */
	public void makeUseSqrtTransformButton() {
		// The dialog is created once and stored on the parent, so later presses reuse it.
		if (parent.iusqt == null) parent.iusqt = new IfUseSqrtTransform(this); 
		parent.iusqt.setVisible(true);
	}
	/**
	 * Records the flag and forwards it to each channel file that exists; channels that are null
	 * are skipped.
	 */
	public void useSqrtTransform(boolean ifTrue) {
		ifUseSqrtTransformFor16BitData = ifTrue;
		if (redfile != null) redfile.useSqrtTransform(ifTrue);
		if (greenfile != null) greenfile.useSqrtTransform(ifTrue);
		if (bluefile != null) bluefile.useSqrtTransform(ifTrue);
	}
	 /**
     * Form is asked to re-display itself.
     */ 
     
	public void showYourself() {
		parent.setVisible(true);
		this.setVisible(true);
	}


	/**
	 * Forwards the level to every open channel; run() sets level 1 while writing movie frames and
	 * level 2 afterwards.
	 */
	public void webCacheLevel(int lev) {
		if (redfile != null) redfile.webCacheLevel(lev);
		if (greenfile != null) greenfile.webCacheLevel(lev);
		if (bluefile != null) bluefile.webCacheLevel(lev);
	}
	
	
	
	
	
	
    /**
     * Each channel is opened in its own try, so one failure leaves only that channel null. The
     * first valid file's name is stored in parent.aFileNameThatWorked. A canvas is built only if
     * at least one channel opened. The panel then attaches the marks and registers itself for key
     * and mouse events. mainWindow must be non-null, because recordTriadNames uses it first.
     */
    public ShowPicJPanel(String redFilename, String greenFilename, String blueFilename, ZseriesMainWindow mainWindow) {
	parent=mainWindow;
	
	
	recordTriadNames(redFilename, greenFilename, blueFilename);
	if (ifdiags) talk("open redfile = "+redFilename);
	try {
		talk("try to open redfile = "+redFilename);
		// The last argument is the channel index: 0 red, 1 green, 2 blue.
		redfile = new BioradFile(this, redFilename, maxCache, 0);
		talk("try to write its trailer.");
		redfile.writeTrailerToHTMLFile(0);
		talk("successfully wrote the trailer.");
		}
	catch (Exception err) {
		talk("Error opening "+redFilename+" got this exception "+err);
		redfile = null;
		this.redFilename = "nameless";
		}
	this.redFilename = redFilename;
     // Only the first valid channel is recorded; green and blue do not overwrite a name already
     // set.
     if ((this.parent.aFileNameThatWorked == null) && (redfile != null) &&  redfile.isValid()) {
	 	(this.parent.aFileNameThatWorked) = ""+redFilename;
	 	}
	
	// A file that opened but reports itself invalid is dropped, and its channel reads as absent.
	if ((redfile != null) && !redfile.isValid()) {
		redfile = null;
		this.redFilename = "nameless";
		}
		
	try	{
		if (ifdiags) talk("open greenfile = "+greenFilename);
		greenfile = new BioradFile(this, greenFilename, maxCache, 1);
		greenfile.writeTrailerToHTMLFile(1);
		this.greenFilename = greenFilename;
		if ((this.parent.aFileNameThatWorked == null) && (greenfile != null) && greenfile.isValid()) {
			(this.parent.aFileNameThatWorked) = ""+greenFilename;
			}
		if ((greenfile != null) && !greenfile.isValid()) {
			greenfile = null;
			this.greenFilename = "nameless";
			}
		}
	catch(Exception err) {
		greenfile =null;
		this.greenFilename = "nameless";
		 System.out.println("Error opening "+greenFilename+"; got the exception <"+err+">");
		}
		
		try {
		if (ifdiags) talk("open bluefile = "+blueFilename);
		bluefile = new BioradFile(this, blueFilename, maxCache, 2);
		bluefile.writeTrailerToHTMLFile(2);
		this.blueFilename = blueFilename;
		if ((this.parent.aFileNameThatWorked == null) && (bluefile != null) &&  bluefile.isValid()) {
			(this.parent.aFileNameThatWorked) = ""+blueFilename;
			}
		if ((bluefile != null) && !bluefile.isValid()) {
			bluefile = null;
			this.blueFilename = "nameless";
			}
		}
	catch(Exception err) {
		bluefile = null;
		System.out.println("Error opening "+blueFilename+"; got the exception <"+err+">");
		this.blueFilename = "nameless";
		}
	// With no usable channel only messages are printed; curStack stays null, and the marks below
	// adopt null.
	if (redfile == null && greenfile == null && bluefile == null) {
		talk("No valid biorad files found. Bye");
		talk("redfile = "+redfile);
		talk("greenfile = "+greenfile);
		talk("bluefile = "+bluefile);
		}
	else	{
		if (ifdiags) talk("try to create bioradCanvas");
			makeNewMainStack(redfile, greenfile, bluefile);		}
	// Takes keyboard focus so keyPressed receives the single-key commands.
	requestFocus();
	// Only marks 1..10 adopt the stack here; getNewStacks later passes it to all 11.
	for (int i=1; i<11; i++) marks[i].adoptNewStack(curStack);
	marks[0].select(true);
	addKeyListener(this); 
	addMouseListener(this); 
	addMouseMotionListener(this);
	new WidgetMaker(this);	
	if (ifdiags)	talk("itsJPanel successfully created");
	}//end constructor of ShowPicJPanel
	
	
/************************************************************************************************
*   makeNewMainStack -- makes a new bioradcanvas and sets it as the main stack
**/
public void makeNewMainStack(BioradFile redfile,BioradFile greenfile, BioradFile bluefile) { 
	// Any previous canvas gets sepuku() before it is replaced.
	if (curStack != null)  curStack.sepuku();
	curStack = new BioradCanvas(redfile, greenfile, bluefile, this, sectionType, parent.navigatorJPanel);
	// Order matters: sizes come from the new canvas before setImageSize builds an offscreen image
	// of that size, and newColors last pushes the current brightness and singleChan into the fresh
	// canvas.
	setStackWidthAndHeight();
	setImageSize(1);
	talk("curStack canvas successfully created");
	newColors();
	}  //makeNewMainStack
	
	
	
	
	public boolean assertRawDataTransformationMode(int mode) {
		return parent.assertRawDataTransformationMode(mode);
	}	
	
	
    /** passes the new gain curve fit on to the main window */
	public void setNewGainCurveFit(int ifRGB, double concentrationMappedTo255, double[] gainCurveFitCoeffs, boolean ifPurgeCache){
		parent.setNewGainCurveFit(ifRGB, concentrationMappedTo255, gainCurveFitCoeffs, ifPurgeCache);
		}
	
	
	
	
	
	
	/**
	 * For each frame with clicks, writes the frame index, the integer averages of red, green and
	 * blue, and the click count to the parent's stats file. A frame with 2 clicks and red sum 251
	 * writes red 125. The i < mouseStatsNJFrames test keeps the arrays in range if the stack now
	 * has more frames; called before init, nothing is written.
	 */
	public void writeMouseClickIntensityStats() {
		for (int i=0; i<curStack.NJFrames; i++) {
			if (i<(mouseStatsNJFrames) && mouseStatsNclicks[i]>0) {
				writeAString(i+"    "+(mouseStatsSumRedIntens[i]/(mouseStatsNclicks[i]) )+"   "+
					(mouseStatsSumGreenIntens[i]/(mouseStatsNclicks[i]) )+"   "+
					(mouseStatsSumBlueIntens[i]/(mouseStatsNclicks[i]) )+"   "+mouseStatsNclicks[i], parent.mouseCllickIntensityStats);
				talk("at z="+i+", avg RGB intens = "+(mouseStatsSumRedIntens[i]/(mouseStatsNclicks[i]) )+"   "+
					(mouseStatsSumGreenIntens[i]/(mouseStatsNclicks[i]) )+"   "+
					(mouseStatsSumBlueIntens[i]/(mouseStatsNclicks[i]) )+" from "+mouseStatsNclicks[i]+
					" measurements");
				}
			}
		// Clearing the arrays stops accumulation, because the default release branch needs
		// mouseStatsNJFrames > 0.
		mouseStatsNJFrames = 0; mouseStatsNclicks=null; mouseStatsSumRedIntens=null;
		mouseStatsSumGreenIntens=null; mouseStatsSumBlueIntens=null;
		}

     //write the string, followed by a newline, to the given file
     private void writeAString(String stg, RandomAccessFile inout) {
	  // One extra byte holds the line feed; this getBytes overload copies only the low 8 bits of
	  // each char.
	  byte buf[] = new byte[1+stg.length()];
	  stg.getBytes(0, stg.length(), buf, 0);
	  buf[stg.length()] = (byte)10; //line feed
	  try{
		inout.write(buf);
		 }
	  catch(IOException ioex) {talk("write to file failed: "+ioex); }
	 }  //end function writeAString 
     

		
	/**
	 * Sizes every array to the current frame count, so clicks on frames added later are not
	 * counted.
	 */
	public void initMouseClickIntensityStats() {
	     mouseStatsNJFrames = curStack.NJFrames;
	     mouseStatsNclicks=new int[mouseStatsNJFrames];
	     mouseStatsSumRedIntens=new int[mouseStatsNJFrames];
	     mouseStatsSumGreenIntens=new int[mouseStatsNJFrames];
	     mouseStatsSumBlueIntens=new int[mouseStatsNJFrames];
	     for (int i=0; i<mouseStatsNJFrames; i++) {
			mouseStatsNclicks[i]=0; mouseStatsSumRedIntens[i] = 0;
			mouseStatsSumGreenIntens[i]=0; mouseStatsSumBlueIntens[i]=0;
			}
		}
		
	public void setJPanelTitle(String stg) { if (parent != null) parent.setTitle(stg);}
	public void writeTiff() { curStack.writeTiffFile();}
	public void writeGmoRas() { curStack.writeGmoRasFile();}
	public void writeJpeg() { curStack.writeJpeg();}

	/**
	 * Only marks 1..10 change visibility; the forced redraw after the if/else runs in both cases.
	 */
	public void showHideMarks(boolean ifShowem) {
		showAllMarkers = ifShowem;
		if (showAllMarkers) 
			for (int i=1; i<11; i++) marks[i].appear();
		else
			for (int i=1; i<11; i++) marks[i].disappear();
	  		forceNewDrawing(); reDraw();
		}  //showHideMarks

	/**
	 * Always returns 1.0 for each channel, whatever the current redness, greenness and blueness.
	 */
	public double[] tellRGBness() { return new double[] {1.0, 1.0, 1.0};}
	/**
	 * Without a parent, returns a four-element colour with only this channel's slot at 255, e.g.
	 * {255,0,0,0} for red.
	 */
	public int[] getRedsColors() { if (parent != null) return parent.getRedsColors();
		int[] rgb = new int[4];  rgb[0] = 255; return rgb; }
	/**
	 * Without a parent, the identity ramp from ramp() is the lookup table.
	 */
	public int[] getRedsCustLUT() { if (parent != null) return parent.getRedsCustLUT();  else return ramp(); }
	public int[] getGreensColors() { if (parent != null) return parent.getGreensColors();
		int[] rgb = new int[4]; rgb[1] = 255; return rgb;}
	public int[] getGreensCustLUT() { if (parent != null) return parent.getGreensCustLUT();  else  return ramp(); }
	public int[] getBluesColors() {if (parent != null) return parent.getBluesColors();
		int[] rgb = new int[4]; rgb[2] = 255; return rgb;}
        
	public int[] getBluesCustLUT() {if (parent != null) return parent.getBluesCustLUT(); else return ramp(); }
	private int[] ramp() { int[] ddd = new int[256]; for (int i=0; i<256; i++) ddd[i] = i; return ddd; } //identity LUT
	/**
	 * Delegates to the main window with the same raster and dimensions.
	 */
	public void blotOutHoles(BioradStackConfig BSC, byte[] ras, int ncols, int nrows, int nsect) {
		parent.blotOutHoles(BSC, ras, ncols, nrows, nsect);
		}
	//if ifRGB = 0, 1, or 2 then red, green or blue rastercache respectively will be purged. Other values = no action
	public void invalidateRasterCaches(int ifRGB) {
		// Any value outside 0..2 falls to default and purges nothing.
		switch(ifRGB) {
			case 0: talk("invalidate Red RasterCache)");
				if (redfile != null) redfile.cachePurge();	break;
			case 1:  talk("invalidate Green RasterCache)");
				if (greenfile != null) greenfile.cachePurge();	break;
			case 2: talk("invalidate Blue RasterCache)");
				if (bluefile != null) bluefile.cachePurge();	break;
			default: break;
			}
		}
	
	//opens the red, green and blue web stacks
	public void getNewStacks(SectionNavigator navigator, int sectionType, String workingFileName) {
		talk("Try to open web stacks...");
		// The literal names webRed, webGreen and webBlue are the markers the other overload checks
		// to switch into web mode.
		getNewStacks("webRed", "webGreen", "webBlue", navigator, sectionType, workingFileName);
		}
	
	/**
	 * Seeks to the start so names overwrite earlier content; recordTriadNames ignores the boolean.
	 */
	private boolean rewind(RandomAccessFile theFile) {
		try {
			theFile.seek(0);
			return true;
			}
		catch (IOException e)  { talk("Caught IOException "+e+" when trying to rewind input file???"); 
			return false;}
		}
	
	/**
	 * Null becomes "namelessFile"; each string is written LF-terminated to triadNames, which must
	 * be open.
	 */
	private void writeFileString(String stg) {
			if (stg == null) stg = "namelessFile";
		     byte buf[] = new byte[1+stg.length()];
		     stg.getBytes(0, stg.length(), buf, 0);
		     buf[stg.length()] = (byte)10; 
		     try{
			triadNames.write(buf);
			}
			catch(IOException ioex) {talk("write to file failed: "+ioex); }
		}
    	private void recordTriadNames(String rname, String gname, String bname) {
		    if (ifMakingMask) return;
			// Stored names are never null; null becomes "".
			lastOpenedRedName = (rname == null) ? "" : rname;
			lastOpenedGreenName = (gname == null) ? "" : gname;
			lastOpenedBlueName = (bname == null) ? "" : bname;
			// Shows red's name unless rname is the "" literal (compared by reference), then
			// green's likewise, else blue's.
			if (rname != "") parent.exhibitFileName(rname);
			else if (gname != "") parent.exhibitFileName(gname);
			else parent.exhibitFileName(bname); 
			// With triad names off, the method stops after displaying the name and touches no
			// file.
			if (  ! (parent.UseTriadFileNames)) {
				talk("recordTriadNames() got names: "+rname+", "+gname+", "+bname+" but UseTriadFileNames="+parent.UseTriadFileNames);
				return;
			}
			try {
				// Mode "rw" creates the file if missing; on failure the parent flag is cleared so
				// later calls skip the file.
				triadNames = new RandomAccessFile(triadNamesDir+"staxTriadNames", "rw");
			}
			catch(IOException e) { talk("cannot open "+triadNamesDir+"staxTriadNames. Got exception="+e); 
				parent.UseTriadFileNames = false; }
			if (triadNames != null) {
				// The file is rewound, not truncated, so any bytes past what is written stay; the
				// two lines of spaces overwrite the bytes that follow the three names.
				rewind(triadNames);
				talk("recordTriadNames() recorded these names: "+rname+", "+gname+", "+bname);
				writeFileString(lastOpenedRedName);
				writeFileString(lastOpenedGreenName);
				writeFileString(lastOpenedBlueName);
				writeFileString("                                     "); writeFileString("                                     ");
				try { triadNames.close();} catch(IOException e) {talk("oopsey");}
			}
		}
    
    
	/**
	 * If any name is a web marker, all three channels come from the web (workingFileName,
	 * navigator, sectionType); otherwise sectionType is reset to 0. Old files are disposed, new
	 * ones are opened and validated, then a canvas is built, centred on its middle frame and given
	 * to all 11 marks. An exception anywhere in the outer try skips the rest of it; the names are
	 * still updated from what opened.
	 */
	public void getNewStacks(String redname, String greenname, String bluename, SectionNavigator navigator,
								int sectionType, String workingFileName) {
		// Turns diagnostics on for this panel from now on; nothing shown sets ifdiags back to
		// false.
		this.ifdiags = true; 
		talk("getNewStacks() with sectionType="+sectionType);
		if (!ifMakingMask) recordTriadNames(redname, greenname, bluename);
		if ("webRed".equals(redname) || "webGreen".equals(greenname) || "webBlue".equals(bluename)) {
			this.ifWebStacks = true;
			parent.ifWebStacks = true;
			this.sectionType = sectionType;
			talk("getNewStacks will take data from web stacks");
		}
		else {
			this.ifWebStacks = false;
			parent.ifWebStacks = false;
			this.sectionType = 0;
			parent.sectionType = 0;
		}
		try {
			// The three lookup-table displays lose their myMaster link before the old channel
			// files are disposed.
			parent.exhibitRedChanLUT.canvas.myMaster = null;  parent.exhibitGreenChanLUT.canvas.myMaster = null;
			parent.exhibitBlueChanLUT.canvas.myMaster = null;

			// Old files are disposed and nulled first, so a failed open leaves the channel null,
			// not pointing at the previous file.
			if (redfile != null) { redfile.sepuku(); redfile = null; }
			if (greenfile != null) { greenfile.sepuku(); greenfile = null; }
			if (bluefile != null) { bluefile.sepuku(); bluefile = null; }
			if (redname != null) {
				try	{
					if (ifdiags)  talk("open redfile = "+redname);
					// In web mode the channel name is not used to open anything.
					if (ifWebStacks) 
						redfile = new BioradFile(this, maxCache, 0, workingFileName, navigator, sectionType);
					else {
						this.redFilename = redname; 
						// Null or the "" literal gives an absent channel, not an exception.
						if ((redname != "") && (redname != null)) redfile = new BioradFile(this, redname, maxCache, 0);
						else 	redfile = null;
					}
					if ((redfile != null) && !redfile.isValid())  redfile = null;
				} catch (Exception err) {
					redfile = null; System.out.println("Error opening "+redname); }
				} else redfile = null;
			// Outside the inner try, so an exception while writing the trailer goes to the outer
			// catch and no canvas is built.
			if (redfile != null) 	redfile.writeTrailerToHTMLFile(0);
			if (greenname != null)	{
				try	{
					if (ifdiags)	talk("open greenfile = "+greenname);
					if (ifWebStacks) 
						greenfile = new BioradFile(this, maxCache, 1, workingFileName, navigator, sectionType);
					else {
						this.greenFilename = greenname; 
						if ((greenname != "") && (greenname != null)) greenfile = new BioradFile(this, greenname, maxCache,
												1);
						else 	greenfile = null;
					}
					if ((greenfile != null) && !greenfile.isValid())  greenfile = null;
					} catch(Exception err) {
						greenfile = null; System.out.println("Error opening "+greenname); }
				} else greenfile = null;
				if (greenfile != null) greenfile.writeTrailerToHTMLFile(1);
			if (bluename != null) {
				try	{
					if (ifdiags) talk("open bluefile = "+bluename);
					if (ifWebStacks) 
						bluefile = new BioradFile(this, maxCache, 2, workingFileName, navigator, sectionType);
					else {
						this.blueFilename = bluename;
						if ((bluename != "") && (bluename != null)) bluefile = new BioradFile(this, bluename, maxCache, 
												2);
						else 	bluefile = null;
					}
					if ((bluefile != null) && !bluefile.isValid())  bluefile = null;
					} catch(Exception err) {
						bluefile = null; System.out.println("Error opening "+bluename); }
				} else bluefile = null;
				if (bluefile != null) bluefile.writeTrailerToHTMLFile(2);
			makeNewMainStack(redfile, greenfile, bluefile); 
			 // Starts on the middle frame, e.g. section 15 of 31; integer division rounds down.
			 BioradCanvas.curJFrame = curStack.NJFrames/2;
			 curStack.howManySections();
			 curStack.setImageSize();
			 // Every mark adopts the new stack.
			 for (int i=0; i<11; ++i) marks[i].adoptNewStack(curStack);
			 curStack.showAJFrame(curStack.NJFrames/2);
			}
		catch (Exception e) {
			System.out.println("Error opening biorad file.  Exiting");}
		// A channel that failed reads "nameless"; in web mode the stored name is the marker string
		// itself.
		redFilename  = (redfile==null) ? "nameless": redname;  
		greenFilename= (greenfile==null) ? "nameless": greenname;  
		blueFilename =  (bluefile==null) ? "nameless": bluename; 
		parent.navigatorJPanel.labelSectionTypes(sectionType);
		requestFocus();
		}// getNewStacks()
	
	
	/**
	 * Static, so it also works when no instance exists; every message goes to standard output.
	 */
	static void talk(String stg) {  System.out.println(stg); }
	
	/**
	 * Clamps to the valid range: with 20 frames, 25 shows section 19 and -3 shows 0.
	 */
	public void gotosection(int gotosect) {
		if (gotosect >= curStack.NJFrames) gotosect = curStack.NJFrames-1;
		if (gotosect < 0) gotosect = 0;
		curStack.showAJFrame(gotosect);
	}
	
	/**
	 * unScaleCoords converts the {x, y, frame} array to stack coordinates in place; the navigator
	 * then reports the pixel there. Needs a non-null curStack.
	 */
	public void mouseMoved(MouseEvent event) {
		int x  = event.getX();
		int y = event.getY();
		double[] mxyz={x,y,curStack.curJFrame};
		curStack.unScaleCoords(mxyz);
		int colors[] = curStack.getColors((int)mxyz[0],(int) mxyz[1]);
		parent.navigatorJPanel.pixelReport((int)mxyz[0],(int)mxyz[1],curStack.curJFrame, colors[0], colors[1], colors[2]);
		}
   
   /**
    * Acts only in the stats box-centre, transect-centre and vertex modes with a stats panel.
    * Updating mouseStartX/Y means the release works on the last drag position.
    */
   public void mouseDragged(MouseEvent event) {
		int x  = event.getX();
		int y = event.getY();
		double[] mxyz={x,y,curStack.curJFrame};
		curStack.unScaleCoords(mxyz);
		if ((mouseMode == MOUSE_MOVES_OUTERBOX_CENTER || mouseMode == MOUSE_MOVES_TRANSECT_CENTER || mouseMode == MOUSE_MOVES_INNERBOX_CENTER)
			&& (statsJPanel != null)) {
			statsJPanel.moveBoxCenter(mxyz, mouseMode);
			mouseStartX = x; mouseStartY = y;
			}
		else if ((mouseMode == MOUSE_DRAGS_POLYGON_VERTEX || mouseMode== MOUSE_DRAGS_TRANSECT_VERTEX)
					&& (statsJPanel != null)) {
			statsJPanel.moveVertex(mxyz, mouseMode);
			mouseStartX = x; mouseStartY = y;
			}
		}
   
   /**
    * Uses the press or last-drag position in mouseStartX/Y; the boolean result is not used here.
    */
   public void mouseReleased(MouseEvent event) { bypassBooleanReturnFromOldMouseUp(event.getX(), event.getY()); requestFocus();  }
   public void mouseClicked(MouseEvent event) { }
   public void mouseEntered(MouseEvent event) { }
   public void mouseExited(MouseEvent event) { }
   
   
   /**
    * Returns true only when a multi-step task continues (second measure pick pending, or another
    * polygon/transect vertex expected); that early return skips the reset to the default mode.
    * Marker cases pass screen coordinates, while stats, centrosome, hole and default cases use the
    * unscaled stack coordinates in mxyz.
    */
   private boolean bypassBooleanReturnFromOldMouseUp(int x, int y) {
		double[] mxyz={mouseStartX,mouseStartY,curStack.curJFrame};
		curStack.unScaleCoords(mxyz);
		int colors[], whichMark;
		switch(mouseMode)	{
			case MOUSE_PICKS_A_MARK:	//clickable switching between marks
				whichMark =	findNearestMarkerToMouse(mouseStartX,mouseStartY);
				selectMarker(whichMark);  
				break;
			case MOUSE_MOVES_SELECTED_MARK:
				marks[curMarker].moveToMouseLoc(mouseStartX,mouseStartY);
				reDraw(); break;
			// In single-channel mode only the displayed channel's leaf may move; another channel's
			// leaf just gets an explanation.
			case MOUSE_MOVES_RED_SELECTED_LEAF:  if (singleChan >= 0 && singleChan !=0) { talkWhichMarkMoves();  break; }
				else  {
					marks[curMarker].moveLeafToMouseLoc(0,mouseStartX,mouseStartY); 
					talk("move selected red leaf of "+curMarkString+" to mouse click location");
					reDraw(); break; }
			case MOUSE_MOVES_GREEN_SELECTED_LEAF:		if (singleChan >= 0&& singleChan !=1)	{ talkWhichMarkMoves(); break;	}
				else 	{	marks[curMarker].moveLeafToMouseLoc(1,mouseStartX,mouseStartY);
					talk("move selected green leaf of "+curMarkString+" to mouse click location");reDraw(); break;
					}
			case MOUSE_MOVES_BLUE_SELECTED_LEAF:		if (singleChan >= 0&& singleChan !=2) { talkWhichMarkMoves(); }
				else {	marks[curMarker].moveLeafToMouseLoc(2,mouseStartX,mouseStartY); 
				    talk("move selected blue leaf of "+curMarkString+" to mouse click location");	reDraw();	}
				break;
			case MOUSE_PICKS_MEASURE_MARK_1:
			case MOUSE_PICKS_MEASURE_MARK_2:
				// measureMarks has already set the next mode; returning true keeps it from being
				// reset at the end.
				if (measureMarks(mouseMode)) { return true; }
				break;
			// After a box or vertex drag, the area is recomputed and the stats panel is shown.
			case MOUSE_MOVES_OUTERBOX_CENTER:
			case MOUSE_DRAGS_POLYGON_VERTEX:
			case MOUSE_MOVES_INNERBOX_CENTER:
			case MOUSE_DRAGS_TRANSECT_VERTEX:
				if (statsJPanel != null) {
					statsJPanel.computeArea();
					statsJPanel.show();
					// For vertex dragging, focus stays here and the stats panel re-primes the
					// mouse for the next drag.
					if (mouseMode == MOUSE_DRAGS_POLYGON_VERTEX) { statsJPanel.primeMouseToDragPolygonVertex(); requestFocus(); }
					else statsJPanel.requestFocus();
					}
				break;
			case MOUSE_CLICKS_DEFINE_POLYGON: 
			case MOUSE_CLICKS_DEFINE_TRANSECT:
				// A true result means more vertices are expected, so the mode is kept.
				if (statsJPanel !=null && 
					statsJPanel.nextVertexOfPolygon(mxyz, mouseMode)) { return true; }
				if (statsJPanel != null) { statsJPanel.show(); statsJPanel.requestFocus();  }
				break;
			case PICK_NEAREST_CENT: case MOVE_SELECTED_CENT: case ADD_NEW_CENT:
				if (centsJPanel!=null) {
					centsJPanel.processMouseClick(mxyz, mouseMode);
					centsJPanel.show();
					centsJPanel.requestFocus();
					}
				break;
			case PICK_NEAREST_HOLE: case MOVE_SELECTED_HOLE: case ADD_NEW_HOLE:
				if (holesJPanel!=null) {
					 talk("send mouse click to Black Holes JPanel w/ mouseMode="+mouseMode);
					holesJPanel.processMouseClick(mxyz, mouseMode);
					holesJPanel.show();
					holesJPanel.requestFocus();
					}
				break;
			// Also handles MOUSE_REPORTS_LOCATION_COLORS. Statistics accumulate only after init
			// and for frames inside the arrays; red values 100 and 151 on one frame give sum 251
			// and average 125.
			default:
				colors = curStack.getColors((int)mxyz[0],(int)mxyz[1]);
				talk("x="+mouseStartX+"->"+((int)mxyz[0])+",  y="+mouseStartY+"->"+((int)mxyz[1])+", Z="+curStack.curJFrame+",  red="+
					(colors[0])+", green="+(colors[1])+", blue="+(colors[2]));
				if ( mouseStatsNJFrames>0 && curStack.curJFrame<mouseStatsNJFrames) {
					 mouseStatsNclicks[curStack.curJFrame]+=1;
					 mouseStatsSumRedIntens[curStack.curJFrame] += colors[0];
					 mouseStatsSumGreenIntens[curStack.curJFrame] += colors[1];
					 mouseStatsSumBlueIntens[curStack.curJFrame] += colors[2];
					 talk("RGB averages are now "+(mouseStatsSumRedIntens[curStack.curJFrame]/mouseStatsNclicks[curStack.curJFrame] )+"   "+
						 (mouseStatsSumGreenIntens[curStack.curJFrame]/(mouseStatsNclicks[curStack.curJFrame]) )+"   "+
						(mouseStatsSumBlueIntens[curStack.curJFrame]/(mouseStatsNclicks[curStack.curJFrame]) )+" from "+mouseStatsNclicks[curStack.curJFrame]+
						 " measurements");
					 } break; //End default mode
			}//switch
		// Every other mode is one-shot; polygon-vertex dragging stays active across releases.
		if (mouseMode != MOUSE_DRAGS_POLYGON_VERTEX) mouseMode = MOUSE_REPORTS_LOCATION_COLORS;
		return false; }
	
	/**
	 * Only the press position is recorded; the work happens on release.
	 */
	public void mousePressed(MouseEvent event) {  mouseStartX = event.getX(); mouseStartY = event.getY(); }
	
	/** tells the mouse what its next click means */
	public void primeMouseForTask(int mouseClickMeans, Stats statsJPanel) { 
		mouseMode = mouseClickMeans; this.statsJPanel =  statsJPanel;  }
	public void primeMouseForTask(int mouseClickMeans, BlackHoles holesJPanel) {
		mouseMode = mouseClickMeans; this.holesJPanel =  holesJPanel;  }
	public void primeMouseForTask(int mouseClickMeans, Centrosomes centsJPanel) { 
		mouseMode = mouseClickMeans; this.centsJPanel =  centsJPanel;  }
	public void primeMouseForTask(int mouseClickMeans)  { mouseMode = mouseClickMeans;}

    /**
     * Each flag makes that channel's shift buttons move the current mark's leaf instead of
     * shifting the channel image.
     */
    public void setMoveSectionsOrMarkFlags(boolean redJButtonsMoveMark, boolean greenJButtonsMoveMark, 
								    boolean blueJButtonsMoveMark) {
	    this.redJButtonsMoveMark = redJButtonsMoveMark; this.greenJButtonsMoveMark= greenJButtonsMoveMark; 
	    this.blueJButtonsMoveMark = blueJButtonsMoveMark; 
	}
	
	
	
	/** mode -1 starts measuring; modes 21 and 22 pick the first and second mark. */
	public boolean measureMarks(int mode) {
		if (mode == -1) {
			mouseMode = MOUSE_PICKS_MEASURE_MARK_1;
			talk("measuring distance between marks. Click mouse");
			talk("to select first mark");
			return true;
			}
		else 	if (mode == MOUSE_PICKS_MEASURE_MARK_1) {
			measureMark1 = findNearestMarkerToMouse(mouseStartX,mouseStartY);
			selectMarker(measureMark1);
			talk("Now click mouse on second mark to which you want to measure");
			mouseMode = MOUSE_PICKS_MEASURE_MARK_2;
			return true;
			}
		else if (mode == MOUSE_PICKS_MEASURE_MARK_2) {
			measureMark2 = findNearestMarkerToMouse(mouseStartX,mouseStartY);
			selectMarker(measureMark2);
			double mark1Loc[] = marks[measureMark1].tellAbsLoc();
			talk("First mark is "+marks[measureMark1].myStatsString());
			talk("Second mark is "+marks[measureMark2].myStatsString());
			talk("The distance between marks "+measureMark1+" and "+measureMark2+" is "+
				marks[measureMark2].absDistanceFrom(mark1Loc));
			return false; }
		return false; }
	private void talkWhichMarkMoves() {
	    switch(singleChan) {
		    case 0: talk("while displaying the red chanel only"); talk("you can move only the mark's red leaf"); break;
		    case 1: talk("while displaying the green chanel only"); talk("you can move only the mark's green leaf"); break;
		    case 2: talk("while displaying the blue chanel only"); talk("you can move only the mark's blue leaf"); break;
		    default: break;
		    }
		}
    
    /**
     * Linear search over marks 1..10 from the last press position in mouseStartX/Y; the strict <
     * keeps the lower index on ties, and mark 0 is never returned.
     */
    private int findNearestMarkerToMouse(int mx, int my) {
		int isel;
		double ddst, dist;
		dist = marks[1].distanceToMouse(mouseStartX,mouseStartY);
		isel = 1;
		for (int i=2; i<11; i++) {
		    if ((ddst = marks[i].distanceToMouse(mouseStartX,mouseStartY)) < dist) {
			    isel = i;
				dist = ddst;
				}
		    }
		return isel;
		}
       
    public void reallyReDraw() { forceNewDrawing();  reDraw(); }
    
    /**
     * A jump of 0 re-shows the current frame.
     */
    public void reDraw() { 	curStack.showJumpJFrame(0); }
    
	/**
	 * Copies the new stack's size into the static fields; the parent window resizes only if width
	 * or height changed.
	 */
	private void setStackWidthAndHeight() {
		boolean ifResizeParent = false;
	   if (fullWidth != (curStack.nwide)  || fullHeight  != (curStack.nhigh)) ifResizeParent = true;
	   fullWidth  = (curStack.nwide); fullHeight  = (curStack.nhigh);
	   if (ifResizeParent) parent.resize();
	   }
	   
	/**
	 * createImage returns null while the panel is not displayable; paint2D then recreates the
	 * image on first paint. The new image is marked stale so the next paint fills it.
	 */
	public void setImageSize(int imsz) {
	   curStack.setImageSize();
	    curWidth = fullWidth;  curHeight = fullHeight; 
	   offScrImage = createImage(curWidth,curHeight);
	   talk("setImageSize.setImageSize()");
		forceNewDrawing(); 
		picInvalid();
		reDraw();
	   }
	   
   
	  public void keyTyped(KeyEvent event) { }
   
    public void keyPressed(KeyEvent event) {
	    // With no stack loaded, every key is ignored.
	    if (curStack == null) return;
		char key = event.getKeyChar();
		switch (key) {
		   // C grows the cache by one; c shrinks it but never below 1. The value kept is whatever
		   // adjustCacheSize returns.
		   case 'C':  maxCache = curStack.adjustCacheSize(maxCache+1); 	   break;
		   case 'c':  if (maxCache > 1) maxCache-- ; maxCache = curStack.adjustCacheSize(maxCache); 	   break;
		   case 'D':
		   case 'd':
			    forceNewDrawing();
				reDraw();	break;
		
		 case 'J':  parent.navigatorJPanel.adjustBigJump( 1);	break;
		   case 'j':  parent.navigatorJPanel.adjustBigJump(-1);	break;
		  case 'A':
			  case 'a': curStack.showFirstJFrame();
			   break;
			  case 'Z':
			  case 'z': curStack.showLastJFrame();
			   break;
			  case 'M':
			  case 'm': curStack.showMiddleJFrame();
			   break;
		   case '=':
			  case '+': curStack.showNextJFrame();
			   break;
		       case ',':
			// The step size comes from the navigator's bigJump setting.
			case '<': curStack.showJumpJFrame(-parent.navigatorJPanel.bigJump());
			   break;
		    case '.':
			case '>': curStack.showJumpJFrame(parent.navigatorJPanel.bigJump());
			   break;
		  case '-': curStack.showPreviousJFrame();   break;
		// Digits select marks, with 0 meaning mark 10; the shifted-digit characters of a US layout
		// toggle the same marks' visibility.
		case '0': selectMarker(10);	break;
		case '1': selectMarker(1);	break;
		case '2': selectMarker(2);	break;
		 case '3': selectMarker(3);	break;
		case '4': selectMarker(4);	break;
		 case '5': selectMarker(5);	break;
		case '6': selectMarker(6);	break;
		  case '7': selectMarker(7);	break;
		case '8': selectMarker(8);	break;
		  case '9': selectMarker(9);	break;
		 case ')': visibilityToggleMarker(10);   break;
		 case '!': visibilityToggleMarker(1);   break;	    
		case '@': visibilityToggleMarker(2);      break;
		case '#': visibilityToggleMarker(3);      break;
		case '$': visibilityToggleMarker(4);      break;
		case '%': visibilityToggleMarker(5);      break;
		case '^': visibilityToggleMarker(6);      break;
		   case '&': visibilityToggleMarker(7);      break;
		case '*': visibilityToggleMarker(8);      break;
		case '(': visibilityToggleMarker(9);      break;
		// Size, height and width keys act on the selected mark and redraw at once.
		case 'L':  marks[curMarker].grow();			reDraw();
			break;
		case 'l':  marks[curMarker].shrink();		reDraw();
			break;
		case 'H':  marks[curMarker].grow(10);		reDraw();
			break;
		case 'h':  marks[curMarker].shrink(10);	reDraw();
			break;
		case 'T':  marks[curMarker].boostHeight();reDraw();
			break;
		case 't':  marks[curMarker].cutHeight();reDraw();
			break;
		case 'W':  marks[curMarker].boostWidth();reDraw();
			break;
		case 'w':  marks[curMarker].cutWidth();reDraw();
			break;
		case 'Q':
		    // Arms a one-shot move; the next release moves the selected mark there.
		    case 'q': talk("Next mouse click moves "+curMarkString+ " to mouse location"); mouseMode = MOUSE_MOVES_SELECTED_MARK; break;
		case 'N':
		    case 'n': tellFileNames(); break;
		case 'p': measureMarks(-1); break;
		case '?':	case '/': instructions();		break;
		case '|': talk("Collapsing together all leafs of  "+curMarkString); marks[curMarker].coincide();
		    reDraw(); break;
		// Unlisted keys only print the help hint, returning early.
		default: 	talk("Type ? h or H for help");		return;
		   }
		}
	
    public void keyReleased(KeyEvent event) {}
	
	 public void tellFileNames() { 
        // Only channels that exist and are valid report their names.
        if ( redfile != null &&  redfile.isValid() )  redfile.tellName(" red "); 
        if ( greenfile != null && greenfile.isValid() ) greenfile.tellName("green"); 
        if ( bluefile != null && bluefile.isValid() )  bluefile.tellName(" blue"); 
        talk(" "); 
        }


  public void instructions(){
	talk(" ");talk("Keys pressed in main window mean...    | a or A -> show stack's first section");
	talk(" -     -> move back one section        | m or M -> show middle section of stack");
	talk("+ or = -> move forward one section     | z or Z -> show stack's last section ");
	talk("> or . -> jump ahead  bigjump sections | < or ,  -> jump backward bigjump sections");
	talk("j or J -> cut or boost bigjump         | 0 1 2...-> select mark 0 1 2 etc.       ");
	talk("d or D -> reDraw current frame         | ) ! @ ..-> hide/show toggle for marks 0 1 2 etc");
	talk("L or l -> selected mark Larger/smaller | T or t  -> make selected mark Taller or less tall");
	talk("H or h -> Huge step versions of L or l | W or w  -> make selected mark Wider or less wide");
	talk("q or Q -> next mouse click moves mark  | C or c  -> increase or decrease raster cache size");
	talk("n or N -> report file names            | | collapses all leafs of current mark to coincide");
	talk("? or / -> print these instructions     | p       -> tell distance between marks");
	talk(" ");
	}//end function instructions
	
	
	
	
   /**
    * Accepts marks 1..10; mark 0 and out-of-range indices only print an error.
    */
   public void dockMarker(int iwh)	{
		if (iwh > 0 && iwh <= 10) {
			marks[iwh].returnToDock();
		    	talk("mark # "+iwh+" returns to dock location at (0,0,0)");
			reDraw();
		   	}
		else talk("illegal call to dockMarker("+iwh+")"); 
		}
	
	/**
	 * Each active leaf's offset becomes that channel's shift, rounded by adding 0.4999 and
	 * truncating: 2.6 gives 3, 2.5 gives 2, and -1.2 gives 0, since the cast truncates toward
	 * zero. Channels whose leaf is inactive keep their shifts. The view then moves to the mark.
	 */
	public void alignMarker(int iwh) {
		double redOffsets[], greenOffsets[], blueOffsets[];
		if (iwh > 0 && iwh <= 10) {
			redOffsets = marks[iwh].tellLeafOffset(0);
			greenOffsets = marks[iwh].tellLeafOffset(1);
			blueOffsets = marks[iwh].tellLeafOffset(2);
			if ((marks[iwh].leaf[0]).isActive()) {
				curStack.Xshifts[0] = (int)(redOffsets[0] +0.4999); curStack.Yshifts[0] = (int)(redOffsets[1]+0.4999);
				curStack.Zshifts[0] = (int)(redOffsets[2]+0.4999);
				}
			if ((marks[iwh].leaf[1]).isActive()) {
				curStack.Xshifts[1] = (int)(greenOffsets[0]+0.4999); curStack.Yshifts[1] = (int)(greenOffsets[1]+0.4999);
				curStack.Zshifts[1] = (int)(greenOffsets[2]+0.4999);
				}
			if ((marks[iwh].leaf[2]).isActive()) {
				curStack.Xshifts[2] = (int)(blueOffsets[0]+0.4999); 
				curStack.Yshifts[2] = (int)(blueOffsets[1]+0.4999);
				curStack.Zshifts[2] = (int)(blueOffsets[2]+0.4999);

				}
			tellShifts();
			talk("aligning marker "+iwh);
			goToMarker(iwh);
			}
		else talk("illegal call to alignMarker("+iwh+")"); 
		}
    
    /**
     * Zeroes all nine shifts and forces a fresh draw.
     */
    public void unalign() {
	    	curStack.Xshifts[0] = 0; curStack.Xshifts[1] = 0; curStack.Xshifts[2] = 0;
		curStack.Yshifts[0] = 0; curStack.Yshifts[1] = 0; curStack.Yshifts[2] = 0;
		curStack.Zshifts[0] = 0; curStack.Zshifts[1] = 0; curStack.Zshifts[2] = 0;
		tellShifts(); forceNewDrawing(); reDraw();
		}
	
	public void allMarkersAdoptTheseLeafShapes(int redshape, int greenshape, int blueshape) {
		for (int i=1; i<11; i++) marks[i].adoptTheseLeafShapes(redshape, greenshape, blueshape);
    	}
	
	/**
	 * Averages the leaf offsets per channel over active marks 1..10 with an active leaf, then
	 * rounds like alignMarker: red x offsets 2 and 3 average 2.5 and become shift 2. A channel
	 * with no active leaves keeps its shift.
	 */
	public void alignAllMarkers() {
		int redActives=0,greenActives=0,blueActives=0;
		double redOffsets[], greenOffsets[], blueOffsets[], xavg[] = {0, 0, 0}, yavg[] = {0, 0, 0}, zavg[] = {0, 0,  0}; 
		for (int i=1; i<11; i++) { if (marks[i].isActive()) {
				redOffsets = marks[i].tellLeafOffset(0);
				greenOffsets = marks[i].tellLeafOffset(1);
				blueOffsets = marks[i].tellLeafOffset(2);
				if ((marks[i].leaf[0]).isActive() ) {
				    redActives+=1;
					xavg[0] += redOffsets[0]; yavg[0] +=redOffsets[1]; zavg[0] +=redOffsets[2];	}
				if ((marks[i].leaf[1]).isActive()) {
				    greenActives+=1;
					xavg[1] += greenOffsets[0]; yavg[1] += greenOffsets[1]; zavg[1] += greenOffsets[2];	}
				if ((marks[i].leaf[2]).isActive()) {
				    blueActives+=1;
					xavg[2] += blueOffsets[0]; yavg[2] += blueOffsets[1]; zavg[2] +=blueOffsets[2];		}
				}				
		    }
		if (redActives >0) {
			xavg[0] /= redActives; yavg[0] /= redActives; zavg[0] /= redActives;
			curStack.Xshifts[0] = (int)(xavg[0]+0.4999);
			curStack.Yshifts[0] = (int)(yavg[0]+0.4999); curStack.Zshifts[0] = (int)(zavg[0]+0.4999);	    }
		if (greenActives >0) {
			xavg[1] /= greenActives; yavg[1] /= greenActives; zavg[1] /= greenActives;
			curStack.Xshifts[1] = (int)(xavg[1]+0.4999);
			curStack.Yshifts[1] = (int)(yavg[1]+0.4999); curStack.Zshifts[1] = (int)(zavg[1]+0.4999);	    }
		if (blueActives >0) {
			xavg[2] /= blueActives; yavg[2] /= blueActives; zavg[2] /= blueActives;
			curStack.Xshifts[2] = (int)(xavg[2]+0.4999); 
			curStack.Yshifts[2] = (int)(yavg[2]+0.4999); curStack.Zshifts[2] = (int)(zavg[2]+0.4999);	    }
		tellShifts();
		forceNewDrawing();
		reDraw();    			
		}
	
	/**
	 * The mark's z is rounded and clamped to the stack, e.g. 12.7 in a 10-frame stack gives 9; the
	 * frame appears on the redraw selectMarker performs.
	 */
	public void goToMarker(int iwh) {
		int zwh;
		if (iwh > 0 && iwh < 11) {
			talk("go to marker # "+iwh);
			zwh = (int)(marks[iwh].tellAbsLoc()[2]+0.4999);
			if ( zwh  <  0 ) zwh  = 0;
			if ( zwh  >= curStack.NJFrames) zwh  = curStack.NJFrames-1;
			curStack.curJFrame = zwh ;
			 selectMarker(iwh);
			}
		else talk("illegal call to goToMarker("+iwh+")");
		}
	
   /**
    * No range check: iwh must be 0..10. The parent's shape, go and move panels switch to the mark,
    * the mark is forced visible, marks 1..10 are deselected, and then it is selected.
    */
   public void selectMarker(int iwh)	{
		   curMarker = iwh;
		   curMarkString = "mark"+iwh;
		   parent.shapeJPanel.adoptNewMarker(iwh, marks[curMarker]);
		   parent.goJPanel.adoptNewMarker(iwh, marks[curMarker]);
		   parent.moveJPanel.adoptNewMarker(iwh, marks[curMarker]);
		   talk("Marker "+curMarker+" is currently selected:  "+marks[iwh].myStatsString());
		   visibilityToggleMarker( -iwh );
		   for (int i=1; i<11; ++i) marks[i].select(false);
		   marks[iwh].select(true);
		   reDraw();
		  }
	
   /**
    * A negative index forces mark -iwh visible; zero or positive toggles that mark. Always returns
    * true.
    */
   public boolean visibilityToggleMarker(int iwh) {
		   if (iwh < 0) {
			   iwh = -iwh;
			   marks[iwh].appear();
			   }
		   else
			   marks[iwh].toggleVisibilty();
		   reDraw();
		   return true;
		  }
		
	/**
	 * Y and z shifts print negated; x prints as stored.
	 */
	private void tellShifts() {
		talk("red  channel  shifts are: xshift="+(curStack.Xshifts[0])+", yshift="+(-curStack.Yshifts[0])+", zshift="+(-curStack.Zshifts[0]));
		talk("green channel shifts are: xshift="+(curStack.Xshifts[1])+", yshift="+(-curStack.Yshifts[1])+", zshift="+(-curStack.Zshifts[1]));
		talk("blue  channel shifts are: xshift="+(curStack.Xshifts[2])+", yshift="+(-curStack.Yshifts[2])+", zshift="+(-curStack.Zshifts[2]));
		talk(" ");}
		
	/**
	 * Subtracts from every channel, so xs=2 turns an x shift of 0 into -2.
	 */
	public void allShift(int xs, int ys, int zs) {
	    for (int i=0; i<3; i++)	{
		    	curStack.Xshifts[i]	-= xs;
		    	curStack.Yshifts[i]	-= ys;
		    	curStack.Zshifts[i]	-= zs;
			}
		tellShifts();
  		reallyReDraw();
	    }
	
    /**
     * chan must be 0..2.
     */
    public void noShift(int chan) {
		curStack.Xshifts[chan] = 0;		curStack.Yshifts[chan] = 0;		curStack.Zshifts[chan] = 0;
		tellShifts(); reallyReDraw();  }
		
    public void noShifts() {
	    for (int chan=0; chan<3; chan++) {   curStack.Xshifts[chan] = 0;	  curStack.Yshifts[chan] = 0;	  curStack.Zshifts[chan] = 0;     }
		tellShifts(); reallyReDraw(); }
	/* hard wired for merged scans: channel 0 => red, channel 1 => green and channel 2 => blue */
	public void MergedPicShifts() {
	    	curStack.Xshifts[0] = 0;
	    	curStack.Yshifts[0] = 0;
	    	curStack.Zshifts[0] = +1;	
		    curStack.Xshifts[1] = 0;
	    	curStack.Yshifts[1] = 0;
		    curStack.Zshifts[1] = 0;
		    curStack.Xshifts[2] = 0;  
	    	curStack.Yshifts[2] = 0;
		    curStack.Zshifts[2] = -1;
		    talk("curStack.NJFrames = "+curStack.NJFrames);
		    if (curStack.NJFrames <3) {
				curStack.ifblue = false;
		    	curStack.bluefile = null;
		    	curStack.myBlueFileName="";
			    talk("There are only two channels in the merged image, red and green");
		    }
		    if (curStack.NJFrames <2) {
				curStack.ifgreen = false;
		    	curStack.greenfile = null;
		    	curStack.myGreenFileName="";
			    talk("There is only one channels in the merged image, red.");
		    }
		 	tellShifts(); curStack.showAJFrame(1); 
      		reallyReDraw();
	    }
	
    /**
     * With redJButtonsMoveMark set, moves the selected mark's red leaf unless another single
     * channel is displayed; otherwise subtracts from the red channel's shifts. Both paths redraw.
     */
    public void redShift(int xs, int ys, int zs) {
	    if (redJButtonsMoveMark) {   
		    if (singleChan >= 0 && singleChan !=0) talk("You can move only the red marker leaf when in single color mode");
		    else {
		    marks[curMarker].chanOffsetMove(0, xs,ys,zs);
		    }
		}
	    else {
			curStack.Xshifts[0] -= xs;
		    curStack.Yshifts[0] -= ys;
	    	curStack.Zshifts[0] -= zs;
	    tellShifts();
	    }
	    forceNewDrawing(); 
	    reDraw(); }

	
    public void greenShift(int xs, int ys, int zs) {
	    if (greenJButtonsMoveMark) {   
		    if (singleChan >= 0 && singleChan !=1) talk("You can move only the green marker leaf when in single color mode");
		    else {
		    marks[curMarker].chanOffsetMove(1, xs,ys,zs);
		    }
		}
	    else {
			curStack.Xshifts[1] -= xs;
		    curStack.Yshifts[1] -= ys;
	    	curStack.Zshifts[1] -= zs;
	    tellShifts();
	    }
	    forceNewDrawing(); 
	    reDraw(); }
 
    public void blueShift(int xs, int ys, int zs) {
	    if (blueJButtonsMoveMark) {   
		    if (singleChan >= 0 && singleChan !=2) talk("You can move only the blue marker leaf when in single color mode");
		    else {
		    marks[curMarker].chanOffsetMove(2, xs,ys,zs);
		    }
		}
	    else {
			curStack.Xshifts[2] -= xs;
		    curStack.Yshifts[2] -= ys;
	    	curStack.Zshifts[2] -= zs;
	    tellShifts();
	    }
	    forceNewDrawing(); 
	    reDraw(); }
 
    /**
     * Sign flips leave red and green negative and blue positive, so newColors sets singleChan to
     * 2.
     */
    public void blueOnly() {
	    if (blueness <  0)	blueness = - blueness; 	    
	    if (greenness >  0)	greenness =  -greenness; 
	    if (redness >   0)	redness =  -redness; 
	    forceNewDrawing();
	    newColors(); 
	    reDraw();  }

  /**
   * Only blue's sign changes; the other channels keep their state.
   */
  public void blueOff() {
	    if (blueness >  0)	blueness = - blueness;   
	    newColors(); 
	    forceNewDrawing();
	    reDraw();  }
	    
    /**
     * All three become positive, so singleChan returns to -1.
     */
    public void allColors() {
	    if (blueness <  0)	blueness =  - blueness; 	    
	    if (greenness < 0)	greenness = -greenness; 
	    if (redness <  0)	redness =  - redness; 
	    newColors(); 
	    forceNewDrawing();
	    reDraw();  
		}
		
    public void repaintExhibitRGBChanLUTS() { parent.repaintExhibitRGBChanLUTS(); }
		
    /**
     * Green positive and the others negative give singleChan 1.
     */
    public void greenOnly() {
	    if (blueness >  0)	blueness =  - blueness; 	    
	    if (greenness < 0)	greenness = -greenness; 
	    if (redness > 0)	redness =  - redness; 
	    newColors(); 
	    forceNewDrawing();
	    reDraw();  }
	    
	public void greenOff() {
	    if (greenness >  0) {    greenness =  -greenness;  }
	    forceNewDrawing(); newColors(); reDraw();  }
	
	
	public void redOff() {
	    if (redness >  0) {    redness =  -redness;  }
	    forceNewDrawing(); newColors(); reDraw();  }
	/**
	 * Red positive and the others negative give singleChan 0.
	 */
	public void redOnly() {
	    if (blueness >  0)	blueness =  - blueness; 	    
	    if (greenness >  0)	greenness =  -greenness; 
	    if (redness <  0)	redness =   -redness; 
	    newColors(); 
	    forceNewDrawing();
	    reDraw();  }
	    
    public void grayToggle() {
	    // The assignment toggles the flag and tests the new value in one step.
	    if ((ifUseGrayScale = !ifUseGrayScale) == true)  talk("Using gray scale to show single channel pics");
	    else talk("single channel pics shown in red or blue or green");
	    newColors(); 
	    forceNewDrawing();
	    reDraw(); 
	    }

	public double[] getBoosts(int sectionNum) {return parent.getBoosts(sectionNum);}
    
    /**
     * Exactly one positive factor picks that channel; redOnly's 1, -1, -1 gives 0. Any other
     * pattern, all negative included, leaves -1. The result goes to the canvas with the gray-scale
     * flag.
     */
    public void newColors() {
		singleChan = -1;
		if (redness > 0  && greenness <  0 && blueness <  0)   singleChan = 0;
		if (redness <  0 && greenness > 0  && blueness <  0)   singleChan = 1;
		if (redness < 0 && greenness <  0&& blueness >  0)      singleChan = 2;
		curStack.setBrightness(redness,greenness,blueness, ifUseGrayScale, singleChan);  
	    }
	    
    public void dialogDone(MyDialog dlog, int dlog_id, boolean good) {
	    // Only an accepted goto-slice dialog acts; cancelled or other dialogs are ignored.
	    if (good) {
		    switch(dlog_id) {
			    case GOTO_SLICE_DLOG:	curStack.showAJFrame((((GotoDialog)dlog).getJFrame()));
				    repaint();	break;
				default: break;
			    }
		}
    }
    
   /**
    * Marks both the canvas and the offscreen copy stale, so the next paint rebuilds both.
    */
   public void forceNewDrawing(){ curStack.forceNewDrawing(); picInvalid();}
	
	public void picValid() { offScrUpToDate = true;  }
	public void picInvalid() { offScrUpToDate = false;  }
    
   /**
    * Delays under 12 ms paint synchronously over the parent's drawing rectangle, with maxDelay set
    * to -77 for the timing messages; longer delays schedule repaint(maxDelay). Either way the
    * following paint2D skips overlays.
    */
   public void repaintUrgently(int maxDelay) { 
	lastMilliTime = milliTimeNow(); //for debug purposes 
	alreadyPainted = false; 
	repaintUrgentlyCalled=true;		
		if (maxDelay <12) {	this.maxDelay = -77;	
			paintImmediately(parent.xDrawOrg,parent.yDrawOrg, parent.winwidth,parent.winheight); 
		}
		else {	this.maxDelay = maxDelay;	repaint(maxDelay); }
	} 
	
	
	 public void update2D(Graphics2D g) { talk("ShowPicJPanel.update2D() called"); paint(g); }
	 
	 public void paint(Graphics g) { 
		paint2D((Graphics2D)g); 
		}
	 /**
	  * Overriding update to call paint directly keeps the panel from being cleared before each
	  * paint.
	  */
	 public void update (Graphics g) { paint(g); }
    
    
    /**
    Draws the offscreen stack image, then the overlays unless painting was requested through repaintUrgently().
    */
	public void paint2D(Graphics2D g) {
		// Skips a paint only when a movie is playing, the screen is already painted and timing
		// reports are on.
		if (moviePlaying && alreadyPainted && ifTellTiming) {
			talk("                 ShowPicJPanel.paint() called at"+milliTimeNow()+
				" but screen was already painted");
			return;
		}
		long paintingStartTime = milliTimeNow();
		if (ifTellTiming && repaintUrgentlyCalled) talk("ShowPicJPanel.paint2D() called "+
			(milliTimeNow()-lastMilliTime)+" ms after repaintUrgently("+maxDelay+")");
	   	Graphics2D og;
	    // A null offscreen image is rebuilt here, provided a stack exists.
	    if (offScrImage == null) {
		    if (curStack == null) return;
		    offScrImage = createImage(curWidth,curHeight); 
			offScrUpToDate=false;
		    }
	    if (!offScrUpToDate) {
			og = (Graphics2D)offScrImage.getGraphics();
			curStack.paint2D(og);
			if (ifTellTiming && repaintUrgentlyCalled) 
				talk("    ShowPicJPanel.paint2D() at "+(milliTimeNow()-paintingStartTime)+
					" ms when bioradCanvas has filled offscreen buffer");
			}
	    // The stack image goes at 0,0, while overlays use the parent's drawing origin.
	    g.drawImage(offScrImage,0,0, this);
	    int xorg = parent.xDrawOrg;
	    int yorg = parent.yDrawOrg; 
	    // Overlays (centrosomes, holes, stats shapes, marks) are drawn only when
	    // repaintUrgentlyCalled is false. repaintUrgently() sets it, and the end of this method
	    // clears it, so only the urgent paint goes without them.
	    if (!repaintUrgentlyCalled) {
		    if (centsJPanel != null) centsJPanel.drawCents(g, xorg, yorg);  
	    	if (holesJPanel != null) holesJPanel.drawHoles(g, xorg, yorg); 
			if (statsJPanel != null) statsJPanel.draw(g, xorg, yorg);  
			int showMode = showAllMarkers ? 2: 0;
			for (int i=1; i<11; i++) marks[i].draw(g, showMode, BioradCanvas.curJFrame, xorg, yorg); 
		}    
	    parent.updateStackSliderPosition();
	    this.setVisible(true);
		alreadyPainted = true;
	    if (ifTellTiming && repaintUrgentlyCalled) { talk("         ShowPicJPanel.paint2D() takes a total of "+
			(milliTimeNow()-paintingStartTime)+" ms to create image and paint it to the screen"); }
		// Cleared last, so only the paint right after repaintUrgently goes without overlays.
		repaintUrgentlyCalled = false;
	    }
	
	
	
	
	public void changeInterlace() { 
		talk("OOPS. changeInterlace() does not work yet... ");
	}
	
	
  /**
   * Methods to run a thread
  */

  public void start() {
    // Reuses an existing thread reference; Thread.start throws IllegalThreadStateException if that
    // thread was already started.
    if (writeMovieJFrames == null) {
      writeMovieJFrames = new Thread(this);
    }
    writeMovieJFrames.start();
  }

  public void stop() {
    // Calls the deprecated Thread.stop on the movie thread; a null reference makes this do
    // nothing.
    if (writeMovieJFrames != null) {
      writeMovieJFrames.stop();
    }
  }

/**
*something to turn off the thread whenever want to
*/
  public void stopEverything() {
    // Resetting the frame range and base name also ends run()'s loop on its next check.
    movieJFrameNum = -1; movieStopJFrame = -1; baseMovieJFrameName = null;
    stop();  writeMovieJFrames = null;
    talk("Use this method to stop everything you can think of");
  }

/**
 * writes out, to disk or to a web file server, a sequence of jpegs representing the current movie, where the
 * individual jpegs become digitaly numbered.
 *  stops writing when movieJFrameNum > movieStopJFrame.  
 */
 public void run() {
	 	// Local mode asks for a base file name, then polls every 2 s, flashing the
	 	// frame-parameters dialog, until jpegQuality becomes non-negative. Web mode asks for a
	 	// host and base name and needs an online client. Frames movieJFrameNum through
	 	// movieStopJFrame are then written inclusive: 5 to 7 gives base0005, base0006 and
	 	// base0007.
	 	GMORasFuncs rasWriter = null;
		WebFileClient webFile = null;
		new Tools();
	    if (!		 ifWriteWebfiles) {
			rasWriter = new GMORasFuncs();
	    	baseMovieJFrameName = GMORasFuncs.getBaseFileName((new JFrame()), "pick the base file name for all movie jpeg frames");
			// A cancelled file-name choice ends the thread before anything is written.
			// The thread reference is cleared before stop(), so stop() leaves this thread alone and
			// the next start() makes a fresh Thread.
			if (baseMovieJFrameName == null) { writeMovieJFrames = null; stop(); return; }
			jpegQuality = -1;
			SetMovieFrameParms smpr = new SetMovieFrameParms(this, curStack.NJFrames);
			while (jpegQuality < 0) {
				try{ Thread.sleep(2000);	} catch(InterruptedException ee) {}
				smpr.flash();
				}
			smpr = null;
			talk("JpegQuality = "+jpegQuality+", and zoom factor = "+jpegZoomFac);
			}
		else 	{
			String hostname = Tools.getString("supply the hostname on which the web file server runs", Color.yellow);  
			baseMovieJFrameName = Tools.getString("what is the base file name", Color.green);
			try { webFile = new WebFileClient(hostname); }
			catch(Exception e) { webFile = null; talk("failure in creating WebFileClient()"); }
			// With no server to send to, the thread ends as on a cancelled name.
			if (webFile == null || !webFile.ifOnLine) { writeMovieJFrames = null; stop(); return; }
			}
	    talk("base movie frame file name is <"+baseMovieJFrameName+">");
		talk("firstFrame = "+movieJFrameNum+", and lastFrame = "+movieStopJFrame);
		// Level 1 is set for the length of the frame loop and level 2 after it.
		webCacheLevel(1);
	    while (movieJFrameNum >= 0 && movieJFrameNum <= movieStopJFrame && baseMovieJFrameName != null) {
			// The frame is shown and 600 ms pass before curStack.curIm is read and written.
			curStack.showAJFrame(movieJFrameNum);
			try{ Thread.sleep(600);	} catch(InterruptedException ee) { talk("oopsy"); }
		    String filename = appendSeqNumToName(baseMovieJFrameName, movieJFrameNum);
			// The web path sends curRows*curCols bytes of the edge-trimmed image; the local path
			// writes a .jpg at the chosen quality and zoom.
			if (ifWriteWebfiles) webFile.sendFileToServer(filename, curStack.edgeTrim(curStack.curIm), curStack.curRows*curStack.curCols);
			else rasWriter.writeJpeg(filename+".jpg", curStack.curRows, curStack.curCols, curStack.edgeTrim(curStack.curIm), jpegQuality, jpegZoomFac);
			++movieJFrameNum;
			try{ Thread.sleep(40);	} catch(InterruptedException ee) { talk("oopsy"); }
	    }
		webCacheLevel(2);
	    movieJFrameNum = -1;
		// The reference is cleared before stop(), so stop() finds null and the thread ends by
		// returning.
		writeMovieJFrames = null;
		baseMovieJFrameName = null;
	    talk(""); 	talk(""); talk("Finished writing movie frames to disk... "); talk("");
		stop();
	    }
   
   /**
    * Pads to four digits: 7 gives 0007 and 42 gives 0042; 12345 is kept whole, not cut.
    */
   private String appendSeqNumToName(String baseName, int fourDigitSeqNum) {
	   	String dgt="";
	   	if (fourDigitSeqNum < 10) 	dgt = "000"+fourDigitSeqNum;
	   	else if ( fourDigitSeqNum < 100)	dgt = "00"+fourDigitSeqNum;
	   	else if (fourDigitSeqNum < 1000) dgt = "0" +fourDigitSeqNum;
	   	else dgt = fourDigitSeqNum+"";
	   	return baseName+dgt;
		}
   }
