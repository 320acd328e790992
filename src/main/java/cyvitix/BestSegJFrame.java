package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A frame with a row of pixel-report fields above the segmentation canvas.
 */
class BestSegJFrame extends JFrame implements ChangeListener, WindowListener {
  /**
   * The Canvas to draw in
   */
  BestSegCanvas canvas = null;

  Segmenter parent;

  int mouseStartX, mouseStartY;

  int sectionNumber;


  JTextField Xtext, Ytext, Ztext, BrightText, AvgGlowText;


  // window events; closing the window keeps it visible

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
   * Closing only prints a pointer to the Quit menu item and calls setVisible(true).
   */
  public void windowClosing(WindowEvent event) {
    talk("Exit via 'Quit' option in 'file' menu");

    setVisible(true);
  }

  public void stateChanged(ChangeEvent e) {
    talk("window state changed: " + e);
  }

  public void windowClosed(WindowEvent event) {
    talk("Exit via 'Quit' option in 'file' menu");
    setVisible(true);
  }

  // manual destructor

  public void sepuku() {
    // The canvas releases its references before the frame is disposed.
    if (canvas != null)
      canvas.sepuku();

    canvas = null;
    parent = null;
    setVisible(false);
    this.dispose();
  }

  public void pixelReport(int x, int y, int bri, int avg) {
    Xtext.setText(" X = " + x);
    Ytext.setText(" Y = " + y);
    Ztext.setText("section " + sectionNumber);
    BrightText.setText("pointGlow=" + bri);
    AvgGlowText.setText("averageGlow=" + avg);
  }

  int myWidth = 10, myHeight = 10;

  /**
   * Compares against the picture size recorded at construction.
   */
  public boolean confirmSize(int theWidth, int theHeight) {
    if (myWidth == theWidth && myHeight == theHeight)
      return true;
    else
      return false;
  }

  /**
   * BestSegJFrame constructor
   * 
   * @param stampWidth
   *          the stamp box width
   * @param stampHeight
   *          the stamp box height
   * @param stampXorig
   *          source image upper left corner of stamp x
   * @param stampYorig
   *          source image upper left corner of stamp y
   * @param bestPic
   *          the picture to display
   * @param parent
   *          the Segmenter object
   */
  public BestSegJFrame(int stampWidth, int stampHeight, int stampXorig, int stampYorig,
                       SegPic bestPic, Segmenter parent) {
    super("bestYet segmentation (" + bestPic.wholeCols + "x" + bestPic.wholeRows +
          "). Mouse click relocates stamp window.");
    this.parent = parent;

    setBackground(Color.white);
    getContentPane().setLayout(new BorderLayout());

    canvas = new BestSegCanvas(stampWidth, stampHeight, stampXorig, stampYorig, bestPic, this);

    // The extra 20 rows leave room for the report row above the picture.
    setSize(bestPic.wholeCols, bestPic.wholeRows + 20);
    myWidth = bestPic.wholeCols;
    myHeight = bestPic.wholeRows;

    sectionNumber = bestPic.sectionNumber;

    WidgetMaker wmk = new WidgetMaker(this);
    Xtext = wmk.makeAJTextField("0", 12, Color.yellow);
    Ytext = wmk.makeAJTextField("0", 12, Color.yellow);
    Ztext = wmk.makeAJTextField("0", 12, Color.yellow);
    AvgGlowText = wmk.makeAJTextField("0", 12, Color.yellow);
    BrightText = wmk.makeAJTextField("0", 12, Color.yellow);
    Ztext.setText("section " + sectionNumber);

    JPanel pixReport = new JPanel();
    pixReport.setLayout(new GridLayout(1, 0));

    pixReport.add(Ztext);
    pixReport.add(Xtext);
    pixReport.add(Ytext);
    pixReport.add(BrightText);
    pixReport.add(AvgGlowText);

    // BorderLayout string constraints place the canvas in the center and the report row on top.
    getContentPane().add("Center", canvas);
    getContentPane().add("North", pixReport);

    setVisible(true);
    // closing keeps the window, as windowClosing says
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);
    repaint();

  }

  /**
   * Changes the stamp box size, keeping its center.
   * 
   * @param newStampWidth
   *          in pixels
   * @param newStampHeight
   *          in pixels
   */
  public void changeStampSizes(int newStampWidth, int newStampHeight) {
    if (canvas != null)
      canvas.changeStampSizes(newStampWidth, newStampHeight);
  }

  static void talk(String stg) { System.out.println(stg); }


  /**
   * Shows a new best segmentation picture and its section number.
   */
  public void newBestPic(SegPic theBestPic) {

    // theBestPic must not be null here, although the canvas method returns quietly on null.
    setVisible(true);
    sectionNumber = theBestPic.sectionNumber;
    Ztext.setText("section " + sectionNumber);
    canvas.newBestPic(theBestPic);
  }

  public void paint(Graphics g) {
    paint2D((Graphics2D)g);
  }

  public void update(Graphics g) {
    paint2D((Graphics2D)g);
  }

  public void update2D(Graphics2D g) {
    paint2D(g);
  }

  /**
   * The frame paints its own parts, the report row among them; the canvas paints itself in its
   * place below that row.
   */
  public void paint2D(Graphics2D g) {
    super.paint(g);
  }
}
