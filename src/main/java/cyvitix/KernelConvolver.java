package cyvitix;

/**
 * A kernel of interior and rim offsets that is turned and moved over a gray raster, which
 * setShortRaster shares between all kernels. A placement scores the mean gray under the interior
 * less the mean gray under the rim, so a bright blob that the interior just covers scores best.
 */
abstract class KernelConvolver
{
	static short[] grayRas = null;
	static int grayCols = 0, grayRows = 0;
	double[] kpars;
	short[][] interiorXYoffsets, boundaryOffsets;
	int nInteriorPoints, nBoundaryPoints;
	double tiltangle;
	int[][] rotatedInteriorXYoffsets, rotatedBoundaryOffsets;

	KernelConvolver(double[] kernelPars) {
		kpars = kernelPars;
		makeKernel();
	}

	public abstract int getAnglemin();
	public abstract int getAnglemax();
	public abstract double getAngleStep();
	public abstract void makeKernel();

	static void setShortRaster(int ncols, int nrows, short[] gray) { grayCols = ncols; grayRows = nrows; grayRas = gray; }

	static int[][] rotate(short[][] offsets, int n, double c, double s) {
		int[][] out = new int[n][2];
		for (int i = 0; i < n; i++) {
			out[i][0] = (int) Math.round(offsets[i][0]*c-offsets[i][1]*s);
			out[i][1] = (int) Math.round(offsets[i][0]*s+offsets[i][1]*c);
		}
		return out;
	}

	/** turns the offsets by angleDeg degrees into the rotated arrays */
	void rotateKernel(double angleDeg) {
		tiltangle = angleDeg;
		double c = Math.cos(angleDeg*Math.PI/180.), s = Math.sin(angleDeg*Math.PI/180.);
		rotatedInteriorXYoffsets = rotate(interiorXYoffsets, nInteriorPoints, c, s);
		rotatedBoundaryOffsets = rotate(boundaryOffsets, nBoundaryPoints, c, s);
	}

	static double meanGray(int x, int y, int[][] offsets, int n) {
		double sum = 0.;
		int count = 0;
		for (int i = 0; i < n; i++) {
			int xx = x+offsets[i][0], yy = y+offsets[i][1];
			if (xx < 0 || yy < 0 || xx >= grayCols || yy >= grayRows) continue;
			sum += grayRas[yy*grayCols+xx];
			count++;
		}
		return (count == 0) ? Double.NaN : sum/count;
	}

	/**
	 * Tries every angle from getAnglemin to getAnglemax and every centre within exploreRad of
	 * (xc,yc); returns the best {score, xcen, ycen, angle}.
	 */
	double[] fullSpinAndExploreCenterConvolution(int xc, int yc, double exploreRad) {
		double[] best = {-1e30, xc, yc, getAnglemin()};
		int r = (int) exploreRad;
		for (double a = getAnglemin(); a <= getAnglemax(); a += getAngleStep()) {
			rotateKernel(a);
			for (int dy = -r; dy <= r; dy++)
				for (int dx = -r; dx <= r; dx++) {
					if (dx*dx+dy*dy > exploreRad*exploreRad) continue;
					double score = meanGray(xc+dx, yc+dy, rotatedInteriorXYoffsets, nInteriorPoints)
						-meanGray(xc+dx, yc+dy, rotatedBoundaryOffsets, nBoundaryPoints);
					if (score > best[0]) { best[0] = score; best[1] = xc+dx; best[2] = yc+dy; best[3] = a; }
				}
			if (getAngleStep() <= 0.) break;
		}
		return best;
	}
}
