package cyvitix;

/** placeholder until its issue lands */
class Segmenter extends javax.swing.JFrame {

  ShowPicJPanel parent;
  Segmenter(ShowPicJPanel p) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  void newStampLocation(int x, int y) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  void archiveSegmentationData(ArchiveMarks a, boolean w) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
  void PutDataThroughFilterChain(boolean b) { throw new UnsupportedOperationException("Segmentation: the filter tower, the best-segmentation view, the mask and segmented 3-D reconstructions"); }
}
