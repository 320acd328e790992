package cyvitix;

/** placeholder until its issue lands */
class SwarmOfPoints {

  SwarmOfPoints nextSwarm; int numPoints; int[][] locations; double diameter;
  SwarmOfPoints(short[] s, int c, int r, int sc, int sr, short[] ras) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  void collectConnectedSwarm() { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  int getLocations() { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  SwarmOfPoints dissolve() { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  SwarmOfPoints migrateAndDissolve(short[] r, short[] o) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
}
