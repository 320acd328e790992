package cyvitix;

/** placeholder until its issue lands */
class DeconvolverPSF {

  int nSectsUp, nSectsDown;
  DeconvolverPSF(double[][] p, int nr, int np, int c, double a, double b, double d, double e) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void fillRasters(double dxy, double dz) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  boolean ifUsingConesUpsideDown() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  boolean flipPSFCones() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  byte[] getBlursRaster(int w, int h) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  byte[] getGridRaster(int w, int h) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  PSFdata copyData() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
}
