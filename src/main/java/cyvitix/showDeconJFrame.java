/*
 * Window that holds one showDeconCanvas above a row of report fields for one section's
 * deconvolution. The owner calls newPic for each section; newPic retitles the window, updates the
 * section label and forwards the rasters to the canvas. The canvas calls pixelReport on every
 * mouse move to fill in the X, Y, point RGB and neighbourhood RGB fields. Any action event
 * reaching this listener toggles the histogram overlay. sepuku tears down the canvas first, then
 * the window.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class showDeconJFrame extends JFrame
  implements ActionListener {
  showDeconCanvas canvas = null;
  Deconvolver parent;
  int mouseStartX, mouseStartY;
  int sectionNumber;
  JTextField Xtext, Ytext;
  JButton Ztext;
  /**
   * Point RGB in slots 0–2 and neighbourhood RGB in slots 3–5, filled in that order by
   * pixelReport.
   */
  JTextField[] brights = new JTextField[6];

  /**
   * Canvas dimensions checked by confirmSize; they stay 10 until the constructor sets them.
   */
  int myWidth = 10, myHeight = 10;

  public void sepuku() {
    if (canvas != null) canvas.sepuku();
    canvas = null;
    parent = null;
    setVisible(false);
    dispose();
  }

  public void actionPerformed(ActionEvent event) {
    // Flips the overlay flag and repaints so the change shows at once.
    canvas.ifPaintHistogram = !canvas.ifPaintHistogram;
    canvas.repaint();
  }

  public void pixelReport(int x, int y, int[] bri, int[] avg) {
    Xtext.setText( " X = "+x );
    Ytext.setText( " Y = "+y );
    Ztext.setText( "section "+sectionNumber );
    brights[0].setText("pt= ("+bri[0]+",");
    brights[1].setText("   "+bri[1]+",");
    brights[2].setText(bri[2]+") RGB");
    brights[3].setText("avg=("+avg[0]+",");
    brights[4].setText("   "+avg[1]+",");
    brights[5].setText(avg[2]+") RGB");
  }

  /**
   * True only when the requested size equals the size the canvas was built with, which cannot
   * change afterwards.
   */
  public boolean confirmSize(int theWidth, int theHeight) {
    if (myWidth == theWidth && myHeight == theHeight) return true;
    return false;
  }

  public showDeconJFrame(int ncols, int nrows, int secnum, Deconvolver parent) {
    super("current deconvolution of section "+secnum);
    this.parent = parent;
    setBackground(java.awt.Color.white);
    getContentPane().setLayout(new BorderLayout());


    canvas = new showDeconCanvas(ncols, nrows, this);
    setSize( ncols, nrows+20);
    myWidth = ncols;
    myHeight = nrows;
    this.sectionNumber = secnum;

    // make the pixel report fields:
    WidgetMaker wmk = new WidgetMaker(this);
    Xtext=wmk.makeAJTextField("0", 12, java.awt.Color.yellow);
    Ytext=wmk.makeAJTextField("0", 12, java.awt.Color.yellow);
    Ztext=wmk.makeAJButton("0", java.awt.Color.yellow);
    Ztext.setText("section "+this.sectionNumber);
    JPanel pixReport = new JPanel();
    // One row of nine cells: the section button, X, Y and the six brightness fields.
    pixReport.setLayout(new GridLayout(1,9));
    pixReport.add(Ztext);
    pixReport.add(Xtext);
    pixReport.add(Ytext);
    for (int i=0; i<6; i++) {
      brights[i] = wmk.makeAJTextField("0", 10, java.awt.Color.yellow);
      pixReport.add( brights[i] );
    }  

    // The canvas takes the centre and the report row sits at the top.
    getContentPane().add("Center", canvas);
    getContentPane().add("North", pixReport);
    setVisible(true);
    repaint();
  } //  constructor
  //  =============================================================


  static void talk(String stg) { System.out.println(stg); }

/**
 * Returns the canvas's count of saturated pixels for this section.
 */
public int newPic(int secnum, byte[] theDeconRaster, int deconSectionColor,
                    byte[] origRas, int origSectColor) {
  setTitle("current deconvolution of section "+secnum);
  setVisible(true);
  sectionNumber = secnum;
  Ztext.setText("section "+this.sectionNumber);
  return canvas.newPic(theDeconRaster, deconSectionColor,
                        origRas, origSectColor);
}

  public void paint(Graphics g) { paint2D((Graphics2D)g); }
  public void update(Graphics g) { paint2D((Graphics2D)g); }
  public void update2D(Graphics2D g) {paint2D(g); }

  // the frame paints its own parts, the report row among them; the canvas paints itself in its place
  public void paint2D(Graphics2D g) { super.paint(g); }

} // showDeconJFrame
