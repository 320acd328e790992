package cyvitix;

/**
 * A line from (x0,y0) to (x1,y1) across the picture. Sample i of a profile averages a patch that
 * starts i pixels along the line, blur pixels long and width pixels across it.
 */
class TransectLine
{
	double x0, y0, x1, y1;
	double transectLength;
	int width = 3, blur = 1, npixInBlur = 3;
	double pixelsPerMicrometer = 22.;

	TransectLine(double x0, double y0, double x1, double y1) { setEnds(x0, y0, x1, y1); }

	void setEnds(double x0, double y0, double x1, double y1) {
		this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
		transectLength = Math.sqrt((x1-x0)*(x1-x0)+(y1-y0)*(y1-y0));
		npixInBlur = width*blur;
	}

	TransectLine copy() {
		TransectLine t = new TransectLine(x0, y0, x1, y1);
		t.width = width; t.blur = blur; t.npixInBlur = npixInBlur; t.pixelsPerMicrometer = pixelsPerMicrometer;
		return t;
	}

	/**
	 * xy becomes the pixel b steps along and w steps across from sample i; false when it lies
	 * outside the picture.
	 */
	boolean blurCoords(int i, int b, int w, int[] xy) {
		if (transectLength <= 0.) return false;
		double ux = (x1-x0)/transectLength, uy = (y1-y0)/transectLength;
		double along = i+b, across = w-(width-1)/2.;
		xy[0] = (int) Math.round(x0+along*ux-across*uy);
		xy[1] = (int) Math.round(y0+along*uy+across*ux);
		return xy[0] >= 0 && xy[1] >= 0 && xy[0] < ShowPicJPanel.fullWidth && xy[1] < ShowPicJPanel.fullHeight;
	}

	void sepuku() { }
}
