package cyvitix;

import java.awt.Graphics;

/**
 * A node of the doubly-linked lists of centrosomes (CrossMark) and holes (SphericalHole). The list
 * starts at an empty head node, the list root, which holds no mark: it is never drawn, and it counts
 * as first, so stepping back never leaves the list. Locations are stack pixels (x right, y down)
 * and the section index.
 */
abstract class ListedMark<T extends ListedMark<T>>
{
	T next = null, prior = null;
	int[] xyz = {0, 0, 0};
	int radius = 0;
	boolean ifVisible = false;
	ShowPicJPanel picJPanel;

	abstract T self();

	/** how far from the centre the mark reaches on section sect; 0 when it does not show there */
	abstract int radiusOnSection(int sect);

	public boolean isLast() { return next == null; }
	public boolean isListRoot() { return prior == null; }
	public boolean isFirst() { return prior == null || prior.isListRoot(); }

	/** unlinks this node and returns the one before it; the root stays */
	public T excise() {
		if (isListRoot()) return self();
		T before = prior;
		before.next = next;
		if (next != null) next.prior = before;
		next = null; prior = null;
		return before;
	}

	/** links the new node in after this one */
	T linkAfter(T node, int[] xyz, int radius) {
		node.xyz = new int[] {xyz[0], xyz[1], xyz[2]};
		node.radius = radius;
		node.prior = self();
		node.next = next;
		if (next != null) next.prior = node;
		next = node;
		return node;
	}

	public int[] tellAbsLocation() { return new int[] {xyz[0], xyz[1], xyz[2]}; }
	public int tellRadius() { return radius; }
	public void moveTo(int[] loc) { xyz = new int[] {loc[0], loc[1], loc[2]}; }
	public void appear() { ifVisible = true; }
	public void disappear() { ifVisible = false; }
	public void grow() { radius++; }
	public void shrink() { if (radius > 1) radius--; }

	public double distanceTo(int[] loc) {
		double d = 0.;
		for (int i=0; i<3; i++) d += (double)(xyz[i]-loc[i])*(xyz[i]-loc[i]);
		return Math.sqrt(d);
	}

	public void tellStats() {
		System.out.println("at x="+xyz[0]+", y="+xyz[1]+", section "+xyz[2]+", radius="+radius);
	}

	/** draws the mark in the caller's colour when it is visible and reaches the section on show */
	public void draw(Graphics g, int xorg, int yorg) { drawOnSection(g, xorg, yorg, 0); }

	/** draws the selected mark a little larger, twice over */
	public void highlight(Graphics g, int xorg, int yorg) { drawOnSection(g, xorg, yorg, 2); drawOnSection(g, xorg, yorg, 3); }

	void drawOnSection(Graphics g, int xorg, int yorg, int extra) {
		if (isListRoot() || !ifVisible) return;
		int r = radiusOnSection(BioradCanvas.curJFrame);
		if (r <= 0) return;
		r += extra;
		drawShape(g, xorg+xyz[0], yorg+xyz[1], r);
	}

	abstract void drawShape(Graphics g, int x, int y, int r);
}
