package cyvitix;

import java.awt.Graphics;

/**
 * One hole: a sphere whose radius is in pixels. Its depth in a section is the section's depth in
 * microns (BioradStackConfig.getZHeightFromSectNum) times the pixels per micron.
 */
class SphericalHole extends ListedMark<SphericalHole>
{
	BlackHoles parent;

	/** a list root */
	public SphericalHole(BlackHoles parent) { this.parent = parent; this.picJPanel = parent.picJPanel; }

	SphericalHole self() { return this; }

	public SphericalHole insertNewSphericalHole(int[] xyz, int radius, BlackHoles parent) {
		return linkAfter(new SphericalHole(parent), xyz, radius);
	}

	/** the radius of the disc in which the sphere crosses section sect, or 0 */
	int discRadius(BioradStackConfig BSC, int sect, int zcentre, double pixPeruM) {
		int last = BSC.depth.length-1;
		if (sect < 0 || sect > last) return 0;
		double dz = (BSC.getZHeightFromSectNum(sect)-BSC.getZHeightFromSectNum(Math.max(0, Math.min(last, zcentre))))*pixPeruM;
		double r2 = (double) radius*radius-dz*dz;
		return (r2 < 0.) ? 0 : (int) Math.sqrt(r2);
	}

	int radiusOnSection(int sect) {
		BioradCanvas stack = picJPanel.curStack;
		BioradFile f = (stack.redfile != null) ? stack.redfile : ((stack.greenfile != null) ? stack.greenfile : stack.bluefile);
		if (f == null || f.myConfig == null) return 0;
		return discRadius(f.myConfig, sect, xyz[2], parent.pixPeruM);
	}

	void drawShape(Graphics g, int x, int y, int r) { g.drawOval(x-r, y-r, 2*r, 2*r); }

	/**
	 * Writes blotBlack into every pixel of raw section nsect that lies inside the sphere. The
	 * sphere is placed in the picture on show, so the channel's shifts carry it to the raw data.
	 */
	public void blotOutData(BioradStackConfig BSC, byte[] ras, int ncols, int nrows, int nsect, double pixPeruM, byte blotBlack) {
		int ch = BSC.ifRGB;
		BioradCanvas stack = picJPanel.curStack;
		int xc = xyz[0], yc = xyz[1], zc = xyz[2];
		if (stack != null) { xc += stack.Xshifts[ch]; yc += stack.Yshifts[ch]; zc -= stack.Zshifts[ch]; }
		int r = discRadius(BSC, nsect, zc, pixPeruM);
		if (r <= 0) return;
		for (int y = Math.max(0, yc-r); y <= Math.min(nrows-1, yc+r); y++)
			for (int x = Math.max(0, xc-r); x <= Math.min(ncols-1, xc+r); x++)
				if ((x-xc)*(x-xc)+(y-yc)*(y-yc) <= r*r) ras[y*ncols+x] = blotBlack;
	}
}
