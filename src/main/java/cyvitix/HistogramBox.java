package cyvitix;

/** placeholder until its issue lands */
class HistogramBox {

  ShowPicJPanel picJPanel; TransectLine myTransect; int numLowPassIterations; boolean ifCoreBoxesWander, ifMonochrome; int NPixInHistobox;
  HistogramBox(ShowPicJPanel p, Stats s) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void transferDataTo(HistogramBox b) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  int resetVoxPointers() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void resetVoxCycle() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  boolean voxCycle(int[] xy) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void setSection(int z) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void setColors(boolean m) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void upDateRGBdims() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void writeToDisk(ArchiveMarks a) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void readFromDisk(ArchiveMarks a) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void writeCoreBoxToDisk(ArchiveMarks a) { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
  void sepuku() { throw new UnsupportedOperationException("Statistics panel and histograms: boxes, polygons, transects, the plot kinds, settings file and z-core profile file"); }
}
