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

  byte[][][] byteChanStack = null;

  /** the renders hold each channel's sections as bytes, read once, until disposeOfByteChanStack */
  public void initializeByteChanStack() { byteChanStack = new byte[3][NJFrames][]; }

  public void disposeOfByteChanStack() { byteChanStack = null; }

  byte[] chanSection(int c, int z)
  { BioradFile f = chanFile(c);
    if (f == null || z < 0 || z >= NJFrames) return null;
    byte[][][] stack = byteChanStack;
    if (stack == null) return f.readShiftedBioradRaster(z);
    if (stack[c][z] == null)
    { byte[] r = f.readShiftedBioradRaster(z);
      if (r != null) stack[c][z] = r.clone();
    }
    return stack[c][z];
  }

  /** the share of a voxel's light that enters a projection: nonMaskFrac outside a mask in use */
  double maskFactor(int c, int x, int y, int z, double[] nonMaskFrac)
  { Segmenter seg = parent.parent.segmentationJPanel;
    return (seg != null && seg.outsideMask(x, y, z)) ? nonMaskFrac[c] : 1.;
  }

  /**
   * Projects sections from..to of the included channels, front (from) to back, into the columns
   * margin+x+shift of rasters w wide, where shift = (int)(0.49+shiftPerSect*(s-zeroShiftSect)).
   * Each voxel is depth-cued from cueFrom at the from-section to cueTo at the to-section. The maximum
   * projection keeps each channel's brightest voxel; the ray-traced one composites front to back,
   * each voxel adding its light times its opacity (1 - transparency/255 from its channel's LUT)
   * and letting through, for all channels, the product of the transparencies.
   */
  void project(int[] rayRas, int[] maxRas, int w, int margin, double shiftPerSect, int zeroShiftSect, int from, int to,
               int cueFrom, int cueTo, boolean[] inc, int[][] transp, double[] nonMaskFrac)
  { int h = curRows, step = (to >= from) ? 1 : -1;
    double[][] light = new double[3][w*h];
    int[][] max = new int[3][w*h];
    double[] through = new double[w*h];
    boolean[] covered = new boolean[w*h];
    java.util.Arrays.fill(through, 1.);
    for (int s = from; s != to+step; s += step)
    { double cue = (to == from) ? cueFrom : cueFrom+(cueTo-cueFrom)*(s-from)/(double)(to-from);
      int shift = (int)(0.49+shiftPerSect*(s-zeroShiftSect));
      byte[][] ras = new byte[3][];
      int[] wid = new int[3];
      for (int c = 0; c < 3; c++)
        if (inc[c] && (ras[c] = chanSection(c, s)) != null) wid[c] = chanFile(c).width;
      for (int y = 0; y < h; y++)
        for (int x = 0; x < curCols; x++)
        { int col = margin+x+shift;
          if (col < 0 || col >= w) continue;
          int k = y*w+col;
          covered[k] = true;
          double pass = 1.;
          for (int c = 0; c < 3; c++)
          { if (ras[c] == null || x >= wid[c] || y*wid[c]+x >= ras[c].length) continue;
            int v = ras[c][y*wid[c]+x] & 255;
            double glow = v*cue/255.*maskFactor(c, x, y, s, nonMaskFrac);
            if (glow > max[c][k]) max[c][k] = (int) glow;
            double tr = transp[c][v]/255.;
            light[c][k] += through[k]*(1.-tr)*glow;
            pass *= tr;
          }
          through[k] *= pass;
        }
    }
    for (int k = 0; k < w*h; k++)
    { if (!covered[k]) continue;
      int r = 0, m = 0;
      for (int c = 0; c < 3; c++)
      { r = (r << 8) | (int) Math.min(255., light[c][k]+.5);
        m = (m << 8) | Math.min(255, max[c][k]);
      }
      if (rayRas != null) rayRas[k] = r;
      if (maxRas != null) maxRas[k] = m;
    }
  }

  /**
   * The plain overlay of sections from..to, one picture wide: whichBlend 1 the maximum
   * projection, 2 the ray-traced one (transparency 230 at full brightness), 0 the mean of both.
   */
  public void overlaySections(int[] ras, int from, int to, int whichBlend, double rNM, double gNM, double bNM, JTextField report)
  { int[][] transp = new int[3][256];
    for (int c = 0; c < 3; c++) for (int i = 0; i < 256; i++) transp[c][i] = ((255-i)*255+i*230)/255;
    int[] ray = new int[ras.length], max = new int[ras.length];
    boolean[] inc = {brightness[0] > 0., brightness[1] > 0., brightness[2] > 0.};
    project(ray, max, curCols, 0, 0., from, from, to, 255, 255, inc, transp, new double[] {rNM, gNM, bNM});
    for (int k = 0; k < ras.length; k++)
    { if (whichBlend == 1) ras[k] = max[k];
      else if (whichBlend == 2) ras[k] = ray[k];
      else
      { int p = 0;
        for (int sh = 16; sh >= 0; sh -= 8) p |= ((((ray[k] >> sh) & 255)+((max[k] >> sh) & 255))/2) << sh;
        ras[k] = p;
      }
    }
    if (report != null) report.setText("overlay of sections "+from+" to "+to+" done");
  }

  /**
   * One stereo pair, or one movie frame: both eyes of sections from..to, the left image at
   * leftMargin and the right at rightMargin, sheared by the swing plus or minus colShift per
   * section (measured from the from-section, or from the to-section when colShift is negative).
   * Both signs render the cross-eyed halves; the StereoPairCanvas swaps them for a diverged pair.
   */
  public void makeStereoPairOverlay(int[] rayRas, boolean ifRay, int[] maxRas, boolean ifMax, int stereoWidth, int leftMargin, int rightMargin,
      int from, int to, int cueFrom, int cueTo, boolean ifR, boolean ifG, boolean ifB, int[] rT, int[] gT, int[] bT,
      double rNM, double gNM, double bNM, double colShiftPerSect, double swingPerSect, boolean ifMakePair, int tellframe, JTextField report)
  { if (report != null) report.setText(tellframe < 0 ? "rendering the stereo pair" : "rendering movie frame "+tellframe);
    int zeroShiftSect = (colShiftPerSect < 0.) ? to : from;
    double c = Math.abs(colShiftPerSect);
    if (ifRay) java.util.Arrays.fill(rayRas, 0);
    if (ifMax) java.util.Arrays.fill(maxRas, 0);
    boolean[] inc = {ifR, ifG, ifB};
    int[][] transp = {rT, gT, bT};
    double[] nm = {rNM, gNM, bNM};
    project(ifRay ? rayRas : null, ifMax ? maxRas : null, stereoWidth, leftMargin, swingPerSect+c, zeroShiftSect, from, to, cueFrom, cueTo, inc, transp, nm);
    project(ifRay ? rayRas : null, ifMax ? maxRas : null, stereoWidth, rightMargin, swingPerSect-c, zeroShiftSect, from, to, cueFrom, cueTo, inc, transp, nm);
    if (report != null) report.setText(tellframe < 0 ? "stereo pair done" : "movie frame "+tellframe+" done");
  }
}
