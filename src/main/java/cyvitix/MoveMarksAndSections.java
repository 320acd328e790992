/*
 * Builds a small control frame of three colored rows, one each for the red, green and blue leaves
 * of the current RGBMarker, and sends every button press to actionPerformed, which matches the
 * pressed button's command string against labels built from the shared string fields. Arrow and Z
 * presses call the picture panel's redShift, greenShift or blueShift with a one-step offset. The
 * toggle buttons flip a per-color flag and pass all three flags to the panel together. The go-to
 * and click-to-move labels embed curMarkStg, so adoptNewMarker must relabel them whenever the
 * marker changes, and it must have set myMark before any go-to button is pressed.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/*
 This frame has one row of buttons each for the red, green and blue leaves of the current RGB mark.
 The arrow and Z buttons shift either the sections or the mark's leaf, depending on the "mark moves" /
 "sect moves" toggle. The last button of each row either jumps to the section that holds the leaf or
 primes the next mouse click in the ShowPicJPanel to move that leaf.
.*/
class MoveMarksAndSections extends JFrame implements ActionListener, WindowListener{
   /**
    * Starting frame size in pixels, applied once by the constructor; changeJPanelSize scales the
    * frame's current size instead.
    */
   int nomwidth = 240;
   int nomheight = 122;
   ShowPicJPanel picJPanel;

   /**
    * Base label texts; the green row appends a space and the blue row prepends one, so the three
    * rows yield distinct command strings for actionPerformed to tell apart.
    */
   String markMoves = "mark moves", sectMoves = "sect moves";
   /**
    * Short marker tag shown on buttons, with the longer form below used in console messages;
    * adoptNewMarker rebuilds both from the marker index.
    */
   String curMarkStg = "m0";
   String curMarkString = "mark0";
   String click2MoveStg= "clik2mv ";
   String click2Go = "go to ";
   /**
    * True means that row's arrow and Z buttons move the marker's leaf, false means they move
    * sections; all three start false, matching the initial sect moves labels.
    */
   boolean redJButtonsMoveMark = false;
   boolean greenJButtonsMoveMark = false;
   boolean blueJButtonsMoveMark = false;

   JButton rwhatMoves;
   JButton gwhatMoves;
   JButton bwhatMoves;
   JButton rwhatClickdoes;
   JButton gwhatClickdoes;
   JButton bwhatClickdoes;

   /**
    * Current marker, null until adoptNewMarker supplies one; the go-to branches read its leaf
    * locations.
    */
   RGBMarker myMark = null;
   int imyMark = 0;

   final static int GOTO_SLICE_DLOG = 2;
   final static int MOUSE_PICKS_A_MARK = 10;
   final static int MOUSE_MOVES_SELECTED_MARK = 11;
   final static int MOUSE_REPORTS_LOCATION_COLORS = 12;
   /**
    * Task codes handed to picJPanel.primeMouseForTask by the click-to-move branches, one per leaf
    * color.
    */
   final static int MOUSE_MOVES_RED_SELECTED_LEAF = 18;
   final static int MOUSE_MOVES_GREEN_SELECTED_LEAF = 19;
   final static int MOUSE_MOVES_BLUE_SELECTED_LEAF = 20;
   final static int MOUSE_PICKS_MEASURE_MARK_1 = 21;
   final static int MOUSE_PICKS_MEASURE_MARK_2 = 22;

   final static int PICK_NEAREST_CENT = 70;
   final static int MOVE_SELECTED_CENT = 71;
   final static int ADD_NEW_CENT = 72;


  public MoveMarksAndSections(ShowPicJPanel picJPanel){
        super("move marks/sections" );
        this.picJPanel = picJPanel;

        Color myBlue = new Color(150, 150, 255);
        getContentPane().setLayout(new BorderLayout());
        setSize (nomwidth, nomheight);
        setBackground (myBlue);
        WidgetMaker wmk = new WidgetMaker(this);

        JPanel buttonJPanel = new JPanel();
        // Zero rows with one column stacks the three color rows vertically, adding a row for each
        // panel added.
        buttonJPanel.setLayout(new GridLayout(0,1));

        JPanel redPan = new JPanel();
        // With a nonzero row count GridLayout derives the columns from the number of components,
        // so the eight buttons form two rows of four: up, left, minus Z and the mode toggle on
        // top, then down, right, plus Z and the click button.
        redPan.setLayout(new GridLayout(2,6));
        redPan.setBackground(Color.red);
        rwhatClickdoes = wmk.makeAJButton(click2Go+curMarkStg, Color.red);
        rwhatMoves = wmk.makeAJButton(sectMoves, Color.red);
        redPan.add(wmk.makeAJButton("up", Color.red));
        redPan.add(wmk.makeAJButton("<--", Color.red));
        redPan.add(wmk.makeAJButton("--Z", Color.red));
        redPan.add(rwhatMoves);
        redPan.add(wmk.makeAJButton("down", Color.red));
        redPan.add(wmk.makeAJButton("-->", Color.red));
        redPan.add(wmk.makeAJButton("++Z", Color.red));
        redPan.add(rwhatClickdoes);

        JPanel greenPan = new JPanel();
        greenPan.setLayout(new GridLayout(2,6));
        greenPan.setBackground(Color.green);
        // The trailing space on every green label keeps its commands distinct from the red row's.
        gwhatMoves = wmk.makeAJButton(sectMoves+" ", Color.green);
        gwhatClickdoes = wmk.makeAJButton(click2Go+curMarkStg+" ", Color.green);
        greenPan.add(wmk.makeAJButton("up ", Color.green));
        greenPan.add(wmk.makeAJButton("<-- ", Color.green));
        greenPan.add(wmk.makeAJButton("--Z ", Color.green));
        greenPan.add(gwhatMoves);
        greenPan.add(wmk.makeAJButton("down ", Color.green));
        greenPan.add(wmk.makeAJButton("--> ", Color.green));
        greenPan.add(wmk.makeAJButton("++Z ", Color.green));
        greenPan.add(gwhatClickdoes);

        JPanel bluePan = new JPanel();
        // Declared 2 by 4 rather than 2 by 6, but with eight buttons GridLayout lays out all three
        // rows the same way.
        bluePan.setLayout(new GridLayout(2,4));
        bluePan.setBackground(myBlue);
        // Blue labels carry a leading space for the same reason.
        bwhatMoves = wmk.makeAJButton(" "+sectMoves, myBlue);
        bwhatClickdoes = wmk.makeAJButton(" "+click2Go+curMarkStg, myBlue);
        bluePan.add(wmk.makeAJButton(" up", myBlue));
        bluePan.add(wmk.makeAJButton(" <--", myBlue));
        bluePan.add(wmk.makeAJButton(" --Z", myBlue));
        bluePan.add(bwhatMoves);
        bluePan.add(wmk.makeAJButton(" down", myBlue));
        bluePan.add(wmk.makeAJButton(" -->", myBlue));
        bluePan.add(wmk.makeAJButton(" ++Z", myBlue));
        bluePan.add(bwhatClickdoes);

        buttonJPanel.add(redPan);
        buttonJPanel.add(greenPan);
        buttonJPanel.add(bluePan);
        getContentPane().add("Center", buttonJPanel);
        // The frame listens to its own window events so that closing only hides it.
        addWindowListener(this);
  }

   public void changeJPanelSize(double ratio)
   {
      int pwidth, pheight;
      pwidth = getSize().width;
      pheight = getSize().height;
      // Adding 0.4999 before truncating rounds to nearest, with exact halves rounding down: ratio
      // 1.5 takes 240 by 122 to 360 by 183, while ratio 1.25 takes the height 122 to 152.5, which
      // becomes 152.
      pwidth = (int)(ratio*pwidth+0.4999);
      pheight = (int)(ratio*pheight+0.4999);
      setSize(pwidth, pheight);
      show();
   }


                //primes the mouse and brings the picture panel to the front
    private void primeMouseToMoveSectionsAndMarks(int whatTask){
        // Does nothing when no picture panel is attached; otherwise the panel is primed before its
        // parent window is shown and it takes focus, so the next click lands on it.
        if(picJPanel != null){
            picJPanel.primeMouseForTask(whatTask);
            picJPanel.parent.show();
            picJPanel.requestFocus();
        }
    }


                            //makes the given marker the 'current' one and
                            //relabels the buttons to match
    public void adoptNewMarker(int iwh, RGBMarker myMark ){
        this.myMark = myMark;
        // Index 3, for example, gives m3 on buttons and mark3 in messages.
        curMarkStg = "m"+iwh;
        curMarkString = "mark"+iwh;
        imyMark = iwh;
        // Each row is relabeled from its own flag because actionPerformed compares presses against
        // strings that include curMarkStg; a button still showing the old tag would match no
        // branch.
        if(redJButtonsMoveMark){
            rwhatMoves.setLabel(markMoves);
            rwhatClickdoes.setText(click2MoveStg+curMarkStg);
        }else{
            rwhatMoves.setText(sectMoves);
            rwhatClickdoes.setText(click2Go+curMarkStg);
        }

        if(greenJButtonsMoveMark){
            gwhatMoves.setText(markMoves+" ");
            gwhatClickdoes.setText(click2MoveStg+curMarkStg+" ");
        }else{
            gwhatMoves.setText(sectMoves+" ");
            gwhatClickdoes.setText(click2Go+curMarkStg+" ");
        }

        if(blueJButtonsMoveMark){
            bwhatMoves.setText(" "+markMoves);
            bwhatClickdoes.setText(" "+click2MoveStg+curMarkStg);
        }else{
            bwhatMoves.setText(" "+sectMoves);
            bwhatClickdoes.setText(" "+click2Go+curMarkStg);
        }
    }


    //WindowListener methods
  public void windowActivated(WindowEvent event){}
  public void windowDeactivated(WindowEvent event){}
  public void windowOpened(WindowEvent event){}
  public void windowIconified(WindowEvent event){}
  public void windowDeiconified(WindowEvent event){}
  /**
   * Hiding rather than disposing keeps the flags and current marker for the next time the frame is
   * shown.
   */
  public void windowClosing(WindowEvent event){
    setVisible(false);
  }
  public void windowClosed(WindowEvent event){}
  public void actionPerformed(ActionEvent event){
    // Every test below compares the same unchanged command, and the label strings all differ, so
    // at most one branch acts per press even when an earlier branch relabels buttons.
    String arg= event.getActionCommand();
    // Offsets are (x, y, z) steps of one: the arrows change x, up gives y minus one and down y
    // plus one, and the Z buttons change z.
    if(arg.equals("-->"))picJPanel.redShift(1,0,0);
    if(arg.equals("<--"))picJPanel.redShift(-1,0,0);
    if(arg.equals("up"))picJPanel.redShift(0,-1,0);
    if(arg.equals("down"))picJPanel.redShift(0,1,0);
    if(arg.equals("++Z"))picJPanel.redShift(0,0,1);
    if(arg.equals("--Z"))picJPanel.redShift(0,0,-1);

    if(arg.equals("--> "))picJPanel.greenShift(1,0,0);
    if(arg.equals("<-- "))picJPanel.greenShift(-1,0,0);
    if(arg.equals("up "))picJPanel.greenShift(0,-1,0);
    if(arg.equals("down "))picJPanel.greenShift(0,1,0);
    if(arg.equals("++Z "))picJPanel.greenShift(0,0,1);
    if(arg.equals("--Z "))picJPanel.greenShift(0,0,-1);

    if(arg.equals(" -->"))picJPanel.blueShift(1,0,0);
    if(arg.equals(" <--"))picJPanel.blueShift(-1,0,0);
    if(arg.equals(" up"))picJPanel.blueShift(0,-1,0);
    if(arg.equals(" down"))picJPanel.blueShift(0,1,0);
    if(arg.equals(" ++Z"))picJPanel.blueShift(0,0,1);
    if(arg.equals(" --Z"))picJPanel.blueShift(0,0,-1);

    // Pressing the toggle while it reads mark moves switches the red row back to moving sections;
    // the label always names the current mode, so the two texts swap.
    if(arg.equals(markMoves)){
        redJButtonsMoveMark = false;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        rwhatMoves.setText(sectMoves);
        rwhatClickdoes.setText(click2Go+curMarkStg);
    }
    // Matches only while the red row moves sections. Index 0 of tellAbsLoc is the red leaf and
    // element 2 is its z; the int cast truncates, so a z of 4.8 opens section 4.
    if(arg.equals(click2Go+curMarkStg)){
        int rz = (int)(myMark.tellAbsLoc(0)[2]);
        talk("Red leaf of "+curMarkString+" is in section "+rz);
        picJPanel.curStack.showAJFrame(rz);
    }
    // Switches the red row to moving its leaf and offers click-to-move in place of go-to.
    if(arg.equals(sectMoves)){
        redJButtonsMoveMark = true;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        rwhatMoves.setText(markMoves);
        rwhatClickdoes.setText(click2MoveStg+curMarkStg);
    }
    // Sets the flag again even though it is already true, so the panel holds the current flags
    // before the mouse is primed for the red leaf.
    if(arg.equals(click2MoveStg+curMarkStg)){
        redJButtonsMoveMark = true;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        talk("next mouse click moves red leaf of "+curMarkString);
        picJPanel.primeMouseForTask(MOUSE_MOVES_RED_SELECTED_LEAF);
    }

    // The green branches repeat the red ones with leaf index 1 and the trailing-space labels.
    if(arg.equals(markMoves+" ")){
        greenJButtonsMoveMark = false;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        gwhatMoves.setText(sectMoves+" ");
        gwhatClickdoes.setText(click2Go+curMarkStg+" ");
    }
    if(arg.equals(click2Go+curMarkStg+" ")){
        int gz = (int)(myMark.tellAbsLoc(1)[2]);
        talk("Green leaf of "+curMarkString+" is in section "+gz);
        picJPanel.curStack.showAJFrame(gz);
    }
    if(arg.equals(sectMoves+" ")){
        greenJButtonsMoveMark = true;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        gwhatMoves.setText(markMoves+" ");
        gwhatClickdoes.setText(click2MoveStg+curMarkStg+" ");
    }
    if(arg.equals(click2MoveStg+curMarkStg+" ")){
        greenJButtonsMoveMark = true;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        talk("next mouse click moves green leaf of "+curMarkString);
        picJPanel.primeMouseForTask(MOUSE_MOVES_GREEN_SELECTED_LEAF);
    }

    // The blue branches do the same with leaf index 2 and the leading-space labels.
    if(arg.equals(" "+markMoves)){
        blueJButtonsMoveMark = false;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        bwhatMoves.setText(" "+sectMoves);
        bwhatClickdoes.setText(" "+click2Go+curMarkStg);
    }
    if(arg.equals(" "+click2Go+curMarkStg)){
        int bz = (int)(myMark.tellAbsLoc(2)[2]);
        talk("Blue leaf of "+curMarkString+" is in section "+bz);
        picJPanel.curStack.showAJFrame(bz);
    }
    if(arg.equals(" "+sectMoves)){
        blueJButtonsMoveMark = true;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        bwhatMoves.setText(" "+markMoves);
        bwhatClickdoes.setText(" "+click2MoveStg+curMarkStg);
    }
    if(arg.equals(" "+click2MoveStg+curMarkStg)){
        blueJButtonsMoveMark = true;
        picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark, greenJButtonsMoveMark, blueJButtonsMoveMark);
        talk("next mouse click moves blue leaf of "+curMarkString);
        picJPanel.primeMouseForTask(MOUSE_MOVES_BLUE_SELECTED_LEAF);
    }
  }


  //primes the mouse and brings the picture panel to the front
  private void primeMouseForMarkers(int whatTask){
    // Same steps as primeMouseToMoveSectionsAndMarks, including doing nothing when picJPanel is
    // null.
    if(picJPanel != null){
       picJPanel.primeMouseForTask(whatTask);
       picJPanel.parent.show();
       picJPanel.requestFocus();
    }
  }

  /**
   * Messages go to standard output, not to any window.
   */
  static void talk(String stg){System.out.println(stg);}
}
