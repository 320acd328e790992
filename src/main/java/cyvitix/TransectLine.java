package cyvitix;

/** placeholder until its issue lands */
class TransectLine {

  double transectLength; int width, blur, npixInBlur; double pixelsPerMicrometer;
  boolean blurCoords(int i, int b, int w, int[] xy) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void sepuku() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
}
