/*
 * Shows one deconvolved section as a colour image built from byte rasters, with an optional
 * overlay of two intensity histograms. newPic turns the deconvolved raster, and the original
 * raster if one is requested, into packed ARGB ints, fills both 256-bin histograms, gives them one
 * shared vertical scale and builds the image that paint2D draws. Each mouse move reads back the
 * pixel under the cursor and the mean of its 5x5 neighbourhood, and passes both to the owning
 * frame's pixelReport. Painting shows nothing until newPic has filled theIntPic once.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;

class showDeconCanvas extends Canvas
  implements MouseListener, MouseMotionListener {
  /**
   * Owning frame, which receives each pixel report from mouseMoved.
   */
  showDeconJFrame parent = null;
  int mouseStartX, mouseStartY;

  /**
   * Packed ARGB pixels in row-major order, width per row; allocated on the first newPic and reused
   * by later calls.
   */
  int[] theIntPic = null;
  /**
   * Counts per byte value for the original raster (drawn red) and the deconvolved raster (drawn
   * green).
   */
  int[] histogram1 = new int[256];
  int[] histogram2 = new int[256];
  boolean ifPaintHistogram = false;
  /**
   * Vertical pixels per count; newPic replaces both factors.
   */
  double histogram1ScaleFac = 0.1;
  double histogram2ScaleFac = 0.1;

  /**
   * Draws each histogram as a polyline with x equal to the bin value and y measured up from the
   * canvas bottom. Example: height 300, factor 0.1 and count 500 give y = 300 − 50 = 250. Values
   * past the top are clamped to row 0.
   */
  public void paintHistograms(Graphics g) {
    {
    int y;
    int x;
    g.setColor(java.awt.Color.red);
    y = (int)(histogram1ScaleFac * histogram1[0]);
    if ((y = height-y) < 0) y = 0;

    for (x=1; x<256; x++) {
      int yleft = y;
      y = (int)(histogram1ScaleFac * histogram1[x]);
      if ((y = height-y) < 0) y = 0;
      g.drawLine(x-1, yleft, x, y);
    }

    g.setColor(java.awt.Color.green);
    y = (int)(histogram2ScaleFac * histogram2[0]);
    if ((y = height-y) < 0) y = 0;

    for (x=1; x<256; x++) {
      int yleft = y;
      y = (int)(histogram2ScaleFac * histogram2[x]);
      if ((y = height-y) < 0) y = 0;
      g.drawLine(x-1, yleft, x, y);
    }
    }
  }

  /**
   * Finds the tallest bin above the dim tail and returns scaledPeakHeight divided by that bin, so
   * it is drawn exactly that high. Bins are subtracted from npix/4 starting at index 0. Example:
   * npix 400 and bins 60, 30, 20 give dimcount 40, 10, then −10, so tooDim is 3. The extra
   * increment then skips that bin as well, and the search starts at bin 4.
   */
  private double getHistogramScaleFac(int[] hgram, int scaledPeakHeight) {
    // Starting at 1 avoids dividing by zero when every searched bin is empty.
    int maxval = 1;
    int len = hgram.length;
    int tooDim = 0;

    // skip the dimmest quarter of the pixels when looking for the peak
    int dimcount = npix/4;
    while (dimcount > 0 && tooDim < 255) {
      dimcount -= hgram[tooDim];
      tooDim++;
    }
    tooDim++;

    for (int i=tooDim; i<len; i++) {
      if (hgram[i] > maxval) maxval = hgram[i];
    }

    return (double)scaledPeakHeight / (double)maxval;
  }

  /**
   * Drops the pixel buffer, the image and the frame link, and hides the canvas; the frame's sepuku
   * calls this.
   */
  public void sepuku() {
    theIntPic = null;
    deconvolvedImage = null;
    parent = null;
    setVisible(false);
  }


  int width = 0, height = 0;
  int npix;

  /**
   * The size is fixed here, so every later raster must hold at least nrows*ncols bytes.
   */
  public showDeconCanvas(int ncols, int nrows, showDeconJFrame parent) {
    height = nrows;
    width = ncols;
    this.parent = parent;

    npix = nrows*ncols;

    setBackground(java.awt.Color.white);
    setVisible(true);
    addMouseListener(this);
    addMouseMotionListener(this);

  }  //  constructor
  //  =============================================================

  Image deconvolvedImage = null;

  /**
   * Returns the number of deconvolved pixels equal to 255. Colour code 0, 1 or 2 puts the grey
   * value into red, green or blue, code 3 puts it into all three, and any other code puts it into
   * none. The deconvolved value is assigned after the original, so it wins on a shared channel. A
   * negative origSectColor skips the original raster and leaves histogram1 all zero.
   */
  public int newPic(byte[] theDeconRaster, int deconSectionColor,
                    byte[] origRas, int origSectColor) {
    int saturatedPixels = 0;
    int alpha = -16777216; // 255 << 24

    if (theIntPic == null) {
      theIntPic = new int[npix];
    }
    // The histograms accumulate across the loop, so they are cleared on every call.
    for (int i=0; i<256; i++) histogram1[i] = histogram2[i] = 0;
    int red, green, blue;
    for (int i=0; i<npix; i++) {
      // the color each pt. will be painted:
      red = green = blue = 0;

      // count occurances of each pixel value and assign it to the
      // appropriate color (if img colors requested):
      if (origSectColor >= 0) { // original pixel being used for a color
        int pixo;
        // Java bytes are signed; adding 256 maps, for example, −56 to 200.
        if ((pixo=origRas[i]) < 0) pixo+=256;
        histogram1[pixo]++;
        switch(origSectColor) {
          case 0:  red = pixo;                 break;
          case 1:  green = pixo;               break;
          case 2:  blue = pixo;                break;
          case 3:  red = blue = green = pixo;  break;
          default:                             break;
        } //  switch
      } //  if original section color

      // do this for the deconvolved histogram:
      int pixd;
      if ((pixd=theDeconRaster[i]) < 0) pixd+=256;
      histogram2[pixd]++;
      if (pixd == 255) saturatedPixels++;

      // assign the gray value of the deconvolved section as red, green
      // or blue (if requested); the histogram is always filled in.
      switch(deconSectionColor) {
        case 0:  red = pixd;                  break;
        case 1:  green = pixd;                break;
        case 2:  blue = pixd;                 break;
        case 3:  red = blue = green = pixd;   break;
        default:                              break;
      } //  switch

      // Example: red 200, green 0, blue 10 pack to 0xFFC8000A.
      theIntPic[i] = alpha | (red<<16) | (green<<8) | blue;
    }  //  for each pixel

    setSize(width, height);

    // normalize and record scaling factors for the histograms:
    histogram1ScaleFac = getHistogramScaleFac(histogram1, height-50);
    // Each factor targets a peak 50 pixels below the top. The larger factor, which comes from the
    // smaller peak, is then kept for both, so the curves share one scale and the other curve may
    // clamp at the top.
    histogram2ScaleFac = getHistogramScaleFac(histogram2, height-50);
    // give them the same scalings:
    if (histogram1ScaleFac < histogram2ScaleFac)
      histogram1ScaleFac = histogram2ScaleFac;
    else
      histogram2ScaleFac = histogram1ScaleFac;

    // A fresh image is built on every call from the reused buffer.
    deconvolvedImage = createImage(new MemoryImageSource(width, height,
          java.awt.image.ColorModel.getRGBdefault(), theIntPic, 0, width));
    setVisible(true);
    repaint();
    return saturatedPixels;
  }  // newPic


  /**
   * Overriding update as well skips AWT's default background clear before painting.
   */
  public void paint(Graphics g) { paint2D((Graphics2D)g); }
  public void update(Graphics g) { paint2D((Graphics2D)g); }
  public void update2D(Graphics2D g) {paint2D(g); }

  public void paint2D(Graphics2D g) {

    if (theIntPic == null) {
      return;
    }
    // Rebuilds the image lazily if it is missing.
    if (deconvolvedImage == null) {
      deconvolvedImage = createImage(new MemoryImageSource(width, height,
            java.awt.image.ColorModel.getRGBdefault(), theIntPic, 0, width));
    }
    try {
      g.drawImage(deconvolvedImage, 0,0, width, height, this);
    } catch (Exception e) {
      System.out.println("Error painting bestPic panel: " +e.toString());
    }
    if (ifPaintHistogram) paintHistograms(g);
  }

  static void talk(String stg) { System.out.println(stg); }

  public void update(Graphics2D g) {
    paint(g);
 } // update

  /**
   * Returns red, green, blue and the largest of the three at (x, y). Example: 0xFF1E5A0A gives
   * {30, 90, 10, 90}. Off-canvas points, or a call before any picture exists, give all zeros.
   */
  private int[] getGlow(int x, int y) {
    int glo[] = new int[4];
    if (theIntPic == null || x < 0 || x >= width || y < 0 || y >= height) return glo;
    int offset = y*width + x;
    int pix = theIntPic[offset];
    glo[0] = (pix & 0x00FF0000) >> 16;
    glo[1] = (pix & 0x0000FF00) >> 8;
    glo[2] = (pix & 0x000000FF);
    glo[3] = glo[0];
    if (glo[3] < glo[1]) glo[3] = glo[1];
    if (glo[3] < glo[2]) glo[3] = glo[2];

    return glo;
  }  //  getGlow

  /**
   * Averages getGlow over the 5x5 square centred on (x, y), using only in-bounds pixels, so a
   * corner divides by 9. Integer division truncates. An off-canvas centre returns zeros before any
   * division, so npx is at least 1.
   */
  private int[] getNbhdGlow(int x, int y) {
    int nbhdGlow[] = new int[4];
    if (x < 0 || x >= width || y < 0 || y >= height) return nbhdGlow;
    int npx = 0;
    for (int i=-2; i<3; i++) {
      int yi;
      if ((yi=y+i) < 0 || yi >= height) continue;
      for (int j=-2; j<3; j++) {
        int xj;
        if ((xj=x+j) < 0 || xj >= width) continue;
        int[] glo = getGlow(xj, yi);
        npx++;
        for (int k=0; k<4; k++) nbhdGlow[k] += glo[k];
      } // for j
    } // for i

    for (int k=0; k<4; k++) nbhdGlow[k] /= npx;
    return nbhdGlow;
  } // getNbhdGlow

  public void mouseMoved(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();

    int[] bri = getGlow(x, y);
    int[] avg = getNbhdGlow(x, y);
    parent.pixelReport(x, y, bri, avg);
  }

  public void mouseDragged(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) { }

  public void mouseReleased(MouseEvent event) {
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {}
  public void mouseExited (MouseEvent event) {}

} // showDeconCanvas
