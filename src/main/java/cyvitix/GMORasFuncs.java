package cyvitix;

/** placeholder until its issue lands */
class GMORasFuncs {

  static String getBaseFileName(javax.swing.JFrame f, String p) { throw new UnsupportedOperationException("Exports, movie frames, click statistics and the raw .pic splitter"); }
  void writeJpeg(String f, int r, int c, int[] rgb, int q, double z) { throw new UnsupportedOperationException("Exports, movie frames, click statistics and the raw .pic splitter"); }
}
