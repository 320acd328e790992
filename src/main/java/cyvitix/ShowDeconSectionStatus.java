package cyvitix;

/** placeholder until its issue lands */
class ShowDeconSectionStatus {

  ShowDeconSectionStatus(int n) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void sepuku() { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void showHeadline(String s) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
  void report(String s, int a, int b, int[] c) { throw new UnsupportedOperationException("Point-spread function and deconvolution"); }
}
