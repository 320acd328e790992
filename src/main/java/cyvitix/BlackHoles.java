/*
 * Runs a Swing control window that keeps a doubly linked list of spherical holes marked in a 3-D
 * image stack, and lets the user select, resize, move, add, delete, show or hide them and blot
 * them out of image channels. The list starts at a sentinel, rootHole, and every loop steps to
 * next before acting, so the sentinel is never drawn, written or blotted. Mouse-driven tasks work
 * in two steps: a button calls primeMouseForHoles with a task code, and the picture panel later
 * calls processMouseClick with that code and the click location. Changes to hole geometry, to the
 * pix/uM ratio or to a channel toggle invalidate the picture panel's cached rasters for the
 * affected channels. archiveHoles saves and restores the list through ArchiveMarks, and
 * writeHoleListToDisk writes it as text lines.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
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
 * Serves as its own button listener and its own window listener.
 */
class BlackHoles extends JFrame
  implements ActionListener, WindowListener
  {
  /**
   * Receives mouse tasks, redraw requests and cache invalidations; primeMouseForHoles checks it
   * for null.
   */
  ShowPicJPanel picJPanel; 

  /**
   * Starting window size in pixels; changeJPanelSize later scales the current size, not these
   * values.
   */
  int nomwidth = 170;
  int nomheight = 282; 

  /**
   * Task codes handed to picJPanel.primeMouseForTask and handed back as doWhat in
   * processMouseClick.
   */
  static final int PICK_NEAREST_HOLE = 73; 

  static final int MOVE_SELECTED_HOLE = 74; 

  static final int ADD_NEW_HOLE = 75; 

  /**
   * Set by primeMouseForHoles and cleared at the start of every button press; processMouseClick
   * acts only while it is true.
   */
  boolean actOnIncomingMouseLocs = false;

  double zCoordOfDrawnSection = 0.0;

  int [] zero = new int[3];

  SphericalHole rootHole = null;

  /**
   * Points at rootHole when nothing is selected; drawHoles always highlights it, even in that
   * case.
   */
  SphericalHole selectedHole = null;

  JTextField pixPeruMText = null;
  /**
   * Passed to each hole's blotOutData, mirrored in pixPeruMText, and saved by both archive
   * methods.
   */
  double pixPeruM = 12.0; 

  /**
   * Their background colors show whether blotting is on for each channel.
   */
  JButton redBlot;
  JButton greenBlot;
  JButton blueBlot; 

  /**
   * All three start false, so blotOutHoles leaves rasters untouched until a toggle is pressed.
   */
  boolean ifBLotRedChan = false;
  boolean ifBLotGreenChan = false;
  boolean ifBLotBlueChan = false; 

  /**
   * Pixel value that blotOutData is given to write inside holes.
   */
  byte blotBlack=0; 

  /**
   * Returns at once unless the toggle for BSC.ifRGB's channel is on, then hands the raster to each
   * real hole in list order; with an empty list nothing changes.
   */
  public void blotOutHoles(BioradStackConfig BSC,
     byte[] ras, int ncols, int nrows, int nsect)
    {
    // channel index: 0 = red, 1 = green, otherwise blue
    switch ( BSC.ifRGB )
      {
      case 0:  if ( !ifBLotRedChan ) return;
                                        break;
      case 1: if ( !ifBLotGreenChan ) return;
                                        break;
      default:                          if ( !ifBLotBlueChan ) return;
                                        break;
      }

    SphericalHole ahole = rootHole;
    while ( !ahole.isLast() )
      {
      ahole=ahole.next;
      ahole.blotOutData( BSC, ras, ncols, nrows, nsect,
                    pixPeruM, blotBlack );
      }
    }


/*............................................
Constructor
............................................*/
public BlackHoles( ShowPicJPanel picJPanel )
  {
  super("Black Hole Locator");

  this.picJPanel = picJPanel; 


  // actionPerformed compares button labels as strings, so any label made here must match the
  // string tested there.
  WidgetMaker wmk = new WidgetMaker(this); 


  // The new list holds only the sentinel, and the selection starts on it.
  rootHole = new SphericalHole(this);
  selectedHole = rootHole;



  // One column, with rows stacked in the order they are added below.
  getContentPane().setLayout(new GridLayout(0, 1));

  setSize(nomwidth,nomheight);


  setBackground( Color.yellow );

getContentPane().add(wmk.makeAJButton("add new hole at next click",
255,255,0));

getContentPane().add(wmk.makeAJButton("shrink selected hole",
245,245,8));

getContentPane().add(wmk.makeAJButton("enlarge selected hole",
235,235,16));

getContentPane().add(wmk.makeAJButton("GoTo selected hole",
225,225,24));

getContentPane().add(wmk.makeAJButton("select next hole",
215,215,32));

getContentPane().add(wmk.makeAJButton("select previous hole",
205,205,40));

getContentPane().add(wmk.makeAJButton("Select first hole",
180,195,60));

getContentPane().add(wmk.makeAJButton("next click picks nearest hole",
160,185,80));

getContentPane().add(wmk.makeAJButton("next click moves selected hole",
140,175,100));

getContentPane().add(wmk.makeAJButton("show all holes",
120,165,120));

getContentPane().add(wmk.makeAJButton("hide all holes",
90,160,140));

getContentPane().add(wmk.makeAJButton("redraw",
70,180,170));

getContentPane().add(wmk.makeAJButton("DELETE SELECTED HOLE",
50,190,180));


  Color bright = Color.yellow;
  JPanel pan = new JPanel();
  pan.setBackground( bright );
  pan.setLayout(new GridLayout(1,2));
pan.add(wmk.makeAJButton("set pix/uM", bright));
// Shows pixPeruM as text, for example "12.0"; the field is read back only when "set pix/uM" is
// pressed.
pixPeruMText = wmk.makeAJTextField( pixPeruM+"", 6, bright );
pan.add(pixPeruMText);
  getContentPane().add( pan );

getContentPane().add
  ( wmk.makeAJLabel("toggles tell if holes blot out data", bright));

  pan = new JPanel();
  pan.setBackground( Color.gray );
  pan.setLayout(new GridLayout(1,3));
  // Start gray to match the false toggle flags; actionPerformed recolors them.
  redBlot = wmk.makeAJButton( "RedChan", Color.gray );
  greenBlot = wmk.makeAJButton( "GreenChan", Color.gray);
  blueBlot = wmk.makeAJButton( "BlueChan", Color.gray);
  pan.add( redBlot );
  pan.add( greenBlot );
  pan.add( blueBlot );
  getContentPane().add( pan );

getContentPane().add
  (wmk.makeAJLabel("toggles are active when colored...", bright));


  // Of the listener methods, only windowClosing does anything.
  this.addWindowListener(this);

  }

/*............................................
Implement WindowListener
............................................*/
public void windowActivated(WindowEvent event)
  {  }

/*............................................
Implement WindowListener
............................................*/
public void windowDeactivated(WindowEvent event)
  {  }

/*............................................
Implement WindowListener
............................................*/
public void windowOpened(WindowEvent event)
  {  }

/*............................................
Implement WindowListener
............................................*/
public void windowIconified(WindowEvent event)
  {  }

/*............................................
Implement WindowListener
............................................*/
public void windowDeiconified(WindowEvent event)
  {  }

/*............................................
Implement WindowListener
............................................*/
public void windowClosing(WindowEvent event)
  {
  // Hiding instead of disposing keeps the holes and settings, so the window can be shown again.
  this.setVisible( false ); 
  }

/*............................................
Implement WindowListener
............................................*/
public void windowClosed(WindowEvent event)
  {  }



  /*............................................
  accept an ArchiveMarks object that represents a
  file set up for output, and write a list of the
  holes you know about into that file.
  ............................................*/
  public void writeHoleListToDisk( ArchiveMarks disker )
    {
    String stg;
    int [] xyz = new int[3]; 

    SphericalHole hole;

    hole = rootHole;
    while ( !hole.isLast() )
      {
      hole = hole.next;

      // Replaces the array allocated above with the hole's own location array before it is
      // altered.
      xyz = hole.tellAbsLocation();
      // Flips y against 511 and doubles z, so a hole at (10,100,7) with radius 30 is written as
      // "@sphere 1 10 411 14 30".
      xyz[1] = 511-xyz[1]; 
      xyz[2] *= 2; 


      int radius = hole.tellRadius();

      stg = "@sphere 1 "+xyz[0]+" "+xyz[1]+" "+xyz[2]+" "+radius;

      disker.writeAString( stg );
      }

    // Written after all holes; with an empty list it is the only line.
    stg = "@pixPeruM "+pixPeruM;
    disker.writeAString( stg );
    }



  /*............................................
  accept an ArchiveMarks object that represents a
  file.
  IF ifWrite then
     ASSUME file is primed for output and write a list of the
     holes you know about into that file.
  else /or IF ifWrite is false then/
     ASSUME file is primed for input and read. Remove the existing
     holes and replace them with holes from the file.
  ............................................*/
  public void archiveHoles( ArchiveMarks disker, boolean ifWrite )
    {
    int ihole = 0;

    int [] xyz = new int[3];
    // Passed as the fallback to getNextFileDouble; a value that truncates to 77777 ends reading.
    double badval = 77777.7;

    if ( ifWrite )
      {
      SphericalHole hole;
      hole = rootHole;

      // Order here is ratio first, then radius, x, y, z for each hole, numbered from 1; the read
      // branch expects exactly this order.
      disker.writeNum( pixPeruM, " = pixels per micron in z-direction" );


      while ( !hole.isLast() )
        {
        hole = hole.next;
        ihole++;

        xyz = hole.tellAbsLocation();

        int radius = hole.tellRadius();
        disker.writeNum( radius, " = radius of hole "+ihole );
        disker.writeNum( xyz[0], " = x-coord of hole "+ihole );
        disker.writeNum( xyz[1], " = y-coord of hole "+ihole );
        disker.writeNum( xyz[2], " = z-coord of hole "+ihole );

        }
      }
    else
      {
      talk( "eliminating current holes..." );
      // Must run before hole is set to rootHole below, because deleteAllholes replaces rootHole
      // with a new sentinel.
      deleteAllholes();

      // Read first, matching the write order.
      pixPeruM = disker.getNextFileDouble( badval );
      talk( "Recovered pixPeruM = "+pixPeruM );
      pixPeruMText.setText( pixPeruM+"" );
      
      ihole = 0;

      boolean ifgood = true;
      SphericalHole hole=rootHole;

      ifgood = true;
      while ( ifgood )
        {
        int radius = (int)(disker.getNextFileDouble( badval ));
        // A radius of -7777 or the fallback value ends the loop; a record cut short after its
        // radius or a coordinate is dropped.
        if ( radius==(int)badval || radius==-7777 )
          ifgood=false;

talk( "got radius == "+radius );

        if ( ifgood )
          {
          xyz[0]=(int)(disker.getNextFileDouble( badval ));
          if ( xyz[0]==(int)badval ) ifgood=false;
          }
        if ( ifgood )
          {
          xyz[1]=(int)(disker.getNextFileDouble( badval ));
          if ( xyz[1]==(int)badval ) ifgood=false;
          }
        if ( ifgood )
          {
          xyz[2]=(int)(disker.getNextFileDouble( badval ));
          if ( xyz[2]==(int)badval ) ifgood=false;
          }

        if ( ifgood )
          {
          // Inserts after the previous new hole, so holes keep their file order.
          selectedHole=hole.insertNewSphericalHole( xyz, radius, this );
          hole = selectedHole;
          hole.appear();
          hole.tellStats();
  
          ihole++; 
          }
        }

      talk( "Recovered "+ihole+" holes" );

      // After loading, nothing is selected until the user picks a hole.
      selectedHole=rootHole;
      showAllHoles();
      }

    }



/*............................................
Draw objects on g, assuming that the pane
is positioned with upper left corner at xorg,yorg.
............................................*/
public void drawHoles( Graphics g, int xorg, int yorg )
  {
  SphericalHole hole;
  hole = rootHole;


  // Set once before the loop; holes draw in white unless draw sets its own color.
  g.setColor( Color.white );
  while ( !hole.isLast() )
    {
    hole=hole.next;
    hole.draw( g, xorg, yorg );
    }

  selectedHole.highlight( g, xorg, yorg );
  }




public void deleteAllholes()
  {
  SphericalHole hole;

  hole=rootHole;

  // Walks to the tail, then excises backward until the hole returned by excise is the list root.
  while ( !hole.isLast() )
    hole=hole.next;

  while ( !hole.isListRoot() )
    hole=hole.excise();

  // A fresh sentinel replaces the old one; selectedHole is not changed here, and archiveHoles
  // resets it afterward.
  rootHole = new SphericalHole(this); 
  }

public void hideAllHoles()
  {
  SphericalHole hole;

  hole=rootHole;

  while ( !hole.isLast() )
    {
    hole=hole.next;
    hole.disappear();
    }
  }

public void showAllHoles()
  {
  SphericalHole hole;

  hole=rootHole;

  while ( !hole.isLast() )
    {
    hole=hole.next;
    hole.appear();
    }
  }




/*****************************************
Sets actOnIncomingMouseLocs and asks the picture
panel to hand its next mouse click back here
for the given task.
*****************************************/
private void primeMouseForHoles( int whatTask)
  {
  actOnIncomingMouseLocs = true; 
  if ( picJPanel != null )
    {
    picJPanel.primeMouseForTask( whatTask, this );
    // Brings the picture's window forward and gives the panel focus so the next click lands there.
    picJPanel.parent.show();
    picJPanel.requestFocus(); 
    }
  }



/*............................................
This method returns the sphericalHole nearest
to the location whose coordinates are in xyz, in absolute
pixel units {x=+ to right, y=+ down, z=+ into scren}.
if no holes at all, then the root hole is returned.
............................................*/
public SphericalHole nearestHoleTo( int [] xyz )
  {
  SphericalHole hole = rootHole;
  // The starting distance of 777777 lets any nearer hole win; with strict less-than, a tie keeps
  // the earlier hole, and an empty list returns rootHole.
  double dst, dist = 777777;
  SphericalHole ClosestSphericalHole = hole;
  while ( ! hole.isLast() )
    {
    hole = hole.next;
    dst = hole.distanceTo( xyz );
    if ( dst<dist ) { dist = dst;  ClosestSphericalHole = hole; }
    }

  return (ClosestSphericalHole);
  }




/*............................................
This receives loc of mouse click, as xyz[] in
absolute pixel units relative to nuc origin
{x=+ to right, y=+ down, z=+ into scren}.
doWhat all by itself allows this method to
know exactly what kind of thing to do with
the incoming mouse data. Nothing is done
unless actOnIncomingMouseLocs is true.
............................................*/
public void processMouseClick
    (double [] mouseLoc, int doWhat)
  {
  int [] xyz = new int[3];
  // Adds .499 and truncates, so 12.6 becomes 13 and 12.5 becomes 12; for negatives truncation goes
  // toward zero, so -0.7 becomes 0.
  xyz[0] = (int)(mouseLoc[0]+.499);
  xyz[1] = (int)(mouseLoc[1]+.499);
  xyz[2] = (int)(mouseLoc[2]+.499);
   
  if ( actOnIncomingMouseLocs )
     switch ( doWhat )
       {
       // While armed, a doWhat outside the three codes does nothing.
       case PICK_NEAREST_HOLE: selectedHole = nearestHoleTo( xyz );
         selectedHole.appear();
         reDraw();
         break;
       case MOVE_SELECTED_HOLE: selectedHole.moveTo( xyz );
         invalidateRasterCaches();
         reDraw();
         break;
       case ADD_NEW_HOLE: selectedHole =
         selectedHole.insertNewSphericalHole( xyz, 30, this );
         selectedHole.appear();
         // Cached rasters of blotted channels no longer match once a hole is added, moved, resized
         // or removed.
         invalidateRasterCaches();
         reDraw();
         break;
       }
   else talk("No action taken by hole Locator "
      +"because mouse news arrived too late");
  }



/*............................................
Action listener method
............................................*/
  public void actionPerformed( ActionEvent event )
    {
    String arg = event.getActionCommand(); 

    // Any button press disarms a pending mouse task; the three arming branches below run afterward
    // and set the flag again.
    actOnIncomingMouseLocs = false; 

    /*..................
    Please note: Here in the midst of this long
    If sequence, only one branch will take, but even so,
    try to fall through them all in order as if they were
    if separate ifs..
    ..................*/


    // ----------------------------------------------------
  if( arg.equals("GoTo selected hole") )
    {
    // The sentinel has no location to go to, so GoTo needs a real hole.
    if ( selectedHole.isListRoot() )
      talk( "there is no hole to go to yet" );
    else {
    selectedHole.appear(); 
    // Sends the panel to the section at the hole's z coordinate.
    picJPanel.gotosection( selectedHole.tellAbsLocation()[2] );
    }
    }


  if( arg.equals("Select first hole") )
    {
    // With an empty list the selection stays on the sentinel.
    if ( rootHole.isLast() )
      {
      selectedHole = rootHole;
      talk( "there are no holes yet" );
      }
      else selectedHole = rootHole.next;
    selectedHole.appear(); 
    selectedHole.tellStats();
    reDraw();
    }

  if( arg.equals("shrink selected hole") )
    { 
    selectedHole.shrink();
    invalidateRasterCaches();
    reDraw(); 
    }
  if( arg.equals("enlarge selected hole") )
    { 
    selectedHole.grow();
    invalidateRasterCaches();
    reDraw(); 
    }

  if( arg.equals("select next hole") )
    {
    // At the tail the selection stays where it is, but it is still shown and redrawn.
    if ( selectedHole.isLast() )
      talk( "you are at the last hole" );
      else selectedHole = selectedHole.next;
    selectedHole.appear(); 
    selectedHole.tellStats();
    reDraw();
    }

  if( arg.equals("select previous hole") )
    {
    if ( selectedHole.isFirst() )
      talk( "there is no previous hole" );
      else selectedHole = selectedHole.prior;
    selectedHole.appear(); 
    selectedHole.tellStats();
    reDraw();
    }

  if( arg.equals("DELETE SELECTED HOLE") )
    {
    // Whatever excise returns becomes the new selection.
    selectedHole=selectedHole.excise();
    selectedHole.appear();
    invalidateRasterCaches();
    reDraw(); 
    }

  if ( arg.equals("redraw") ) reDraw();

    // ----------------------------------------------------
  if ( arg.equals("add new hole at next click") )
    {
    talk( "add new hole at next mouse click" );  
    primeMouseForHoles( ADD_NEW_HOLE );
    }

  if ( arg.equals("next click picks nearest hole") )
    {
    talk( "next mouse picks nearest hole" );  
    primeMouseForHoles( PICK_NEAREST_HOLE );
    }

  if ( arg.equals("next click moves selected hole") )
    {
    talk( "next mouse relocates selected hole" );  
    primeMouseForHoles( MOVE_SELECTED_HOLE );
    }

  if ( arg.equals("hide all holes") )
    { hideAllHoles(); 
    reDraw();
    }

  if ( arg.equals("show all holes") )
    { showAllHoles(); 
    reDraw();
    }


  if( arg.equals("set pix/uM") )
    {
    // Text that is not a number makes Double.valueOf throw NumberFormatException before pixPeruM
    // is changed.
    pixPeruM = Double.valueOf( pixPeruMText.getText() ).doubleValue();
    talk( "ratio of pixel width to section depth reset to "+pixPeruM );
    // Only channels being blotted depend on the ratio; no redraw follows here.
    if ( ifBLotRedChan ) invalidateRasterCaches( 0 );
    if ( ifBLotGreenChan ) invalidateRasterCaches( 1 );
    if ( ifBLotBlueChan ) invalidateRasterCaches( 2 );
    }

  if( arg.equals("RedChan") )
    {
    ifBLotRedChan = !ifBLotRedChan;  
    if ( ifBLotRedChan ) redBlot.setBackground( Color.red );
        else redBlot.setBackground( Color.gray );
    // Invalidated whether the toggle turns on or off, since either way the shown data changes.
    invalidateRasterCaches( 0 );
    reDraw();
    }

  if( arg.equals("GreenChan") )
    {
    ifBLotGreenChan= !ifBLotGreenChan;  
    if ( ifBLotGreenChan ) greenBlot.setBackground( Color.green );
        else greenBlot.setBackground( Color.gray );
    invalidateRasterCaches( 1 );
    reDraw();
    }

  if( arg.equals("BlueChan") )
    {
    ifBLotBlueChan = !ifBLotBlueChan;  
    if ( ifBLotBlueChan ) blueBlot.setBackground( Color.blue );
        else blueBlot.setBackground( Color.gray );
    invalidateRasterCaches( 2 );
    reDraw();
    }
    }



/**
 * Channel index: 0 is red, 1 is green, 2 is blue, matching the switch in blotOutHoles.
 */
private void invalidateRasterCaches( int ifRGB )
 { picJPanel.invalidateRasterCaches( ifRGB ); }


/**
 * Disabled channels are skipped because their rasters do not depend on hole positions.
 */
private void invalidateRasterCaches( )
 {
 if ( ifBLotRedChan )
   invalidateRasterCaches( 0 );
 if ( ifBLotGreenChan )
   invalidateRasterCaches( 1 );
 if ( ifBLotBlueChan )
   invalidateRasterCaches( 2 );
 }



private void reDraw( )
 {
 picJPanel.reDraw( );
 }





// =======================================================
public void changeJPanelSize( double ratio )
  {
  int pwidth = getSize().width;
  int pheight = getSize().height;

  // Rounds the scaled size, so ratio 1.1 on a height of 282 gives 310.2+.4999, which becomes 310.
  pwidth = (int)( ratio * pwidth  + .4999 );
  pheight = (int)( ratio * pheight  + .4999 );

  setSize( pwidth, pheight );
  
  show(); 
  }





    /*...................................................
    talk to user
    ...................................................*/
    static void talk( String stg )
      {
      // Messages go to standard output, not to the window.
      System.out.println( stg );
      }



  }
