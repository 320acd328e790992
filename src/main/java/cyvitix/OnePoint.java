/*
 * Collects repeated brightness readings of one tube on a `GainCurve`. It keeps their sum, minimum,
 * maximum, count and the file names, and keeps the concentration from the first reading. The
 * reported reading is their rounded average.
 */
package cyvitix;

class OnePoint {
	int intens = -5;
	int intensMax = -6;
	int intensMin = 256;
	int  nmeasurements = 0;
	int myTube = -7;
	String fileNames = null;
	GainCurve myCurve = null;
	
	public OnePoint(int tube, GainCurve parentCurve) {
		myTube = tube;
		myCurve = parentCurve;
	}
	double myConc;
	public void addMeasurement(int bright, double conc,
						String fileName_) {
		// A negative sum marks "no reading yet". Only the first call sets the concentration; later
		// concentrations are ignored.
		if (intens < 0) {
			intens = bright;
			intensMax = bright;
			intensMin = bright;
			myConc = conc;
			nmeasurements = 1;
			fileNames = fileName_;
		} else {
			intens += bright;
			if (bright > intensMax) intensMax = bright;
			if (bright < intensMin) intensMin = bright;
			nmeasurements++;
			fileNames += "\n" + fileName_;
		}
	}
	public String contents() {
		if (!isValid()) return "No valid measurement";
		return "gain="+myCurve.myGain+
			"  slit="+myCurve.mySlit+
			" tube="+myTube+
			"  conc="+myConc +
			" Imin="+getMin()+
			"  I="+getReading()+
			" Imax="+getMax();
	}
	public boolean isValid() {
		if (intens < 0) return false;
		return true;
	}
	public double getConcentration() {
		return myConc;
	}
	public int    getReading() {
		// Adding 0.499 rounds exact halves down. For example, a sum of 301 over 2 readings gives
		// 150.
		return (int)(0.499 + ((double)intens)/nmeasurements);
	}
	public int    getMax() {
		return intensMax;
	}
	public int    getMin() {
		return intensMin;
	}
}
