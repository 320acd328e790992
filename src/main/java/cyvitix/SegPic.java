package cyvitix;

/** placeholder until its issue lands */
class SegPic {

  int wholeRows, wholeCols, sectionNumber; int[] wholePic;
  int getGlow(int x, int y) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  int getNbhdGlow(int x, int y) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
}
