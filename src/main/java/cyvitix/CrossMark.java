package cyvitix;

import java.awt.Graphics;

/** one centrosome: a cross, full size on its own section and smaller on the two next to it */
class CrossMark extends ListedMark<CrossMark>
{
	Centrosomes parent;

	/** a list root */
	public CrossMark(Centrosomes parent) { this.parent = parent; this.picJPanel = parent.picJPanel; }

	CrossMark self() { return this; }

	public CrossMark insertNewCrossMark(int[] xyz, int radius, Centrosomes parent) {
		return linkAfter(new CrossMark(parent), xyz, radius);
	}

	int radiusOnSection(int sect) {
		int dz = Math.abs(sect-xyz[2]);
		return (dz > 2) ? 0 : radius/(1+dz);
	}

	void drawShape(Graphics g, int x, int y, int r) {
		g.drawLine(x-r, y, x+r, y);
		g.drawLine(x, y-r, x, y+r);
		g.drawOval(x-r/3, y-r/3, 2*(r/3), 2*(r/3));
	}
}
