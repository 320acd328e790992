package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Shows the best segmentation with a cyan stamp box. A click moves the box, and its new origin is
 * reported to the segmenter only when the mouse leaves the canvas.
 */
class BestSegCanvas extends Canvas implements MouseListener, MouseMotionListener {
  BestSegJFrame parent = null;

  int mouseStartX, mouseStartY;

  int stampXorg = -1, stampYorg = -1; // uninitialized

  SegPic bestPic = null; // image to display

  int width = 0, height = 0;

  // stamp windows may be non-square
  int stampWidth = 0, stampHeight = 0;

  int stampXorig = 0, stampYorig = 0; // stamp window upr left (0,0)

  /**
   * Starting at -1 means the first mouse exit always reports.
   */
  int oldStampXorig = -1, oldStampYorig = -1; // for mouse-sensitive

  Image bestImage = null; // for modifiable image of swarm

  int[] grayRawDat = null; // for translating to display

  /**
   * Drops the picture and parent references and hides the canvas.
   */
  public void sepuku() {
    bestPic = null;
    grayRawDat = null;
    bestImage = null;
    parent = null;
    setVisible(false);
  }

  /**
   * BestSegCanvas constructor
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
   *          the BestSegJFrame holding this canvas
   */
  public BestSegCanvas(int stampWidth, int stampHeight, int stampXorig, int stampYorig,
                       SegPic bestPic, BestSegJFrame parent) {

    // "this" is the canvas

    this.stampWidth = stampWidth;
    this.stampHeight = stampHeight;
    this.stampXorig = stampXorig;
    this.stampYorig = stampYorig;

    // width and height must be set before relocateStampBox, which clamps against them.
    height = bestPic.wholeRows;
    width = bestPic.wholeCols;

    // parent must be set before newBestPic, which reads through parent.parent.parent.
    this.parent = parent; // save this for user event reporting

    relocateStampBox(stampXorig + stampWidth / 2, stampYorig + stampHeight / 2);

    setBackground(Color.white);
    setVisible(true);

    addMouseListener(this);
    addMouseMotionListener(this);

    newBestPic(bestPic);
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
    // get stamp center location
    int stampX = stampXorig + stampWidth / 2, stampY = stampYorig + stampHeight / 2;

    // The center was computed from the old sizes, so the box grows or shrinks about the same
    // point.
    stampHeight = newStampHeight;
    stampWidth = newStampWidth;
    relocateStampBox(stampX, stampY);
  }

  /**
   * If the user clicks the mouse in the stamp canvas, specify stamp location
   * 
   * @param x
   *          the x coord of the stamp box center
   * @param y
   *          the y coord of the stamp box center
   */
  public void relocateStampBox(int x, int y) {
    // Converts a center into an upper-left origin, e.g. stampWidth 64 and x 100 give 68.
    x -= stampWidth / 2;
    y -= stampHeight / 2;

    stampXorig = x;
    if (x < 0)
      stampXorig = 0;

    // With width 512 and stampWidth 64 the largest origin is 447. The lower clamp runs first, so a
    // box wider than the image ends with a negative origin.
    if (stampXorig >= width - stampWidth)
      stampXorig = width - stampWidth - 1;

    stampYorig = y;
    if (y < 0)
      stampYorig = 0;

    if (stampYorig >= height - stampHeight)
      stampYorig = height - stampHeight - 1;
    // the new stamp location is passed on only when the mouse exits
    repaint();
  }

  /**
   * Displays a new best segmentation picture.
   */
  public void newBestPic(SegPic theBestPic) {

    bestPic = theBestPic;
    if (bestPic == null)
      return;

    // The canvas is resized only when the picture's dimensions differ or grayRawDat is null.
    if (height != bestPic.wholeRows || width != bestPic.wholeCols
        || grayRawDat == null) {
      width = bestPic.wholeCols;
      height = bestPic.wholeRows;

      setSize(width, height);
    }

    // build the display image from the picture's pixels
    bestImage = this.createImage(new MemoryImageSource(width, height,
                                                       ColorModel.getRGBdefault(),
                                                       bestPic.wholePic, 0, width));
    setVisible(true);
    repaint();
  }

  public void paint(Graphics g) {
    paint2D((Graphics2D)g);
  }

  /**
   * AWT's default update clears the background before painting. This override paints directly.
   */
  public void update(Graphics g) {
    paint2D((Graphics2D)g);
  }

  public void update2D(Graphics2D g) {
    paint2D(g);
  }

  public void paint2D(Graphics2D g) {
    if (bestPic == null)
      return;

    // make sure source image has been created - may not happen until painting

    if (bestImage == null)
      bestImage = this.createImage(new MemoryImageSource(width, height,
                                                         ColorModel.getRGBdefault(),
                                                         bestPic.wholePic, 0, width));

    // A drawing failure is printed, and the stamp box is still drawn afterward.
    try {
      // paint the image to the background first
      g.drawImage(bestImage, 0, 0, width, height, this); // paints image

    } catch (Exception e) {
      System.out.println("Error painting bestPic panel: " + e.toString());
    }

    // draw the stamp box

    drawTheStampBox(g);

  }


  static void talk(String stg) { System.out.println(stg); }


  public void drawTheStampBox(Graphics g) {
    int drawAtX, drawAtY;

    g.setColor(Color.cyan);

    drawAtX = stampXorig;
    drawAtY = stampYorig;

    // drawRect covers stampWidth + 1 by stampHeight + 1 pixels.
    g.drawRect(drawAtX, drawAtY, stampWidth, stampHeight);

  }

  // MouseMotionListener implementations:

  public void mouseMoved(MouseEvent event) {
    int x, y, bri, avg;
    x = event.getX();
    y = event.getY();
    // Glow at the cursor and its neighborhood average go to the frame's text fields.
    bri = bestPic.getGlow(x, y);
    avg = bestPic.getNbhdGlow(x, y);
    parent.pixelReport(x, y, bri, avg);
  }

  public void mouseDragged(MouseEvent event) {
  }

  // MouseListener implementations

  public void mousePressed(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

  public void mouseClicked(MouseEvent event) {
    int x, y;
    x = event.getX();
    y = event.getY();

    // The click point becomes the box center, clamped to the image.
    relocateStampBox(x, y); // new stamp location is some x,y constraint
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
    // tell the segmenter if the stamp box has moved
    if ((this.stampXorig != this.oldStampXorig)
        || (this.stampYorig != this.oldStampYorig)) {
      // The reported origin is remembered so that an unmoved box is not reported again.
      oldStampXorig = stampXorig;
      oldStampYorig = stampYorig;
      parent.parent.newStampLocation(stampXorig, stampYorig);
    }
  }

}
