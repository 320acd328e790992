package cyvitix;

/** placeholder until its issue lands */
class StereoPairCanvas extends java.awt.Canvas {

  boolean ifSwapEyes, dontPaint; int scaledPicWidth, scaledPicHeight; double blendFrac, scaleFactor;
  StereoPairCanvas(StereoPairFrame f, int w, int h, int[] r, int[] m, double b, double s, int sep) { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  void forceRescaleImage() { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  void flipEyes() { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  void sepuku() { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  String scaledPic2jpg(String n) { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
  String scaledLeftPic2jpg(String n) { throw new UnsupportedOperationException("Stereo 3-D reconstruction: projections, stereo pairs, overlays and movies"); }
}
