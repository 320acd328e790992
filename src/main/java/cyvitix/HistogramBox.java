package cyvitix;

import java.awt.Polygon;

/**
 * The region a statistic is taken over: the polygon when it has three vertices or more, else the
 * outer box; less the inner box while that is valid. It also holds the transect line. A core box
 * that wanders follows the centres the user gave it on some sections, straight from one to the
 * next. resetVoxPointers lists the (x,y) inside, and resetVoxCycle/voxCycle step through them.
 */
class HistogramBox
{
	ShowPicJPanel picJPanel;
	Stats statsJPanel;
	double[] box = {100, 100, 20, 20};		// centre x, y and half width, half height
	double[] innerBox = {100, 100, 8, 8};
	boolean ifInnerBoxValid = false;
	java.util.Vector polygon = new java.util.Vector();	// double[2] vertices
	TransectLine myTransect = new TransectLine(60, 100, 140, 100);
	boolean ifCoreBoxesWander = false;
	java.util.TreeMap wanderCentres = new java.util.TreeMap();	// section -> double[2] box centre
	int numLowPassIterations = 0;
	boolean ifMonochrome = false;
	int NPixInHistobox = 0;
	int[] vox = new int[0];
	int voxAt = 0;

	HistogramBox(ShowPicJPanel picJPanel, Stats statsJPanel) {
		this.picJPanel = picJPanel;
		this.statsJPanel = statsJPanel;
	}

	void transferDataTo(HistogramBox to) {
		to.box = box.clone();
		to.innerBox = innerBox.clone();
		to.ifInnerBoxValid = ifInnerBoxValid;
		to.polygon = new java.util.Vector();
		for (int i=0; i<polygon.size(); i++) to.polygon.add(((double[]) polygon.get(i)).clone());
		to.myTransect = myTransect.copy();
		to.ifCoreBoxesWander = ifCoreBoxesWander;
		to.wanderCentres = new java.util.TreeMap(wanderCentres);
		to.numLowPassIterations = numLowPassIterations;
		to.ifMonochrome = ifMonochrome;
	}

	boolean inside(int x, int y, Polygon poly) {
		boolean in = (poly != null) ? poly.contains(x+.5, y+.5)
			: Math.abs(x-box[0]) <= box[2] && Math.abs(y-box[1]) <= box[3];
		if (in && ifInnerBoxValid && Math.abs(x-innerBox[0]) <= innerBox[2] && Math.abs(y-innerBox[1]) <= innerBox[3]) in = false;
		return in;
	}

	/** lists the pixels inside and returns their number */
	int resetVoxPointers() {
		Polygon poly = null;
		if (polygon.size() >= 3) {
			poly = new Polygon();
			for (int i=0; i<polygon.size(); i++) { double[] v = (double[]) polygon.get(i); poly.addPoint((int) Math.round(v[0]), (int) Math.round(v[1])); }
		}
		int[] list = new int[ShowPicJPanel.fullWidth*ShowPicJPanel.fullHeight];
		int n = 0;
		for (int y=0; y<ShowPicJPanel.fullHeight; y++)
			for (int x=0; x<ShowPicJPanel.fullWidth; x++)
				if (inside(x, y, poly)) list[n++] = y*ShowPicJPanel.fullWidth+x;
		vox = java.util.Arrays.copyOf(list, n);
		NPixInHistobox = n;
		voxAt = 0;
		return n;
	}

	void resetVoxCycle() { voxAt = 0; }

	boolean voxCycle(int[] xy) {
		if (voxAt >= vox.length) return false;
		xy[0] = vox[voxAt]%ShowPicJPanel.fullWidth;
		xy[1] = vox[voxAt]/ShowPicJPanel.fullWidth;
		voxAt++;
		return true;
	}

	/** moves the whole region to the box centre that section z takes while the box wanders */
	void setSection(int z) {
		if (!ifCoreBoxesWander || wanderCentres.isEmpty()) return;
		Integer key = Integer.valueOf(z);
		Object lo = wanderCentres.floorKey(key), hi = wanderCentres.ceilingKey(key);
		double[] c;
		if (lo == null) c = (double[]) wanderCentres.get(hi);
		else if (hi == null || lo.equals(hi)) c = (double[]) wanderCentres.get(lo);
		else {
			double[] a = (double[]) wanderCentres.get(lo), b = (double[]) wanderCentres.get(hi);
			double f = (z-((Integer) lo).intValue())/(double)(((Integer) hi).intValue()-((Integer) lo).intValue());
			c = new double[] {a[0]+f*(b[0]-a[0]), a[1]+f*(b[1]-a[1])};
		}
		shift(c[0]-box[0], c[1]-box[1]);
	}

	/** moves box, inner box and polygon together */
	void shift(double dx, double dy) {
		box[0] += dx; box[1] += dy;
		innerBox[0] += dx; innerBox[1] += dy;
		for (int i=0; i<polygon.size(); i++) { double[] v = (double[]) polygon.get(i); v[0] += dx; v[1] += dy; }
	}

	void setColors(boolean monochrome) { ifMonochrome = monochrome; }

	/** takes the region of the Stats panel afresh */
	void upDateRGBdims() {
		statsJPanel.myBox.transferDataTo(this);
		resetVoxPointers();
	}

	/** its block in a settings file, read back in the same order */
	void writeToDisk(ArchiveMarks am) {
		for (int i=0; i<4; i++) am.writeNum(box[i], " = box["+i+"] (centre x, y, half width, half height)");
		for (int i=0; i<4; i++) am.writeNum(innerBox[i], " = innerBox["+i+"]");
		am.writeNum(ifInnerBoxValid, " = ifInnerBoxValid");
		am.writeNum(ifCoreBoxesWander, " = ifCoreBoxesWander");
		am.writeNum(numLowPassIterations, " = numLowPassIterations");
		am.writeNum(polygon.size(), " = number of polygon vertices");
		for (int i=0; i<polygon.size(); i++) {
			double[] v = (double[]) polygon.get(i);
			am.writeNum(v[0], " = x of vertex "+i); am.writeNum(v[1], " = y of vertex "+i);
		}
		TransectLine t = myTransect;
		double[] tr = {t.x0, t.y0, t.x1, t.y1, t.width, t.blur, t.pixelsPerMicrometer};
		for (int i=0; i<tr.length; i++) am.writeNum(tr[i], " = transect x0, y0, x1, y1, width, blur, pixels per micrometre ["+i+"]");
		am.writeNum(wanderCentres.size(), " = number of wandering box centres");
		java.util.Iterator it = wanderCentres.keySet().iterator();
		while (it.hasNext()) {
			Object z = it.next();
			double[] c = (double[]) wanderCentres.get(z);
			am.writeNum(((Integer) z).intValue(), " = section"); am.writeNum(c[0], " = centre x"); am.writeNum(c[1], " = centre y");
		}
	}

	void readFromDisk(ArchiveMarks am) {
		double bad = 0.;
		for (int i=0; i<4; i++) box[i] = am.getNextFileDouble(box[i]);
		for (int i=0; i<4; i++) innerBox[i] = am.getNextFileDouble(innerBox[i]);
		ifInnerBoxValid = am.getNextFileDouble(bad) > .5;
		ifCoreBoxesWander = am.getNextFileDouble(bad) > .5;
		numLowPassIterations = (int) am.getNextFileDouble(bad);
		polygon.clear();
		int n = (int) am.getNextFileDouble(bad);
		for (int i=0; i<n; i++) polygon.add(new double[] {am.getNextFileDouble(bad), am.getNextFileDouble(bad)});
		double[] tr = new double[7];
		for (int i=0; i<7; i++) tr[i] = am.getNextFileDouble(bad);
		myTransect.width = (int) tr[4]; myTransect.blur = (int) tr[5]; myTransect.pixelsPerMicrometer = tr[6];
		myTransect.setEnds(tr[0], tr[1], tr[2], tr[3]);
		wanderCentres.clear();
		n = (int) am.getNextFileDouble(bad);
		for (int i=0; i<n; i++) {
			int z = (int) am.getNextFileDouble(bad);
			wanderCentres.put(Integer.valueOf(z), new double[] {am.getNextFileDouble(bad), am.getNextFileDouble(bad)});
		}
	}

	/** the core box, described for a z-core profile file */
	void writeCoreBoxToDisk(ArchiveMarks am) {
		am.writeAString(" core box centre ("+box[0]+", "+box[1]+"), half width "+box[2]+", half height "+box[3]
			+(polygon.size() >= 3 ? ", polygon of "+polygon.size()+" vertices" : "")
			+(ifInnerBoxValid ? ", less the inner box at ("+innerBox[0]+", "+innerBox[1]+")" : "")
			+(ifCoreBoxesWander ? ", wandering" : "")+", "+NPixInHistobox+" pixels");
	}

	void sepuku() { vox = null; polygon = null; wanderCentres = null; myTransect = null; picJPanel = null; statsJPanel = null; }
}
