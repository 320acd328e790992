package cyvitix;

/** placeholder until its issue lands */
abstract class KernelConvolver {

  double[] kpars; short[][] interiorXYoffsets, boundaryOffsets; int nInteriorPoints, nBoundaryPoints; double tiltangle;
  short[][] rotatedInteriorXYoffsets, rotatedBoundaryOffsets;
  KernelConvolver(double[] k) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  public abstract int getAnglemin();
  public abstract int getAnglemax();
  public abstract double getAngleStep();
  public abstract void makeKernel();
  void rotateKernel(double a) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  double[] fullSpinAndExploreCenterConvolution(int x, int y, double r) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  static void setShortRaster(int c, int r, short[] g) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
}
