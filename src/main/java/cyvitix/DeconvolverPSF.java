package cyvitix;

/**
 * A point-spread function built from the radial profiles that writePointSpreadFile measured: the
 * brightness of each radius cell (in pixels of psfDxy microns) on each section (psfDz microns
 * apart) around the bead's section, centreIdx. Less its dimmest cell, as background (a cell with
 * too few samples takes its outer neighbour's value), and divided by its sum, it gives the share of
 * a voxel's light that lands on each offset, its own voxel included. fillRasters resamples it at a
 * stack's own dxy and dz into the stencil tables of PSFdata.
 */
class DeconvolverPSF
{
	double[][] profiles;
	int nrad, nprof, centreIdx;
	double psfDxy, psfDz;
	boolean conesUpsideDown = false;
	int nSectsUp, nSectsDown;
	PSFdata data = null;

	DeconvolverPSF(double[][] prof, int nrad, int nprof, int centreIdx, double psfDxy, double psfDz, double dxy2, double dz2) {
		this.nrad = nrad; this.nprof = nprof; this.centreIdx = centreIdx;
		this.psfDxy = psfDxy; this.psfDz = psfDz;
		double floor = Double.MAX_VALUE;
		for (int i = 0; i < nprof; i++) for (int r = 0; r < nrad; r++) if (prof[i][r] >= 0.) floor = Math.min(floor, prof[i][r]);
		// A cell with too few samples (negative) takes the value of the next cell out.
		profiles = new double[nprof][nrad];
		for (int i = 0; i < nprof; i++)
			for (int r = nrad-1; r >= 0; r--)
				profiles[i][r] = (prof[i][r] >= 0.) ? Math.max(0., prof[i][r]-floor) : ((r+1 < nrad) ? profiles[i][r+1] : 0.);
		fillRasters(dxy2, dz2);
	}

	boolean ifUsingConesUpsideDown() { return conesUpsideDown; }

	/** turns the cones over, so the light above the bead is taken as the light below; answers the new state */
	boolean flipPSFCones() {
		conesUpsideDown = !conesUpsideDown;
		if (data != null) fillRasters(lastDxy, lastDz);
		return conesUpsideDown;
	}

	/** the profile's brightness dz microns from the bead's section and r microns from its axis, linearly between cells */
	double glowAt(double dz, double r) {
		if (conesUpsideDown) dz = -dz;
		double fz = centreIdx+dz/psfDz, fr = r/psfDxy;
		if (fz < 0. || fz > nprof-1 || fr > nrad-1) return 0.;
		int iz = (int) fz, ir = (int) fr;
		double tz = fz-iz, tr = fr-ir;
		int iz1 = Math.min(iz+1, nprof-1), ir1 = Math.min(ir+1, nrad-1);
		return (1-tz)*((1-tr)*profiles[iz][ir]+tr*profiles[iz][ir1])+tz*((1-tr)*profiles[iz1][ir]+tr*profiles[iz1][ir1]);
	}

	double lastDxy, lastDz;

	/** builds the stencil tables for a stack of dxy by dz microns */
	void fillRasters(double dxy, double dz) {
		if (dxy <= 0.) dxy = psfDxy;
		if (dz <= 0.) dz = psfDz;
		lastDxy = dxy; lastDz = dz;
		int R = Math.max(1, (int)((nrad-1)*psfDxy/dxy));
		nSectsUp = Math.max(1, 1+(int)((nprof-1-centreIdx)*psfDz/dz));
		nSectsDown = Math.max(1, 1+(int)(centreIdx*psfDz/dz));
		PSFdata d = new PSFdata();
		d.nSectsUp = nSectsUp; d.nSectsDown = nSectsDown;
		d.numPtsInUpSects = new int[nSectsUp]; d.numPtsInDownSects = new int[nSectsDown];
		d.delxZup = new int[nSectsUp][]; d.delyZup = new int[nSectsUp][]; d.glowZup = new double[nSectsUp][];
		d.delxZdown = new int[nSectsDown][]; d.delyZdown = new int[nSectsDown][]; d.glowZdown = new double[nSectsDown][];
		int total = 0;
		double[][][] weights = new double[2][][];
		weights[0] = new double[nSectsUp][]; weights[1] = new double[nSectsDown][];
		for (int up = 0; up < 2; up++)
			for (int s = (up == 0 ? 1 : 0); s < (up == 0 ? nSectsUp : nSectsDown); s++) {
				double zz = (up == 0 ? s : -s)*dz;
				int n = 0;
				int[] xs = new int[(2*R+1)*(2*R+1)], ys = new int[xs.length];
				double[] w = new double[xs.length];
				for (int y = -R; y <= R; y++)
					for (int x = -R; x <= R; x++) {
						double g = glowAt(zz, dxy*Math.sqrt(x*x+y*y));
						if (g <= 0.) continue;
						xs[n] = x; ys[n] = y; w[n] = g; n++;
					}
				total += n;
				if (up == 0) { d.numPtsInUpSects[s] = n; d.delxZup[s] = java.util.Arrays.copyOf(xs, n); d.delyZup[s] = java.util.Arrays.copyOf(ys, n); weights[0][s] = java.util.Arrays.copyOf(w, n); }
				else { d.numPtsInDownSects[s] = n; d.delxZdown[s] = java.util.Arrays.copyOf(xs, n); d.delyZdown[s] = java.util.Arrays.copyOf(ys, n); weights[1][s] = java.util.Arrays.copyOf(w, n); }
			}
		d.numXYZpoints = Math.max(1, total);
		double sum = 0.;
		for (int up = 0; up < 2; up++)
			for (int s = 0; s < weights[up].length; s++)
				if (weights[up][s] != null) for (double v : weights[up][s]) sum += v;
		if (sum <= 0.) sum = 1.;
		for (int up = 0; up < 2; up++)
			for (int s = 0; s < weights[up].length; s++) {
				if (weights[up][s] == null) continue;
				double[] g = new double[weights[up][s].length];
				for (int i = 0; i < g.length; i++) g[i] = 1e5*d.numXYZpoints*weights[up][s][i]/sum;
				if (up == 0) d.glowZup[s] = g; else d.glowZdown[s] = g;
			}
		d.numPtsInUpSects[0] = 0;
		d.minx = -R; d.miny = -R;
		d.sectionPicDimension = 2*R+1;
		data = d;
	}

	PSFdata copyData() {
		PSFdata d = data, c = new PSFdata();
		c.nSectsUp = d.nSectsUp; c.nSectsDown = d.nSectsDown;
		c.numPtsInUpSects = d.numPtsInUpSects.clone(); c.numPtsInDownSects = d.numPtsInDownSects.clone();
		c.delxZup = d.delxZup.clone(); c.delyZup = d.delyZup.clone(); c.glowZup = d.glowZup.clone();
		c.delxZdown = d.delxZdown.clone(); c.delyZdown = d.delyZdown.clone(); c.glowZdown = d.glowZdown.clone();
		c.numXYZpoints = d.numXYZpoints; c.sectionPicDimension = d.sectionPicDimension; c.minx = d.minx; c.miny = d.miny;
		return c;
	}

	/** the tables as pictures side by side: Up tables from the top, then Down tables, each scaled to 255 */
	byte[] getBlursRaster(int w, int h) {
		byte[] ras = new byte[w*h];
		int side = data.sectionPicDimension, k = 0;
		for (int up = 0; up < 2; up++) {
			int n = (up == 0) ? nSectsUp : nSectsDown;
			for (int s = (up == 0 ? nSectsUp-1 : 0); (up == 0) ? s >= 1 : s < n; s += (up == 0 ? -1 : 1), k++) {
				int[] xs = (up == 0) ? data.delxZup[s] : data.delxZdown[s], ys = (up == 0) ? data.delyZup[s] : data.delyZdown[s];
				double[] g = (up == 0) ? data.glowZup[s] : data.glowZdown[s];
				if (g == null) continue;
				double max = 0.;
				for (double v : g) max = Math.max(max, v);
				int ox = (k*(side+2))%Math.max(1, w-side), oy = ((k*(side+2))/Math.max(1, w-side))*(side+2);
				for (int i = 0; i < g.length; i++) {
					int x = ox+xs[i]+side/2, y = oy+ys[i]+side/2;
					if (x >= 0 && y >= 0 && x < w && y < h) ras[y*w+x] = (byte)(int)(255.*g[i]/max);
				}
			}
		}
		return ras;
	}

	/** the frames of the tiles that getBlursRaster draws */
	byte[] getGridRaster(int w, int h) {
		byte[] ras = new byte[w*h];
		int side = data.sectionPicDimension;
		for (int k = 0; k < nSectsUp+nSectsDown-1; k++) {
			int ox = (k*(side+2))%Math.max(1, w-side), oy = ((k*(side+2))/Math.max(1, w-side))*(side+2);
			for (int i = -1; i <= side; i++) {
				int[][] pts = {{ox+i, oy-1}, {ox+i, oy+side}, {ox-1, oy+i}, {ox+side, oy+i}};
				for (int[] p : pts) if (p[0] >= 0 && p[1] >= 0 && p[0] < w && p[1] < h) ras[p[1]*w+p[0]] = (byte) 128;
			}
		}
		return ras;
	}
}
