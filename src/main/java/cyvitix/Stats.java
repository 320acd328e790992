package cyvitix;

/** placeholder until its issue lands */
class Stats extends javax.swing.JFrame {

  ShowPicJPanel picJPanel; HistogramBox myBox; int Rthresh, Gthresh, Bthresh; boolean ifReallyMakeHistogram;
  boolean ifBoxIsVisible, ifInnerBoxValid, ifTransectLineVisible; int tranwidth, tranblur; double enlargeRatio, shrinkRatio;
  Stats(ShowPicJPanel p) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void webCacheLevel(int l) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void adoptNewHistogram(Histogram h, boolean b) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void moveBoxCenter(double[] xyz, int mode) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void moveVertex(double[] xyz, int mode) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void computeArea() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void primeMouseToDragPolygonVertex() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public boolean nextVertexOfPolygon(double[] xyz, int mode) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  public void draw(java.awt.Graphics g, int x, int y) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
}
