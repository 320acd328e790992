package cyvitix;

/** placeholder until its issue lands */
class Parabola3d {

  double width;
  boolean parabolaQ(SwarmOfPoints s, int t, double l) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  int paintOnOutRas(short[] o, int c, int r, short[] ras) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
}
