package cyvitix;

/** placeholder until its issue lands */
class DeconvolutionStatusDisplay extends javax.swing.JFrame {

  DeconvolutionStatusDisplay(String t, String m) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  DeconvolutionStatusDisplay(String t, String m, DeconvolutionStatusDisplay p) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  boolean report(String t, String m) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void sepuku() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double secsSinceLastReport(String t) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void killOff(String t) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
}
