package cyvitix;

/** placeholder until its issue lands */
class ConvolverInterface {

  ConvolverInterface(LightSuckerClientInterface l, String id) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  PSFdata getPSFData() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void sepuku() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  boolean isGameOver() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  int[] getAssignedSectionsToDeconvolve() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void report1(String s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void DSDreport(String s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  int getSectsInStack() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double getNoGlow() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  int getNiceSleep() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  boolean ifPaused() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  int[] getSectionParams(int s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  double getMainParameter() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  float[] copyOrigSect(int s, int n) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  float[] copyLeaksum(int s, int n) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void recordLightLeakedFromSection(int s, float[] l, int st) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
}
