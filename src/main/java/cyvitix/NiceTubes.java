/*
 * Cleans a thresholded mask into an output mask. It scans `red` for pixels above 127 and grows
 * each one into a connected `SwarmOfPoints`. The swarms are chained into a singly linked list and
 * recorded in the scratch raster `ras`, which is then copied back over `red`. Each swarm is then
 * classified: small swarms become filled discs in `outras`, swarms that `Parabola3d` accepts are
 * painted as parabolic segments no wider than `maxtubewidth`, and the rest go through
 * `migrateAndDissolve`. Counts of swarms, spots, segments and pixels are reported through the
 * node's `talk`.
 */
package cyvitix;

class NiceTubes {
	SegmenterNode nd = null;
	
	public NiceTubes(SegmenterNode nd) {
		this.nd = nd;
	}

	public void tellWhatYouDo() {
		nd.talk("The niceTubes filter filter does this...");
	}

	/**
	 * `red` and `outras` must each hold at least NCOLS*NROWS entries, and `outras` is cleared
	 * first. The shown code returns true on every path.
	 */
	public boolean doit(short[] red, int NCOLS, int NROWS,
				int spotthresh, double linetol,
				double maxtubewidth,
				short[] outras) {
		// make a set of swarms of points
		SwarmOfPoints firstSwarm = null;
		SwarmOfPoints lastSwarm  = null;
		int nswarms = 0;
		int nspots = 0;
		int nparabs = 0;
		long nvoxon = 0;
		long nvoxoffed = 0;
		
		int npix = NCOLS*NROWS;
		short[] ras = new short[npix];
		for (int i=0; i<npix; i++) {
			ras[i] = 0; outras[i] = 0;
		}
		// `col` is reset to 0 at the end of each row, so this works as an ordinary row-major scan.
		int col = 0;
		for (int row=0; row<NROWS; row++) {
			for (; col<NCOLS; col++) {
				if (israspixelon(row, col, red, NCOLS, NROWS)) {
					SwarmOfPoints aswarm = new
					    SwarmOfPoints(red,NCOLS,NROWS,col,row,ras);
					aswarm.collectConnectedSwarm();
					if (firstSwarm == null) {
						firstSwarm = aswarm;
						lastSwarm  = aswarm;
					} else {
						lastSwarm.nextSwarm = aswarm;
						lastSwarm = aswarm;
					}
				}
			}
			col = 0;
		}
		// The input mask is replaced by the swarm raster, so after this call the caller sees
		// `ras`, not the original thresholded values.
		for (int i=0; i<npix; i++) {
			red[i] = ras[i];
		}
		// now dissect all the swarms into either round spots, 
		// modeled parabolas, or rejects as too big stuff
		Parabola3d parabola = new Parabola3d();
		SwarmOfPoints aswarm = firstSwarm;
		while (aswarm != null) {
			if (aswarm.getLocations() <= spotthresh) {
				nspots++;
				// The radius is that of a disc with the swarm's area, capped at two thirds of its
				// diameter. For example, 28 points give sqrt(28/3.14159) ≈ 2.99.
				double radius = Math.sqrt(aswarm.numPoints/3.14159);
				if (radius > 0.66666666*aswarm.diameter) {
					radius = 0.66666666*aswarm.diameter;
				}
				int spotpoints = paintspotonoutmask(aswarm.locations[0][2],
				aswarm.locations[1][2],radius,outras,NCOLS,NROWS);
				nvoxon += spotpoints;
				// The painted disc can cover more pixels than the swarm had, so this total can go
				// negative. `tellResults` reports a negative total as pixels added.
				nvoxoffed += aswarm.numPoints - spotpoints;
				aswarm = aswarm.dissolve();
				continue;
			}
			if (parabola.parabolaQ(aswarm, spotthresh, linetol)) {
				if (parabola.width > maxtubewidth) {
					parabola.width = maxtubewidth;
				}
				int spotpoints = parabola.paintOnOutRas(
						outras, NCOLS, NROWS, ras);
				nparabs++;
				nvoxon += spotpoints;
				nvoxoffed += aswarm.numPoints - spotpoints;
				aswarm = aswarm.dissolve(); continue;
			}
			//  too big to fit a parabola.
			//  so just put em out in the regular ras
			nvoxon += aswarm.numPoints; nswarms++;
			aswarm = aswarm.migrateAndDissolve(ras,outras);
		}
		tellResults(nswarms, nspots, nparabs, nvoxon, nvoxoffed);
		return true;
	}
	private boolean israspixelon(int y, int x, short[] ras, int NCOLS, int NROWS) {
		if (x < 0 || x >= NCOLS) return false;
		if (y < 0 || y >= NROWS) return false;
		if (ras[y*NCOLS+x] > 127) return true;
		return false;
	}
	private int paintspotonoutmask(int xctr, int yctr, double radius,
					short[] outras, int NCOLS, int NROWS) {
		// The radius is rounded to the nearest whole pixel with a floor of 1, so 2.99 becomes 3
		// and 0.2 becomes 1. The bounding box is then clipped to the image.
		int rad = (int)(radius + 0.499);
		int npainted = 0;
		if (rad < 1) rad = 1;
		int radsq = rad*rad;
		int xlo = xctr - rad; int xhi = xctr + rad;
		int ylo = yctr - rad; int yhi = yctr + rad;
		if (xlo < 0) xlo = 0; if (xhi >= NCOLS) xhi = NCOLS-1;
		if (ylo < 0) ylo = 0; if (yhi >= NROWS) yhi = NROWS-1;
		for (int i=ylo; i<=yhi; i++) {
			for (int j=xlo; j<=xhi; j++) {
				int delx = j - xctr;
				int dely = i - yctr;
				// With rad 3, radsq is 9. An offset of (2,2) gives 8 and is painted; an offset of
				// (3,1) gives 10 and is not.
				if ((delx*delx + dely*dely) <= radsq) {
					npainted++;
					outras[i*NCOLS+j] = 255;
				}
			}
		}
		return npainted;
	}
	
	private void tellResults(int nswarms, int nspots, int nparabs,
					long nvoxon, long nvoxoffed) {
		nd.talk("niceTubes(): "+nswarms+
			" large swarms found that could not be converted....");
		nd.talk("niceTubes(): "+nspots+
				" small swarms turned to round spots.");
		nd.talk("niceTubes(): "+nparabs+
					" swarms turned to parabolic segments.");
		nd.talk("niceTubes(): "+nvoxon+" voxels on in output mask");
		if (nvoxoffed > 0)
			nd.talk("niceTubes(): "+nvoxoffed+
				" voxels in input mask were eliminated");
		else nd.talk("niceTubes(): "+(-nvoxoffed)+
				" voxels added to those on in input mask");
	}
}
