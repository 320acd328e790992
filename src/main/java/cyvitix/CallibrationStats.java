/*
 * Builds dye-calibration gain curves and plots them in a frame. overlayAnotherCurveSet gets its
 * measurements in one of two ways. It can scan a RED or GREEN channel directory (slit folders
 * S00..S15, tube folders T01..T25, image files named G<gain>) and measure each image with
 * findMaxBarAvg, or it can reload the measurements from that directory's RAWDAT file. Either way
 * they go into gncv by curve set, slit and gain index, with the concentration looked up from the
 * tube number. draw lays out the click menu, giving each valid curve its clickJMenuId, and
 * actOnMouseClick relies on that layout, so clicks map correctly only after a draw.
 */
package cyvitix;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class CallibrationStats extends JFrame
{
	/**
	 * Threshold at or below which gauss treats a row norm or pivot as zero.
	 */
	static double TINY = 1.0e-20;
	/**
	 * tube, slit and gain are fields that the scanning, reloading, drawing and click-handling
	 * loops reuse as counters, so after any of those calls they hold whatever the last loop left.
	 */
	int tube = 0;
	int slit = 0;
	int gain = 70;
	/**
	 * Index into the third dimension of gncv, gain minus 60 clamped to 0..40; the constructor's
	 * clearing loop leaves it at 41.
	 */
	int gainIndex;
	/**
	 * Count of measurements added, by image scan or RAWDAT reload, across all curve sets; printed
	 * after each load.
	 */
	int npics = 0;
	int width = 120;
	int blur = 1;
	int thresh =0;
	/**
	 * prof and normalProf get npts+1 entries in the constructor, and prof is filled with 1 in all
	 * but the last.
	 */
	int prof[] = null;
	int normalProf[] = null;
	int profmax = 1;
	int captionX = 10;
	/**
	 * Set true once a curve set has loaded; while false, draw stops after the axes and tube rows.
	 */
	boolean ifCallibrationStatsValid = false;
	static int maxNumCurveSets = 10;		// maximal number of curve sets is 10; see array prefix below...
	static String [] prefix = {"!", "@", "#", "$", "%", "^", "&", "*", ")", "+"} ; // symbols to distinguish different curve sets
	static String [] curveSetDirName = {"", "", "", "", "", "", "", "", "", ""} ; // remember what the directories are
	static Color [] curveSetColor = new Color[maxNumCurveSets]; // set by last gncv[][][] with a valid gain curve in curve set cs
	
	/**
	 * Second index is slit 0..15, third is gain index 0..40, that is gain 60..100; an entry stays
	 * null until a measurement for that slit and gain arrives.
	 */
	GainCurve[][][] gncv = new GainCurve[maxNumCurveSets][16][41];				   // first index is (coded by) curve set number
	/**
	 * Number of curve sets loaded so far, and so the slot the next load fills; kept below
	 * maxNumCurveSets by overlayAnotherCurveSet.
	 */
	int curveSet = 0;
	/**
	 * Tube range shown on the concentration axis. Concentration falls with tube number, so
	 * leftTube bounds the low end and rightTube the high end; 25 and 1 show the whole table.
	 */
	int leftTube = 25;
	int rightTube = 1;
	GainCurve gainCurveToFit = null;       // a particular gain curve
	double [] gainCurveFitCoeffs = null;	   // quadratic fit coefficients for that gain curve
	double concentrationMappedTo255 = 0.07; // the concentration that gets mapped to the maximal glow value 255
	
	double tubeNum[];
	double tubeIntens[];
	boolean hasProfileChanged = true;
	Color mycolor = Color.red;
	HistogramBox myBox= null;
	OneProfile myProf=null;
	Histogram parent = null;			// this application has one parent Histogram()
	RandomAccessFile theDataFile = null;// the file where we write data once we get it from a pic file
	TransectLine myTransect;
	boolean ifRed = false;
	/**
	 * Replaced by 525 in the constructor, which sizes prof and normalProf from it.
	 */
	int npts = 256;
	/**
	 * A reading r is drawn at y = grafMax - 2*r, so reading 0 lands on pixel 511 and reading 255
	 * on pixel 1.
	 */
	static int grafMax = 2*255+1;				// max (or min) height of plot
	/**
	 * Index of the last clicked menu item; for the per-set on/off items it becomes the offset from
	 * firstClickForSetOnOff.
	 */
	int drawWhat = 0;
	int [] menuy;	   			 // the y coordinates of the menu items in all columns
	boolean [] menuItemIsOn;     // the menu item is drawn, if menuItemIsOn[]==true
	String [] clickJMenuItem;    // strings drawn so the user can click on choices
	/**
	 * Number of menu entries that draw filled in; actOnMouseClick searches only these.
	 */
	int numClickJMenuItems = 0;
	boolean ifLogScale = true;
	/**
	 * x pixel of each tube label, indexed by tube number 0..25 and set by draw; -777 marks a tube
	 * not drawn.
	 */
	int [] clilckTx;
	int clickLowTy = 0;		   // the y pixel on which the user clicks to set the left boundary
	int clickHiTy = 0;		   // the y pixel on which the user clicks to set the right boundary
	static int howWide = 1000;  // width of the plot in pixels
	/**
	 * Left edges of the four menu columns plus a right limit; a click counts as a menu click only
	 * from menuCol[0] up to menuCol[4].
	 */
	static int [] menuCol = {howWide+35, howWide+85, howWide+135, howWide+185, howWide+235};
	static double minConc = 2.4e-4;
	static double maxConc = 1.0;
	/**
	 * Pixels per natural-log unit and per concentration unit. With howWide 1000 and the range
	 * 2.4e-4..1.0, ln(4166.7) is about 8.33, so logScale starts near 120; setPlotScales recomputes
	 * both from the tube range.
	 */
	static double logScale = howWide/Math.log(maxConc/minConc);
	static double linScale = howWide/(maxConc-minConc);
	static int menuGap=12;
	
	/**
	 * 44 rows per column times four columns gives 176 menu slots, the size of menuy, menuItemIsOn
	 * and clickJMenuItem.
	 */
	static int maxNumJMenuRows = 44; 				// menu column height
	static int maxNumClickJMenuItems = 4*maxNumJMenuRows; // all four columns
	int firstClickForSetOnOff = 0;     				// scan the click menu starting at here
	
	/**
	 * Drops references held by this object and asks the transect to do the same. menuCol and
	 * curveSetColor are static and shared by every instance, so they stay.
	 */
	public void sepuku()
	{
		tubeNum = null;
		normalProf = null;
		prof = null;
		gainCurveFitCoeffs=null;
		gainCurveToFit = null;
		tubeIntens = null;
		gncv = null;
		myBox = null;
		myProf=null;
		parent= null;
		theDataFile = null;
		menuy = null;
		menuItemIsOn = null;
		clickJMenuItem = null;
		clilckTx=null;
		
		if(myTransect!=null) myTransect.sepuku(); 	// make sure to let go of memory in any subordinate classes
		myTransect=null;
	}

	/**
	 * Concentration for each tube number: index 0 is the blank, and values fall from 1.0 at tube 1
	 * to 0.000243842 at tube 25. The red and green tables hold the same numbers.
	 */
	static double [] redDyeConcentration =   {0.0, // FOR RED CHANNEL DYE, tube 0 is blank
		1.0, 0.71428, 0.5, 0.3529, 0.25, 0.17647, 0.125,
		0.090909, 0.0625, 0.043478, 0.03125, 0.022222, 0.01554,
		0.010989, 0.0079365, 0.00552486, 0.00390625, 0.0027701, 0.0019569, 
		0.00138696, 0.0009794, 0.0006892, 0.0004876, 0.000344708, 0.000243842};
	static double [] greenDyeConcentration = 
		{0.0, 1.0, 0.71428, 0.5, 0.3529, 0.25, 0.17647, 0.125,  // tube 0 is blank
		0.090909, 0.0625, 0.043478, 0.03125, 0.022222, 0.01554, 
		0.010989, 0.0079365, 0.00552486, 0.00390625, 0.0027701, 0.0019569, 
		0.00138696, 0.0009794, 0.0006892, 0.0004876, 0.000344708, 0.000243842};
		
	/**
	 * Points at the red or green table, chosen by overlayAnotherCurveSet from the directory path;
	 * setPlotScales, the reload and the tube rows in draw all read it.
	 */
	double [] dyeConcentration=redDyeConcentration;

	/**
	 * Takes the transect from myBox and sets its width and blur from this object's fields, sizes
	 * the profile and menu arrays, turns every menu item on and clears gncv. The slit and
	 * gainIndex fields end at 16 and 41 because they serve as the clearing loop's counters.
	 */
	public CallibrationStats(Histogram parent, HistogramBox myBox, OneProfile myProf)
	{
		
		this.myProf = myProf;
		this.myBox = myBox;
		this.parent = parent;
		myTransect = myBox.myTransect;
		npts = 525;
		myTransect.width = width;			// to set the width of the (current) transect
		myTransect.blur = blur;				// to set the amount of wiggle to tolerate along (current) transect
		prof = new int[npts+1];
		normalProf = new int[npts+1];
		int i;
		for(i=0; i<npts; i++) prof[i] = 1;
		hasProfileChanged = true;
		drawWhat = 0;
		menuy = new int[maxNumClickJMenuItems];
		menuItemIsOn = new boolean[maxNumClickJMenuItems];
		clickJMenuItem = new String[maxNumClickJMenuItems];
		clilckTx = new int[26];
		for(i=0; i<maxNumClickJMenuItems; i++) menuItemIsOn[i] = true;
		numClickJMenuItems = 0;
		int cs;
		for(cs=0; cs<maxNumCurveSets; cs++)
		{
			for(slit=0; slit<16; slit++)
			{
				for(gainIndex = 0; gainIndex<41; gainIndex++)
				{
					gncv[cs][slit][gainIndex] = null;
				}
			}
		}
	}
	
	/**
	 * Measures one image and files it under its gain curve. The gain index is g-60 clamped to
	 * 0..40, so g 70 gives 10 and g 120 gives 40. A concentration at or below 0, as for the blank
	 * tube 0, returns 0 without reading anything. If constructing the BioradFile throws an
	 * IOException, thepic stays null, the raster read then throws, and its catch returns 0.
	 */
	private int recordIntensity(int g, int s, int t, double c, String bioradFileName)
	{
		int intens = 0;
		BioradFile thepic = null;
		byte[] picras = null;
		int gainIndex = g-60;
		if(gainIndex>40)gainIndex=40; // cannot process gains above 100 with just this simple digitization
		if(gainIndex<0)gainIndex=0;
		if(c<=0.0)
		{
			talk("Bad file name =<"+bioradFileName);
			return 0;
		}
		
		try
		{
			thepic = new BioradFile(bioradFileName);
		}
		catch (IOException e) { talk("Creation of single-frame BioradFile <"+bioradFileName+"> failed... IOException= "+e);}
		
			try
			{
				picras = thepic.readBioradRaster(0);
			}
			catch (Exception e) 
			{
				talk("read <"+bioradFileName+"> failed...Runtime exception = "+e);
				return 0;
			}	
			
		if( !thepic.isValid())
		{
			talk("read <"+bioradFileName+"> failed... picras = "+picras+" thepic.isValid() = "+thepic.isValid());
			return 0;
		}
		
		intens = findMaxBarAvg(picras);
				
		// Fields go out as tube, slit, gain, intensity, concentration, then " from " and the path,
		// the order parseRawDatLine reads back; the concentration written here is not read back,
		// since a reload takes it from the tube number.
		String stg = t+"  "+s+"  "+g+"  "+intens+"  "+c+" from "+bioradFileName;
		if(theDataFile !=null)
		{
			writeAString(stg, theDataFile);
		}
		
		if(gncv[curveSet][s][gainIndex] == null)
			gncv[curveSet][s][gainIndex]= new GainCurve(s, gainIndex, curveSet, prefix[curveSet],ifRed);
		
		gncv[curveSet][s][gainIndex].addMeasurement(t, c, intens, bioradFileName);
		// curveSetColor ends up as the brightest colour of whichever curve last received a
		// measurement, and the legend in draw uses it.
		curveSetColor[curveSet] = gncv[curveSet][s][gainIndex].myBrightestColor(); // pick brightest curve color from each cv set  
		npics++;
		return intens;
	}

	/**
	 * Finds the brightest bar in the raster by a coarse-to-fine search and returns its integer
	 * mean pixel value, 0..255. Each pass scans a grid of centres, and later angles, around the
	 * previous best with a longer bar. Each pass first resets bestavg to the current best's
	 * average at the new length, because lengthening a bar changes its average. On a tie, the
	 * candidate whose x lies nearer the horizontal middle of the picture wins.
	 */
	private int findMaxBarAvg(byte [] ras)
	{

		int halflength = 8;
		int xmid = parent.statsJPanel.picJPanel.fullWidth/2;
		int xcen = xmid;
		int delxb = 0;
		int ycen = 1;
		int xbest = xcen;
		int ybest = 0;
		int avg;
		int bestavg = -1;
		int xlo, xhi, ylo, yhi;
		double ang, anglo, anghi, angbest, delangb;
		delangb = 0.0;
		angbest = 0.0;
		ang = 0.0;

		// First pass: bar half-length 8 at angle 0 on the vertical midline, stepping y by 10. x
		// never moves here, so a tie keeps the earlier y.
		for(ycen=1; ycen<parent.statsJPanel.picJPanel.fullHeight; ycen +=10)
		{
			if( (avg = barAvg(xcen, ycen, halflength, ang, ras))>=bestavg )
			{
				if(avg>bestavg)
				{
					bestavg = avg; xbest = xcen; ybest = ycen;
					if((delxb=xbest-xmid)<0)delxb=-delxb;
				}
				else
				{
					double delxcen;
					if((delxcen=xcen-xmid) <0.0) delxcen = -delxcen;
					if(delxcen<delxb)
					{
						bestavg = avg;
						xbest = xcen;
						ybest = ycen;
						if((delxb=xbest-xmid)<0)delxb=-delxb;
					}
				}
			}
		}
		
		if((delxb=xbest-xmid)<0)delxb=-delxb;
		talk("  ");
		talk("max avg = "+bestavg+" after first pass along midline at ycen="+ybest+", xcen="+xbest+", anbest="+angbest);
		
		// Second pass: y within 30 of the best, clamped to 1..511, in steps of 2, and x within 250
		// in steps of 20, with half-length 16 and still angle 0, since ang has not changed yet.
		int ymin = ybest-30;
		int ymax=ybest+30;
		if(ymin<1) ymin=1;
		if(ymax>511) ymax = 511;
		xlo = xbest-250;
		xhi = xbest+250;
		halflength = 16;
		bestavg = barAvg(xbest, ybest, halflength, angbest, ras);
		
		for(ycen=ymin; ycen<ymax; ycen += 2)
		{
			for(xcen=xlo; xcen <= xhi; xcen +=20)
			{				
				if( (avg = barAvg(xcen, ycen, halflength, ang, ras))>=bestavg )
				{
					if(avg>bestavg)
					{
						bestavg = avg; xbest = xcen; ybest = ycen;
						if((delxb=xbest-xmid)<0)delxb=-delxb;
					}
					else
					{
						double delxcen;
						if((delxcen=xcen-xmid) <0.0) delxcen = -delxcen;
						if(delxcen<delxb)
						{
							bestavg = avg;
							xbest = xcen;
							ybest = ycen;
							if((delxb=xbest-xmid)<0)delxb=-delxb;
						}
					}
				}
			}
		}

		if((delxb=xbest-xmid)<0)delxb=-delxb;
		talk("max avg = "+bestavg+" after second  refinement at ycen="+ybest+", xcen="+xbest+", anbest="+angbest);
		
		// Third pass: y within 6 and x within 20 of the best, both in steps of 2, angles -10 to 8
		// degrees in steps of 2, half-length 16+14 = 30.
		if((ylo=ybest-6)<0)ylo=0;
		if((yhi=ybest+6)>511)yhi=511;
		xlo = xbest-20;
		xhi= xbest+20;
		halflength += 14;
		
		bestavg = barAvg(xbest, ybest, halflength, angbest, ras);
		for(xcen=xlo; xcen<=xhi; xcen += 2)
		{
			for(ycen=ylo; ycen<=yhi; ycen += 2)
			{
				for(ang=-10.0; ang<10.0; ang +=2.0)
				{
					if( (avg = barAvg(xcen, ycen, halflength, ang, ras))>=bestavg )
					{
						if(avg>bestavg)
						{
							bestavg = avg; 
							xbest = xcen; 
							ybest = ycen;
							angbest = ang;
							if((delxb=xbest-xmid)<0)delxb=-delxb;
						}
						else
						{
							double delxcen;
							if((delxcen=xcen-xmid) <0.0) delxcen = -delxcen;
							if(delxcen<delxb)
							{
								bestavg = avg;
								xbest = xcen;
								ybest = ycen;
								angbest = ang;
								if((delxb=xbest-xmid)<0)delxb=-delxb;
							}
						}
					}
				}
			}
		}
		
		if((delxb=xbest-xmid)<0) delxb=-delxb;
		talk("max avg = "+bestavg+" after third  refinement at ycen="+ybest+", xcen="+xbest+", anbest="+angbest);
		
		// Fourth pass: every pixel within 4 in y and 8 in x, angles from angbest-6 up to just
		// below angbest+6 in steps of 2, half-length 40.
		if((ylo=ybest-4)<0)ylo=0;
		if((yhi=ybest+4)>511)yhi=511;
		xlo = xbest-8;
		xhi= xbest+8;
		anglo = angbest-6.0;
		anghi= angbest+6.0;
		halflength = 40;
		
		bestavg = barAvg(xbest, ybest, halflength, angbest, ras);
		for(xcen=xlo; xcen<=xhi; xcen++)
		{
			for(ycen=ylo; ycen<=yhi; ycen++)
			{
				for(ang=anglo; ang<anghi; ang +=2.0)
				{
					if( (avg = barAvg(xcen, ycen, halflength, ang, ras))>=bestavg )
					{
						if(avg>bestavg)
						{
							bestavg = avg; 
							xbest = xcen; 
							ybest = ycen;
							angbest = ang;
							if((delxb=xbest-xmid)<0)delxb=-delxb;
						}
						else
						{
							double delxcen;
							if((delxcen=xcen-xmid) <0.0) delxcen = -delxcen;
							if(delxcen<delxb)
							{
								bestavg = avg;
								xbest = xcen;
								ybest = ycen;
								angbest = ang;
								if((delxb=xbest-xmid)<0)delxb=-delxb;
							}
						}
					}
				}
			}
		}
		
		talk("max avg = "+bestavg+" after long-bar refinement at ycen="+ybest+", xcen="+xbest+", anbest="+angbest);
		
		// Last pass keeps the centre and tries angles within 12 degrees of the best in 1-degree
		// steps with half-length 50; a tie goes to the angle nearer 0, using delangb, which holds
		// |angbest|.
		anglo = angbest-12.0;
		anghi = angbest+12.0;
		halflength = 50;
		
		bestavg = barAvg(xbest, ybest, halflength, angbest, ras);
		for(ang=anglo; ang<anghi; ang +=1.0)
		{
			if( (avg = barAvg(xbest, ybest, halflength, ang, ras))>=bestavg )
			{
				if(avg>bestavg)
				{
					bestavg = avg; angbest = ang; delangb = angbest;
					if(angbest<0.0)delangb=-delangb;
				}
				else
				{
					double delang = ang;
					if (ang <0.0) delang = -delang;
					if(delang<delangb)
					{
						bestavg = avg;
						angbest = ang;
						delangb = angbest;
						if(angbest<0.0)delangb=-delangb;
					}
				}
			}
		}
		
		talk("max avg = "+bestavg+" after after angular refinement at ycen="+ybest+", xcen="+xbest+", anbest="+angbest);
		
		return bestavg;
	
	}
	
	/**
	 * Integer mean of the pixels under a line of length 2*halflength, centred at (xcen, ycen) and
	 * tilted ang degrees. It samples every half pixel and counts a pixel only when the truncated
	 * position differs from the previous sample, so each pixel on the path counts once. Example:
	 * ang 0, halflength 8 and an integer xcen give the 17 pixels xcen-8..xcen+8. A sampled
	 * position outside the raster reads as 0.
	 */
	private int barAvg(int xcen, int ycen, int halflength, double ang, byte[] ras)
	{
		double cosang = Math.cos(ang*Math.PI/180.0);
		double sinang = Math.sin(ang*Math.PI/180.0);
		double s = -halflength;
		double ds = 0.5;
		double x = xcen + cosang*s;
		double y = ycen + sinang*s;
		int npix = 0;
		int ixold = (int) x;
		int iyold= (int) y;
		int avg = pixat(ixold, iyold, ras); npix++;
		int ix, iy;
		
		while( (s+=ds) <= halflength)
		{
			x = xcen + cosang*s;
			y = ycen + sinang*s;
			ix = (int) x;
			iy = (int) y;
			if( ix != ixold || iy != iyold)
			{
				avg += pixat(ix, iy, ras); npix++;
				ixold=ix;
				iyold=iy;
			}
		}
		
		// npix is at least 1 because the starting sample always counts, so the division is defined
		// even for halflength 0.
		return avg/npix;
		
	}
	
	/**
	 * The raster is row-major with fullWidth bytes per row. Java bytes are signed, so adding 256
	 * maps -128..-1 back to 128..255. A point outside the raster, where a tilted bar near an edge
	 * reaches, reads as 0.
	 */
	private int pixat(int col, int row, byte[] ras)
	{
		int w=parent.statsJPanel.picJPanel.fullWidth;
		if(col<0 || col>=w || row<0 || row*w+col>=ras.length) return 0;
		int pix=ras[row*w + col];
		if(pix <0) pix += 256; 
		return pix;
	}


	/**
	 * Deletes empty tube folders T01..T25, then empty slit folders S00..S15 and SRENAME, under the
	 * chosen channel directory, and counts the .PIC files in the tube folders that remain. It then
	 * does the same for the sibling channel. The user picks any file, and getDir returns its
	 * directory. Only tube folders add to the deleted count.
	 */
	public void purgeEmptyDirectories()
	{	
		int ndeleted = 0;
		int npics = 0;
		String files [];
		String tubeDirName;
		String slitDirName;
		talk("Pick a file in the RED or GREEN channel sub directory whose empty subdirectories");
		talk("you want to purge");
		String chanDirName;
		// A null from getDir ends the method before any folder is touched.
		if((chanDirName = getDir("Pick a file in the directory you want to purge of empty directories"))==null) return;
		
		talk("The channel directory is "+chanDirName);
			
			int rorg, nfiles;  //  rorg selects red or green channel
			for(rorg = 0; rorg<2; rorg++)
			{
				// On the second pass a trailing /RED/ becomes /GREEN/ or the reverse, e.g.
				// /data/run/RED/ becomes /data/run/GREEN/; a path ending in neither stays the same
				// and the equality test ends the method.
				if(rorg==1)
				{
					tubeDirName = chanDirName;
					if(chanDirName.endsWith("/RED/"))
					{
						tubeDirName = chanDirName.substring(0, chanDirName.indexOf("/RED/"));
						tubeDirName += "/GREEN/";
					}
					
					if(chanDirName.endsWith("/GREEN/"))
					{
						tubeDirName = chanDirName.substring(0, chanDirName.indexOf("/GREEN/"));
						tubeDirName += "/RED/";
					}
					
					if(chanDirName.compareTo(tubeDirName)==0)return;
					chanDirName=tubeDirName;
					talk("Now purge "+chanDirName);
				}
				
				for(slit=0; slit < 17; slit++)
				{
					// Slit 16 stands for the SRENAME folder; lower slits get two-digit names, e.g.
					// slit 3 gives S03/.
					if(slit == 16) slitDirName = chanDirName+"SRENAME/";
					else if(slit<10) slitDirName = chanDirName+"S0"+slit+"/";
					else slitDirName = chanDirName+"S"+slit+"/";
					File slitDir = new File(slitDirName);
					if(slitDir==null) continue;
					if(!slitDir.exists()) continue;
					if(!slitDir.isDirectory()) continue;

					for(tube=1; tube<26; tube++)
					{
						if(tube<10) tubeDirName = slitDirName+"T0"+tube+"/";
						else tubeDirName = slitDirName+"T"+tube+"/";
						File tubeDir = new File(tubeDirName);
						if(!tubeDir.exists()) continue;
						if(!tubeDir.isDirectory()) continue;
							
						// File.delete removes a directory only when it is empty; its result is not
						// checked, so ndeleted counts each call.
						if((nfiles = tubeDir.list().length)==0)
						{
							tubeDir.delete();
							ndeleted++;
						}
						
						else
						{
							files= tubeDir.list();
							for(int id=0; id<nfiles; id++)
							{
								if(files[id].endsWith(".PIC"))
								{
									npics++;
								}
							}
						}
					
					}
					
					// Once its tube folders are handled, the slit folder is removed too if it is
					// now empty.
					if(slitDir != null)
					{
						if((slitDir.list().length)==0)
						{
							slitDir.delete();
						}
						
					}
				}
				
				talk("Deleted "+ndeleted+" empty subdirectyories from "+chanDirName);
				talk(chanDirName+" contains "+npics+" PIC Files");
				// Counts restart for the sibling channel.
				ndeleted = 0;
				npics =0;
			}
			talk("Purge complete...");
			talk("");
	}
	
	/**
	 * Loads one more curve set into slot curveSet and returns true on success. If the chosen
	 * directory holds a RAWDAT file, its lines are parsed into gncv. Otherwise, and only while no
	 * set is loaded yet, every gain-named file is measured, and the results go to RAWDAT and
	 * GAINCURV. A path without a RED or GREEN folder, in upper or lower case, fails. On success
	 * curveSet advances, the plot scales follow the current tube range, and the directory is
	 * recorded for the legend.
	 */
	public boolean overlayAnotherCurveSet()
	{
		String files [];
		String instring;
		OnePoint aPoint = null;
		int nfiles, gainIndex, number;
		int [] gsti;   // parse a line from RAWDAT file: gain slit tube intensity
		String fileName;
		boolean ifDrawOldGainCurvFile = false;

		if(curveSet >= maxNumCurveSets)
		{
			talk("Cannot overlay any more curve sets. 10 is the limit...");
			return false;
		}
		
		talk("Pick a file in the channel directory you want to scan");
		talk("If this directory contains a file called 'RAWDAT', we draw the gain curves it contains.");
		talk("Else, we compute the gain curves from all the PIC files in this directory.");
		talk("That takes a long time...");
		String chanDirName;
		if((chanDirName = getDir("Pick a file in the directory you want to scan"))==null) return false;
		talk("The channel directory is "+chanDirName);
		File chanDir = new File(chanDirName);
		files = chanDir.list();
		nfiles = files.length;
		talk("there are "+nfiles+" entries in this directory, including these files:");

		// Only plain files are listed; a file named exactly RAWDAT selects the reload branch.
		for(int id=0; id<nfiles; id++)
		{
			String entireFileName = chanDirName + files[id];
			File aFile = new File(entireFileName);
			if(aFile != null)
			if(aFile.isFile())
			{
				talk("<"+entireFileName+">");
				if(files[id].compareTo("RAWDAT") ==0)
				{
					talk("the 'RAWDAT' file exists, so take gain curves from it.");
					ifDrawOldGainCurvFile = true;
				}
			}
		}
		
		boolean ifInValidGreenOrRedDirectory = false;
		if(chanDirName.indexOf("/GREEN/")>0 || chanDirName.indexOf("/green/")>0)
		{
			ifRed=false;
			ifInValidGreenOrRedDirectory = true;
			talk("Using the green channel dye tubes");
			dyeConcentration = greenDyeConcentration;
		}
		
		// Checked after green, so a path holding both folder names ends up red.
		if(chanDirName.indexOf("/RED/")>0 || chanDirName.indexOf("/red/")>0)
		{
			ifRed=true;
			ifInValidGreenOrRedDirectory = true;
			talk("Using the red channel dye tubes");
			dyeConcentration = redDyeConcentration;
		}
		
		if(!ifInValidGreenOrRedDirectory)
		{
			talk("You are not in a subdirectory called red or RED or green or GREEN.");
			ifCallibrationStatsValid = false;
			return false;
		}
		
		
		if(ifDrawOldGainCurvFile)//  reconstruct the gain curves from a file "RAWDAT" lying in this directory
		{
			talk("drawing gain curves taken from file RAWDAT");
			String entireFileName = chanDirName+"RAWDAT";
			// Mode "rw" opens the existing RAWDAT at position 0 without truncating it.
			theDataFile = openReadWriteFile(entireFileName);
			instring = readOneLine(theDataFile);
			// The header must match exactly what the scan branch writes as its first line; any
			// other file is closed and rejected.
			if(instring.compareTo("T  Sl gain brightness  dyeConc  <FILENAME.PIC>")!=0)
			{
				talk("The RAWDAT file exists but has the wrong first line. No action.");
				talk("<"+instring+"> = actual first line");
				talk("first line should have been: T  Sl gain brightness  dyeConc  <FILENAME.PIC>");
				ifCallibrationStatsValid = false;
				closeOutputFile(theDataFile);
				return false;
			}
			
			gsti = new int[4];
			fileName = "not empty";
			// Reading stops at end of file or an empty line (readOneLine's null), at an over-long
			// line, or at the first line parseRawDatLine rejects, such as a 777 padding line or
			// any line shorter than 20 characters.
			while(fileName !=null)
			{
				instring = readOneLine(theDataFile);
				if(instring == null) break;
				if(instring.compareTo("overflow line") ==0) break;
				fileName = parseRawDatLine(instring, gsti);
				if(fileName != null)
				{
					gain=gsti[0];
					slit=gsti[1];
					tube=gsti[2];
					int bright = gsti[3];
					// The concentration comes from the tube number in the current table, not from
					// the concentration column of the line.
					double conc = dyeConcentration[tube];
					talk("Got: g="+gain+", s="+slit+", t="+tube+", intens="+bright+" from "+fileName);	
					gainIndex = gain-60;
					// clamped as recordIntensity clamps it, since RAWDAT keeps the gain unclamped
					if(gainIndex>40)gainIndex=40;
					if(gainIndex<0)gainIndex=0;
					if(gncv[curveSet][slit][gainIndex]== null)
						gncv[curveSet][slit][gainIndex]= new GainCurve(slit, gainIndex, curveSet, prefix[curveSet], ifRed);
					gncv[curveSet][slit][gainIndex].addMeasurement(tube, conc, bright, fileName);
					curveSetColor[curveSet] = gncv[curveSet][slit][gainIndex].myBrightestColor(); // pick brightest curve color from each curv set
					npics++;
				}
			}
			
			ifCallibrationStatsValid = true;
			talk("There were "+npics+" .PIC files in the directory <"+chanDirName+">");
			closeOutputFile(theDataFile);
			curveSet++;
		}
		
		// Scanning image files is allowed only for the first curve set; later sets must come from
		// a RAWDAT file.
		if(!ifDrawOldGainCurvFile && curveSet>0)
		{		
			talk("You cannot overlay another date's gain curves before you extract the intensity information");
			talk("from the PIC files..");
			return false;
		}
		
			
		if(!ifDrawOldGainCurvFile && curveSet ==0)
		{
			String entireFileName = chanDirName+"RAWDAT";
			theDataFile = openReadWriteFile(entireFileName);
			if(theDataFile==null)
			{
				talk("cannot open <"+entireFileName+"> to write the data in. Bye");
				ifCallibrationStatsValid = false;
				return false;
			}
			// Same header text the reload branch checks for.
			writeAString("T  Sl gain brightness  dyeConc  <FILENAME.PIC>", theDataFile);

			for(slit=0; slit < 16; slit++)
			{
				String slitDirName;
				if(slit<10) slitDirName = chanDirName+"S0"+slit+"/";
				else slitDirName = chanDirName+"S"+slit+"/";
				File slitDir = new File(slitDirName);
				if(slitDir==null) continue;
				if(!slitDir.exists()) continue;
				if(!slitDir.isDirectory()) continue;
				
				for(tube=1; tube<26; tube++)
				{
					String tubeDirName;
					if(tube<10) tubeDirName = slitDirName+"T0"+tube+"/";
					else tubeDirName = slitDirName+"T"+tube+"/";
					File tubeDir = new File(tubeDirName);
					if(!tubeDir.exists()) continue;
					if(!tubeDir.isDirectory()) continue;
					double conc = dyeConcentration[tube];// the logical look-up table: concentration is a function of tube number
					
					files = tubeDir.list();
					nfiles = files.length;
					for(int id=0; id<nfiles; id++)
					{
						entireFileName = tubeDirName + files[id];
						File aFile = new File(entireFileName);
						if(aFile != null)
						if(aFile.isFile())
						{
							// Only names parseGainFileName accepts with a positive gain are
							// measured; everything else is reported and skipped.
							if( (gain=parseGainFileName(files[id]))>0)
							{  
								number = recordIntensity(gain, slit, tube, conc, entireFileName);
								talk("Intensity = "+number+" for tube="+tube+", slit="+slit+", and gain="+gain+", conc="+conc);
							}
						
							else
							{
								talk("stray file <"+entireFileName+"> ignored");
							}
						}
					}
				}
			}
			
			// A reload stops at the first line whose first number is 777. Mode "rw" does not
			// truncate, so if an older, longer RAWDAT existed, its remaining bytes sit after these
			// lines and are never parsed.
			writeAString("777                                        ", theDataFile);
			writeAString("777                                        ", theDataFile);
			writeAString("777                                        ", theDataFile);
			writeAString("777                                        ", theDataFile);
			writeAString("777                                        ", theDataFile);
			writeAString("777                                        ", theDataFile);
			closeOutputFile(theDataFile);
			
			talk("Create the GAINCURV file");
			
			entireFileName = chanDirName+"GAINCURV";
			theDataFile = openReadWriteFile(entireFileName);
			writeAString("Gain Curve File for <"+chanDirName+">", theDataFile);
			
			// GAINCURV gets one OnePoint.contents() line per point of each curve that
			// setupFirstConcentration accepts, walking slits and gain indices in increasing order.
			for(slit=0; slit<16; slit++)
			{
				for(gainIndex =0; gainIndex<41; gainIndex++)
				{
					if(gncv[curveSet][slit][gainIndex] != null) 
					{
						if(gncv[curveSet][slit][gainIndex].setupFirstConcentration())
						{
							talk("Got valid gain curve for gain=="+(gainIndex+60)+", slit="+slit);				
							while ((aPoint = gncv[curveSet][slit][gainIndex].nextConcentration()) != null)
							{
								writeAString(aPoint.contents(), theDataFile);
							}
						}
					}
				}
			}
			
			writeAString("                                           ", theDataFile);
			writeAString("                                           ", theDataFile);
			writeAString("                                           ", theDataFile);
			writeAString("                                           ", theDataFile);
			writeAString("                                           ", theDataFile);
			writeAString("                                           ", theDataFile);
			
			closeOutputFile(theDataFile);
			talk("There were "+npics+" .PIC files in the directory <"+chanDirName+">");
			curveSet++;
			ifCallibrationStatsValid = true;
		}
		
		// Rebuilds minConc, maxConc and both scales from the current tube range and the table just
		// chosen.
		setPlotScales();
		ifLogScale = true;
		talk("There are now "+curveSet+" curve sets");
		// curveSet has already advanced, so curveSet-1 is the slot just filled.
		curveSetDirName[curveSet-1] = chanDirName;
	return true;
	}

	/**
	 * Reads four unsigned integers from a RAWDAT line, separated by spaces, commas or tabs, into
	 * gsti as tube (gsti[2]), slit (gsti[1]), gain (gsti[0]) and intensity (gsti[3]), and returns
	 * the text after " from ". Example: "5  3  70  142  0.25 from /d/G70.PIC" gives gsti {70, 3,
	 * 5, 142} and returns "/d/G70.PIC"; the concentration field is never read. Returns null for a
	 * line under 20 characters, more than 10 leading separators, a first number of 777, or no "
	 * from ".
	 */
	private String parseRawDatLine(String instring, int[] gsti)
	{
		talk("parseRawDatLine instring = <"+instring+">");
		int nextDigit = 0;
		int number;
		int at = 0;				 // "at" points to the character we're looking at
		if(instring.length()<20) return null;
		while( (at< 128)&& (nextDigit = digitQ(instring.charAt(at)))== -32)
		{
			at++;
		}
		
		if(at>10) return null;

		number = nextDigit;
		at++;
		while( at<instring.length() && (nextDigit = digitQ(instring.charAt(at))) >=0) // still reading number
		{
			number = 10*number+nextDigit;
			at++;
		}
		
		// The 777 sentinel written after the measurements ends a reload here.
		if(number == 777) return null;
		gsti[2] = number;
		
		while( at<instring.length()&& (nextDigit = digitQ(instring.charAt(at)))==-32)
		{
			at++;
		}
		
		number = nextDigit;
		at++;
		while( at<instring.length() && (nextDigit = digitQ(instring.charAt(at))) >=0) // still reading number
		{
			number = 10*number+nextDigit;
			at++;
		}
		gsti[1] = number;
		
		while(at<instring.length() && (nextDigit = digitQ(instring.charAt(at))) == -32)
		{
			at++;
		}
		
		number = nextDigit;
		at++;
		while( at<instring.length()&&(nextDigit = digitQ(instring.charAt(at))) >=0) // still reading number
		{
			number = 10*number+nextDigit;
			at++;
		}
		gsti[0] = number;
		
		while( at<instring.length()&& (nextDigit = digitQ(instring.charAt(at))) == -32 )
		{
			at++;
		}
		
		number = nextDigit;
		at++;
		while( at<instring.length() &&(nextDigit = digitQ(instring.charAt(at))) >=0) // still reading number
		{
			number = 10*number+nextDigit;
			at++;
		}
		gsti[3] = number;
		
		// Everything after " from " is the file name, spaces included.
		if((at=instring.indexOf(" from "))>0)
		{
			at += 6;	// skip over " from "
			return instring.substring(at);
		}
		
		return null;
	}
	
	
	/**
	 * Gives 0..9 for a digit, -32 for a separator (space, comma, tab) and -1 for anything else;
	 * the parsers tell the three apart by sign and by the exact value -32.
	 */
	private int digitQ(char c)
	{
		if(c=='0') return 0;
		if(c=='1') return 1;
		if(c=='2') return 2;
		if(c=='3') return 3;
		if(c=='4') return 4;
		if(c=='5') return 5;
		if(c=='6') return 6;
		if(c=='7') return 7;
		if(c=='8') return 8;
		if(c=='9') return 9;
		if(c== ' ') return -32;
		if(c== ',') return -32;
		if(c=='\t') return -32;
		return -1;
	}
	
	/**
	 * Reads the gain from a name beginning with G or g. Two digits give their value, and one digit
	 * followed by a non-digit gives ten times that digit; the pair 10 is read as 100. Examples:
	 * "G70.PIC" gives 70, "g7.PIC" gives 70, "G10.PIC" gives 100; other names give -1.
	 */
	private int parseGainFileName(String fname)
	{
		if(fname.charAt(0) == 'G' || fname.charAt(0)=='g')
		{
			int first = digitQ(fname.charAt(1));
			if(first<0)return -1;
			int second = digitQ(fname.charAt(2));
			if(second<0) return 10*first;
			second += 10*first;
			if(second==10) return 100;
			return second;
		}
		
		return -1;
	}
	
	/**
	 * Least-squares fit of concentration as a quadratic in glow for gainCurveToFit. It uses the
	 * point (0,0) plus every point whose concentration lies in 0..concentrationMappedTo255, builds
	 * the 3x3 normal equations and solves them with gauss. Returns null when no curve is selected
	 * or setupFirstConcentration fails. Otherwise it stores and returns the coefficients, which
	 * are null if the system is singular. tbcon and tbglo hold the origin plus every point of the
	 * curve.
	 */
	public double [] getGainCurveFit()	// computes the coefficients but does not draw anything
	{
		if(gainCurveToFit!=null)
		{
			if(gainCurveToFit.setupFirstConcentration())
			{
				double [] tbcon = new double[1+gainCurveToFit.points.size()];
				double [] tbglo = new double[tbcon.length];
				int i;
				for(i=0; i<tbcon.length; i++) { tbcon[i]=-1.0; tbglo[i] = -1.0; }
				int nglows = 0;				// number of glows to fit
				OnePoint aPoint = null;
				talk("getGainCurveFit: leftTube="+leftTube+"  rightTube="+rightTube);
				// The origin, glow 0 at concentration 0, is always the first fitted point.
				tbcon[nglows] = 0.0;
				tbglo[nglows] = 0.0;
				nglows++;
			
				while((aPoint = gainCurveToFit.nextConcentration())!=null)
				{
					double conc = aPoint.getConcentration();
				
					// Points above concentrationMappedTo255 are left out, so the fit covers only
					// concentrations up to it.
					if(conc>=0.0 && conc <=concentrationMappedTo255)
					{
						tbcon[nglows] = conc;
						tbglo[nglows] = aPoint.getReading();
						nglows++;
					}					
				}
				
			/** now we fit a quadratic by fitting glows to a formula like conc = a0 + a1*g + a2*g**2 **/
			/** then we use that curve to extend all the plots the A/D converter cuts off **/
			
				double a[][] = new double[3][3]; 	// our linear model is conc = a[0] + a[1]*g  + a[2]*g**2 where g is glow.
				double b[] = new double[3];			// We need to compute the 3x3 coeffient matrix of the basis functions a[][]
				
				// Normal equations for the basis 1, g, g squared: b[k] sums conc times g^k and
				// a[k][i] sums g^(k+i), filled symmetrically for i up to k. With only the origin
				// in range, rows 1 and 2 are all zero and gauss returns null.
				for(int k = 0; k<3; k++)
				{
					b[k] = 0.0;
					int j;
					for(j=0; j<nglows; j++)
					{
						b[k] += tbcon[j]*phi(k, tbglo[j]);		// vector of inner products of basis functions with conc
					}
					
					for(i=0; i<=k; i++)
					{
						double sum=0.0;
						for(j=0; j<nglows; j++)
						{
							sum += phi(k, tbglo[j])*phi(i, tbglo[j]);
						}
						
						a[k][i] = sum;
						a[i][k] = sum;
					}
				}
				
				gainCurveFitCoeffs = gauss(3, a, b);
				if(gainCurveFitCoeffs==null)
				{
					talk("Singular matrix. Cannot fit a quadratic to that gain curve ");
				}
				
				else
				{
					talk("The quadratic fit to the inverse gain curve has coefficients: "+gainCurveFitCoeffs[0]+", "+gainCurveFitCoeffs[1]+", "+gainCurveFitCoeffs[2]);
				}
				
				talk("There are nglows="+nglows+" data points to fit,  and they are");
				talk("npt\t\t glow\t\t conc\t\tcurveFitValue");
				
				for(i=0; i<nglows; i++)
				{
					talk(i+"\t\t "+tbglo[i]+"\t\t"+tbcon[i]+"\t\t"+quadFitConc(tbglo[i]));
				}
				
			return gainCurveFitCoeffs;
			}			
		}

		return null;
	}
	
	/**
	 * Evaluates a0 + a1*g + a2*g*g by Horner's rule; with no fit it gives 0.
	 */
	public double quadFitConc(double glo)
	{
		if(gainCurveFitCoeffs==null) return 0.0;
		return gainCurveFitCoeffs[0] + glo*(gainCurveFitCoeffs[1] + glo*gainCurveFitCoeffs[2]);
	}
	
	private double phi(int n, double x)// n-th basis function evalauted for glow-level x.
	{	
		if(n==0) return 1.0;
		else return Math.pow(x, n);
	}
	
	/**
	 * Largest absolute value among the first n entries, used by gauss as each row's scale.
	 */
	private double unifnorm(double vec[], int n)
	{
		int i = 0;
		double dum = Math.abs(vec[i]);
		for(i=1; i<n; i++)
		{
			if(Math.abs(vec[i])>dum)
			{
				dum=Math.abs(vec[i]);
			}
		}
		return dum;
	}
	
	/**
	 * Solves a*x = b for n unknowns by Gaussian elimination with scaled partial pivoting and
	 * returns x. Returns null when a row is all near zero or a pivot is TINY or smaller. Rows are
	 * never moved: nrow records which original row serves as the pivot row at each step. Both a
	 * and b are overwritten, and a ends up holding the multipliers below the pivots.
	 */
	public double [] gauss(int n, double a[][], double b[])  // gaussian elimination
	{
		int k, i, j, ipiv;
		int nrow []= new int[n];
		double x[], rownorms[] = new double[n];
		boolean iftalk = false;
		double pivrat, piv;

		for(k=0; k<n; k++)
		{
			nrow[k] = k;		// nrow[k] is the row that is the k-th pivot row
			if( (rownorms[k]=unifnorm(a[k], n))<=TINY)
			{	//.....          a[nrow[k]][k]  is the pivot entry in k-th pivot row nrow[k]
				talk("       row "+k+" is zero. Bye");
				return null;
			}
			
			if(iftalk)talk("       row norm for row "+k+" = "+rownorms[k]);
		}
		
		// The pivot for column i is the remaining row with the largest |a| over its row norm;
		// because of >=, a tie picks the later row.
		for(i=0; i<n-1; i++)
		{			
			pivrat = Math.abs(a[nrow[i]][i]/rownorms[nrow[i]]);
			ipiv=i;
			for(j=i+1; j<n; j++)
			{
				if((piv=Math.abs(a[nrow[j]][i])/rownorms[nrow[j]])>=pivrat)
				{
					pivrat = piv;
					ipiv = j;
				}
			}
			
			if(Math.abs(a[nrow[ipiv]][i])<=TINY)
			{
				talk("       gauss: singular matrix: pivot element "+i+" is too small");
				return null;
			}
			
			
			// Only the entries of nrow are swapped, not the rows.
			if(nrow[ipiv]!=(j=nrow[i]))
			{
				nrow[i] = nrow[ipiv];
				nrow[ipiv] = j;
			} 
			
			if(iftalk)talk("       "+i+"-th pivot row is row "+nrow[ipiv]);
			
			// Eliminates column i from every later row, storing the multiplier in the eliminated
			// slot.
			for(j=i+1; j<n; j++)
			{
				piv = a[nrow[j]][i]/a[nrow[i]][i];
				a[nrow[j]][i] = piv;
				b[nrow[j]] -= piv*b[nrow[i]];
				
				for(k=i+1; k<n; k++)
				{
					a[nrow[j]][k] -= piv*a[nrow[i]][k];
				}
			}
			
			// the last pivot is final only once the last elimination step is done
			if(i==n-2 && Math.abs(a[nrow[n-1]][n-1])<TINY)
			{
				talk("       gauss: singular matrix: pivot element "+(n-1)+" is too small");
				return null;
			}
		}
		
		// Back substitution in pivot order, from the last unknown up.
		x = new double[n];
		i=n-1;
		x[i] = b[nrow[i]]/a[nrow[i]][i];
		
		for(; i>=0; i--)
		{
			piv = b[nrow[i]];
			for(k=i+1; k<n; k++)
			{
				piv -= a[nrow[i]][k]*x[k];
			}
			
			x[i] = piv/a[nrow[i]][i];
		}
		
		return x;
	}
	
	/**
	 * Handles a click on the plot, only in colour mode. A click in the menu area picks the item
	 * whose menuy is within 5 pixels and whose column contains x. A click at or below clickHiTy-5
	 * may hit a tube label and narrow or widen the tube range. Both branches ask the parent canvas
	 * to repaint, first setting forceRepaint in the cases that flag needsCompleteRepainting.
	 */
	public void actOnMouseClick(int x, int y)
	{
		int i;
		boolean onOrOff = false;

		boolean needsCompleteRepainting = false;
		if(!parent.ifMonochrome)
		{
		if( (x < menuCol[4]) && (x >= menuCol[0]) && (y < clickHiTy-5))    // mouse clicks on an item in the vertical menu
		{
			for( i=0; i<numClickJMenuItems; i++) 
			{
				// Items fill columns of 44, so item 50 sits in column 1 and is hit only between
				// menuCol[1] and menuCol[2].
				int mcol = i/maxNumJMenuRows;
				int dely;
				if((dely = menuy[i] - y)<0) dely = -dely;
				if( ( dely<5 ) && (x >= menuCol[mcol]) && (x <= menuCol[mcol+1]) )
				{
					drawWhat = i;
					// Items from firstClickForSetOnOff on come in on/off pairs, one pair per curve
					// set: an even offset turns items on, an odd one off, and offset/2 is the set.
					// Example: offset 3 turns off set 1, so every item from 4 up whose text begins
					// with "@" is switched off.
					if( drawWhat>=firstClickForSetOnOff)
					{
						drawWhat -= firstClickForSetOnOff;
						int csonoff = drawWhat/2;
						if(drawWhat - 2*csonoff ==0) onOrOff = true;
						
						for( int j=4; j<firstClickForSetOnOff; j++ )
						{
							if(clickJMenuItem[j].indexOf(prefix[csonoff]) == 0) 
							{
								menuItemIsOn[j] = onOrOff; // turn on (or off) all menu items for that curveSet
								needsCompleteRepainting = true;
							}
						}
					}
					
					else
					{
						switch(drawWhat) 
						{
							case 0:									// asked to turn on all of them
								for( int j=4; j<numClickJMenuItems; j++ ) menuItemIsOn[j] = true; // turn on all menu items
								break;

							case 1:									// asked to turn off all of them
								for( int j=4; j<numClickJMenuItems; j++ ) menuItemIsOn[j] = false; // turn off all menu items
								needsCompleteRepainting = true;
								break;
								
							case 2:									// asked to toggle between log and linear scale
									// The assignment flips menuItemIsOn[2], and its new value
									// picks the scale; draw shows the same flag as "log" or
									// "linear".
									if(menuItemIsOn[2]= !menuItemIsOn[2])
									{
										ifLogScale = true;
									}
									
									else
									{
										ifLogScale = false;
									}										
									needsCompleteRepainting = true;
									setPlotScales();
									break;
								
							// Back to the whole tube table, 25 down to 1.
							case 3:									// asked to extend scale to maximum naturally representable range
									leftTube = 25;
									rightTube = 1;
									setPlotScales();
									needsCompleteRepainting = true;
									break;
								
							case 4:								// next click  determines a gain curve fit for that curve set up to maximal glow
								gainCurveToFit = null;
								gainCurveFitCoeffs = null;
								talk("Next time you click on the name of any gain curve, that");
								talk("selects the single gain curve to fit... ");
								break;	
	
							// Case 5 raises by 2% and caps at 1.0, e.g. 0.07 becomes 0.0714; case
							// 6 raises by 15% (0.07 to 0.0805) with the same cap, and cases 7 and
							// 8 lower by 1% and 11% with no floor. The stored fit stays as it is;
							// the new limit applies to the next fit.
							case 5:							// raise the concentration mapped into maximal glow  
								concentrationMappedTo255 = concentrationMappedTo255*1.02;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								if(concentrationMappedTo255>1.0)concentrationMappedTo255 = 1.0;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;								
								
							case 6:							// raise the concentration mapped into maximal glow a lot  
								concentrationMappedTo255 = concentrationMappedTo255*1.15;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								if(concentrationMappedTo255>1.0)concentrationMappedTo255 = 1.0;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;
								
							case 7:							// lower the concentration mapped into maximal glow  
								concentrationMappedTo255 = concentrationMappedTo255*0.99;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;
								
							case 8:							// lower the concentration mapped into maximal glow a lot  
									concentrationMappedTo255 = concentrationMappedTo255*0.89;
									talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
									needsCompleteRepainting = true;
									break;
																			// else just flop the item on/off
							default:
								// A curve item toggles its own visibility. If case 4 cleared the
								// fit, the curve whose clickJMenuId equals this item becomes the
								// one fitted; clickJMenuId comes from the last draw, so the match
								// follows that layout.
								menuItemIsOn[drawWhat] = !menuItemIsOn[drawWhat];
								boolean newFit=false;			// also check if the click menu item corresponds to a new gain curve to draw
								if(gainCurveToFit == null)
								{
									talk("gainCurveToFit --> "+clickJMenuItem[drawWhat]);
									for(int cs = 0; cs<curveSet; cs++)
									{
										for(slit=0; slit<16; slit++)
										{
											for(gainIndex =0; gainIndex<41; gainIndex++)
											{
												if(gncv[cs][slit][gainIndex] != null)
												if(drawWhat == gncv[cs][slit][gainIndex].clickJMenuId)
												{
													gainCurveToFit = gncv[cs][slit][gainIndex];
													getGainCurveFit();
													newFit = true;
												}
											}
										}
									}
								}
								if(!menuItemIsOn[drawWhat] || newFit) needsCompleteRepainting = true;
								break;	
						}
					}
			
				if(needsCompleteRepainting) parent.canvas.forceRepaint = true;
				parent.canvas.repaint();	// otherwise we cannot undo all the previous blue menu items
			
				return;
				}
			}
		}
		
		// Tube-label rows: a label is hit within 20 pixels right of its start and within 3 pixels
		// of clickHiTy (high row) or clickLowTy (low row). Only tubes now shown can be clicked.
		if(y >= clickHiTy-5)
		{
			for( i=rightTube; i <= leftTube; i++)
			{
				if((x>= clilckTx[i]) && (x<clilckTx[i]+20))
				{
					if(y <= clickHiTy + 3 && y >= clickHiTy - 3)
					{
						// rightTube must stay below leftTube. Clicking the current right tube
						// again steps it one toward tube 1: with range 25..5, clicking T05 on the
						// high row gives 25..4, and maxConc goes from 0.25 to 0.3529.
						if(i<leftTube)
						{
							if(i==rightTube && rightTube>1)
							{
								rightTube--;	// clicking the current boundary tube again extends the range by one tube
							}
							
							else rightTube = i;
							
							setPlotScales();
							needsCompleteRepainting = true;
						}
					}
					
					if(y <= clickLowTy + 3 && y >= clickLowTy - 3)
					{
						// Mirror rule for the low end: leftTube stays above rightTube, and
						// clicking the current left tube again moves it one toward 25.
						if(i>rightTube)
						{
							if(i==leftTube && leftTube<25)
							{
								leftTube++;	// clicking the current boundary tube again extends the range by one tube
							}
							
							else leftTube = i;
							
							setPlotScales();
							needsCompleteRepainting = true;
						}
					}
				}
			}
		
			if(needsCompleteRepainting) parent.canvas.forceRepaint = true;
			parent.canvas.repaint();		// otherwise we cannot undo all the previous blue menu items
		}
		}
	}

	/**
	 * Sets the axis from the tube range: leftTube gives minConc and rightTube gives maxConc. With
	 * the full range 25..1, ln(1.0/0.000243842) is about 8.319, so logScale is about 120.2 pixels
	 * per natural-log unit for howWide 1000, and linScale is about 1000.2. menuCol is rebuilt from
	 * the current howWide.
	 */
	private void setPlotScales()
	{
		minConc = dyeConcentration[leftTube];
		maxConc = dyeConcentration[rightTube];
		logScale = howWide/Math.log(maxConc/minConc);
		linScale = howWide/(maxConc-minConc);
		menuCol[0] = howWide+35;
		menuCol[1] = howWide+85;
		menuCol[2] = howWide+135;
		menuCol[3] = howWide+185;
		menuCol[4] = howWide+235;
	}

	/**
	 * Paints the menu, axes, tube rows, curve-set legend, every shown curve and the fit line. The
	 * menu order is fixed: nine commands, then each valid curve by set, slit and gain index, then
	 * an on/off pair per set. The index each item gets here is what actOnMouseClick and
	 * menuItemIsOn use.
	 */
	public void draw(Graphics g, int howWide, int howTall)
	{
		int i, ix1, ix2, iy1, iy2, mcol;
		double glo;
	    // howWide is static, so this width is what the next setPlotScales uses; logScale and
	    // linScale are not recomputed here.
	    CallibrationStats.howWide = howWide;
	    
		// first we draw the items for clicking
		Color curveOffColor = new Color(120, 120, 120);
		
		if(!parent.ifMonochrome)
		{
			g.setColor(Color.cyan);
			iy1 = menuGap;
			numClickJMenuItems = 0;
			mcol = 0;
			ix1 = menuCol[mcol];
			clickJMenuItem [numClickJMenuItems] = "All on";
			// menuy holds the text baseline minus 4, the y a click is compared with.
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem[numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1+=menuGap;

			clickJMenuItem [numClickJMenuItems] = "All off";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem[numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1+=menuGap;

			if(menuItemIsOn[2])
			{
				clickJMenuItem [numClickJMenuItems] = "log";
			}
			
			else
			{
				clickJMenuItem [numClickJMenuItems] = "linear";
			}
			
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem[numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1+=menuGap;

			clickJMenuItem [numClickJMenuItems] = "T1 - T25";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem[numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1+=menuGap;
	
			clickJMenuItem [numClickJMenuItems] = "click2fit";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1 += menuGap;
			
			clickJMenuItem [numClickJMenuItems] = "^ conc ~ 255";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1 += menuGap;
			
			clickJMenuItem [numClickJMenuItems] = "^^conc ~ 255";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1 += menuGap;
			
			clickJMenuItem [numClickJMenuItems] = "v conc ~ 255";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1 += menuGap;
			
			clickJMenuItem [numClickJMenuItems] = "VVconc ~ 255";
			menuy[numClickJMenuItems] = iy1-4;
			g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);
			numClickJMenuItems++;
			iy1 += menuGap;
			
			
			for(int cs=0; cs<curveSet; cs++)
			{
				for( slit=0; slit<16; slit++)
				{
					for(int gainIndex =0; gainIndex<41; gainIndex++)
					{
						if(gncv[cs][slit][gainIndex] != null)
						if(gncv[cs][slit][gainIndex].isValid())
						{
							// The id is the item's current position, recomputed on every draw;
							// actOnMouseClick matches clicks against it.
							gncv[cs][slit][gainIndex].clickJMenuId = numClickJMenuItems;
							clickJMenuItem [numClickJMenuItems] = gncv[cs][slit][gainIndex].myName;
							menuy[numClickJMenuItems] = iy1-4;
							
							// palest colors for the gain curves not drawn
							if(menuItemIsOn[numClickJMenuItems]) g.setColor(gncv[cs][slit][gainIndex].myColor); 
							else g.setColor(curveOffColor);
							ix1 = menuCol[mcol];
							g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);				
							
							if(numClickJMenuItems<maxNumClickJMenuItems) numClickJMenuItems++;
		
							// After 44 items in a column, y returns to the top and the next column
							// starts, up to column 3.
							if(numClickJMenuItems >= (mcol+1)*maxNumJMenuRows)
							{
								if(mcol<3) mcol++;
								iy1=menuGap;
							}
							
							else iy1+=menuGap;						
						}
					}
				}
			}
			
			firstClickForSetOnOff = numClickJMenuItems;
			g.setColor(Color.cyan);
			
			// Two entries per set, "all <prefix> on" then "all <prefix> off"; cs advances after
			// the off entry, and the loop stops when the menu is full.
			for(int cs=0, alternate = 1; (cs<curveSet) && (numClickJMenuItems<maxNumClickJMenuItems); )
			{
				if(alternate == 1)
				{
					clickJMenuItem [numClickJMenuItems] = "all "+ prefix[cs]+" on";
					alternate = 0;
				}
			
				else
				{
					clickJMenuItem [numClickJMenuItems] = "all "+ prefix[cs]+" off";
					alternate = 1;
					cs++;
				}
				
				
				ix1 = menuCol[mcol];
				g.drawString(clickJMenuItem [numClickJMenuItems], ix1, iy1);				
				menuy[numClickJMenuItems] = iy1-4;
				numClickJMenuItems++;
	
				if(numClickJMenuItems >= (mcol+1)*maxNumJMenuRows)
				{
					if(mcol<3) mcol++;
					ix1 = menuCol[mcol];
					iy1=menuGap;
				}
				
				else iy1+=menuGap;
			}

			
			g.setColor(Color.gray);
		}
		
		else
		{
			g.setColor(Color.black);
			numClickJMenuItems = 0;
		}
		
		// Grid line every 50 pixels up from grafMax, labelled with the reading it marks; readings
		// are drawn at double height, so 50 pixels is reading 25.
		for( iy1=50; iy1<howTall; iy1+=50) 
		{
			g.drawLine(0, grafMax - iy1, howWide, grafMax-iy1); 
			g.drawString(""+iy1/2, howWide+5, grafMax-iy1+5);
		} 
		
		if(!parent.ifMonochrome) g.setColor(Color.yellow);
		// The yellow line at grafMax-510 marks reading 255.
		g.drawLine(0, grafMax - 510, howWide, grafMax-510);
		
		// Decades 1, 0.1, 0.01 and 0.001 get a label when in range, and ticks at 1.0, 0.9, down to
		// 0.2 times the decade; the loop ends before 0.0001.
		for(double cdec = 1.0 ; cdec>.0002; cdec = cdec/10)
		{
			if(!parent.ifMonochrome)g.setColor(Color.yellow);
			iy1 = grafMax;
			iy2 = iy1+10;
			if(cdec >= minConc && cdec <= maxConc)
			g.drawString(""+cdec, scaledConcentration(cdec, howWide)-8, iy1-2);
			for(i=10; i >1; i--)
			{
				double c = 0.1*i*cdec;
				if(c < minConc || c >maxConc) continue;
				ix1 = scaledConcentration(c, howWide);
				g.drawLine(ix1, iy1, ix1, iy2);
			}
		}

		// Tubes outside the shown range keep -777, so a click cannot match them.
		for(i=0; i<26; i++) clilckTx[i] = -777;
		iy2 = grafMax+20;
		
		if(dyeConcentration != null)
		{
			
			// Two tube rows, 25 pixels apart: the coloured high row and the grey low row. With
			// grafMax 511, the first row's ticks run from 521 to 531 with clickHiTy 536, and the
			// second row's from 546 to 556 with clickLowTy 561. Monochrome draws only the first
			// row.
			iy1=grafMax-15;
			int hilolim = 2;
			if(parent.ifMonochrome)hilolim = 1;		
			for(int hilo = 0; hilo < hilolim; hilo++)
			{
				if(!parent.ifMonochrome)
				if(hilo==0)
				{
					if(ifRed) g.setColor(Color.red);
					else g.setColor(Color.green);
				}
				
				if(hilo==1) g.setColor(Color.gray);
				iy1+=25;
				iy2 = iy1+10;
				if(hilo==0)
				{
					clickHiTy = iy2+5;
					if(!parent.ifMonochrome)
					g.drawString("click tube to reset high concentration", howWide+20, iy2+10);
				}
				else
				{
					clickLowTy = iy2+5;
					g.drawString("click tube to reset low concentration", howWide+20, iy2+10);
				}
				for(i=rightTube; i<=leftTube; i++)
				{
					ix1 = scaledConcentration(dyeConcentration[i], howWide);
					g.drawLine(ix1, iy1, ix1, iy2);
					if(i<10) g.drawString("T0"+i, ix1-7, iy2+10);
					else g.drawString("T"+i, ix1-7, iy2+10);
					clilckTx[i] = ix1-7;
				}
			}
			if(!parent.ifMonochrome)
			{
				g.setColor(Color.white);
				// White vertical line at concentrationMappedTo255, the upper limit of the points
				// getGainCurveFit uses.
				ix1 = scaledConcentration(concentrationMappedTo255, howWide);
				g.drawLine(ix1, 0, ix1, iy2);
			}
		}
		
		if(!ifCallibrationStatsValid) return;
		
		iy2+=10;
		ix1 = 20;
		int cs;
		i = iy2;
		
		// Legend: one line per set in its colour; after the fifth set the list restarts at the
		// top, in a second column at x 30+howWide/2.
		for(cs=0; cs<curveSet; cs++)
		{
			iy2+=12;
			if(!parent.ifMonochrome)g.setColor(curveSetColor[cs]);
			g.drawString(prefix[cs]+"---> "+curveSetDirName[cs], ix1, iy2);
			if(cs==4)
			{
				ix1 = 30+howWide/2;
				iy2 = i;
			}
		}
		
		for(cs=0; cs<curveSet; cs++)
		{
			for(slit=0; slit<16; slit++)
			{
				for(int gainIndex = 0; gainIndex<41; gainIndex++)
				{
					if(gncv[cs][slit][gainIndex] != null)
					if(gncv[cs][slit][gainIndex].setupFirstConcentration())
					{
						ix2 = -1;
						iy2 = 0;
						boolean didDraw = false;
						OnePoint aPoint = null;
											
						// A curve whose menu item is off is skipped entirely. The first point at
						// or above minConc starts the polyline, and each later point at or below
						// maxConc adds a segment. A reading r is drawn at y = grafMax - 2r, with a
						// vertical bar from min to max where they differ.
						while( ((aPoint = gncv[cs][slit][gainIndex].nextConcentration())!=null ) && 
								menuItemIsOn[gncv[cs][slit][gainIndex].clickJMenuId])
						{
							if(ix2<0 && aPoint.getConcentration()>=minConc)
							{
								ix2 = scaledConcentration(aPoint.getConcentration(), howWide);
								iy2 = aPoint.getReading();
								if(!parent.ifMonochrome)g.setColor(gncv[cs][slit][gainIndex].myColor);
								
								if(aPoint.getMax()>aPoint.getMin())//only if more than one frame used in each measurement
								g.drawLine(ix2, grafMax - 2*aPoint.getMin(), ix2, grafMax - 2*aPoint.getMax());
							}
							
							else if(aPoint.getConcentration()<=maxConc)
							{
								ix1 = ix2; iy1 = iy2;
								didDraw = true;
								ix2 = scaledConcentration(aPoint.getConcentration(), howWide);
								iy2 = aPoint.getReading();
								g.drawLine(ix1, grafMax - 2*iy1,  ix2, grafMax - 2*iy2);

								if(aPoint.getMax()>aPoint.getMin())	//only if more than one frame used in each measurement
								g.drawLine(ix2, grafMax - 2*aPoint.getMin(), ix2, grafMax - 2*aPoint.getMax());							
							}
						}
						
						// The name goes at the last point drawn, and only if at least one segment
						// was drawn.
						if(didDraw && gncv[cs][slit][gainIndex] != null)
							if(menuItemIsOn[gncv[cs][slit][gainIndex].clickJMenuId])
						{
							g.drawString(gncv[cs][slit][gainIndex].myName, ix2, grafMax-2*iy2);
						}
					}
				}
			}
		}
		
		
		// The fit is drawn with reading on the y axis: for glow 0, 5, up to 255, the fitted
		// concentration gives the x position. The same rules apply as for the curves: start at the
		// first point at or above minConc and skip points above maxConc.
		if(gainCurveFitCoeffs != null)
		{
			ix2 = -1;
			if(!parent.ifMonochrome)g.setColor(Color.white);
			
			for(glo =0; glo<256.0; glo += 5.0)
			{
				double conc = quadFitConc(glo);
				if(ix2<0 && conc >= minConc)
				{
					ix2 = scaledConcentration(conc, howWide);
					iy2 = (int) glo;
				}
				
				else if(conc<=maxConc)
				{
					ix1 = ix2; iy1 = iy2;
					ix2 = scaledConcentration(conc, howWide);
					iy2 = (int) glo;
					g.drawLine(ix1, grafMax - 2*iy1,  ix2, grafMax - 2*iy2);					
				}
			}			
		}
	}
	
	/**
	 * Maps a concentration to pixel x, rounding by adding 0.499 before truncating. Example on log
	 * scale with tubes 25..1: tube 9's 0.0625 gives ln(0.0625/0.000243842), about 5.546, times
	 * 120.2, about 666.7, so x is 667. minConc maps to 0 and maxConc to about howWide.
	 */
	private int scaledConcentration(double conc, int howWide)
	{
		if(ifLogScale)	// if log scale
		{
			return (int) (.499+logScale*Math.log(conc/minConc));
		}
		
		else
		{
			return (int) (.499+linScale*(conc-minConc));
		}
	}
	
	/**
	 * FileDialog is modal, so show blocks until the user closes it. Callers append folder names
	 * directly to the returned directory of the chosen file and treat null as a cancel.
	 */
	private String getDir(String prompt)
	{
		FileDialog getAFile = new FileDialog(this, prompt, FileDialog.LOAD);
		getAFile.show();
		return getAFile.getDirectory();
	}
	
	/**
	 * Mode "rw" creates a missing file and keeps existing contents; the pointer starts at 0, so
	 * writes overwrite from the start. Returns null on failure.
	 */
	private RandomAccessFile openReadWriteFile(String filename)
	{
		if(filename == null)
		{
			talk("bad file name");
			return null;
		}
		
		RandomAccessFile inoutfile;
	
		try { inoutfile = new RandomAccessFile(filename, "rw"); }
		catch (FileNotFoundException e)
		{
			talk("openReadWriteFile("+filename+") failed -- file not found");
			return null;
		}
		catch (IOException e)
		{
			talk("openReadWriteFile("+filename+") failed IOexception" +e);
			return null;
		}
	
		try { inoutfile.seek(0); } catch (IOException e) { }
	
		return inoutfile;
	}
	
	/**
	 * Read-only counterpart of openReadWriteFile, also positioned at 0.
	 */
	private RandomAccessFile openReadFile(String filename)
	{
		if(filename == null)
		{
			talk("bad file name");
			return null;
		}
		
		RandomAccessFile inoutfile;
	
		try { inoutfile = new RandomAccessFile(filename, "r"); }
		catch (FileNotFoundException e)
		{
			talk("openReadWriteFile("+filename+") failed -- file not found");
			return null;
		}
		catch (IOException e)
		{
			talk("openReadWriteFile("+filename+") failed IOexception" +e);
			return null;
		}
	
		try { inoutfile.seek(0); } catch (IOException e) { }
	
		return inoutfile;
	}
	
	/**
	 * Reads the whole file into one array and rewinds to 0; returns null for an empty file or an
	 * I/O error.
	 */
	private byte[] readTheFile(RandomAccessFile inoutfile)
	{
		int nbytes = 0;
		try { nbytes = (int) inoutfile.length(); 	}
		catch (IOException e)
		{
			talk("Got bad length() IOException: "+e);
			return null;
		}
		
		if(nbytes==0) return null;
		byte[] theBytes = new byte[nbytes];
		
		try { inoutfile.read(theBytes); 	}
		catch (IOException e)
		{
			talk("Got RandomAccessFile IOException: "+e);
			return null;
		}
		
		try { inoutfile.seek(0); } catch (IOException e)
		{
			talk("bad seek to beginning of e in readTheFile()");
		}
		
		return theBytes;
	} 
	
	/**
	 * Writes one byte per character, then a line feed, at the current file position; this getBytes
	 * form keeps only the low 8 bits of each char.
	 */
	private void writeAString(String stg, RandomAccessFile inout)
	{
		byte [] buf = new byte[stg.length()+1];
		stg.getBytes(0, stg.length(), buf, 0);
		buf[stg.length()]=10;
		try { inout.write(buf); } catch (IOException ioex) { talk ("write to file failed: "+ioex); }
	}
	
	/**
	 * Reads one line byte by byte, stopping at a line feed, a carriage return or end of file, and
	 * returns it without the terminator. An empty line and end of file both give null. A line of
	 * 256 or more characters gives the marker "overflow line", and its remaining bytes are left
	 * for the next call.
	 */
	private String readOneLine(RandomAccessFile inout)
	{
		byte buf [] = new byte[257];
		byte inbyte [] = new byte[1];
		int i=0, igot;
		
		for(i=0; i<256; i++)
		{
			try { igot = inout.read(inbyte); }
			
			catch (IOException iex)
			{
				talk("IOException was: "+iex);
				return null;
			}
			
			if(igot != 1) break;
			if(inbyte[0] == 10) break;
			if(inbyte[0] == 10) break;
			if(inbyte[0] == 13) break;
			buf[i] = inbyte[0];
		}
		
		if(i>=256)
		{
			talk("readOneLine hit line with more than 256 characters, namely this line:");
			// This String constructor uses 0 as the high byte of every char, so each byte becomes
			// the char with the same low value.
			talk(new String(buf, 0, 0, i));
			return "overflow line";
		}
		
		if(i>0)
		{
			return new String(buf, 0, 0, i);
		}

		return null;
	}
	
	/**
	 * Closes the file, reporting an I/O error but otherwise ignoring it.
	 */
	private void closeOutputFile(RandomAccessFile inoutf)
	{
		try { inoutf.close(); }
		catch (IOException e)
		{
			talk("closeOutputFile("+inoutf+") failed ???");
		}
	}
	
	/**
	 * Every status and error message goes to standard output.
	 */
	private void talk(String stg) { System.out.println(stg); }
}
