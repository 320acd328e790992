package cyvitix;

/** placeholder until its issue lands */
class PointSpreadCanvasFrame {

  PointSpreadCanvasFrame(writePointSpreadFile w) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void sepuku() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void newSlate(double[][] p, int nr, int np) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void showYourself(boolean b) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double getCurrentZheight() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void repaint() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
}
