package cyvitix;

/** placeholder until its issue lands */
class LeakedLight {

  int status, secnum, raswidth, rasheight, rgbchan, numDeconvolutionIterations, npix; float[] origSect, leaksum;
  double mainParameter, SubfacForSubtractionFraction;
  LeakedLight(int w, int h, int z, int c, double m, float[] raw) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  LeakedLight(String f, double m) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  LeakedLight(int w, int h, int z, int c, double m) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  int age(boolean b) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void resetAge(int a) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void sepuku() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void acceptLeaksum(float[] l, int s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double getSubfacForSubtractionFraction(double f) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double subtractLeakedLightFromSection(double f) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void lowPassFilter(double f) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double[] computeErrorContributionCoeffs(float[] raw) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  int incrementIterationCounter() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void scaleSection(double f) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  byte[] getByteRaster(double s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  byte[] getByteRaster(double s, byte[] raw) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  byte[] getDoubleByteRaster(double s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  boolean writeSectToDisk(String f) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  String statusReport() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void zeroLeaksum() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
}
