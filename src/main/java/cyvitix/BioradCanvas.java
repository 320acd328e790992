package cyvitix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JTextField;

/**
 * The current stack of up to three channel files. It keeps the section on show (curJFrame), the
 * channel shifts, and the merged picture of the current section (curIm, packed RGB, curRows by
 * curCols), which paint2D draws into the ShowPicJPanel's offscreen image.
 */
class BioradCanvas
{
  static int curJFrame = 0;
  int NJFrames = 0;
  int nwide = 0, nhigh = 0;
  int[] Xshifts = {0, 0, 0}, Yshifts = {0, 0, 0}, Zshifts = {0, 0, 0};
  BioradFile redfile, greenfile, bluefile;
  boolean ifred, ifgreen, ifblue;
  String myRedFileName = "", myGreenFileName = "", myBlueFileName = "";
  ShowPicJPanel parent;
  SectionNavigator navigator;
  int sectionType = 0;
  int[] curIm = null;
  int curRows = 0, curCols = 0;
  double[] brightness = {1., 1., 1.};
  boolean ifGray = true;
  int singleChan = -1;
  BufferedImage shownImage = null;

  public BioradCanvas(BioradFile redfile, BioradFile greenfile, BioradFile bluefile,
                      ShowPicJPanel parent, int sectionType, SectionNavigator navigator)
  { this.redfile = redfile; this.greenfile = greenfile; this.bluefile = bluefile;
    this.parent = parent; this.sectionType = sectionType; this.navigator = navigator;
    ifred = (redfile != null); ifgreen = (greenfile != null); ifblue = (bluefile != null);
    if (ifred) myRedFileName = redfile.filename;
    if (ifgreen) myGreenFileName = greenfile.filename;
    if (ifblue) myBlueFileName = bluefile.filename;
    howManySections();
    setImageSize();
    if (curJFrame >= NJFrames) curJFrame = NJFrames-1;
    if (curJFrame < 0) curJFrame = 0;
  }

  BioradFile chanFile(int chan) { return (chan == 0) ? redfile : ((chan == 1) ? greenfile : bluefile); }

  /** the largest section count of the channels */
  public int howManySections()
  { NJFrames = 0;
    for (int c = 0; c < 3; c++)
      if (chanFile(c) != null && chanFile(c).numJFrames > NJFrames) NJFrames = chanFile(c).numJFrames;
    return NJFrames;
  }

  /** the picture is as wide and as tall as the largest channel */
  public void setImageSize()
  { nwide = 0; nhigh = 0;
    for (int c = 0; c < 3; c++)
      if (chanFile(c) != null)
      { if (chanFile(c).width > nwide) nwide = chanFile(c).width;
        if (chanFile(c).height > nhigh) nhigh = chanFile(c).height;
      }
    curCols = nwide; curRows = nhigh;
    curIm = null;
    shownImage = null;
  }

  public void setBrightness(double r, double g, double b, boolean gray, int singleChan)
  { brightness[0] = r; brightness[1] = g; brightness[2] = b;
    ifGray = gray; this.singleChan = singleChan;
    curIm = null;
  }

  /** the next paint composes the section anew */
  public void forceNewDrawing() { curIm = null; }

  public int adjustCacheSize(int cs)
  { int got = 0;
    for (int c = 0; c < 3; c++) if (chanFile(c) != null) got = Math.max(got, chanFile(c).adjustCacheSize(cs));
    return got;
  }

  private int[] chanColors(int chan)
  { if (chan == 0) return parent.getRedsColors();
    if (chan == 1) return parent.getGreensColors();
    return parent.getBluesColors();
  }

  private int[] chanLUT(int chan)
  { if (chan == 0) return parent.getRedsCustLUT();
    if (chan == 1) return parent.getGreensCustLUT();
    return parent.getBluesCustLUT();
  }

  /**
   * Merges the channels of section z into curIm. Each channel shown (positive brightness) adds its
   * pixel, through its custom LUT when colors[3] is 1, times its brightness and the boost of the
   * main window, in its colour; a single channel shown in gray scale adds to all three.
   */
  void composeSection(int z)
  { byte[][] ras = new byte[3][];
    int[] wid = new int[3];
    int[][] col = new int[3][], lut = new int[3][];
    double[] boosts = parent.getBoosts(z);
    double[] fac = new double[3];
    for (int c = 0; c < 3; c++)
    { BioradFile f = chanFile(c);
      if (f == null || brightness[c] <= 0.) continue;
      ras[c] = f.readShiftedBioradRaster(z);
      wid[c] = f.width;
      col[c] = chanColors(c);
      lut[c] = chanLUT(c);
      fac[c] = brightness[c]*boosts[c];
      if (ifGray && singleChan == c) col[c] = new int[] {255, 255, 255, col[c][3]};
    }
    int[] im = new int[curRows*curCols];
    for (int row = 0; row < curRows; row++)
      for (int cl = 0; cl < curCols; cl++)
      { double[] rgb = {0., 0., 0.};
        for (int c = 0; c < 3; c++)
        { if (ras[c] == null || cl >= wid[c]) continue;
          int k = row*wid[c]+cl;
          if (k >= ras[c].length) continue;
          int v = ras[c][k] & 255;
          if (col[c][3] == 1) v = lut[c][v];
          for (int j = 0; j < 3; j++) rgb[j] += fac[c]*v*col[c][j]/255.;
        }
        int pix = 0;
        for (int j = 0; j < 3; j++) pix = (pix << 8) | (int) Math.min(255., rgb[j]+0.4999);
        im[row*curCols+cl] = pix;
      }
    // A section composed on one thread while another moved on is dropped.
    if (z == curJFrame) curIm = im;
  }

  /** draws the section that showAJFrame composed last */
  public void paint2D(Graphics2D g)
  { if (curRows <= 0 || curCols <= 0) return;
    if (curIm == null) composeSection(curJFrame);
    int[] im = curIm;
    if (im == null) return;
    if (shownImage == null) shownImage = new BufferedImage(curCols, curRows, BufferedImage.TYPE_INT_RGB);
    shownImage.setRGB(0, 0, curCols, curRows, im, 0, curCols);
    g.drawImage(shownImage, 0, 0, null);
    if (parent.ifDrawZNumbers)
    { g.setColor(Color.white); g.drawString("z="+curJFrame, 4, 12); }
    parent.picValid();
  }

  /** shows section n, clamped to the stack; a channel's raster comes from its file's cache */
  public void showAJFrame(int n)
  { if (n >= NJFrames) n = NJFrames-1;
    if (n < 0) n = 0;
    curJFrame = n;
    composeSection(n);
    parent.picInvalid();
    parent.repaint();
  }

  public void showFirstJFrame() { showAJFrame(0); }
  public void showLastJFrame() { showAJFrame(NJFrames-1); }
  public void showMiddleJFrame() { showAJFrame(NJFrames/2); }
  public void showNextJFrame() { showAJFrame(curJFrame+1); }
  public void showPreviousJFrame() { showAJFrame(curJFrame-1); }
  public void showJumpJFrame(int jump) { showAJFrame(curJFrame+jump); }

  /** screen coordinates in the picture panel to stack coordinates, in place */
  public void unScaleCoords(double[] xyz)
  { xyz[0] -= parent.parent.xDrawOrg;
    xyz[1] -= parent.parent.yDrawOrg;
  }

  /** the raw pixel of each channel at (x,y) of the section on show; 0 outside a channel */
  public int[] getColors(int x, int y)
  { int[] rgb = {0, 0, 0};
    for (int c = 0; c < 3; c++)
    { BioradFile f = chanFile(c);
      if (f == null || x < 0 || y < 0 || x >= f.width || y >= f.height) continue;
      byte[] ras = f.readShiftedBioradRaster(curJFrame);
      if (ras != null) rgb[c] = ras[y*f.width+x] & 255;
    }
    return rgb;
  }

  /** a copy of the picture as plain RGB, curRows*curCols long */
  public int[] edgeTrim(int[] im)
  { int[] out = new int[curRows*curCols];
    for (int i = 0; i < out.length && i < im.length; i++) out[i] = im[i] & 0xFFFFFF;
    return out;
  }

  public void sepuku()
  { redfile = null; greenfile = null; bluefile = null;
    curIm = null; shownImage = null; parent = null; navigator = null;
  }

  /** asks for a file name; null when cancelled */
  private String askForName(String prompt)
  { return GMORasFuncs.getBaseFileName(new javax.swing.JFrame(), prompt); }

  /** the picture on show, as plain RGB */
  private int[] shownPixels()
  { while (curIm == null) composeSection(curJFrame);
    return edgeTrim(curIm);
  }

  public void writeTiffFile()
  { String name = askForName("name of the TIFF file to write");
    if (name != null) new GMORasFuncs().writeTiff(name, curRows, curCols, shownPixels());
  }

  public void writeGmoRasFile()
  { String name = askForName("name of the GMO raster file to write");
    if (name != null) new GMORasFuncs().writeGmoRas(name, curRows, curCols, shownPixels());
  }

  public void writeJpeg()
  { String name = askForName("name of the JPEG file to write");
    if (name != null) new GMORasFuncs().writeJpeg(name, curRows, curCols, shownPixels(), 100, 1.0);
  }

  public void initializeByteChanStack() { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  public void disposeOfByteChanStack() { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  public void overlaySections(int[] ras, int from, int to, int whichBlend, double rNM, double gNM, double bNM, JTextField report)
  { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  public void makeStereoPairOverlay(int[] rayRas, boolean ifRay, int[] maxRas, boolean ifMax, int stereoWidth, int leftMargin, int rightMargin,
      int from, int to, int cueFrom, int cueTo, boolean ifR, boolean ifG, boolean ifB, int[] rT, int[] gT, int[] bT,
      double rNM, double gNM, double bNM, double colShiftPerSect, double swingPerSect, boolean ifMakePair, int tellframe, JTextField report)
  { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
}
