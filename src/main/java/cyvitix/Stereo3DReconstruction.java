/*
 * Provides a Swing control window that turns a range of image sections into a flat overlay, a
 * single stereo pair, or a rotating movie of stereo pairs, with movie frames saved as JPEG files.
 * Settings live in text fields and in button labels. actionPerformed dispatches on the clicked
 * label, flips a flag, and lets adjustButtons rewrite the labels from the flags. makeMovie reads
 * the fields into shared fields such as from, to, framehi, frameOffset and the current width and
 * height, then starts a thread whose run method computes per-frame margins and transparency
 * tables. That thread renders each frame through the stack's makeStereoPairOverlay into a
 * StereoPairFrame. archiveParameters saves or restores every setting in one fixed order.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Runnable lets the stereo rendering run on its own thread, ActionListener receives every button
 * command, and WindowListener turns closing into hiding.
 */
class Stereo3DReconstruction  extends JFrame implements Runnable , 
                                  ActionListener, WindowListener
     {

     /**
      * Supplies curStack and the current image width and height; the constructor's adjustButtons
      * call dereferences curStack, so it must be set before then.
      */
     ShowPicJPanel picJPanel = null;
     int nomwidth = 275;
     int nomheight = 400;


    
     JTextField fromSection;
     JTextField toSection;
     JTextField stereoSeparationField;
     JTextField depthParamField;
     JTextField numMovieFramesField;
     JTextField angleBetweenMovieFramesField;
     JTextField movieFrameScaleFactorField;
     JTextField progressReportField;
     JTextField blendFractionField;
     JTextField redTranspFIeld;
     JTextField greenTranspFIeld;
     JTextField blueTranspFIeld;
     JTextField depthCueCloseField;
     JTextField depthCueFarField;
     JTextField maskFracRField;
     JTextField maskFracGField;
     JTextField maskFracBField;
     /**
      * Indexed [channel][segment]: channel 0 red, 1 green, 2 blue; segments 0 to 3. The
      * constructor replaces both arrays with fresh ones.
      */
     JTextField[][] ChannelBoostFields = new JTextField[3][4];


     /**
      * Mirrors ChannelBoostFields after each getBoosts call; only the column for currentSegment
      * feeds the three single-channel boosts.
      */
     double[][] ChannelBoosts = new double[3][4];

     int stereoSeparation = 6;  // degrees between eyes seen by stereo pair
     int nmovieframes = 30;     // number of frames in stereo rotation movie
     double  angleBetweenMovieFrames = 1.25; // degrees between movie frames
     double  movieFrameScaleFactor = 0.5;    // 0.5 makes frames half normal size
     /**
      * Per-channel fractions passed unchanged to overlaySections and makeStereoPairOverlay; no
      * range check is applied here.
      */
     double redNonMaskFrac = 0.15;
     double greenNonMaskFrac = 0.15;
     double blueNonMaskFrac = 0.15;
     




     JButton stopButton;
     JButton doRedButton;
     JButton doGreenButton;
     JButton doBlueButton;
     JButton blenderButton;
     JButton crossEyeButton;
     JButton ifSaveReverseOrderFramesButton;
      /**
       * Static, so PutDataThroughFilterChain relabels the button of whichever instance was
       * constructed last.
       */
      static JButton useSegmentationFiltersToggleButton;

     /**
      * Each segment button shows its state through its label; the label arrays hold distinct texts
      * so actionPerformed can recover the segment index from the command alone.
      */
     JButton [] doSegmentsButtons = new JButton[4];
     String [] doSegmentButtonsLabels = { "do seg  1", "do seg 2",  "do seg 3", "do seg4" };
     String [] omitSegmentButtonsLabels= { "omit seg  1", "omit seg 2",  "omit seg 3", "omit seg4" };
     /**
      * Only segment 0 is saved during a movie until the user enables others.
      */
     boolean [] ifDoSegments = new boolean [] {true, false, false, false};
     int whichBlend = 0;               // 0=>do blend  1=>do maxProjection only, 2=>do ray-traced only



     int currentSegment = 0;
     int from = 0;
     int to = 20;
     int oldFrom = -1;
     int oldTo = -1;
     /**
      * The overlay raster is reused by makeMovie until the panel's width or height changes.
      */
     boolean overlayIsValid = false;
     int [] overlayRas = null;
     int curWidth = 0;
     int curHeight = 0;

     double scaleFactor = 0.5;
     boolean ifdoraytrace = true;
     boolean ifdomaxproj = true;
     boolean ifdored = true;
     boolean ifdogreen = true;
     boolean ifdoblue = true;
     boolean ifSaveReverseOrderFrames = true;


     /**
      * Both are clamped to 0..255 by getOtherParameters and passed to makeStereoPairOverlay for
      * the from and to sections.
      */
     int  depthCueBrightnessOfFromSection = 255;
     int  depthCueBrightnessOfToSection = 220;
// The limits are 255 and 0

      int[]  redtransp = new int[256];
      int[]  greentransp = new int[256];
      int[]  bluetransp = new int[256];
      /**
       * makeTransparencyLUTS clamps these to 0..254 before building the per-intensity tables in
       * the three arrays above.
       */
      int  redSatur8Transp = 230;   // transparency at full intensity; 0=>complete opacity
      int  greenSatur8Transp = 230;
      int  blueSatur8Transp = 230;
      /**
       * Cached by getBoosts from ChannelBoosts[...][currentSegment] and passed to every
       * StereoPairFrame.
       */
      double redChannelBoost;
      double greenChannelBoost;
      double blueChannelBoost;

     double stereoSeparationPerSection;

     /**
      * spf is the window for the frame being rendered; spfPrevious is the prior frame's window,
      * which run stops painting and later disposes.
      */
     StereoPairFrame spf;
      StereoPairFrame spfPrevious = null;


     /**
      * Both are sized stereoWidth*curHeight in run and reused for every frame of a run.
      */
     int [] rayTraceRaster;
     int [] maxProjectionRaster;


     /**
      * frameNumber counts from 0 to framehi inclusive; framehi is 0 for a single pair, so one pass
      * of run's loop renders it.
      */
     int frameNumber;
     int framehi = 0;
     /**
      * Added to frameNumber to get the rotation step, so a movie swings from a negative to a
      * positive angle; for 30 frames it is -15.
      */
     int frameOffset = 0;
      String movieFileBaseName="nullo";
     int stereoWidth;
     int [] leftMargins;
     int [] rightMargins;
     /**
      * Also set true for a single stereo pair so run's loop executes; the cancel button clears it
      * to end the loop after the current frame.
      */
     boolean movieInProgress = false;
     boolean ifMovieIsStereo = true;
     boolean ifCrossEyes = true;
     String frameTitle;
     Thread movieThread = null;

     double depthParam = 0.05;
     double blendFractionOfMaxProjection=0.4;
     static int addGap = 20;
     int doingWhichSegment = 0;


     Color segmentIsCurrentColor = new Color(255, 255, 128);
    Color brownback = new Color(225, 150, 75);


/**
 * Only relabels the shared toggle button; its two labels are exactly the two commands
 * actionPerformed tests, so each click sends the opposite command next time.
 */
public static void PutDataThroughFilterChain (boolean ifso) 
 {
 if (ifso) useSegmentationFiltersToggleButton.setText(
      "(toggle) 3D recons from segmentated data");
  else    useSegmentationFiltersToggleButton.setText(
      "(toggle) no segmentation in 3D recons");

 }


/**
 * Writing first pulls the current field contents into the fields via getBoosts and
 * getOtherParameters, so the file holds what is on screen. Reading consumes values by position, so
 * both branches must keep the same order and count: 6 flags, 4 segment flags, 17 numbers, then 12
 * boosts. Flags are written as booleans and read back as true when the stored number exceeds 0.5.
 */
public void archiveParameters(ArchiveMarks disker, boolean ifWrite)
  {
   double badval = 7777.777;
  if (ifWrite)
   {
    getBoosts();
    getOtherParameters();
    disker.writeNum(ifdoraytrace, "  ifdoraytrace");
    disker.writeNum(ifdomaxproj, "  ifdomaxproj");
    disker.writeNum(ifdored, "  ifdored");
    disker.writeNum(ifdogreen, "  ifdogreen");
    disker.writeNum(ifdoblue, "  ifdoblue");
    disker.writeNum(ifSaveReverseOrderFrames, "  ifSaveReverseOrderFrames");
    for (int i = 0; i< 4 ; i++)
       disker.writeNum(ifDoSegments[i], "  ifDoSegments["+i+"]");
    disker.writeNum(whichBlend, "  whichBlen=");
    disker.writeNum(currentSegment, " currentSegment ");
    disker.writeNum(from, "  from");
    disker.writeNum(to, "  to");
    disker.writeNum(stereoSeparation, "  stereoSeparation");
    disker.writeNum(nmovieframes, "  nmovieframes");
    disker.writeNum(depthCueBrightnessOfFromSection, "  depthCueBrightnessOfFromSection");
    disker.writeNum(depthCueBrightnessOfToSection, "  depthCueBrightnessOfToSection");
    disker.writeNum(redSatur8Transp, "  redSatur8Transp");
    disker.writeNum(greenSatur8Transp, "  greenSatur8Transp");
    disker.writeNum(blueSatur8Transp, "  blueSatur8Transp");
    disker.writeNum(redNonMaskFrac, "  redNonMaskFrac");
    disker.writeNum(greenNonMaskFrac, "  greenNonMaskFrac");
    disker.writeNum(blueNonMaskFrac, "  blueNonMaskFrac");
    disker.writeNum(scaleFactor, "  scaleFactor");
    disker.writeNum(angleBetweenMovieFrames, "  angleBetweenMovieFrames");
    disker.writeNum(movieFrameScaleFactor, "  movieFrameScaleFactor");
    // The read branch matches values by position only, so this label text is not consulted when
    // reading.
    disker.writeNum(depthParam, "  sixDegreesFromKevinBacon");
    disker.writeNum(blendFractionOfMaxProjection, "  blendFractionOfMaxProjection");
    // Channel is the outer loop and segment the inner one in both branches, so boosts come back in
    // order red seg0..seg3, green seg0..seg3, blue seg0..seg3.
    for (int chan = 0; chan < 3; chan++)
    for (int seg = 0; seg < 4; seg++)
    disker.writeNum(ChannelBoosts[chan][seg] , "   ChannelBoosts["+chan+"]["+seg+"]");
    }
  else
    {
    ifdoraytrace = (disker.getNextFileDouble(badval) > 0.5);
    ifdomaxproj = (disker.getNextFileDouble(badval) > 0.5);
    ifdored = (disker.getNextFileDouble(badval) > 0.5);
    ifdogreen = (disker.getNextFileDouble(badval) > 0.5);
    ifdoblue = (disker.getNextFileDouble(badval) > 0.5);
    ifSaveReverseOrderFrames = (disker.getNextFileDouble(badval) > 0.5);
    for (int i = 0; i< 4 ; i++)
       ifDoSegments[i] = (disker.getNextFileDouble(badval) > 0.5);
   
    // Casting truncates any fraction. A whichBlend outside 0..2 is reset to 0 by the adjustButtons
    // call below.
    whichBlend = (int)disker.getNextFileDouble(badval);
    currentSegment = (int)disker.getNextFileDouble(badval);
    from = (int)disker.getNextFileDouble(badval);
    to = (int)disker.getNextFileDouble(badval);
    stereoSeparation = (int)disker.getNextFileDouble(badval);
    nmovieframes = (int)disker.getNextFileDouble(badval);
    depthCueBrightnessOfFromSection = (int)disker.getNextFileDouble(badval);
    depthCueBrightnessOfToSection = (int)disker.getNextFileDouble(badval);
    redSatur8Transp = (int)disker.getNextFileDouble(badval);
    greenSatur8Transp = (int)disker.getNextFileDouble(badval);
    blueSatur8Transp = (int)disker.getNextFileDouble(badval);
    redNonMaskFrac = disker.getNextFileDouble(badval);
    greenNonMaskFrac = disker.getNextFileDouble(badval);
    blueNonMaskFrac = disker.getNextFileDouble(badval);
    scaleFactor = disker.getNextFileDouble(badval);
    angleBetweenMovieFrames = disker.getNextFileDouble(badval);
    movieFrameScaleFactor = disker.getNextFileDouble(badval);
    depthParam = disker.getNextFileDouble(badval);
    blendFractionOfMaxProjection = disker.getNextFileDouble(badval);
    for (int chan = 0; chan < 3; chan++)
    for (int seg = 0; seg < 4; seg++)
    ChannelBoosts[chan][seg] =  disker.getNextFileDouble(badval);
      
    // The fields must show the loaded boosts and movie scale before setParameters runs, because it
    // reads them back through getBoosts. Its arguments are evaluated before that call, so the
    // loaded blend fraction survives the re-read.
    setBoosts();
    movieFrameScaleFactorField.setText(dbleSixString(movieFrameScaleFactor));
    setParameters(scaleFactor, blendFractionOfMaxProjection, 
         ChannelBoosts[0][currentSegment] ,
         ChannelBoosts[1][currentSegment] ,
         ChannelBoosts[2][currentSegment] );
    // Relabels buttons from the loaded flags; it also forces a channel flag off if the current
    // stack has no file for that channel.
    adjustButtons();
    setOtherParameters();
    }
  }




/**
 * Inverse of getOtherParameters: pushes the numeric fields back into their text fields without
 * parsing anything; boosts, blend fraction and movie scale are written elsewhere.
 */
private void setOtherParameters()
 {
      depthCueCloseField.setText(""+depthCueBrightnessOfFromSection);
      depthCueFarField.setText(""+depthCueBrightnessOfToSection);
      redTranspFIeld.setText(""+redSatur8Transp);
      greenTranspFIeld.setText(""+greenSatur8Transp);
      blueTranspFIeld.setText(""+blueSatur8Transp);
      maskFracRField.setText(""+redNonMaskFrac);
      maskFracGField.setText(""+greenNonMaskFrac);
      maskFracBField.setText(""+blueNonMaskFrac);
    angleBetweenMovieFramesField.setText(dbleSixString(angleBetweenMovieFrames));
    numMovieFramesField.setText(""+nmovieframes);
    stereoSeparationField.setText(""+stereoSeparation);
    depthParamField.setText(""+depthParam);
    toSection.setText(""+to);
    fromSection.setText(""+from);

 }






/**
 * Parses the settings fields; text that Double.valueOf cannot parse throws NumberFormatException
 * out to the caller. Only the depth-cue brightnesses, from/to and stereo separation are clamped or
 * normalized here; transparencies are clamped later in makeTransparencyLUTS, while frame count,
 * angle and mask fractions are taken as typed.
 */
private void getOtherParameters()
  {
    depthCueBrightnessOfToSection = (int)(Double.valueOf(depthCueFarField.getText()).doubleValue());
    depthCueBrightnessOfFromSection = (int)(Double.valueOf(depthCueCloseField.getText()).doubleValue());
    depthCueBrightnessOfToSection = inlimits(0, 255, depthCueBrightnessOfToSection);
    depthCueBrightnessOfFromSection = inlimits(0, 255, depthCueBrightnessOfFromSection);
    depthCueFarField.setText(""+depthCueBrightnessOfToSection);
    depthCueCloseField.setText(""+depthCueBrightnessOfFromSection);

    // from and to are not read from their fields here; makeMovie parses them first, and this
    // clamps them to the stack, e.g. 10 frames and to=20 gives to=9.
    from = inlimits(0, picJPanel.curStack.NJFrames-1, from);
    to = inlimits(0, picJPanel.curStack.NJFrames-1, to);


    stereoSeparation = (int)(Double.valueOf(stereoSeparationField.getText())
        .doubleValue());
    // The sign of the eye separation is applied later in run from ifCrossEyes, so the stored value
    // is kept non-negative.
    stereoSeparation = Math.abs(stereoSeparation);
    stereoSeparationField.setText(""+stereoSeparation);

    depthParam = (Double.valueOf(depthParamField.getText())
        .doubleValue());
    depthParamField.setText(""+depthParam);


    nmovieframes = (int)(Double.valueOf(numMovieFramesField.getText())
        .doubleValue());

    angleBetweenMovieFrames = 
        (Double.valueOf(angleBetweenMovieFramesField.getText()).doubleValue());

      redSatur8Transp = (int)(Double.valueOf(redTranspFIeld.getText()).doubleValue());
      greenSatur8Transp = (int)(Double.valueOf(greenTranspFIeld.getText()).doubleValue());
      blueSatur8Transp = (int)(Double.valueOf(blueTranspFIeld.getText()).doubleValue());
      redNonMaskFrac = (Double.valueOf(maskFracRField.getText()).doubleValue());
      greenNonMaskFrac = (Double.valueOf(maskFracGField.getText()).doubleValue());
      blueNonMaskFrac = (Double.valueOf(maskFracBField.getText()).doubleValue());

   }




/**
 * Cycles 0,1,2,3,0 and reloads the three cached boosts for the new segment; adjustButtons then
 * moves the highlight colour to its button.
 */
public void goToNextSegment()
  {
  currentSegment ++;
  if (currentSegment > 3) currentSegment = 0;
  getBoosts();
  adjustButtons();
  }


/**
 * A null message shows a hint chosen by Math.random: i falls in 0..3, where 1, 2 and 3 pick a
 * specific hint and 0 falls to the default one.
 */
public void progressReport(String stg)
  {
 if (stg != null)  progressReportField.setText(stg);
 else  
   {
   int i= (int)(4*Math.random());
   switch(i)
    
    {
    case 1: progressReportField.setText(
      "Max depth cueing brightness = 255; min=0"); 
          break;
    case 2: progressReportField.setText("Max transparency = 255; min=0->complete opacity"); 
          break;
    case 3: progressReportField.setText(" rayTrace sects back2front if startSect>stopSect"); 
          break;
    default: progressReportField.setText("Every colored button is a toggle. Try them"); 
    }
    }
  }


public void setCrossEyedStereo(boolean ifCrossEm)
  {
  ifCrossEyes = ifCrossEm;
  adjustButtons();
  }


/**
 * Buttons deliver their current label as the command, so a toggle button sends a different command
 * after its label is rewritten. Every matched branch returns, and an unmatched command does
 * nothing beyond the hint shown first.
 */
public void actionPerformed(ActionEvent event)
   {
  
  String arg = event.getActionCommand();
  
  progressReport(null);
  
  // Checked before the in-progress guard so it is the one command accepted while a movie renders;
  // clearing the flag ends run's frame loop after the current frame.
  if (arg.equals("cancel movie"))
      {
       movieInProgress = false;
     talk("Movie cancelled!");
      talk("Movie making will cease after current frame is finished");
      return;
       }
  
  // A single stereo pair also sets movieInProgress, so commands are refused until its thread
  // finishes.
  if (movieInProgress)
     {
      talk("While movie making is in progress, only the 'cancel movie' button works");
 progressReport("making movie. Only 'cancel movie' button works");
      return;
      }
   
     // Both toggle commands are handed to the segmentation panel held by Stax.hub, which is
     // expected to call back into the static relabelling method.
     if  (arg.equals("(toggle) no segmentation in 3D recons"))
      {
       Stax.hub.segmentationJPanel.PutDataThroughFilterChain(true);
       Stax.hub.segmentationJPanel.setVisible(true);
       return;
       }
     else if (arg.equals("(toggle) 3D recons from segmentated data"))
      {
       Stax.hub.segmentationJPanel.PutDataThroughFilterChain(false);
       return;
       }



    // Both disk commands delegate to a new ArchiveMarks, passing this window; false selects
    // reading and true selects writing.
    if (arg.equals("read parameters from disk"))
      {
       ArchiveMarks disker = new ArchiveMarks();
       disker.readWriteProjectionsPanelData(false, this);
       return;
       }
    if (arg.equals("WRITE PARAMETERS TO DISK"))
      {
       ArchiveMarks disker = new ArchiveMarks();
       disker.readWriteProjectionsPanelData(true, this);
       return;
       }


    if (arg.equals("next seg"))
      {
       goToNextSegment();
       return;
       }

   // Each toggle's label shows its current state, so the branch for a label sets the opposite
   // state and shows the other label.
   if (arg.equals("save reverse order movie frames"))
     {
     ifSaveReverseOrderFrames = false;
      ifSaveReverseOrderFramesButton.setText("Omit reverse-order movie frames");
      return;
     } 

   if (arg.equals("Omit reverse-order movie frames"))
     {
     ifSaveReverseOrderFrames = true;
      ifSaveReverseOrderFramesButton.setText("save reverse order movie frames");
      return;
     } 
   


   // Clicking the blend button cycles whichBlend 0 to 1 to 2 to 0; adjustButtons derives
   // ifdoraytrace and ifdomaxproj from it.
   if (arg.equals("blend max projection with ray-traced projection"))
     {
      whichBlend = 1;
      adjustButtons();
      return;
      }

   if (arg.equals("do maximum projection only"))
    {
    whichBlend = 2;
    adjustButtons();
      return;
      }

   if (arg.equals("do ray-traced projection only"))
     {
     whichBlend = 0;
      adjustButtons();
      return;
      }
  
   if (arg.equals("cross eyes"))
      {
      ifCrossEyes = false;
     adjustButtons();
      return;
     }
  
   if (arg.equals("diverge eyes"))
    {
     ifCrossEyes = true;
     adjustButtons();
     return;
    }
  
  
   // Channel flags flip here, but adjustButtons keeps a flag false when the stack has no file for
   // that channel.
   if (arg.equals("include red channel"))
     {
      ifdored = false;
      adjustButtons();
      return;
      }
  
   if (arg.equals("omit red channel"))
     {
       ifdored = true;
      adjustButtons();
      return;
      }
   
   if (arg.equals("include green channel"))
      {
      ifdogreen = false;
       adjustButtons();
      return;
     }
  
   if (arg.equals("omit green channel"))
      {
      ifdogreen = true;
      adjustButtons();
      return;
     }
  
   if (arg.equals("include blue channel"))
     {
      ifdoblue = false;
      adjustButtons();
      return;
      }
  
   if (arg.equals("omit blue channel"))
       {
         ifdoblue = true;
        adjustButtons();
         return;
      }
  
   // stopButton doubles as the stereo/single-view toggle and, during a movie, as the cancel
   // button.
   if (arg.equals("movie rotates stereo pairs"))
      {
         ifMovieIsStereo = false;
         stopButton.setText("movie rotates single view");
          return;
      }
   
   if (arg.equals("movie rotates single view"))
      {
      ifMovieIsStereo = true;
      stopButton.setText("movie rotates stereo pairs");
      return;
     }

   // All three rendering commands share makeMovie, which tells them apart by this same text.
   if (arg.equals(  "compute overlay") || 
     arg.equals( "make single stereo pair") || 
     arg.equals( "makeStereoPairMovie"))
   {
    makeMovie(arg);
    return;
    }

   // Segment labels differ per index, so at most one branch in this loop can match a command.
   for (int i = 0; i< 4; i++)
   {
   if (arg.equals(doSegmentButtonsLabels[ i ]))
    {
   ifDoSegments[i]= false;
    adjustButtons();
   return;
   }

   if (arg.equals(omitSegmentButtonsLabels[ i ]))
    {
   ifDoSegments [i] = true;
    adjustButtons();
   return;
   }
   } // end for

 
   }








/**
 * Parses all 12 boost fields, caches the current segment's three boosts, rewrites the fields in
 * six-character form, then refreshes the blend fraction and movie scale. The rewrite truncates: a
 * typed 1.23456789 shows as 1.2345 and parses as 1.2345 on the next call. Returns red, green and
 * blue boost, blend fraction, and movie scale, in that order.
 */
public double[] getBoosts()
 {
   for (int i = 0; i<3; i++)
   for (int j = 0; j<4; j++)
   {
    ChannelBoosts[i][j] =
       Double.valueOf(ChannelBoostFields[i][j].getText()).doubleValue();
   }
   redChannelBoost = ChannelBoosts[0][currentSegment];
   greenChannelBoost = ChannelBoosts[1][currentSegment];
   blueChannelBoost = ChannelBoosts[2][currentSegment];

   setBoosts();

   getScaleAndBlendFrac();

   double[] retn = new double [5];
   retn[0] = redChannelBoost;
   retn[1] = greenChannelBoost;
   retn[2] = blueChannelBoost;
   retn[3] = blendFractionOfMaxProjection;
   retn[4] = movieFrameScaleFactor;

   return retn;

 }



/**
 * Writes every boost back through dbleSixString; requires all 12 fields to exist.
 */
private void setBoosts()
{
   for (int i = 0; i<3; i++)
   for (int j = 0; j<4; j++)
   {
   ChannelBoostFields[i][j].
          setText(dbleSixString(ChannelBoosts[i][j]));
   }
}



/**
 * getBoosts runs first so boosts typed for other segments are kept; only the current segment's
 * three are replaced. The parameter hides the field of the same name, hence this.scaleFactor. The
 * blend fraction getBoosts re-read from its field is then replaced by blendFrac.
 */
public void setParameters(double scaleFactor,
      double blendFrac, 
       double redboost, double greenboost, double blueboost)
{
 getBoosts();
 ChannelBoosts[0][currentSegment] = redboost;
 ChannelBoosts[1][currentSegment] = greenboost;
 ChannelBoosts[2][currentSegment] = blueboost;
 setBoosts();

      this.scaleFactor = scaleFactor;

      blendFractionOfMaxProjection = blendFrac;
      blendFractionField.setText(dbleSixString(blendFractionOfMaxProjection));


}



/**
 * Rewrites every toggle label from the flags, blanks and disables a channel whose file is absent
 * from the current stack, and colours the current segment's button. Labels show the present state,
 * e.g. ifdored true shows "include red channel", and clicking it sets ifdored false.
 */
private void adjustButtons()
  {

     if (picJPanel.curStack.redfile == null)
     {
         ifdored = false;
         doRedButton.setText("    ");
        }
     else if (ifdored) doRedButton.setText("include red channel");
     else doRedButton.setText("omit red channel");


     if (picJPanel.curStack.greenfile == null)
     {
         ifdogreen = false;
         doGreenButton.setText("    ");
        }
     else if (ifdogreen) doGreenButton.setText("include green channel");
     else doGreenButton.setText("omit green channel");

     if (picJPanel.curStack.bluefile == null)
     {
         ifdoblue = false;
         doBlueButton.setText("    ");
        }
     else if (ifdoblue) doBlueButton.setText("include blue channel");
     else doBlueButton.setText("omit blue channel");


      if (ifCrossEyes) crossEyeButton.setText("cross eyes");
      else crossEyeButton.setText("diverge eyes");
      if (ifSaveReverseOrderFrames) ifSaveReverseOrderFramesButton.setText("save reverse order movie frames");
      else ifSaveReverseOrderFramesButton.setText("Omit reverse-order movie frames");
      
  // 1 means maximum projection only, 2 ray-traced only, and any other value is normalized to 0,
  // which blends both.
  switch (whichBlend)
  {
   case 1:
     ifdoraytrace = false;
     ifdomaxproj = true;
     blenderButton.setText("do maximum projection only");
    break;
   case 2:
     ifdoraytrace = true;
     ifdomaxproj = false;
     blenderButton.setText("do ray-traced projection only");
    break;
  default:
       whichBlend = 0;
         ifdoraytrace = true;
         ifdomaxproj = true;
      blenderButton.setText("blend max projection with ray-traced projection");
      break;
   }


     for (int i = 0; i< 4; i++)
     {

     if (ifDoSegments[i]) 
          doSegmentsButtons[i].setText((doSegmentButtonsLabels[i]));
     else doSegmentsButtons[i].setText((omitSegmentButtonsLabels[i]));

     if (currentSegment == i)
          doSegmentsButtons[ i].setBackground(segmentIsCurrentColor);
     else doSegmentsButtons[ i].setBackground(brownback);

     }

     }



/**
 * Cuts the decimal text to its first six characters without rounding: 0.333333333 becomes
 * "0.3333", and 1.0 stays "1.0".
 */
private static final String dbleSixString(double anum)
     {
      String stg = ""+anum;
      if ((stg.length()) < 6) return stg;
      else        return  stg.substring(0, 6);
      }




/**
 * Re-reads boosts and the three transparency fields, clamps each to 0..254, and builds 256-entry
 * tables falling linearly from 255 at intensity 0 to the chosen value at 255. With 230 and
 * intensity 128: (127*255 + 128*230)/255 = 61825/255, which truncates to 242.
 */
private void makeTransparencyLUTS()
  {

 getBoosts();

      redSatur8Transp = (int)(Double.valueOf(redTranspFIeld.getText()).doubleValue());
      greenSatur8Transp = (int)(Double.valueOf(greenTranspFIeld.getText()).doubleValue());
      blueSatur8Transp = (int)(Double.valueOf(blueTranspFIeld.getText()).doubleValue());

      if (redSatur8Transp < 0) redSatur8Transp = 0;
      if (redSatur8Transp > 254) redSatur8Transp = 254;
      redTranspFIeld.setText(""+redSatur8Transp);

      if (greenSatur8Transp < 0) greenSatur8Transp = 0;
      if (greenSatur8Transp > 254) greenSatur8Transp = 254;
      greenTranspFIeld.setText(""+greenSatur8Transp);

      if (blueSatur8Transp < 0) blueSatur8Transp = 0;
      if (blueSatur8Transp > 254) blueSatur8Transp = 254;
      blueTranspFIeld.setText(""+blueSatur8Transp);

      for (int i=0; i<256; i++)
        {
        redtransp[i] = ((255-i)*255 + i*(redSatur8Transp))/255;
        greentransp[i] = ((255-i)*255 + i*(greenSatur8Transp))/255;
        bluetransp[i] = ((255-i)*255 + i*(blueSatur8Transp))/255;
        }
  }





/**
 * Thread body for both a single pair and a movie, driven by fields makeMovie set before start. It
 * sizes the output from per-frame margins, builds transparency tables once, renders each frame
 * into a new StereoPairFrame, and in movie mode saves one JPEG per enabled segment, plus a
 * mirrored copy if reverse frames are on. It finishes by restoring currentSegment and the stop
 * button label.
 */
public void run()
  {  
  boolean ifMakePair = true;
  // The movie loop reuses currentSegment to visit segments, so the user's choice is restored at
  // the end.
  int currentSegmentHold = currentSegment;
  // A single pair (framehi 0) is always a pair; only a movie set to single view drops the second
  // view.
  if ((framehi > 0) && (!ifMovieIsStereo)) ifMakePair = false;

  int stereoSep =  ( ifMakePair ? stereoSeparation : 0);
  int tellframe = -1;

  // Diverging eyes are expressed as a negative separation, which also flips the reference section
  // in getMarginsOfStereoPairs.
  if (!ifCrossEyes) stereoSep = - stereoSep;


  getMarginsOfStereoPairs(depthParam*stereoSep);
  if (ifdoraytrace)   rayTraceRaster = new int[stereoWidth*curHeight];
  // A pair made without maximum projection has none, rather than the previous pair's.
  maxProjectionRaster = ifdomaxproj ? new int[stereoWidth*curHeight] : null;


  // Built once per run, so each frame of a movie uses the same tables.
  makeTransparencyLUTS();

  // Paired with disposeOfByteChanStack after the loop; the stack's byte channels exist only for
  // the length of the run.
  picJPanel.curStack.initializeByteChanStack();
  spfPrevious = null;

  while ((movieInProgress) && (frameNumber <= framehi))
    {
      // tellframe stays -1 for a single pair and carries the frame number in a movie.
      if (framehi > 0) tellframe = frameNumber;
      // The per-section shift is depthParam*stereoSep, 0.05*6 = 0.3 by default. The rotation term
      // with 30 frames steps 0.05*1.25 = 0.0625 per frame from -15 to +15 steps, i.e. -0.9375 to
      // +0.9375. getMarginsOfStereoPairs uses the same formula, so its margins match.
      picJPanel.curStack.makeStereoPairOverlay(
             rayTraceRaster, ifdoraytrace,
             maxProjectionRaster, ifdomaxproj,
             stereoWidth, 
             leftMargins[frameNumber],
             rightMargins[frameNumber],
             from,
             to,
             depthCueBrightnessOfFromSection,
             depthCueBrightnessOfToSection,
             ifdored,
             ifdogreen,
             ifdoblue,
             redtransp,
             greentransp,
             bluetransp,
             redNonMaskFrac,
             greenNonMaskFrac,
             blueNonMaskFrac,
             depthParam*stereoSep,
               depthParam*angleBetweenMovieFrames*(frameOffset+frameNumber),
             ifMakePair,
             tellframe,
             progressReportField);
     frameTitle = "stereoPair from sect "+from+" to "+
          to+" with "+ stereoSep+" degree eye separation";
     if (framehi > 0) frameTitle = frameTitle+" (movieFrame "+frameNumber+")";
  // Without maximum projection the blend uses only the ray-traced raster (0.0); without ray
  // tracing, only the maximum projection (1.0).
  double blendFrac = blendFractionOfMaxProjection;
  if (!ifdomaxproj) blendFrac = 0.0;
  if (!ifdoraytrace) blendFrac = 1.0;
  spf = new StereoPairFrame(this, 
                 frameTitle,
                 rayTraceRaster, maxProjectionRaster, 
                 blendFrac,
                 stereoWidth, curHeight,
                 scaleFactor, 
                 stereoSep,
                 ifMakePair, 
              redChannelBoost, greenChannelBoost, blueChannelBoost);


     // Only the first movie frame asks scaledPic2jpg for a name; its returned name, minus a .jpg
     // or .jpeg ending, becomes the base for every numbered file.
     if ((framehi > 0) && (frameNumber == 0))
     {
      movieFileBaseName= spf.scaledPic2jpg(null);
      movieFileBaseName = removeEnd(movieFileBaseName,".jpg");
      movieFileBaseName = removeEnd(movieFileBaseName,".jpeg");
     }

     // The older window stops painting before the new one takes over; in movie mode it is disposed
     // after the pause below.
     if (spfPrevious != null) spfPrevious.stopPainting();

     if (framehi > 0)  // if making movie
      { 
      // Frames of a movie are kept inert while saving; the last one is made responsive again after
      // the loop.
      spf.stopResponding();
      currentSegment = 0;
      while (currentSegment<4)
       {
       if ( ifDoSegments[currentSegment])
         {

  // Each enabled segment gets its own block of file numbers. With framehi=30, segment 1 and
  // reverse frames on, the base is 2*31*1 = 62. Frame 0 saves as 0062 and 0123, and frame 30 as
  // 0092 and 0093. Forward frames fill 62..92 and mirrored ones 93..123.
  int frameFileNumberBase = (ifSaveReverseOrderFrames ?
        2*(framehi+1)*currentSegment :  (framehi+1)*currentSegment);


        // With currentSegment set, getBoosts caches this segment's boosts, and the frame is then
        // told to take its parameters from this panel before saving.
        getBoosts();
        spf.takeParamsFromParent();
        spf.scaledPic2jpg(movieFileBaseName+fourDigitNum(
                     frameFileNumberBase+frameNumber)+".jpg");
          if (ifSaveReverseOrderFrames)
           {
           spf.scaledPic2jpg(
           movieFileBaseName+fourDigitNum((frameFileNumberBase+2*framehi+1)-                     
                                          frameNumber)+".jpg");
           } 
          }
         currentSegment++;
         }

       // The 200 ms pause comes before the previous frame's window is disposed; an interruption is
       // only reported and the loop continues.
       try{Thread.sleep(200);
          if (spfPrevious != null) spfPrevious.sepuku();
           }
        catch (InterruptedException e)
          {talk("run thread got exception: "+e);}
       }
     spfPrevious = spf;
    frameNumber++;
 }

   // Replaces the "cancel movie" label with the label matching the current single-view or stereo
   // mode.
   if (ifMovieIsStereo) stopButton.setText("movie rotates stereo pairs");
   else stopButton.setText("movie rotates single view");
   // Clearing this lets makeMovie accept the next render.
   movieInProgress = false;
   picJPanel.curStack.disposeOfByteChanStack();
   rayTraceRaster = null;
  currentSegment = currentSegmentHold;

   spf.startResponding();

  }


/**
 * Clamps i to low..hi, checking hi last, so if hi < low (e.g. a stack with 0 frames gives hi = -1)
 * the result is hi.
 */
private static final int inlimits(int low, int hi, int i)
 {
 if (i<low) i=low;
 if (i>hi) i=hi;
 return i;
 }



  
/**
 * Works out how wide the side-by-side image must be and where each view starts. Each section is
 * shifted sideways by (swing ± shift)*(section - reference section). For every frame it tracks the
 * leftmost and rightmost shifted column of the image's two edges in the left and right views. The
 * widest span over all frames sets lwidth and rwidth. Each frame's views are centred in those
 * widths, and the narrowest gap between the two views over all frames is then removed.
 */
private void getMarginsOfStereoPairs(double  colShiftPerSection)
{

   int ifr;
   int ifrinc;


    // The reference section is the one that stays unshifted: from for a positive shift, to for a
    // negative one, which is then made positive. For example, shift -0.3 over sections 0..20 uses
    // section 20 with shift 0.3.
    int zeroShiftSect;
    if (colShiftPerSection < 0.0)
         {
         zeroShiftSect = to;
         colShiftPerSection=  -colShiftPerSection; }
    else  zeroShiftSect = from;

     // Stepping by ifrinc until to+ifrinc covers from..to inclusive in either direction.
     ifrinc= (to >= from ? 1 : -1);



      int lwidth = 0;
      int rwidth = 0;
      leftMargins = new int[1+framehi];
      rightMargins = new int[1+framehi];

       int [] leftLeft = new int[1+framehi];
       int [] leftRight = new int[1+framehi];
       int [] rightLeft = new int[1+framehi];
       int [] rightRight = new int[1+framehi];


     stereoWidth= 2*curWidth;

 
     for (int mvyFrmNumber = 0; mvyFrmNumber <= framehi;  mvyFrmNumber++)
     {
      double swingOffset= 
         depthParam*angleBetweenMovieFrames*(frameOffset+mvyFrmNumber);


          // Start values that any shifted column inside ±10000 will replace.
          int leftcolmin = 10000;
          int leftcolmax = -10000;
          int rightcolmin = 10000;
          int rightcolmax = -10000;

      for (ifr= from; ifr != to+ifrinc; ifr+=ifrinc)
      {
      // Visits just col 0 and col curWidth, the two image edges, since shifting is uniform across
      // a row.
      for (int col=  0; col <= curWidth; col += curWidth )
      { 
     // Adding 0.49 before an int cast, which truncates toward zero, rounds positive shifts up near
     // .51 and negative ones toward zero. With swing 0, shift 0.3 and 20 sections from the
     // reference: 6.49 gives 6 here, while -5.51 below gives -5, so the left view drifts right and
     // the right view left.
     int acol =  col + (int)(0.49+(swingOffset+colShiftPerSection)*(ifr-zeroShiftSect));
         if (acol < leftcolmin) leftcolmin = acol;
         if (acol > leftcolmax) leftcolmax = acol;

     acol = col + (int)(0.49+(swingOffset-colShiftPerSection)*(ifr-zeroShiftSect));
          if (acol< rightcolmin) rightcolmin = acol;
         if (acol > rightcolmax) rightcolmax = acol;
      }}

      leftLeft[mvyFrmNumber] = leftcolmin;
         leftRight[mvyFrmNumber] = leftcolmax;
          rightLeft[mvyFrmNumber] = rightcolmin;
      rightRight[mvyFrmNumber] = rightcolmax;

        // The largest span over all frames, so every frame fits the same width.
        if (lwidth < leftcolmax - leftcolmin) lwidth = leftcolmax - leftcolmin;
         if (rwidth < rightcolmax - rightcolmin) rwidth =rightcolmax - rightcolmin;
      }
       stereoWidth = lwidth + rwidth;
        talk("lwidth="+lwidth+" and rwidth="+rwidth+
          " and so stereoWidth="+stereoWidth);

    for (int mvyFrmNumber = 0; mvyFrmNumber <= framehi;  mvyFrmNumber++)
     {
      // Centres the frame's column range in lwidth: (lwidth - (max+min))/2 puts the range's
      // midpoint at lwidth/2. With curWidth 400 and the example shift, the range 0..406 gives
      // lwidth 406 and margin 0.
      leftMargins[mvyFrmNumber] = (lwidth -
         (leftRight[mvyFrmNumber]+leftLeft[mvyFrmNumber]))/2;
       // Centring could push the leftmost shifted column below 0, so the margin is raised until
       // that column lands at 0.
       if (leftMargins[mvyFrmNumber] + leftLeft[mvyFrmNumber] < 0)
         {
         talk("For frame number "+mvyFrmNumber+", had to adjust leftMargins from "+
                leftMargins[mvyFrmNumber]);
         leftMargins[mvyFrmNumber] = -(leftLeft[mvyFrmNumber]);
         talk("                                                      to "+
                leftMargins[mvyFrmNumber]);
              }

    rightMargins[mvyFrmNumber] = (rwidth - (rightRight[mvyFrmNumber]+rightLeft[mvyFrmNumber]))/2;
         if (rightMargins[mvyFrmNumber] + rightLeft[mvyFrmNumber] < 0)
          {
          talk("For frame number "+mvyFrmNumber+", had to adjust rightMargins from "+
                rightMargins[mvyFrmNumber]);
          rightMargins[mvyFrmNumber] = -(rightLeft[mvyFrmNumber]);
          talk("                                                      to "+
                rightMargins[mvyFrmNumber]);
                } 

       // Places the right view after the left view's full width; in the example the right margin 5
       // becomes 411.
       rightMargins[mvyFrmNumber] += lwidth;
      }

    // The gap for a frame is the right view's left edge minus the left view's right edge.
    // Subtracting the smallest gap over all frames slides every right view left by the same amount
    // and narrows stereoWidth to match.
    int leastgap = stereoWidth;
    for (int mvyFrmNumber = 0; mvyFrmNumber <= framehi;  mvyFrmNumber++)
         if (( leastgap) >
                (rightMargins[mvyFrmNumber]+rightLeft[mvyFrmNumber])-
                (leftMargins[mvyFrmNumber]+leftRight[mvyFrmNumber]))
           leastgap = 
                (rightMargins[mvyFrmNumber]+rightLeft[mvyFrmNumber])-
                (leftMargins[mvyFrmNumber]+leftRight[mvyFrmNumber]);

           
    talk("leastgap = "+leastgap+" when stereoWidth == "+stereoWidth +
    " and lwidth=="+lwidth+" and rwidth=="+rwidth );
    stereoWidth -= leastgap;
    talk("Revision: lwidth="+lwidth+" and rwidth="+rwidth+" and so stereoWidth="+stereoWidth );

    for (int mvyFrmNumber = 0; mvyFrmNumber <= framehi;  mvyFrmNumber++)
     {
     rightMargins[mvyFrmNumber] -= leastgap;  
     }


}



/**
 * The null checks matter because the constructor calls getBoosts before these two fields are
 * created.
 */
private void getScaleAndBlendFrac()
{
     if (blendFractionField != null)   blendFractionOfMaxProjection= 
         Double.valueOf(blendFractionField.getText()).doubleValue();
     if (movieFrameScaleFactorField != null)   movieFrameScaleFactor= 
         Double.valueOf(movieFrameScaleFactorField.getText()).doubleValue();
}







/**
 * Handles the overlay, single-pair and movie commands. It refuses a new stereo render while one is
 * running or a cancelled thread is still finishing, then reads the section range and blend
 * fraction. The overlay is computed and shown here on the event thread; stereo renders set up the
 * frame fields and start run on a new thread.
 */
private void makeMovie(String arg)
  {

  boolean ifMakingStereoPair =          // else is making overlay
       ((arg.equals("make single stereo pair")) ||
                   (arg.equals("makeStereoPairMovie")   ));

      // A cancelled movie's thread still renders its last frame; the next one waits for it.
      if (ifMakingStereoPair && (movieInProgress || (movieThread != null && movieThread.isAlive())))
        {
         talk("Stereo movie already in progress. Use 'cancel movie' button to stop it"); 
        return;
        }

     // Only the movie command sets the flag here; a single pair sets it just before its thread
     // starts.
     movieInProgress = arg.equals("makeStereoPairMovie");

     from = (int)(Double.valueOf(fromSection.getText()).doubleValue());
     to = (int)(Double.valueOf(toSection.getText()).doubleValue());

     getScaleAndBlendFrac();

     // A fraction at or below 0 means no maximum projection, so whichBlend becomes 2 (ray-traced
     // only); at or above 1 it becomes 1 (maximum projection only).
     if (blendFractionOfMaxProjection <= 0.0)
      {
       blendFractionOfMaxProjection = 0.0;
       blendFractionField.setText("0");
       whichBlend = 2;
       adjustButtons();
      }
     
     if (blendFractionOfMaxProjection >= 1.0)
      {
       blendFractionOfMaxProjection = 1.0;
       blendFractionField.setText("1");
       whichBlend = 1;
       adjustButtons();
      }


    // Also clamps the from and to just parsed to the stack; the next two lines show the clamped
    // values.
    getOtherParameters();
    fromSection.setText( ""+from);
    toSection.setText( ""+to);

    if (ifMakingStereoPair)
      talk("making stereo pair 3D reconstruction from sections "+from+" --> "+to);
    else   talk("computing overlay of sections "+from+" to "+to);

     if (!ifMakingStereoPair)
      {
       // A new raster is allocated only the first time or when the panel's size has changed;
       // otherwise the previous overlay raster is overwritten.
       if ((!overlayIsValid) || (overlayRas == null) ||
          (curWidth != picJPanel.curWidth ) || 
          (curHeight != picJPanel.curHeight))
       {
       curWidth = picJPanel.curWidth;
       curHeight = picJPanel.curHeight;
       overlayRas = new int[curWidth*curHeight];
       talk("width="+curWidth+",  curHeight="+curHeight);
       }

    picJPanel.curStack.overlaySections(overlayRas, from, to, whichBlend, 
      redNonMaskFrac, greenNonMaskFrac, blueNonMaskFrac, progressReportField);
    
  oldFrom = from;
  oldTo = to;

  overlayIsValid = true;

    // Shown through StereoPairFrame with zero separation, no maximum-projection raster and blend
    // 0.0, so only the overlay raster is displayed.
    new StereoPairFrame(this, 
                 "Overlay (sects "+from+" to "+to+")",
                 overlayRas, null , 0.0,
                  curWidth, curHeight, 
                 scaleFactor, 
                 0,
                 true, 
               redChannelBoost, greenChannelBoost, blueChannelBoost);
   }




     else  if (ifMakingStereoPair)
      {
       curWidth = picJPanel.curWidth;
       curHeight = picJPanel.curHeight;

       stereoSeparation = Math.abs(stereoSeparation);
       stereoSeparationField.setText(""+stereoSeparation);
       spfPrevious = null;

       stereoSeparationPerSection  = depthParam*stereoSeparation;
       frameNumber = 0;

      talk("stereo pair width = "+stereoWidth+",  stereo pair height="+curHeight);

       if (movieInProgress)
              {
      // framehi = nmovieframes renders nmovieframes+1 frames (0..n), and frameOffset -n/2 centres
      // the swing on zero. The movie scale replaces scaleFactor and stays in it for later renders
      // until setParameters or a parameter read changes it.
      frameOffset = -nmovieframes/2; framehi = nmovieframes;
            stopButton.setText("cancel movie");
      scaleFactor = movieFrameScaleFactor;
       }
       else {frameOffset = 0; framehi = 0;}

      // Set for a single pair too, so run's loop runs its one iteration; run clears it when done.
      movieInProgress = true;
      movieThread = new Thread(this);
      movieThread.start();

      }  // end else if


   }

 








/**
 * Zero-pads to four digits, e.g. 62 gives "0062"; 10000 and above keep all their digits.
 */
private static  String fourDigitNum(int i) {
   if (i < 10) return "000"+i;
   else   if (i < 100) return "00"+i;
   else   if (i < 1000) return "0"+i;
   else return ""+i;
}








/**
 * Cuts the string at each occurrence of tag found after the first character, so "movie.jpg" gives
 * "movie". Everything after the first match is dropped, not just a trailing tag, and a tag at
 * position 0 is left in place.
 */
private static String removeEnd(String stg, String tag)
    {
    if ((stg == null) || (tag== null)) return stg;
    int i;
    while ((i = stg.indexOf(tag)) > 0)
            stg = stg.substring(0, i);
    return stg;
    }




/**
 * Builds a one-column grid of rows whose order of adding is the on-screen order. Toggle buttons
 * start with blank labels that adjustButtons fills in at the end, and progressReportField must
 * exist before that call and progressReport(null).
 */
public Stereo3DReconstruction(ShowPicJPanel picJPanel)
{
 super("Stereo3DReconstructions");
 this.picJPanel = picJPanel;

  getContentPane().setLayout(new GridLayout(0,1));

 WidgetMaker wmk = new WidgetMaker(this);

  Color redback = new Color(255, 100, 100);
  Color greenback = new Color(100, 255, 100);
  Color blueback = new Color(100, 100, 255);
  Color yellowback = new Color(225, 255, 120);

  JPanel[]chanpans = new JPanel[3];
  // Replaces the arrays created by the field initializers before any field is stored in them.
  ChannelBoostFields = new JTextField[3][4];
  ChannelBoosts = new double[3][4];

    JPanel chanButtonsPan = new JPanel();chanButtonsPan.setLayout(
       new GridLayout(1, 5)); 
     chanButtonsPan.add(wmk.makeAJButton("next seg"));
     for (int seg = 0; seg<4; seg++)
      {
     doSegmentsButtons[seg] = wmk.makeAJButton(omitSegmentButtonsLabels[seg],
                                brownback);
       chanButtonsPan.add(doSegmentsButtons[seg]);
       }


      // Every segment starts with boosts of 1.0 in all three channels, and all 12 fields exist
      // before getBoosts is first called below.
      for (int seg = 0; seg<4; seg++)
      {
       for (int chan = 0; chan<3; chan++)
         ChannelBoosts[chan][seg] = 1.0;
      ChannelBoostFields[0][seg] = wmk.makeAJTextField(dbleSixString(1.0), 6, redback);
      ChannelBoostFields[1][seg] = wmk.makeAJTextField(dbleSixString(1.0), 6, greenback);
      ChannelBoostFields[2][seg] = wmk.makeAJTextField(dbleSixString(1.0), 6, blueback);
       }

     for (int chan= 0; chan<3; chan++)
       {
       chanpans[chan] = new JPanel();chanpans[chan].setLayout(
       new GridLayout(1, 5)); 
  
       
        switch(chan)
           {
           case 0: chanpans[chan].add(wmk.makeAJLabel("redBoost")); break;
           case 1: chanpans[chan].add(wmk.makeAJLabel("greenBoost")); break;
           case 2: chanpans[chan].add(wmk.makeAJLabel("blueBoost")); break;
           }

     for (int seg = 0; seg<4; seg++)
         chanpans[chan].add(ChannelBoostFields[chan][seg]);
       
       
       // Runs before the blend and movie-scale fields exist, which getScaleAndBlendFrac tolerates
       // through its null checks.
       currentSegment = 0;
       getBoosts();

      }








       JPanel panA = new JPanel();panA.setLayout(
       new GridLayout(1, 4)); 
        panA.add(wmk.makeAJLabel("     "));
        panA.add(wmk.makeAJLabel("     "));
        panA.add(wmk.makeAJLabel("start section="));
        // The field texts, not the initial from and to values, are what makeMovie reads.
        fromSection = wmk.makeAJTextField("10", 4);
        panA.add(fromSection);


       JPanel panB = new JPanel();panB.setLayout(
       new GridLayout(1, 4)); 
        panB.add(wmk.makeAJLabel("      "));
        panB.add(wmk.makeAJLabel("      "));
        panB.add(wmk.makeAJLabel("stop section="));
        toSection = wmk.makeAJTextField("12", 4);
        panB.add(toSection);


       JPanel panBB = new JPanel();panBB.setLayout(
       new GridLayout(1, 4)); 
     blendFractionField = wmk.makeAJTextField(""+blendFractionOfMaxProjection, 8);
        panBB.add(wmk.makeAJLabel("blendFraction="));
        panBB.add(blendFractionField);
        panBB.add(wmk.makeAJLabel("for maximum"));
        panBB.add(wmk.makeAJLabel("projection"));


       JPanel panTR = new JPanel();panTR.setLayout(
       new GridLayout(1, 2)); 
        panTR.add(wmk.makeAJLabel("red channel transparency="));
      redTranspFIeld = wmk.makeAJTextField( ""+redSatur8Transp, 4, redback);
        panTR.add(redTranspFIeld);

       JPanel panTG = new JPanel();panTG.setLayout(
       new GridLayout(1, 2)); 
        panTG.add(wmk.makeAJLabel("green channel transparency="));
      greenTranspFIeld = wmk.makeAJTextField( ""+greenSatur8Transp, 4, greenback);
        panTG.add(greenTranspFIeld);

       JPanel panTB = new JPanel();panTB.setLayout(
       new GridLayout(1, 2)); 
        panTB.add(wmk.makeAJLabel("blue channel transparency="));
      blueTranspFIeld = wmk.makeAJTextField( ""+blueSatur8Transp, 4, blueback);
        panTB.add(blueTranspFIeld);


       JPanel segFltrTogPan= new JPanel();
          segFltrTogPan .setLayout(new GridLayout(1, 1)); 
          // Each new instance overwrites the shared static button.
          useSegmentationFiltersToggleButton =  
                   
           wmk.makeAJButton("(toggle) no segmentation in 3D recons");
           segFltrTogPan.add(useSegmentationFiltersToggleButton);




       JPanel panMaskFracR = new JPanel();
               panMaskFracR.setLayout(new GridLayout(1, 2)); 
            panMaskFracR.add(wmk.makeAJLabel("red nonMaskFrac"));
            maskFracRField= 
            wmk.makeAJTextField(""+redNonMaskFrac, 4, redback);
            panMaskFracR.add(maskFracRField);


       JPanel panMaskFracG = new JPanel();
               panMaskFracG.setLayout(new GridLayout(1, 2)); 
            panMaskFracG.add(wmk.makeAJLabel("green nonMaskFrac"));
            maskFracGField= 
            wmk.makeAJTextField(""+ greenNonMaskFrac, 4, redback);
            panMaskFracG.add(maskFracGField);


       JPanel panMaskFracB = new JPanel();
               panMaskFracB.setLayout(new GridLayout(1, 2)); 
            panMaskFracB.add(wmk.makeAJLabel("blue nonMaskFrac"));
            maskFracBField= 
            wmk.makeAJTextField(""+ blueNonMaskFrac, 4, redback);
            panMaskFracB.add(maskFracBField);
   

       JPanel panDCF = new JPanel();panDCF.setLayout(
       new GridLayout(1, 4)); 
        depthCueFarField=wmk.makeAJTextField(""+depthCueBrightnessOfToSection, 4);
        panDCF.add(depthCueFarField);
        panDCF.add(wmk.makeAJLabel("depth cueing"));
        panDCF.add(wmk.makeAJLabel("brightness of"));
        panDCF.add(wmk.makeAJLabel("stop section"));

       JPanel panDCC = new JPanel();panDCC.setLayout(
       new GridLayout(1, 4)); 
        depthCueCloseField=wmk.makeAJTextField(""+depthCueBrightnessOfFromSection, 4);
        panDCC.add(depthCueCloseField);
        panDCC.add(wmk.makeAJLabel("depth cueing"));
        panDCC.add(wmk.makeAJLabel("brightness of"));
        panDCC.add(wmk.makeAJLabel("start section"));



  JPanel panCCC = new JPanel();panCCC.setLayout(
       new GridLayout(1, 1)); 
  // The wide blank label sizes the button until adjustButtons supplies the real text.
  blenderButton= wmk.makeAJButton( "                                                      ", brownback);
  panCCC.add(blenderButton);

  JPanel panC = new JPanel();panC.setLayout(
       new GridLayout(1, 2)); 
  crossEyeButton= wmk.makeAJButton( "       ", brownback);
  panC.add(crossEyeButton);
     doRedButton = wmk.makeAJButton( "                     ", redback);
  panC.add(doRedButton);

  JPanel panD = new JPanel();panD.setLayout(
       new GridLayout(1, 2)); 
   panD.add(wmk.makeAJButton("compute overlay"));
  doGreenButton = wmk.makeAJButton( "                     ", greenback);
  panD.add(doGreenButton);

  JPanel panCC = new JPanel();panCC.setLayout(
       new GridLayout(1, 2)); 
   panCC.add(wmk.makeAJButton("make single stereo pair"));
    doBlueButton    = wmk.makeAJButton( "                     ", blueback);
   panCC.add(doBlueButton);



       JPanel panF = new JPanel();panF.setLayout(
       new GridLayout(1, 2)); 
           stereoSeparationField =   wmk.makeAJTextField(""+stereoSeparation, 8);
            panF.add(stereoSeparationField );
          panF.add(wmk.makeAJLabel("= Eye Separation Angle"));

       JPanel panFDP = new JPanel();panFDP.setLayout(
       new GridLayout(1, 2)); 
           depthParamField =   wmk.makeAJTextField(""+depthParam, 8);
            panFDP.add(depthParamField );
          panFDP.add(wmk.makeAJLabel("= DepthParam (larger seems deeper)"));


       JPanel panG = new JPanel();panG.setLayout(
       new GridLayout(1, 2)); 
           numMovieFramesField =    wmk.makeAJTextField( ""+nmovieframes, 4);  ;
            panG.add( numMovieFramesField);
          panG.add(wmk.makeAJLabel("= # movie frames"));


       JPanel panH = new JPanel();panH.setLayout(
       new GridLayout(1, 2)); 
             angleBetweenMovieFramesField=wmk.makeAJTextField(""+angleBetweenMovieFrames, 4);  ;
            panH.add( angleBetweenMovieFramesField);
          panH.add(wmk.makeAJLabel("=angleBetweenMovieFrames"));


       JPanel panI = new JPanel();panI.setLayout(
       new GridLayout(1, 2)); 
             movieFrameScaleFactorField=wmk.makeAJTextField(""+movieFrameScaleFactor, 4);  ;
            panI.add( movieFrameScaleFactorField);
          panI.add(wmk.makeAJLabel("=MovieFrameScaleFactor"));


       JPanel panJ = new JPanel();panJ.setLayout(
       new GridLayout(1, 2)); 
         panJ.add(wmk.makeAJButton( "makeStereoPairMovie"));
     stopButton =  wmk.makeAJButton( "movie rotates stereo pairs", brownback);
         panJ.add(stopButton );

      JPanel panZ = new JPanel();panZ.setLayout(
       new GridLayout(1, 1));
          ifSaveReverseOrderFramesButton=  wmk.makeAJButton( 
            "save reverse order movie frames", brownback);
          panZ.add(ifSaveReverseOrderFramesButton );

   JPanel panIO = new JPanel();panIO.setLayout(
       new GridLayout(1, 2)); 
         panIO.add(wmk.makeAJButton(  "read parameters from disk"));
         panIO.add(wmk.makeAJButton(  "WRITE PARAMETERS TO DISK"));


    getContentPane().add(panA);
    getContentPane().add(panDCC);
    getContentPane().add(panB);
    getContentPane().add(panDCF);
    getContentPane().add(panBB);
    getContentPane().add(panMaskFracR);
    getContentPane().add(panMaskFracG);
    getContentPane().add(panMaskFracB);
    getContentPane().add(segFltrTogPan);
    getContentPane().add(panTR);
    getContentPane().add(panTG);
    getContentPane().add(panTB);

    getContentPane().add(chanButtonsPan);
    for (int chan = 0; chan < 3; chan++)
     getContentPane().add(chanpans[chan]);

     getContentPane().add(panZ);
    getContentPane().add(panCCC);
    getContentPane().add(panC);
    getContentPane().add(panD);
    getContentPane().add(panCC);
     getContentPane().add(panJ);
    getContentPane().add(panF);
    getContentPane().add(panFDP);
    getContentPane().add(panG);
    getContentPane().add(panH);
    getContentPane().add(panI);


 progressReportField =  wmk.makeAJTextField("                           ", 30, yellowback);
 getContentPane().add(progressReportField);
getContentPane().add(panIO);

 setSize(nomwidth, nomheight);
 addWindowListener(this);
 adjustButtons();
 progressReport(null);
}







  public void windowActivated(WindowEvent event) {}
  public void windowDeactivated(WindowEvent event){}
  public void windowOpened(WindowEvent event) {}
  public void windowIconified(WindowEvent event) {}
  public void windowDeiconified(WindowEvent event) {}
  /**
   * Hides the window so its settings and state survive for the next time it is shown.
   */
  public void windowClosing(WindowEvent event) {  setVisible(false);  }
  public void windowClosed(WindowEvent event) {};


 /**
  * Scales both dimensions by ratio, adding 0.4999 before truncating: 412.5 becomes 412, while
  * 412.6 becomes 413.
  */
 public void changeJPanelSize(double ratio)
 {
  int pwidth = getSize().width;
  int pheight = getSize().height;
  pwidth = (int)(ratio*(pwidth)+0.4999);
  pheight = (int)(ratio*(pheight)+0.4999);
  setSize(pwidth, pheight);
  show();
 }



/**
 * Writes the message to standard output.
 */
static void talk(String stg) {System.out.println(stg);}

}
