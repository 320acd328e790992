package cyvitix;

/**
 * One patch of 8-connected on pixels (above 127) of a raster. Collecting it turns its pixels off in
 * the source, so that a scan does not start it again, and keeps their values in ras. Swarms link
 * into a list through nextSwarm.
 */
class SwarmOfPoints
{
	short[] src, ras;
	int ncols, nrows, seedCol, seedRow;
	int[] points = new int[0];
	int numPoints = 0;
	int[][] locations = new int[2][3];	// {min, max, centre} of x and of y
	double diameter = 0.;
	SwarmOfPoints nextSwarm = null;

	SwarmOfPoints(short[] src, int ncols, int nrows, int seedCol, int seedRow, short[] ras) {
		this.src = src; this.ras = ras; this.ncols = ncols; this.nrows = nrows;
		this.seedCol = seedCol; this.seedRow = seedRow;
	}

	void collectConnectedSwarm() {
		int[] stack = new int[16];
		int top = 0, n = 0;
		int[] pts = new int[16];
		int seed = seedRow*ncols+seedCol;
		if (src[seed] <= 127) return;
		stack[top++] = seed;
		ras[seed] = src[seed]; src[seed] = 0;
		while (top > 0) {
			int k = stack[--top];
			if (n == pts.length) pts = java.util.Arrays.copyOf(pts, 2*n);
			pts[n++] = k;
			int x = k%ncols, y = k/ncols;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					int xx = x+dx, yy = y+dy;
					if (xx < 0 || yy < 0 || xx >= ncols || yy >= nrows) continue;
					int kk = yy*ncols+xx;
					if (src[kk] <= 127) continue;
					ras[kk] = src[kk]; src[kk] = 0;
					if (top == stack.length) stack = java.util.Arrays.copyOf(stack, 2*top);
					stack[top++] = kk;
				}
		}
		points = java.util.Arrays.copyOf(pts, n);
		numPoints = n;
	}

	/** fills locations and diameter and returns the extent, the larger side of the bounding box */
	int getLocations() {
		int minx = ncols, maxx = -1, miny = nrows, maxy = -1;
		long sx = 0, sy = 0;
		for (int i = 0; i < numPoints; i++) {
			int x = points[i]%ncols, y = points[i]/ncols;
			minx = Math.min(minx, x); maxx = Math.max(maxx, x);
			miny = Math.min(miny, y); maxy = Math.max(maxy, y);
			sx += x; sy += y;
		}
		if (numPoints == 0) return 0;
		locations[0] = new int[] {minx, maxx, (int) Math.round((double) sx/numPoints)};
		locations[1] = new int[] {miny, maxy, (int) Math.round((double) sy/numPoints)};
		int extent = Math.max(maxx-minx, maxy-miny)+1;
		diameter = extent;
		return extent;
	}

	SwarmOfPoints dissolve() { points = null; src = null; ras = null; return nextSwarm; }

	/** copies the swarm's pixels as they were into outras, then dissolves it */
	SwarmOfPoints migrateAndDissolve(short[] ras, short[] outras) {
		for (int i = 0; i < numPoints; i++) outras[points[i]] = ras[points[i]];
		return dissolve();
	}
}
