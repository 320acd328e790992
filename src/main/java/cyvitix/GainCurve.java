package cyvitix;

/** placeholder until its issue lands */
class GainCurve {

  int clickJMenuId, myGain, mySlit; String myName; java.awt.Color myColor;
  GainCurve(int s, int g, int cs, String p, boolean r) { throw new UnsupportedOperationException("Gain curves from calibration slides, and the gain-curve and bleach corrections of a channel"); }
  void addMeasurement(int t, double c, int i, String f) { throw new UnsupportedOperationException("Gain curves from calibration slides, and the gain-curve and bleach corrections of a channel"); }
  java.awt.Color myBrightestColor() { throw new UnsupportedOperationException("Gain curves from calibration slides, and the gain-curve and bleach corrections of a channel"); }
  boolean setupFirstConcentration() { throw new UnsupportedOperationException("Gain curves from calibration slides, and the gain-curve and bleach corrections of a channel"); }
  OnePoint nextConcentration() { throw new UnsupportedOperationException("Gain curves from calibration slides, and the gain-curve and bleach corrections of a channel"); }
  boolean isValid() { throw new UnsupportedOperationException("Gain curves from calibration slides, and the gain-curve and bleach corrections of a channel"); }
}
