package cyvitix;

import java.awt.Color;

/**
 * The glow against dye concentration of one curve set, slit and gain: one OnePoint a tube, walked
 * in increasing concentration. Its name starts with the set's prefix symbol; its colour takes the
 * set's hue, brighter for a higher gain.
 */
class GainCurve
{
	int mySlit, myGain, curveSet;
	int clickJMenuId = 0;
	String myName;
	Color myColor;
	float hue;
	java.util.Vector points = new java.util.Vector();
	int nextPoint = 0;

	public GainCurve(int slit, int gainIndex, int curveSet, String prefix, boolean ifRed) {
		mySlit = slit;
		myGain = gainIndex+60;
		this.curveSet = curveSet;
		myName = prefix+"S"+slit+"G"+myGain;
		hue = (ifRed ? 0.f : .33f)+.07f*curveSet;
		myColor = Color.getHSBColor(hue, 1.f-.04f*slit, .45f+.55f*gainIndex/40.f);
	}

	public void addMeasurement(int tube, double conc, int intens, String fileName) {
		OnePoint p = null;
		for (int i=0; i<points.size() && p == null; i++)
			if (((OnePoint) points.get(i)).myTube == tube) p = (OnePoint) points.get(i);
		if (p == null) points.add(p = new OnePoint(tube, this));
		p.addMeasurement(intens, conc, fileName);
	}

	public Color myBrightestColor() { return Color.getHSBColor(hue, 1.f, 1.f); }

	public boolean isValid() {
		for (int i=0; i<points.size(); i++) if (((OnePoint) points.get(i)).isValid()) return true;
		return false;
	}

	/** sorts the points by concentration and starts the walk; false when none is valid */
	public boolean setupFirstConcentration() {
		points.sort((a, b) -> Double.compare(((OnePoint) a).getConcentration(), ((OnePoint) b).getConcentration()));
		nextPoint = 0;
		return isValid();
	}

	/** the next valid point, or null at the end */
	public OnePoint nextConcentration() {
		while (nextPoint < points.size()) {
			OnePoint p = (OnePoint) points.get(nextPoint++);
			if (p.isValid()) return p;
		}
		return null;
	}
}
