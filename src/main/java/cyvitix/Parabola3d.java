package cyvitix;

/**
 * Fits a parabolic segment to a swarm along its long axis: the offset across the axis is a
 * quadratic in the distance along it. The fit holds when the points lie within linetol of it on
 * average (root mean square); width is then the swarm's points per unit of length.
 */
class Parabola3d
{
	double width = 1.;
	double mx, my, ux, uy, tmin, tmax;
	double[] coef = new double[3];

	boolean parabolaQ(SwarmOfPoints swarm, int spotthresh, double linetol) {
		int n = swarm.numPoints;
		if (n < 3 || swarm.getLocations() <= spotthresh) return false;
		double sxx = 0., syy = 0., sxy = 0.;
		mx = 0.; my = 0.;
		for (int i = 0; i < n; i++) { mx += swarm.points[i]%swarm.ncols; my += swarm.points[i]/swarm.ncols; }
		mx /= n; my /= n;
		for (int i = 0; i < n; i++) {
			double dx = swarm.points[i]%swarm.ncols-mx, dy = swarm.points[i]/swarm.ncols-my;
			sxx += dx*dx; syy += dy*dy; sxy += dx*dy;
		}
		double angle = .5*Math.atan2(2.*sxy, sxx-syy);
		ux = Math.cos(angle); uy = Math.sin(angle);
		double[][] a = new double[3][4];
		double[] t = new double[n], d = new double[n];
		tmin = 1e30; tmax = -1e30;
		for (int i = 0; i < n; i++) {
			double dx = swarm.points[i]%swarm.ncols-mx, dy = swarm.points[i]/swarm.ncols-my;
			t[i] = dx*ux+dy*uy; d[i] = -dx*uy+dy*ux;
			tmin = Math.min(tmin, t[i]); tmax = Math.max(tmax, t[i]);
			double[] phi = {1., t[i], t[i]*t[i]};
			for (int r = 0; r < 3; r++) { for (int c = 0; c < 3; c++) a[r][c] += phi[r]*phi[c]; a[r][3] += phi[r]*d[i]; }
		}
		if (!solve(a)) return false;
		double rss = 0.;
		for (int i = 0; i < n; i++) { double e = d[i]-(coef[0]+t[i]*(coef[1]+t[i]*coef[2])); rss += e*e; }
		width = Math.max(1., n/(tmax-tmin+1.));
		return Math.sqrt(rss/n) <= linetol;
	}

	/** Gauss-Jordan on the 3 by 4 augmented matrix; false when singular */
	boolean solve(double[][] a) {
		for (int c = 0; c < 3; c++) {
			int p = c;
			for (int r = c+1; r < 3; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
			if (Math.abs(a[p][c]) < 1e-12) return false;
			double[] tmp = a[c]; a[c] = a[p]; a[p] = tmp;
			for (int r = 0; r < 3; r++) {
				if (r == c) continue;
				double f = a[r][c]/a[c][c];
				for (int k = c; k < 4; k++) a[r][k] -= f*a[c][k];
			}
		}
		for (int c = 0; c < 3; c++) coef[c] = a[c][3]/a[c][c];
		return true;
	}

	/** paints the segment, width wide, into outras; returns the number of pixels it turned on */
	int paintOnOutRas(short[] outras, int NCOLS, int NROWS, short[] ras) {
		int painted = 0;
		double r = width/2.;
		for (double t = tmin; t <= tmax; t += .5) {
			double d = coef[0]+t*(coef[1]+t*coef[2]);
			double cx = mx+t*ux-d*uy, cy = my+t*uy+d*ux;
			for (int y = (int) Math.floor(cy-r); y <= (int) Math.ceil(cy+r); y++)
				for (int x = (int) Math.floor(cx-r); x <= (int) Math.ceil(cx+r); x++) {
					if (x < 0 || y < 0 || x >= NCOLS || y >= NROWS) continue;
					if ((x-cx)*(x-cx)+(y-cy)*(y-cy) > r*r+.25 || outras[y*NCOLS+x] == 255) continue;
					outras[y*NCOLS+x] = 255;
					painted++;
				}
		}
		return painted;
	}
}
