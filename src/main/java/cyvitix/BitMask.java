package cyvitix;

/** placeholder until its issue lands */
class BitMask {

  int NCOLS, NROWS, NSECTS, nbytes; byte[] bytes; boolean[] toDoXYsects, toDoXZsects, toDoZYsects;
  int tellHowManyRemainToDo(int k) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
}
