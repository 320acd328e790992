package cyvitix;

import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class Deconvolver extends JFrame implements Runnable, ActionListener, WindowListener {
	 DeconvolverPSF DPSF;
	 LeakedLight[] theSections;
	 /**
	  * Per-section progress codes: 0 unassigned, 1 handed to a client, 2 leaksum returned, 3
	  * rescaled and cached on disk.
	  */
	 int[] ifDeconCalculationDone;
	 /**
	  * Assignment time in seconds since the epoch; -1 when unassigned.
	  */
	 long[] assignmentTimes;
	 static final int maxSecs2WaitBeforeReassigning = 240;
	 LightSuckerClientInterface LSCI=null;
	 DeconvolutionStatusDisplay DSD=null;
	 RandomAccessFile logfile=null;
	 ShowDeconSectionStatus SDSS=null;
	 int numSuckers=0;
	 int maxNumberOfSuckers=24;
	 LightSuckerClient[] suckers=new LightSuckerClient[maxNumberOfSuckers];
	 boolean[] isSectionCachedOnDisk;
	 double[] SubfacForSubtraction;
	 /**
	  * The large starting value makes the first pass of a series count as a falling error. It
	  * carries over between series, and so does trend.
	  */
	 double lastRootMeanSquaredErrorPerpix=7777777.0;
	 int trend=0;
	 ShowPicJPanel	picJPanel=null;	                       // source of most stuff that is needed
	 BioradFile theStack;                       // This is the Bio-rad pic stack that is in the process of being deconvolved
	 showDeconJFrame pictureDisplay=null; // this shows the current section
	 RandomAccessFile IterationErrorLogFIle=null;
	 int rgbchan=0;                                    // which color channel is it? 0=red, 1=green, 2=blue
	 boolean ifChanPicked=false;
	 String[] sectionFIleNames;
	 int sectsInStack; // number of z-sections in the Bio-rad pic stack
	 int stackWidth;           // pixels in x-direction
	 int stackHeight;          // pixels in y-direction
	 double dxy=0.1;  // microns per pixel in x-direction
	 double dz=0.1;  // microns per pixel in z-direction
	 int nicesleep=10;            // adjusted by the "nicer" and "less nice" buttons
	 String fileDirectory="/tmp"; // this is where the saved/cached section files go
	 String filePrefix;           // this is the beginning of all filenames of cached sections
	 int bytesPerLeLiSect=8000000;    // RAM used by a leakedlight section
	 int megabytesForSectionStack=90; // number of MB to put aside to hold LeakedLight objects 
	 int maxSectionsInRam=18;
	 String rep2string="                                                                                                 ";
	 boolean ifPaused=false;
	 int nomwidth=340;
	 int nomheight=360;
	 int numIterations=24; // number of iterations still to go
	 int showSection=1;
	 int iterationsDone=0;
	 JTextField mainParameterField // per-iteration deconvolution removal fraction
	   ,numIterationsField
	   ,startSectionField // JTextField for overriding start section
	   ,stopSectionField // JTextField for overriding top section
	   ,report1Field // something you can watch
	   ,report2Field // something else you can watch
	   ,showSectionField // which section z to show; display increments if increment buttons are pushed
	   ,showSectionScaleField // scale factor mapping leaksum-> gray
	   ,lowpassWeightField // weight of neighbors for lowpass filtering
	   ,clientSectionAssignmentCountField // a client is assigned this many sections to deconvolve
	   ,saturatedDisplayPixelsField // how many pixels are at biggest gray so far
	   ,noGlowField // noglow factor
	   ,stackSizeField // number of Megabytes in Random Access Memory allocated for section stack
	 ;
	 JButton sepukuButton
	 , origSectColorButton
	 , deconSectionColorButton
	 , lowpassButton // turns low pass filtering on or off
	 , pauseButton // get a pause in deconvolutions if you need to hack on other stuff
	 , upsideDownButton
	 , writeBioradStackButton,whichStackButton,chanButton
	 ;
	 boolean ifLowpassFilter=true; // are we using a lowpass filtration step in computing a deconvolution?
	 int origSectColor=0;          // this is the color of the leftish picture
	 int deconSectionColor=1;      // this is the color used for the deconvolved section
	 double mainParameter=0.1;  // This is the main deconvolution fudge parameter
	 double showSectionScale=1.0;  // maps leakedlight float value-> gray
	 double lowpassWeight=0.002;         // weight for neighbors during lowpass filtering
	 double noglow=1.0;                // noglow factor, kept between 0.01 and 10
	 int sectBeingDeconvolved=77777;
	 int startSection=0 // first section to be deconvolved
	   , stopSection=6 // last section to be deconvolved
	 , clientSectionAssignmentCount=4;  // this is how many sections each decon-client locks on to at a pass
	 boolean deconvolutionsInProgress=false; // means we're going through loops of doing a deconvolution
	 Thread deconThread=null;                // runs the iteration state machine
	 double masterRescaleFactor;
	 private int MasterSwitchState=0; // since things are threaded, something has to switch operations
	 /**
	  * -the normal switch state cycle is:
	  *  <ul> 
	  *  <li> state 1:  decon clients must compute LeakedLight objects; 
	  *  <li> state 2: all LeakedLight objects have been returned; 
	   * <li> state 3:  run subtractions cycle; 
	    * <li> state 4: subtractions finished; 
	     * <li> state 5:  write decon stack file; 
	     * <li> state 6: estimate whether another deconvolution cycle is required; 
	   *  <li> go back to state 1.
	  *  </ul>
	  * state 77: series of iterations is over, because the error kept increasing, the iterations ran out or it was stopped.
	  */  
	 public Deconvolver(DeconvolverPSF DPSF,ShowPicJPanel picJPanel)  {
		 super("deconvolve some channel");
		this.picJPanel=picJPanel;
		this.DPSF=DPSF;
		WidgetMaker wmk=new WidgetMaker(this);
		// The thread starts before the widgets exist. Its first step is a 2312 ms sleep, and in
		// state 0 it only prints.
		start(); // kick off the thread that runs the iteration state machine
		ifChanPicked=false;
		getContentPane().setLayout(new GridLayout(0,1));
		setSize(nomwidth,nomheight);
		chanButton=wmk.makeAJButton("red channel deconvolution");
		whichStackButton=wmk.makeAJButton("push after picking channel ->");

		JPanel chanPan=new JPanel();
		chanPan.setLayout(new GridLayout(1,2));
		chanPan.add(whichStackButton); chanPan.add(chanButton);
		
		getContentPane().add(chanPan);
		JPanel aPanel=new JPanel(); aPanel.setLayout(new GridLayout(0,2));
		aPanel.add(wmk.makeAJLabel("per-iteration removal fraction->"));
		mainParameterField=wmk.makeAJTextField(""+trunc(mainParameter),20); aPanel.add(mainParameterField);
		getContentPane().add(aPanel);

		 JPanel nPanel=new JPanel(); nPanel.setLayout(new GridLayout(0,2));
		 nPanel.add(wmk.makeAJLabel("#sects/decon client task->"));
		 clientSectionAssignmentCountField=wmk.makeAJTextField(""+clientSectionAssignmentCount,20); nPanel.add(clientSectionAssignmentCountField);
		 getContentPane().add(nPanel);

		 JPanel aaPanel=new JPanel(); aaPanel.setLayout(new GridLayout(0,2));
		 aaPanel.add(wmk.makeAJLabel("# of iterations to go"));
		 numIterationsField=wmk.makeAJTextField(""+numIterations,20); aaPanel.add(numIterationsField);
		 getContentPane().add(aaPanel);

		       JPanel aqPanel=new JPanel(); aqPanel.setLayout(new GridLayout(0,2));
		       aqPanel.add(wmk.makeAJLabel("MB allocation for stack->")); // number of Megabytes in Random Access Memory allocated for section stack
		       stackSizeField=wmk.makeAJTextField(""+megabytesForSectionStack,10); aqPanel.add(stackSizeField);
		       getContentPane().add(aqPanel);

		 JPanel sPanel=new JPanel(); sPanel.setLayout(new GridLayout(0,2));
		 sPanel.add(wmk.makeAJButton("start another decon client"));
		 pauseButton=wmk.makeAJButton("pause");
		 sPanel.add(pauseButton);
		 getContentPane().add(sPanel);

		 JPanel gPanel=new JPanel(); gPanel.setLayout(new GridLayout(0,2));
		 gPanel.add(wmk.makeAJButton("show previous section"));
		 gPanel.add(wmk.makeAJButton("show all PSF sections"));
		 getContentPane().add(gPanel);

		 JPanel bPanel=new JPanel(); bPanel.setLayout(new GridLayout(0,2));
		 bPanel.add(wmk.makeAJButton("show section ->"));
		 showSectionField=wmk.makeAJTextField(""+showSection,20); bPanel.add(showSectionField);
		 getContentPane().add(bPanel);

		 JPanel tPanel=new JPanel(); tPanel.setLayout(new GridLayout(0,2));
		 tPanel.add(wmk.makeAJButton("show next section"));
		 saturatedDisplayPixelsField=wmk.makeAJTextField("",25); tPanel.add(saturatedDisplayPixelsField);
		 getContentPane().add(tPanel);

		 JPanel colPanel=new JPanel();
		 colPanel.setLayout(new GridLayout(1,5));
		 // The leading space keeps this label distinct from the "red" decon-colour button, because
		 // actions are matched by label.
		 colPanel.add(wmk.makeAJButton(" red"));
		 colPanel.add(wmk.makeAJButton("qreen")); // not "green" so it will not conflict with "green" displayed text
		 colPanel.add(wmk.makeAJButton(" blue"));
		 colPanel.add(wmk.makeAJButton(" gray"));
		 colPanel.add(wmk.makeAJButton("invis"));


		 JPanel ggPanel=new JPanel(); ggPanel.setLayout(new GridLayout(0,2));
		 origSectColorButton=wmk.makeAJButton("red orig section, or->"); ggPanel.add(origSectColorButton);
		 ggPanel.add(colPanel); getContentPane().add(ggPanel);

		      JPanel coldPanel=new JPanel();
		      coldPanel.setLayout(new GridLayout(1,5));
		      coldPanel.add(wmk.makeAJButton("red"));
		      coldPanel.add(wmk.makeAJButton("green"));
		      coldPanel.add(wmk.makeAJButton("blue"));
		      coldPanel.add(wmk.makeAJButton("gray"));
		      coldPanel.add(wmk.makeAJButton("rgbg"));


		      JPanel gggPanel=new JPanel(); gggPanel.setLayout(new GridLayout(0,2));
		      deconSectionColorButton=wmk.makeAJButton("green decon section, or-> "); gggPanel.add(deconSectionColorButton);
		      gggPanel.add(coldPanel); 
		      getContentPane().add(gggPanel);

		      JPanel bbPanel=new JPanel(); bbPanel.setLayout(new GridLayout(0,2));
		      bbPanel.add(wmk.makeAJLabel("showSectionScaleFactor=")); 
		      showSectionScaleField=wmk.makeAJTextField(""+trunc(showSectionScale),20); bbPanel.add(showSectionScaleField);
		      getContentPane().add(bbPanel);

		      JPanel zzPanel=new JPanel(); zzPanel.setLayout(new GridLayout(0,2));  
		      lowpassButton=wmk.makeAJButton("lowpass neighbor weight="); zzPanel.add(lowpassButton);                                
		      lowpassWeightField=wmk.makeAJTextField(""+lowpassWeight,20); zzPanel.add(lowpassWeightField);
		      getContentPane().add(zzPanel);     

		      JPanel rPanel=new JPanel(); rPanel.setLayout(new GridLayout(0,4)); 
		      rPanel.add(wmk.makeAJButton("nicer"));
		      rPanel.add(wmk.makeAJButton("less nice"));
		      rPanel.add(wmk.makeAJLabel(" noglow->"));
		      noGlowField=wmk.makeAJTextField(""+noglow,10);
		      rPanel.add(noGlowField);
		      getContentPane().add(rPanel);
		     		    
		      JPanel cPanel=new JPanel(); cPanel.setLayout(new GridLayout(0,4));  
		      cPanel.add(wmk.makeAJLabel("startSection="));                                
		      startSectionField=wmk.makeAJTextField(""+startSection,10); cPanel.add(startSectionField);
		      cPanel.add(wmk.makeAJLabel("stopSection="));                                
		      stopSectionField=wmk.makeAJTextField(""+stopSection,10); cPanel.add(stopSectionField);
		      getContentPane().add(cPanel);     

		      getContentPane().add(wmk.makeAJButton("deconvolve start->stop sections"));
		      getContentPane().add(wmk.makeAJButton("tell status of sections now in memory"));
		      getContentPane().add(wmk.makeAJButton("stop series of deconvolutions"));
		      sepukuButton=wmk.makeAJButton("terminate this deconvolution"); 
		      upsideDownButton=wmk.makeAJButton("use PSF cones right side up (toggle)");
		      writeBioradStackButton=wmk.makeAJButton("Write deconvolved sections to Bio-Rad pic file");
		      getContentPane().add(upsideDownButton);
		      getContentPane().add(sepukuButton);
		      getContentPane().add(writeBioradStackButton);
		      report1Field=wmk.makeAJTextField("watch this space",80); getContentPane().add(report1Field);
		      report2Field=wmk.makeAJTextField("watch this space also",165); getContentPane().add(report2Field); 

		      wmk=null;
	 }

	 private synchronized int getNumIterationsLeft() { // used to run the loops of decon iterations
    	return numIterations;
	  } 
	 
	 private long timeNow() {
	return new Date().getTime() / 1000;
	}

	 /**
	  * Only start..stop are reset. Sections outside that range keep their codes.
	  */
	 private synchronized void markAllSectionsUnassigned() {
		 for (int i=startSection; i<=stopSection; i++) {
			 ifDeconCalculationDone[i]=0;
			 assignmentTimes[i]=-1;
		 }
	 }
	 
	 private synchronized int timeSinceAssignment(int sect) {
		 // Only code 1 counts as assigned. Codes 0, 2 and 3 give -1, which never beats a real
		 // wait.
		 if (ifDeconCalculationDone[sect] != 1) return -1; // not currently assigned
		 return (int) (timeNow()-assignmentTimes[sect]); 
	 }
	 
	 /**
	  * Finds the handed-out section that has waited longest. It is returned only if it has waited
	  * more than tolerableDelay seconds, otherwise -1. On ties the lowest index wins.
	  */
	 private synchronized int assignedButLostSection(int tolerableDelay) { // have any been OTL for too long yet?
		 int since=-1; // number of seconds since we first assigned K-th section to a decon-client
		 int sectlost=-1;
		 for (int i=startSection; i<=stopSection; i++) {
			 if (timeSinceAssignment(i)  > since) {
				 sectlost=i; 
				 since=timeSinceAssignment(i);
			 }
		 }
		 if (since>tolerableDelay && since>0) return sectlost;
		 return -1;
	 }
	 
	 private synchronized void markThisSectionAssigned(int k) {
		 ifDeconCalculationDone[k]=1;
		 assignmentTimes[k]=timeNow();
	 }
	 
	 private synchronized void markThisSectionDone(int k) {
		 ifDeconCalculationDone[k]=2;
	 }
	 
	 private synchronized void markThisSectionCached(int k) {
		 ifDeconCalculationDone[k]=3;
	 }
	 
	 private synchronized boolean isSectionDoneQ(int k) { // if 2, it means the lightleak array has been computed
		if (ifDeconCalculationDone[k] >= 2) return true;  // if 3, it means the section has also been rescaled and cached on disk
		 return false;
		 }
	 
	 private synchronized String stringList(int[] list) {
		 String stg="";
		 if (list==null) return stg; 
		 for (int i=0; i<list.length; i++) stg=stg+list[i]+", ";
		 	return stg;
		 	}
	 
	 /**
	  * The sections not yet computed, whether handed out (code 1) or not (code 0). Returns null
	  * rather than an empty array when every section is computed. Callers test for null.
	  */
	 private synchronized int[] sectionssAwaitingCompletion() { 
		 int imany=0;
		 int[] temp=new int[stopSection-startSection+1];
		 for (int i=startSection; i<=stopSection; i++) {
			 if (ifDeconCalculationDone[i] < 2) {
				 temp[imany]=i;
				 imany++;
			 }
		 }

		 if (imany <= 0)  {
			 talk("sectionssAwaitingCompletion() returns null because all the sections have had their leaksum arrays computed");
			 logtalk("sectionssAwaitingCompletion() returns null because all the sections have had their leaksum arrays computed");
			 return null;
		 }
		 int[] retn=new int[imany];
		 for (int i=0; i<imany; i++) retn[i]=temp[i];
		 logtalk("sectionsAwaitingCompletion() returns "+stringList(retn)); // RANDOM DEBUG
		 return retn;
	 } // sectionssAwaitingCompletion
	 
	 private synchronized int[] sectionsFinishedButNotCached() { 
		 int imany=0;
		 int[] temp=new int[stopSection-startSection+1];
		 for (int i=startSection; i<=stopSection; i++) {
			 if (ifDeconCalculationDone[i] == 2) {
				 temp[imany]=i;
				 imany++;
			 }
		 }

		 if (imany <= 0)  return null;
		 int[] retn=new int[imany];
		 for (int i=0; i<imany; i++) retn[i]=temp[i];
	     logtalk("sectionsFinishedButNotCached() returns "+stringList(retn)); // RANDOM DEBUG
		 return retn;
	 }
 
	 private synchronized int[] unassignedSections() { // get a list of sections not yet assigned to a decon-client
	 
		 int imany=0;
		 int[] temp=new int[stopSection-startSection+1];
		 for (int i=startSection; i<=stopSection; i++) {
			 if (ifDeconCalculationDone[i]==0)  {
				 temp[imany]=i;
				 imany++;
			 }
		 }

		 if (imany <= 0) return null;
		 int[] retn=new int[imany];
		 for (int i=0; i<imany; i++) retn[i]=temp[i];
		 logtalk("unassignedSections() returns "+stringList(retn)); // RANDOM DEBUG		 
		 return retn;
	 }
	 
	 /**
	  * This returns true only while the flag is set and at least one section of the range is not
	  * yet computed, handed out or not.
	  */
	 public synchronized boolean areDeconvolutionsInProgress() {
		 if (!deconvolutionsInProgress) return false; // game is over
		 if (sectionssAwaitingCompletion() != null) return true; // need some iterations done still
		 talk("areDeconvolutionsInProgress() just plain returns false"); // RANDOM DEBUG
		 return false;
	 }
	   
	 /**
	  * Every section in range goes back to code 0 with its fraction set to -1. At least one client
	  * is made. The state moves to 1 before the in-progress flag is raised, all under this
	  * object's lock, so getListOfSectionsToDeconvolve sees both together.
	  */
	 private synchronized void startDeconvolutionSequence() {
	 talk("startDeconvolutionSequence() reads text fields"); // RANDOM DEBUG
		 readTextFields();
		 String stg="do all sections from number "+startSection+" to number "+stopSection;
		 talk(stg); report1(stg);
		 for (int i=startSection; i<=stopSection; i++) {
			 SubfacForSubtraction[i]=-1.0;
		 }
	 talk("startDeconvolutionSequence() calls markAllSectionsUnassigned()"); // RANDOM DEBUG
		 markAllSectionsUnassigned();
		 sectBeingDeconvolved=startSection-1;
		 if (MasterSwitchState == 77) { // the clients ended themselves at game over
			 for (int i=0; i<numSuckers; i++) if (suckers[i]!=null) { suckers[i].sepuku(); if (DSD!=null) DSD.killOff("ID"+i); }
			 numSuckers=0;
		 }
		 if (numSuckers <= 0) activateAnotherSucker();  // make sure at least one decon client exists
		 if(DPSF.ifUsingConesUpsideDown() == true) {
			 upsideDownButton.setText("using PSF cones upside down (cannot change)");
		 } else {
			 upsideDownButton.setText("using PSF cones right side up (cannot change)");
			 }
	 talk("startDeconvolutionSequence() seets MasterSwitchState=1"); // RANDOM DEBUG
		 MasterSwitchState=1;
		 deconvolutionsInProgress=true;
		 start(); // a new run() thread if the last series ended its own
		 }
	 
	 /**
	  * The reply is null when the state is not 1, when no series is running, or when nothing is
	  * unassigned and no section is overdue. Every section returned is stamped as assigned before
	  * the reply leaves.
	  */
	 public synchronized int[] getListOfSectionsToDeconvolve() {
		 if (MasterSwitchState!=1) return null; // only on state when request is legit
		 if (!deconvolutionsInProgress) {
			 logtalk("getListOfSectionsToDeconvolve() returns null because deconvolutionsInProgress==false"); // RANDOM DEBUG		 
			 return null;
		 }
		 int[] list=unassignedSections(); // find out which sections have not been assigned to a decon-client yet
		 int[] retn; // this is what will be returned
		 if (list == null) { // means we need some which have been assigned but dallied too long
			 // The reassigned section gets a fresh timestamp, and it may now be computed twice.
			 int lostSect=assignedButLostSection(maxSecs2WaitBeforeReassigning); // lostSect is really lost if this section has been waiting too long for completion (in seconds)
			 if (lostSect < 0) { 
				 logtalk("getListOfSectionsToDeconvolve() returns null because list == null and lostSect < 0"); // RANDOM DEBUG		 
				 return null; // game is finished with this iteration cycle
			 }
			 // An overdue section is handed out alone, as {1, section}.
			 retn=new int[2];
			 retn[0]=1; retn[1]=lostSect;
			 markThisSectionAssigned(lostSect); 
			 return retn;
		 }
		 						       
		 int itask=clientSectionAssignmentCount;
		 // Example: with a count of 4 and unassigned sections 3..8, the reply is {4,3,4,5,6}. The
		 // first element is always the count, followed by that many section numbers.
		 if (list.length < itask) itask=list.length; // only pass back as many are available.
		 retn=new int[itask+1]; // here will be the integer array that is returned: first number is count, rest are section numbers
		 for (int i=0; i<itask; i++) {
			 retn[i+1]=list[i];
			 markThisSectionAssigned(list[i]);
		 }
		 retn[0]=itask;
		 String stg="getListOfSectionsToDeconvolve() returns list: "+stringList(retn); 
		 report1(stg); // RANDOM DEBUG
		 logtalk(stg); // RANDOM DEBUG		 
		 return retn;
	 }
	    
	 /**
	  * Every loaded section ages by one step. Callers reset the age of the section they just used,
	  * which makes eviction least-recently-used.
	  */
	 private synchronized void sectionsGetOlder() {
		 if (theSections==null) return;
		 for  (int i=0; i<sectsInStack; i++) {
			 if (theSections[i]!=null) theSections[i].age(true);
		 }
	 }
 
	 /**
	  * The section with the greatest age is evicted. On ties the lowest index wins. Only sections
	  * older than 0 qualify.
	  */
	 private synchronized void emptyOldestSection() {
		 int oldestAge=0;
		 int ioldest=-1;  
		 for (int i=0; i<sectsInStack; i++) {
			 if (theSections[i]!=null && theSections[i].age(false) > oldestAge) {
				 oldestAge=theSections[i].age(false);
				 ioldest=i;
			 }
		 }
		 emptyASection(ioldest);
		 String sttg="oldest section "+ioldest+" of age "+oldestAge+" emptied";
		 logtalk(sttg);
		 report1(sttg);
		 sectionsGetOlder();
	 }
	 
	 private synchronized void emptyASection(int z) {
		 theSections[z].sepuku();
		 theSections[z]=null; // just empty this, and it should go away in garbage-collection
	 }
	 
	 /**
	  * Ages advance before the lookup, so the section being loaded, whose age is reset, ends up
	  * the newest and is not the eviction target.
	  */
	 private synchronized void loadSection(int z) { // make slot for the new section in the vector of section objects
		 sectionsGetOlder();
		 if (theSections[z] != null) { // this is already loaded in the stack. Keep it and reset its age to zero
			 theSections[z].resetAge(0); 
			 return;
		 }
		 megabytesForSectionStack=(int) Double.valueOf(stackSizeField.getText()).doubleValue();
		 // Example: a 512x512 stack gives 2*512*512*4 = 2,097,152 bytes per section, so the
		 // default 90 MB holds 90e6/2097152 = 42 sections (truncated). The field is re-read on
		 // every load that is not already in RAM.
		 maxSectionsInRam=(int) ( (1000000.0*megabytesForSectionStack)/bytesPerLeLiSect); // number of sections we can hold in RAM
		 if (maxSectionsInRam < 1) maxSectionsInRam=1; // the section being loaded always has room
		 while (countSectionsInRam() >= maxSectionsInRam) {
			 emptyOldestSection();
		 }

		 // A file that already exists under the section's cache name is loaded even when
		 // isSectionCachedOnDisk is false, so files left in the cache directory by an earlier run
		 // are picked up.
		 if (!isSectionCachedOnDisk[z] && !ifFileExists(sectionFIleNames[z])) { // load from Bio-rad pic file, cuz no disk file yet
			 String stg="loadSection("+z+") loads that section from the Bio-rad pic file"; 
			 logtalk(stg);
			 report1(stg);
				theSections[z]=new LeakedLight(stackWidth,stackHeight,z,rgbchan,mainParameter,theStack.readBioradFloatRaster(z)); // this is the section from the Bio-rad pic stack
		 } else { // load it from disk file
				 String stg="loadSection("+z+") from disk file = "+sectionFIleNames[z]; 
				 logtalk(stg);
				 report1(stg);
				 theSections[z]=new LeakedLight(sectionFIleNames[z],mainParameter);
		 }
	 } // loadSection
	 
	 private synchronized int countSectionsInRam() {
		 int sectionsInRam=0;
		 for (int i=0; i<sectsInStack; i++) {
			 if (theSections[i]!=null) sectionsInRam++;
		 }
		 return sectionsInRam;
	}
	  	    
	 /**
	  * Order matters here. The leaksum is stored, the section is marked done, its factor is
	  * computed and recorded both in the section and in SubfacForSubtraction, and it is cached so
	  * that a later eviction does not lose it.
	  */
	 public synchronized void recordLightLeakedFromSection(int deconSectNum,float[] leaksum,int deconSectStatus) {
		 // When a section was reassigned, whichever client reports first is recorded. Later
		 // reports for a section already at code 2 or 3 are dropped here.
		 if (isSectionDoneQ(deconSectNum)) {
			 logtalk("recordLightLeakedFromSection() gets call to record leaksum array for section "+deconSectNum); // RANDOM DEBUG
			 logtalk("but this section already had its leaksum array returned (by some other decon");
			 logtalk("client.  So, do nothing.");
			 return;
		 }
		 loadSection(deconSectNum);
		 theSections[deconSectNum].acceptLeaksum(leaksum,deconSectStatus);
		 markThisSectionDone(deconSectNum);
		 theSections[deconSectNum].status=2;
		 theSections[deconSectNum].mainParameter=mainParameter;
		 double SubfacForSubtractionFraction=theSections[deconSectNum].getSubfacForSubtractionFraction(mainParameter);
	talk("Deconvolver.recordLightLeakedFromSection:  fac = "+SubfacForSubtractionFraction+" in recordLightLeakedFromSection() for section "+deconSectNum); // RANDOM DEBUG  
		 theSections[deconSectNum].SubfacForSubtractionFraction=SubfacForSubtractionFraction; 
	     SubfacForSubtraction[deconSectNum]=SubfacForSubtractionFraction;
	     cacheSectionOnDisk(deconSectNum);
	 } // recordLightLeakedFromSection
	    
	 /**
	  * When the existing display does not take the report, a new display is made and chained to
	  * the old one.
	  */
	 public synchronized void DSDreport(String message,String uniqueTag) {
		if (DSD==null) {
			DSD=new DeconvolutionStatusDisplay(uniqueTag,message);
		} else if (!DSD.report(uniqueTag,message)){
			DSD=new DeconvolutionStatusDisplay(uniqueTag,message,DSD);
		}
	} // DSDreport
	   
	 private synchronized void writeDeconvolvedSectionsTo8bitBioradPicStack(int itr8,double rescaleFactor) {
		byte[] thebyteraster;
		RandomAccessFile outpic; // output file, to be written to
		long manybytes=0;
		boolean if16bit=(theStack.pixel_bit_depth > 8); // true for 16 bits, false for 8 bits
		// 16-bit pixels take two bytes each, so the per-section stride doubles.
		int nbytespersect=  if16bit ? 2*theStack.width_height : theStack.width_height; // total pixels in a section doubled for 16-bit data
         String stackName;
         // A negative itr8 gives prefix+"Stack.pic"; itr8 = 3 gives prefix+"_3itr8_Stack.pic", so
         // each pass leaves its own file.
         if (itr8 >= 0) {
        	stackName=filePrefix+"_"+itr8+"itr8_Stack.pic"; // name of Bio-Rad pic file
         }  else {
        	stackName=filePrefix+"Stack.pic"; // name of Bio-Rad pic file
         }
       logtalk(" "); logtalk(" "); logtalk(" "); logtalk(" ");
       if (if16bit  == true) {
           logtalk(stackName+" will be a 16 bit data stack");
       } else {
           logtalk(stackName+" will be an 8-bit stack");
       }
		try {
		 outpic = new RandomAccessFile( stackName, "rw");
	    outpic.seek(0);   
		 outpic.write(theStack.header); // write the original header
	     manybytes=theStack.header.length;
	     logtalk("The header has "+manybytes+" bytes.");
	     logtalk("isValid() = "+theStack.isValid());
		} catch(Exception e) {
			talk("openWritingFile("+stackName+") and/or write the header failed");
			return;
		}
		for (int k=0; k<theStack.num_pics; k++) {
			if (k>=startSection && k<=stopSection) { // this is within the range of sections we deconvolved, so it should be written
				logtalk("HERE COMES DECONVOLVED SECTION "+k);
				loadSection(k);
				// A positive rescaleFactor rescales the section in place and re-caches it, moving
				// it to code 3. The button path passes -1 and writes the sections unscaled.
				if (rescaleFactor > 0) {
					theSections[k].scaleSection(rescaleFactor);
					cacheSectionOnDisk(theSections[k].secnum);
					sectionsGetOlder();
					theSections[k].resetAge(0);
					markThisSectionCached(k); 
					}
				thebyteraster=	if16bit  ? theSections[k].getDoubleByteRaster(showSectionScale)
						                    : theSections[k].getByteRaster(showSectionScale);
			} else {
			 logtalk("HERE COMES ORIGINAL, UNPROCESSED SECTION "+k);
		     thebyteraster=theStack.readBioradRawByteRaster(k); // just copy the original section
			}
		    try {
		    	Thread.sleep(30);
		    } catch(InterruptedException e) {
		    	
		    }
			if (thebyteraster != null) {
			logtalk("section "+k+" is a "+thebyteraster.length+" byte raster");
			try {
				// Each section goes at a fixed offset after the header, so sections may be written
				// in any order. Example: 512x512 16-bit data gives 524288 bytes per section, and
				// section 3 starts at the header length plus 1572864.
				outpic.seek(nbytespersect*k+theStack.header.length);
				outpic.write(thebyteraster);
				manybytes=manybytes+thebyteraster.length;
			} catch(IOException e) {
				logtalk("Failure to write section "+k+" to biorad-format pic file.");  
				return;
			} 
		   logtalk("Wrote section "+k+" with "+theStack.pixel_bit_depth+"-bit data");
			} else {
				logtalk("thebyteraster for section "+k+" was null");
			}
		}
         // The trailer goes after all sections have been written.
         theStack.writeTrailer(outpic, theStack.num_pics);
         logtalk("The bio-rad file has about "+manybytes+" bytes");
                 
		try {
		       outpic.close();
	        }
	     catch (IOException exc) {
	       logtalk("Trouble closing file:" + exc);
	       }
	     if (if16bit  == true) {
	           logtalk(stackName+" will be 16 bit data stack");
	       } else {
	           logtalk(stackName+" will be an 8-bit stack");
	       }
	} // writeDeconvolvedSectionsTo8bitBioradPicStack
	    
	/**
	 * Example: with nSectsUp = nSectsDown = 10, wings is 10. The start section weighs 0.1, five
	 * sections in it weighs 0.55, and ten or more from both ends weighs 1.0.
	 */
	private synchronized double weightFunction(int k) {
		// the first and last sections of a deconvolution mostly contain virtual blur light (noise). So, weight those
		// low relative to the super-crisp sections in the middle of a PSF cone structure
		double wings=0.5*(DPSF.nSectsUp+DPSF.nSectsDown); // need at least this many sections away from upper and lower limits
		double upramp=(k-startSection)/wings; // grows with distance from the start section
		double downramp=(stopSection-k)/wings; // grows with distance from the stop section
		if (upramp > downramp) upramp=downramp; // choose the smaller ramp
		if (upramp >= 1.0 ) return 1.0;
		return 0.1+0.9*upramp;
	}// weight Function

	    
	private synchronized double actuallySubtractLightFromAllDeconvolvedSections()  {
		double AA=0.0, BB=0.0 , CC=0.0// stuff used in error formula
		,boostFac=0.0 // weighted average of all section coefficients
	    ,boostDenom=0.0; // sum of the section weights
		int navg=0;
		double uk;  // weight factor to use in linear regression fit
		double avgDarkMatterFrac;
		double SubfacForSubtractionFraction=0.0;
		logtalk("******************Start in actuallySubtractLightFromAllDeconvolvedSections()");
		// A single subtraction fraction, the mean over all finished sections, is applied to every
		// section in the range.
		for (int k=startSection; k<=stopSection; k++) {
				if (isSectionDoneQ(k)) {
					SubfacForSubtractionFraction=SubfacForSubtractionFraction+SubfacForSubtraction[k]; 
					navg++;
				} else {
					logtalk("Something is terribly wrong. actuallySubtractLightFromAllDeconvolvedSections() finds");
			        logtalk("isSectionDoneQ"+k+") = "+isSectionDoneQ(k)+" when it should be == true");	   
				}
				}
	SubfacForSubtractionFraction=SubfacForSubtractionFraction/navg;
	String stg="The average value (across sections "+startSection+" to "+stopSection+") is "+
			     "SubfacForSubtractionFraction = "+SubfacForSubtractionFraction;
	logtalk(stg); report1(stg); // RANDOM DEBUG
	navg=0; avgDarkMatterFrac=0.0; // reset averager of DarkMatterFrac
	boostDenom=0.0;
	logtalk("******************in actuallySubtractLightFromAllDeconvolvedSections() go through all sections to compute subFrac & scaling coeffs");
	
		for (int k=startSection; k<=stopSection; k++) {
			loadSection(k);
			try {
	    	Thread.sleep(30);
	    } catch(InterruptedException e) {
	    	
	    }
			// Weights run from 0.1 at the start and stop sections up to 1.0 in the interior, so
			// the error and boostFac lean on the middle sections.
			uk=weightFunction(k); // low weight near the ends of the section range
			theSections[k].mainParameter=mainParameter;
			// Only sections whose leaksum was returned in this pass (status 2) are subtracted.
			// They move to status 3, so a section is never subtracted twice in one pass.
			if (theSections[k].status==2) { // section has been deconvolved, so now actually do the subtraction part of this
				double darkMatterFrac=theSections[k].subtractLeakedLightFromSection(SubfacForSubtractionFraction);
				avgDarkMatterFrac +=darkMatterFrac;
				talk("darkMatterFrac = "+trunc(darkMatterFrac)+" in actuallySubtractLightFromAllDeconvolvedSections() for section "+k);
				theSections[k].SubfacForSubtractionFraction=SubfacForSubtractionFraction;
				theSections[k].status=3;
			talk("   actuallySubtractLightFromAllDeconvolvedSections() sets status == 3 for section "+k);
				if (ifLowpassFilter) theSections[k].lowPassFilter(lowpassWeight);
				// The error coefficients compare the processed section with the raw section from
				// the Bio-Rad stack, not with the previous pass.
				float[] rawSect=theStack.readBioradFloatRaster(k);
				double[] ABC=theSections[k].computeErrorContributionCoeffs(rawSect);
				AA=AA+uk*ABC[0];
				BB=BB+uk*ABC[1];
				CC=CC+uk*ABC[2];
				boostFac=boostFac+uk*ABC[3];
				boostDenom=boostDenom+uk;
				talk(theSections[k].incrementIterationCounter()+" deconvolution iterations done on section "+k);
				cacheSectionOnDisk(theSections[k].secnum);
				sectionsGetOlder(); theSections[k].resetAge(0);
				navg++; 
			} else {
				logtalk("Something is seriously wrong. actuallySubtractLightFromAllDeconvolvedSections() finds");
				logtalk("for section "+k+", status = "+theSections[k].status+" when it should be == 2");
			}
		}
		avgDarkMatterFrac=avgDarkMatterFrac/navg;
	    String sss="The average value of darkMatterFrac came out to be "+avgDarkMatterFrac;
	    talk(sss); report1(sss); // RANDOM DEBUG
		// AA/BB is the alpha that minimises a weighted squared error of the form CC - 2*alpha*AA +
		// alpha*alpha*BB. Its value at that minimum is CC - AA*AA/BB.
		double alphaOpt=AA/BB; // if alpha_k==alphaOpt, this is minimum error self-consistent solution.
		// The residual is divided by the total weight times the pixels per section, then
		// square-rooted, to give an RMS per pixel.
		double leastSquareError=Math.sqrt( (CC - AA*AA/BB)/(boostDenom*theStack.width_height ) ); // least square error per pixel
		// boostFac becomes the weighted mean of each section's fourth coefficient. run() passes it
		// on as the rescale factor for writing the stack.
		boostFac=boostFac/boostDenom;
		talk("");
		sss="boostFac="+doubleString(boostFac)
				+", alpha= "+doubleString(alphaOpt)
				+", rootMeanSquaredError/pix="+doubleString(leastSquareError) ;
		DSDreport(sss,"pass "+iterationsDone);
		sss="Pass "+iterationsDone+": "+sss;
		talk(sss); report1(sss);
		// The iteration log is opened once per series and closed when the series ends in run().
		if (IterationErrorLogFIle==null) {
			String logfilename=filePrefix+"IterationLogFile.txt"; 
			    try {
				IterationErrorLogFIle=new RandomAccessFile(logfilename,  "rw");						     
				IterationErrorLogFIle.setLength(0);
			} catch(Exception e) {
				logtalk("openWritingFile("+logfilename+") failed with this exception "+e);
			}
		}
		writeAString(sss,IterationErrorLogFIle); // puts it in the log file in addition to the field. 
		// trend counts passes in a row. It is zero or below after falling errors, and 1, 2, 3
		// after one, two, three rises in a row. A fall after a rise resets it to 0. Example: RMS
		// errors 5.0, 4.8, 4.9, 5.1, 5.3 give trend -1, -2, 1, 2, 3.
		if (trend <= 0) { // error still going down
			if (leastSquareError <= lastRootMeanSquaredErrorPerpix) {
				trend--;
			} else {
				trend=1;
			}
		} else { // error was going up, see if it is still going up
			if (leastSquareError > lastRootMeanSquaredErrorPerpix) {
				trend++;
			} else {
				trend=0;
			}
		}
		lastRootMeanSquaredErrorPerpix=leastSquareError;
		writeAString("   this came from AA="+doubleString(AA)+", BB="+doubleString(BB)+", CC= "+doubleString(CC),IterationErrorLogFIle);
		writeAString("   per-iteration removal fraction = "+mainParameter,IterationErrorLogFIle);
		writeAString("   low pass weight = "+lowpassWeight,IterationErrorLogFIle);
		writeAString("   noglow = "+noglow,IterationErrorLogFIle);
		writeAString("  ",IterationErrorLogFIle);

		return boostFac;
	} // actuallySubtractLightFromAllDeconvolvedSections
	   
	 /**
	  * Keeps at most four digits after the point, by truncation. Example: 0.123456 gives "0.1234",
	  * and 2.5 stays "2.5".
	  */
	 private synchronized String doubleString(double dbl) {
		 String stg=""+dbl;
		 int i= stg.indexOf(".");
		 if (i>= 0) {
		  i=i+5;
		  if (i > stg.length()) i=stg.length(); // keep at most four decimals
		  return stg.substring(0,i);
		 } 
		 return stg;
		 
	 }
	    
	 private synchronized void writeAString(String stg,RandomAccessFile outf) {
		 byte[] buf=new byte[stg.length()+1]; // array of bytes to be written
		 if (outf != null) {
			 // This String.getBytes form keeps only the low 8 bits of each char. A newline byte is
			 // appended. With a null file nothing is written.
			 stg.getBytes(0, stg.length(), buf, 0); // from string to byte array
			 buf[stg.length()]=10; // '\n' 
			 try {
				 outf.write(buf); // throws an IOException
			 } catch(IOException ioex) {
				 logtalk("writeAString to file failed: "+ioex);
			 }
		 }
		 
	 }
	    
	 /**
	  * Reply layout: {width, height, rgbchan, iterations done, section number, status}.
	  */
	 public synchronized int[] getSectionParams(int whichSection) {     // *********** FOR LIGHT SUCKER CLIENT ****************
		// return array of useful info about this section. {width,height,rgbchan,numDeconvolutionIterations,secnum,status}
		 int[] retn=new int[6];
		 sectionsGetOlder();
		 loadSection(whichSection);
		 retn[0]=theSections[whichSection].raswidth;
		 retn[1]=theSections[whichSection].rasheight;
		 retn[2]=theSections[whichSection].rgbchan;
		 retn[3]=theSections[whichSection].numDeconvolutionIterations;
		 retn[4]=theSections[whichSection].secnum;
		 retn[5]=theSections[whichSection].status;
		return retn;
	 }
	    
	 /**
	  * os must hold at least npix floats.
	  */
	 public synchronized void copyOrigSect(int whichSection,float[] os) {    // *********** FOR LIGHT SUCKER CLIENT ****************

		 loadSection(whichSection);
		 int npix=theSections[whichSection].npix;
		 for (int i=0; i<npix; i++ ) os[i]=theSections[whichSection].origSect[i];
		 sectionsGetOlder(); theSections[whichSection].resetAge(0);
	 }

	 /**
	  * A section with status 0 has no leaksum yet, so the client gets zeros. ls must hold at least
	  * npix floats.
	  */
	 public synchronized void copyLeaksum(int whichSection,float[] ls) {      // *********** FOR LIGHT SUCKER CLIENT ****************
		 loadSection(whichSection);
		 int npix=theSections[whichSection].npix;
		 if (theSections[whichSection].status > 0) { 
			 for (int i=0; i<npix; i++) ls[i]=theSections[whichSection].leaksum[i];
		 } else {
			 for (int i=0; i<npix; i++) ls[i]=0.0f; 
		 }
		 sectionsGetOlder(); theSections[whichSection].resetAge(0);
	}
	
	 private synchronized void displayPSF_Blurs() {
		if (pictureDisplay==null) pictureDisplay=new showDeconJFrame(stackWidth,stackHeight,0,this);
		pictureDisplay.newPic(0, DPSF.getBlursRaster(stackWidth,stackHeight), deconSectionColor, DPSF.getGridRaster(stackWidth,stackHeight), origSectColor);
	 } // displayPSF_Blurs
	  	   
	 private synchronized void incrementDisplaySection(int incr) {
		// read the field of the new section to display
		 readTextFields();
		 showSection=showSection+incr; // incr is 0, +1 or -1, allowing you to go up or down easily
		 if (showSection < 0) showSection=0;
		 if (showSection >= sectsInStack) showSection=sectsInStack-1;
		 showSectionField.setText(""+showSection);

		 displaySection(showSection);
		 }
	   
	 private synchronized void displaySection(int iz) {          // display this image section of a deconvolver running by this Deconvolver object
		  picJPanel.gotosection(iz);  // display the z-slice of interest, and ShowPicPanel option settings
	   if (theSections[iz] == null) {
			loadSection(iz);
	   }
	    if (pictureDisplay==null) pictureDisplay=new showDeconJFrame(stackWidth,stackHeight,iz,this); // the picture from the Bio-rad pic stack to be displayed on screen
		byte[] rawDataSection=theStack.readBioradRaster(iz); // raw section from the Bio-rad pic stack
		// Sections at status 1 or 2 are drawn with the raw section passed along; others use the
		// one-argument raster.
		byte[] convolvedSection=(theSections[iz].status != 1 && theSections[iz].status != 2)  ? theSections[iz].getByteRaster(showSectionScale) : theSections[iz].getByteRaster(showSectionScale,rawDataSection); 
		int numSaturatedPixels=pictureDisplay.newPic(iz,convolvedSection,deconSectionColor,rawDataSection,origSectColor);
		saturatedDisplayPixelsField.setText(""+numSaturatedPixels+" saturated pixels");
		sectionsGetOlder();
		String stg="show section "+iz;
		report1(stg); logtalk(stg); // RANDOM DEBUG
		theSections[iz].resetAge(0);
	} // displaySection
	   
	 /**
	  * Each field must parse as a number. Double.valueOf throws otherwise, and the fields after it
	  * are not read. Fractional counts are truncated.
	  */
	 private synchronized void readTextFields() {
		 mainParameter=Double.valueOf(mainParameterField.getText()).doubleValue();
		 if (mainParameter < 0) mainParameter=0.0;
		 if (mainParameter > 1.0) mainParameter=1.0; // keep it sane (i.e., on interval [0,1]
		 mainParameterField.setText(""+(mainParameter));
		 clientSectionAssignmentCount=(int) Double.valueOf(clientSectionAssignmentCountField.getText()).doubleValue();
	     if (clientSectionAssignmentCount < 1) clientSectionAssignmentCount=1;
	  	 if (clientSectionAssignmentCount >= 25) clientSectionAssignmentCount=25;
		 clientSectionAssignmentCountField.setText(""+clientSectionAssignmentCount);
		 numIterations=(int) Double.valueOf(numIterationsField.getText()).doubleValue();
		 // A count below 1 becomes 0, which ends the series at the next state-6 check.
		 if (numIterations < 1) numIterations=0;
		 if (numIterations >= 48) numIterations=48; // limits max number of iterations, in case you lose track
		 numIterationsField.setText(""+numIterations);
		 lowpassWeight=Double.valueOf(lowpassWeightField.getText()).doubleValue();
		 if (lowpassWeight<0) lowpassWeight=0.0;
		 if (lowpassWeight >= 1.0) lowpassWeight=1.0;
		 lowpassWeightField.setText(""+trunc(lowpassWeight)); // make it always look fresh
	   // The guard holds only while some section is out with a client. Between passes,
	   // startDeconvolutionSequence reaches this point with no section at code 1, so edited
	   // start/stop values take effect on the next pass.
	   if (!areDeconvolutionsInProgress()) { // don't allow these section limits to be messed with as iterations are running
	   	 startSection=(int) Double.valueOf(startSectionField.getText()).doubleValue();
	     if (startSection < 0) startSection=0; // don't go below zeroth section
	     // Example: with 10 sections, a start of 12 becomes 8 and a stop of 12 becomes 9. The
	     // start is then pulled down to the stop if it is larger.
	     if (startSection >= sectsInStack-1) startSection=sectsInStack-2; // or above section numbered sectsInStack-2
	     stopSection=(int) Double.valueOf(stopSectionField.getText()).doubleValue();
	     if (stopSection < 0) stopSection=0; // don't go below zeroth section
	     if (stopSection >= sectsInStack) stopSection=sectsInStack-1; // or above section numbered sectsInstack-1
	     if (startSection >  stopSection) startSection=stopSection;
	     startSectionField.setText(""+startSection); // feedback to the user
	     stopSectionField.setText(""+stopSection);
	   }
		 showSection=(int) Double.valueOf(showSectionField.getText()).doubleValue();
		 if (showSection < 0) showSection=0;
		 if (showSection >= sectsInStack) showSection=sectsInStack-1 ;
		 showSectionField.setText(""+showSection);
		 showSectionScale=Double.valueOf(showSectionScaleField.getText()).doubleValue();
	     if (showSectionScale < 0.) showSectionScale=0.;
	     // The display scale is kept in [0,4].
	     if (showSectionScale >= 4) showSectionScale=4.0;
		 showSectionScaleField.setText(""+trunc(showSectionScale));
		 getNoGlow(); // sets double variable "noglow" per contents of text field
		 megabytesForSectionStack=(int) Double.valueOf(stackSizeField.getText()).doubleValue();
	    } // readTextFields
	 	    
	 public synchronized double getNoGlow() {
		 noglow=	Double.valueOf(noGlowField.getText()).doubleValue();
		 if (noglow < 0.01  ) noglow = 0.01;
		 if (noglow > 10.0) noglow = 10.0;
		 noGlowField.setText(""+noglow);
		 return noglow;
	 }
	  
	 /**
	  * Shuts down the status display, client interface, every client, every loaded section and the
	  * picture window, then unregisters from the parent panel and disposes the frame.
	  */
	 public void sepuku() {
		logtalk("Terminating this deconvolver.");
		report1("Terminating this deconvolver.");
		if (DSD!=null) DSD.sepuku();
		if (LSCI!=null) LSCI.sepuku();
		int i;
		for (i=0; i<numSuckers; i++) {
			if (suckers[i]!=null) suckers[i].sepuku();
			suckers[i]=null;
		}
		numSuckers=0;
		for (i=0; i<sectsInStack; i++) {
			if (theSections[i]!=null) {theSections[i].sepuku();
			isSectionCachedOnDisk[i]=false;
			theSections[i]=null;
			}
		}
		if (SDSS!=null) SDSS.sepuku();
		stop(); // the run() thread and its log end with the deconvolver
		if (IterationErrorLogFIle != null) try { IterationErrorLogFIle.close(); IterationErrorLogFIle=null; } catch(Exception e) { talk("Exception trying to close the file"); }
		isSectionCachedOnDisk=null;
		theSections=null;
		DPSF=null;
		sectionFIleNames=null;
		theStack=null;
		picJPanel.parent.decon=null;
		mainParameterField=null;
		numIterationsField=null;
		startSectionField=null;
		if (pictureDisplay!=null) pictureDisplay.sepuku();
		dispose();
	} // sepuku
	  
	 public synchronized void report1(String stg){
		report1Field.setText(stg);
	   }
	 
	 /**
	  * New text is put in front of older text. Only the first 164 characters are kept, so the
	  * oldest messages fall off the end.
	  */
	 public synchronized void report2(String stg) {
	    String sss=stg+' '+rep2string;//prepends input (stg) to the previous text
	    int len=sss.length(); //length of field and input
	    if (len > 164) len=164;
	    rep2string=sss.substring(0,len); //keep at most 164 characters
	    report2Field.setText(rep2string);
	   }
	 
	 /**
	  * A Thread can be started only once. stop() nulls deconThread so that a later call here
	  * builds a new one; while it runs, this does nothing.
	  */
	 public synchronized void start() {
	    if (deconThread != null) return;
	    deconThread= new Thread(this);
	    deconThread.start();
	  }
		
	  public synchronized void stop() {
	    Thread t=deconThread;
	    deconThread=null;
	    if (t != null)  t.stop(); // on its own thread, this throws at once
	  }
	  
	  /**
	   * The loop polls every 2312 ms. After each step it replaces clients that have gone silent.
	   */
	  public void run() { // major role will be to operate as a switch to coordinate iterations
		  int mstate=0;
		  while (true) {
			try {
				Thread.sleep(2312);
			} catch(InterruptedException e) {
				
			}
			// Only states 0, 1, 2, 4, 6 and 77 have cases. States 3 and 5 are set and then
			// overwritten within one pass of this loop, on this same thread, so this read never
			// sees them. The work for those states runs inside cases 2 and 4.
			mstate=MasterSwitchState;
			switch(mstate) {
			case 0: // do nothing
				talk("                           run(): finds                        nothing happening");
				break;
			case 1: //  decon clients must compute LeakedLight objects
				if (areDeconvolutionsInProgress() == true) {
					talk("                           run(): finds DeconvolutionsInProgress() == true; remain in state 1");
					break;
				}
				if (!deconvolutionsInProgress) { MasterSwitchState=6; break; } // stopped: this pass is not subtracted
				int[] undone=sectionssAwaitingCompletion();
				if (undone != null) {
					String stg="run() finds these sections remain undone: "+stringList(undone);
					talk(stg); report1(stg);
					talk("                           run(): remain in state 1");
					break;
				}
				talk("                           run(): advances MasterStateSwitch to 2");
				MasterSwitchState=2;
				break;
			case 2:   //  all LeakedLight objects have been returned; run the subtractions
				MasterSwitchState=3;
				talk("                           run(): advances MasterStateSwitch to 3");
				// The field is updated too, because the next startDeconvolutionSequence reads
				// numIterations back from this field.
				numIterations--; numIterationsField.setText(""+numIterations);
				iterationsDone++;
				SDSS.showHeadline("working on iteration number "+(1+iterationsDone));
			    talk("                           run(): calls actuallySubtractLightFromAllDeconvolvedSections()");
			    masterRescaleFactor=actuallySubtractLightFromAllDeconvolvedSections();
			    MasterSwitchState=4;
			    talk("                           run(): advances MasterStateSwitch to 4");
			    break;
            case 4: //  write decon stack file
			    MasterSwitchState=5;
				talk("                           run(): advances MasterStateSwitch to 5");
				talk("                           run(): calls Calls writeDeconvolvedSectionsTo8bitBioradPicStack()");
				writeDeconvolvedSectionsTo8bitBioradPicStack(iterationsDone,masterRescaleFactor);
				MasterSwitchState=6;
				talk("                           run(): advances MasterStateSwitch to 6");
				break;
			case 6: // estimate whether another deconvolution cycle is required
				// Another pass runs only while the series is not stopped, passes remain and the
				// error has not risen three passes in a row (trend 3 or more ends the series).
				if (deconvolutionsInProgress && (getNumIterationsLeft() > 0) && (trend <=2)) {
				 talk("                           run(): initiating anoter iteration by calling startDeconvolutionSequence()");
				 // This re-reads every text field, so values edited during a pass, including the
				 // decremented iteration count, apply to the next pass.
				 startDeconvolutionSequence(); // this sets MasterSwitchState=1;
				} else { //  need no deconvolution calculations by clients
					logtalk(" run(), We are finished with all iterations *******************************************");
				 deconvolutionsInProgress=false;
				 sectBeingDeconvolved=7777;
				 markAllSectionsUnassigned(); // says none are in progress
				 if (IterationErrorLogFIle != null) try{
					 IterationErrorLogFIle.close(); IterationErrorLogFIle=null;
				 } catch(Exception e) {
					 talk("Exception trying to close the file");
				 }
				 MasterSwitchState=77; // stops the running cycle of iterations
				 String stg;
				 if (trend>2) {
					 stg="                               run: advances MasterStateSwitch to 77; game over because error is increasing";
				 } else {
				 stg="                               run: advances MasterStateSwitch to 77; game over because we exceeded max number of iterations allowed";
				 }
				 talk(stg); talk(stg); talk(stg); talk(stg); 
				 talk(stg); talk(stg);
				}// else
				break;
			case 77:
				// stop() ends this thread from inside run(), unless a new series has started since.
				talk("                           run(): the game is over. Stop run() thread.");
				synchronized (this) { if (MasterSwitchState == 77) stop(); }
				break;
			default:
				talk("                           run(): finds masterStateSwitch == "+MasterSwitchState+"! IMPOSSIBLE!");
				break;
			
			} // MasterSwitchState switch
			replaceDeadSuckersWithLiveOnes(); // any decon clients in trouble get whacked on heads, then replaced by new clients
			}		
	    } // run
	  
	  public boolean isGameOver() {
		 if (MasterSwitchState==77) {return true;} else { return false;}
	  }
	  
	  private void trippleReport(String stg) {
		 talk(stg);  report1(stg); report2(stg);
	  }
	  
	  private boolean OK2startQ () {
		 if (ifChanPicked == false) { // no channel picked yet, so tell the user
			 trippleReport("You must first pick the channel to be deconvolved.");
		 }
		 return ifChanPicked;
	 }
	 
	 private synchronized void setNewChannel() {
		 // The SAVE dialog is used only to choose a directory. The file name typed in it is
		 // ignored, though a cancelled dialog, with no file name, keeps the directory there was.
		 FileDialog getFileToWrite=new FileDialog(this,"make file in directory to hold gemporary disk cache files",FileDialog.SAVE);
		 getFileToWrite.show();
		 fileDirectory=(getFileToWrite.getFile()==null ? fileDirectory : getFileToWrite.getDirectory())+"/";getFileToWrite=null;		    
		 switch (rgbchan) { // rgbchan is 0 for red, 1 for green, 2 for blue
			case 1:
			      setTitle("deconvolve green channel");
			      trippleReport("deconvolve green channel");
			theStack=picJPanel.greenfile; // theStack is the Bio-rad pic file of the green channel
			filePrefix=fileDirectory+"greensect"; // prefix of name of disk file holding light leak sections
			break;
			 case 2:
			      setTitle("deconvolve blue channel");
			      trippleReport("deconvolve blue channel");
			theStack=picJPanel.bluefile; // theStack is the Bio-rad pic file of the blue channel
		    filePrefix=fileDirectory+"bluesect"; // prefix of name of disk file holding light leak sections
			break;
			default:
			setTitle("deconvolve red channel");
			trippleReport("deconvolve red channel");
		theStack=picJPanel.redfile; // theStack is the Bio-rad pic file of the red channel
		filePrefix=fileDirectory+"redsect"; // prefix of name of disk file holding light leak sections
	    	}
	    ifChanPicked=true; // Deconvolver is ready to go now and deal with actions from buttons
	 	sectsInStack=theStack.num_pics; // number of z-sections in the Bio-rad pic stack
	 	// Picking a channel widens the range to the last section of its stack.
	 	stopSection=sectsInStack-1;
	 	stopSectionField.setText(""+stopSection);
	 	stackWidth=theStack.width;        // pixels in x-direction
	 	stackHeight=theStack.height;       // pixels in y-direction
	 	// Example: 512x512 pixels gives 2,097,152 bytes.
	 	bytesPerLeLiSect=2*stackWidth*stackHeight*4; // RAM used by a leakedlight section: two float arrays, 4 bytes per float
	 	dxy=theStack.dxy;
	 	dz=theStack.dz;
	 	DPSF.fillRasters(dxy,dz);
	 	theSections=new LeakedLight[sectsInStack];
	 	isSectionCachedOnDisk=new boolean[sectsInStack];
	    ifDeconCalculationDone=new int[sectsInStack];
	    assignmentTimes=new long[sectsInStack];
	    SubfacForSubtraction=new double[sectsInStack];
	    sectionFIleNames=new String[sectsInStack];
	 	for (int i=0; i<sectsInStack; i++) {
	 		theSections[i]=null;
	 		isSectionCachedOnDisk[i]=false;
	 		// A cache file is named by prefix plus section index, for example "greensect7" in the
	 		// chosen directory.
	 		sectionFIleNames[i]=filePrefix+i;
	 		SubfacForSubtraction[i]=-1.0;
	 		}
	     if (SDSS!=null) SDSS.sepuku();
	 	SDSS=new ShowDeconSectionStatus(sectsInStack);
	 	talk("There are "+sectsInStack+" sections in stack number "+rgbchan);
	 	}
	
	 public void statusReport(String stg) {
	 	if (SDSS == null) return;
	 	SDSS.report(stg,startSection ,stopSection,ifDeconCalculationDone);
	 } // statusReport

	private synchronized void activateAnotherSucker() {
		if (LSCI == null) {
			talk(" "); talk(" ");
			talk("Deconvolver.activateAnotherSucker() creates the LSCI = new LightSuckerClientInterface(this)"); // RANDOM DEBUG
			talk(" "); talk(" ");
			LSCI=new LightSuckerClientInterface(this);
		}
		if (numSuckers<maxNumberOfSuckers) {
			// The ID matches the slot index, which the silence check relies on.
			suckers[numSuckers]=new LightSuckerClient(LSCI,"ID"+numSuckers);
			numSuckers++;
		}
	}
	
	/**
	 * Clients silent for more than 320 s are shut down and removed. The same number of new clients
	 * is then made through activateAnotherSucker.
	 */
	private synchronized void replaceDeadSuckersWithLiveOnes() {
		int	rebirths=0;
		int oldest=-1;
		int ioldest=-1;
		for (int i=0; i<numSuckers; i++) {
			if (suckers[i] != null && DSD != null) {
				// Clients are tracked in the status display by the tag "ID"+index. This must match
				// the name given in activateAnotherSucker.
				int howLongSleeping=(int) DSD.secsSinceLastReport("ID"+i); // how long has this client been in OTL state?
				if (howLongSleeping > oldest) {
					oldest=howLongSleeping;
					ioldest=i;
				}
				// 320 s is longer than the 240 s reassignment delay. A silent client's sections
				// are therefore handed to others before the client itself is replaced.
				if (howLongSleeping > 320) { // more than 320 seconds without a report
					talk("XXXXXXXXXXXXXXXXXXXXXXx  kill off sucker[+"+i+"]. It's been OTL for "+howLongSleeping+" seconds");
					DSD.killOff("ID"+i); // remove its name from the report queue
					suckers[i].sepuku();
					suckers[i]=null;
				rebirths++;
				}
			}
		}
		if (oldest > 2) {
			logtalk("tardiest sucker is number "+ioldest+" which has not reported for "+oldest+" seconds");
		}
		if (rebirths > 0) {
			for (int i=0; i<10; i++) talk("****************Making "+rebirths+" new light suckers to replace ones that died");
		}
		while (rebirths>0) {
			rebirths--;
			activateAnotherSucker();
		}
	}

    private synchronized boolean ifFileExists(String filename) {
    	File afile=new File(filename);
    	boolean ifex=afile.exists();
    	afile=null;
    	return ifex;
    }
	    
	 /**
	  * The cached flag records whether writeSectToDisk reported success.
	  */
	 private synchronized boolean cacheSectionOnDisk(int z) {   // try to write section z to a disk file
		  sectionsGetOlder(); 
	  	 if (theSections[z] == null) {
	  		logtalk("Section "+z+" is null. Cannot cache on disk");
	  		return false;
	  	 }
	  	 if (isSectionCachedOnDisk == null) return false;
     String stg="writing section "+z+" to disk";
     talk(stg);
     report1(stg);
	 isSectionCachedOnDisk[z]=theSections[z].writeSectToDisk(sectionFIleNames[z]);
	  	 return isSectionCachedOnDisk[z];
	 }
	
  /**
   * This returns the section's own origSect array, so any writes the caller makes change the
   * loaded section.
   */
  public synchronized float[] getSectionData(int z) {
  	if (z < 0 || z >= sectsInStack) {
  		logtalk("Bad section="+z+" request. Return null");
  		return null;
  	}
    if (theSections[z] == null) loadSection(z);
	sectionsGetOlder(); theSections[z].resetAge(0);
	return theSections[z].origSect;
  }
	    
	 public void windowActivated(WindowEvent event)   {}
	 public void windowDeactivated(WindowEvent event) {}
	 public void windowOpened(WindowEvent event)      {}
	 public void windowIconified(WindowEvent event)   {}
	 public void windowDeiconified(WindowEvent event) {}
	 public void windowClosing(WindowEvent event)     {setVisible(false);}
	 public void windowClosed(WindowEvent event)      {}
	    
	 public synchronized void actionPerformed(ActionEvent event) { // deconvolution action
		 // Dispatch is on the button label text, so renaming a label changes which branch runs.
		 String arg=event.getActionCommand();
		 if (DSD!=null)DSD.setVisible(true);
		 sectionsGetOlder(); 
		 // The confirm labels are tested before the buttons are reset below. Only a press that
		 // comes straight after the first press confirms; any other button restores both labels.
		 if (arg.equals("REALLY? kill it.")) {sepuku(); return;};
		 sepukuButton.setText("terminate this deconvolution");
		 if (arg.equals("REALLY Write deconvolved sections to Bio-Rad pic file")) {
			 writeBioradStackButton.setText("Write deconvolved sections to Bio-Rad pic file"); // reset button
			 writeDeconvolvedSectionsTo8bitBioradPicStack(-1,-1.0); return;}; // this can be a long slow calculation
		 writeBioradStackButton.setText("Write deconvolved sections to Bio-Rad pic file"); // reset button
		 // OK2startQ is evaluated before the label test. Until a channel is picked, each gated
		 // test that is reached prints the warning, whichever button was pressed.
		 if (OK2startQ() && arg.equals("Write deconvolved sections to Bio-Rad pic file")) {writeBioradStackButton.setText("REALLY Write deconvolved sections to Bio-Rad pic file"); return;};
		 // Each press moves on to the next channel and shows it on the button, in the cycle red,
		 // green, blue. The stack is loaded only by the "push after picking channel" button.
		 if (arg.equals("red channel deconvolution")) {
		  chanButton.setText("green channel deconvolution");
		  rgbchan=1;
		 return;
		 }
		 if (arg.equals("green channel deconvolution")) {
		  chanButton.setText("blue channel deconvolution");
		  rgbchan=2;
		 return;
		 }
		 if (arg.equals("blue channel deconvolution") ) {
		  chanButton.setText("red channel deconvolution");
		  rgbchan=0;
		 return;
		 } 
		 if (arg.equals("push after picking channel ->")) { // load the stack of the picked channel
	 
			setNewChannel();
			switch (rgbchan) { // this is the widget which has correct information on what channel to display
			case 1:
			whichStackButton.setText("deconvolving the green channel");
			break;
			case 2:
			whichStackButton.setText("deconvolving the blue channel");
			break;
			default:
			whichStackButton.setText("deconvolving the red channel");
			break; 
			}  
			return;
		 }

			else if (OK2startQ() && arg.equals("pause")) { // have a "resume" button waiting to take the place of the "pause" button
			      readTextFields();
				  pauseButton.setText("resume");
			      ifPaused=true; 
			      return;
			}
			    else if (arg.equals("resume")) { // have a "pause" button waiting to take the place of the "resume" button
					  pauseButton.setText("pause");
			      readTextFields();
  			      ifPaused=false; 
			      return;
  			     
			     }

		 if (arg.equals("use PSF cones right side up (toggle)") || arg.equals("use PSF cones upside down (toggle)")) {
			if (DPSF.flipPSFCones() == true) {
				upsideDownButton.setText("use PSF cones upside down (toggle)");
			} else {
				upsideDownButton.setText("use PSF cones right side up (toggle)");
			}
			return;
	     }
		 if (arg.equals("nicer")) { 
		 	nicesleep=nicesleep+1;
			report1("nicesleep boosted to "+nicesleep);
			 return;
		 }
		 if (arg.equals("less nice")) { 
		 	nicesleep=nicesleep-1; if (nicesleep < 0 ) nicesleep=0;
			report1("nicesleep cut to "+nicesleep);
			 return;
		 }

		 else if (arg.equals("lowpass neighbor weight=")) { // gets rid of low pass filter
		      lowpassButton.setText("no low pass filtering");
		      readTextFields();
		       ifLowpassFilter=false;
		     return;
		    }
		 else if (arg.equals("no low pass filtering")) { // turns on low pass filter
		      readTextFields();
		      lowpassButton.setText("lowpass neighbor weight=");
		       ifLowpassFilter=true;
		     return;
		    }
		     else if (OK2startQ() && arg.equals("start another decon client")) { // has been pushed
		      readTextFields();
		      String stg="Activate another decon client";
		      logtalk(stg);
		      report1(stg);
		      activateAnotherSucker(); return;
		     }
		    if (arg.equals("terminate this deconvolution")) {
		    sepukuButton.setText("REALLY? kill it.");
		     return;
		    }
		    if (OK2startQ() && arg.equals("show section ->")) {
		      incrementDisplaySection(0); return;}
		    if (OK2startQ() && arg.equals("show next section")) {
		      incrementDisplaySection(1); return;}
		    if (OK2startQ() && arg.equals("show previous section")) {
		      incrementDisplaySection(-1); return;}
		    if (OK2startQ() && arg.equals("show all PSF sections")) {
		      readTextFields();
		      String stg="show all PSF sections";
		      logtalk(stg);
		      report1(stg);
		      displayPSF_Blurs(); return;
		     }
		    if (OK2startQ() && arg.equals("stop series of deconvolutions")) {
			      readTextFields();
			      String stg="stop series of deconvolutions";
			      logtalk(stg);
			      report1(stg);
			      deconvolutionsInProgress=false;
			     return;
			     }
		    // iterationsDone restarts at 0 only for a series started here. Passes started from
		    // run() keep counting.
		    if (OK2startQ() && arg.equals("deconvolve start->stop sections")) {
			      readTextFields();
			      if (MasterSwitchState != 0 && !isGameOver()) { // finish the series before starting a new set!
			       String stg="A deconvolution series is currently in progress. Wait until it is done.";
			       logtalk(stg);
			       report1(stg);
			       logtalk("startSection = "+startSection+", and stopSection = "+stopSection);
			       return;
			      }
			      iterationsDone=0;
			      startDeconvolutionSequence(); return;
			     }
		    if (OK2startQ() && arg.equals("tell status of sections now in memory")) {
			      String stg="tell status of sections now in memory";
			      logtalk(stg);
			      report1(stg);
			      tellStatusOfActiveSections();
			     return;
			     }
		     if (arg.equals(" red")) {
		       readTextFields();
		       origSectColor=0; origSectColorButton.setText("red orig section, or->");
		      return;
		      }
		    if (arg.equals("qreen")) {
		      origSectColor=1; origSectColorButton.setText("green orig section, or->");
		       return;}
		    if (arg.equals(" blue")) {
		      origSectColor=2;
		      readTextFields();
		      origSectColorButton.setText("blue orig section, or->");
		      return;}
		    if (arg.equals(" gray")) {
		      origSectColor=3;
		      readTextFields();
		       origSectColorButton.setText("gray orig section, or->");
		      return;}
		    if (arg.equals("invis")) {
		      readTextFields();
		       origSectColor=-1; origSectColorButton.setText("invis orig section, or->");
		     return;
		     }
		    if (arg.equals("red")) {
		      readTextFields(); // in case user has not pushed enter.
		     deconSectionColor=0; deconSectionColorButton.setText("red decon section, or->");
		     return;
		     }
		    if (arg.equals("green")) {
		      deconSectionColor=1; deconSectionColorButton.setText("green decon section, or->");
		     return;}
		    if (arg.equals("blue")) {
		    deconSectionColor=2;
		      readTextFields(); // in case user has not pushed enter
		      deconSectionColorButton.setText("blue decon section, or->");
		      return;}
		    if (arg.equals("gray")) {
		    deconSectionColor=3;
		      readTextFields(); // in case user has not pushed enter
		      deconSectionColorButton.setText("gray decon section, or->");
		      return;}
		   	 
	}
	    
	       private synchronized void tellStatusOfActiveSections() {
	    	for(int i=0; i<sectsInStack; i++) {
	    		if (theSections[i] != null) logtalk(theSections[i].statusReport());
	    	}
	       }
		    

	/**
	 * Truncates to four decimals and zero-pads. Example: 2.5 gives "2.5000", -0.0123 gives
	 * "-0.0123", and 0.00009 gives "0.0000".
	 */
	public synchronized String trunc(double num) {
		 String stg=num<0.0 ? "-" : "";
		 num=Math.abs(num);
		 int integralPart=(int) num;
		 double remainder=num-integralPart;
		 int fourRemDigits=(int) (10000.0*remainder);
		 if (fourRemDigits == 0) return stg+integralPart+".0000";
		 if (fourRemDigits < 10) return stg+integralPart+".000"+ fourRemDigits;
		 if (fourRemDigits < 100) return stg+integralPart+".00" + fourRemDigits;
		 if (fourRemDigits < 1000) return stg+integralPart+".0"  + fourRemDigits;
		 return stg+integralPart+"."+fourRemDigits;
	}

	/**
	 * Being static synchronized, this locks the class rather than the instance, so it does not
	 * wait on the instance methods.
	 */
	static synchronized void talk (String stg) {
		System.out.println(stg);
	}
	
	 public synchronized void logtalk(String stg) {
		 // The log is opened lazily at a fixed path. If the open fails, the message is printed and
		 // the open is retried on the next call.
		 if (logfile == null) { 
			 try {
				 logfile=new RandomAccessFile("/tmp/deconvolverlog",  "rw");						     
				 logfile.seek(0);
			 } catch(Exception e) {talk("open /tmp/deconvolverlog failed");return;}
		 }
		 writeAString(stg,logfile);
	 }
}
