package cyvitix;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Draws the segmentation tower, a row a node: its filter, parameters and inputs, and a small
 * picture of its last output. The same drawing can go to a PostScript file through GraphicsPs.
 */
class SegTowerCanvas extends java.awt.Canvas
{
	Segmenter parent;
	static int rowHeight = 40;

	SegTowerCanvas(Segmenter parent) { this.parent = parent; }

	public void paint(Graphics g) { drawTower(new GraphicsPs(Math.max(1, getWidth()), Math.max(1, getHeight()), (Graphics2D) g, false)); }

	static String source(int i) { return (i < 3) ? new String[] {"red", "green", "blue"}[i] : "node "+(i-2); }

	void drawTower(GraphicsPs gps) {
		gps.fillBackgroundRectangle(0, 0, 0);
		for (int i = 0; i < parent.nodes.size(); i++) {
			SegmenterNode nd = (SegmenterNode) parent.nodes.get(i);
			int y = 4+i*rowHeight;
			gps.newColor("yellow");
			gps.drawRect(4, y, 300, rowHeight-6);
			gps.drawString("node "+(i+1)+": "+nd.describe(), 10, y+14);
			gps.newColor("cyan");
			gps.drawString("input A: "+source(nd.inputA)+(SegmenterNode.twoInputs[nd.filter] ? ",  input B: "+source(nd.inputB) : ""), 10, y+28);
			if (i > 0) { gps.newColor("gray"); gps.drawLine(150, y-6, 150, y); }
			Image thumb = thumbnail(nd);
			if (thumb != null) gps.drawImage(thumb, 310, y, rowHeight-6, rowHeight-6, this);
		}
	}

	/** the node's last output as a gray picture */
	Image thumbnail(SegmenterNode nd) {
		short[] out = nd.outras;
		if (out == null || nd.rasCols*nd.rasRows != out.length || out.length == 0) return null;
		BufferedImage im = new BufferedImage(nd.rasCols, nd.rasRows, BufferedImage.TYPE_INT_RGB);
		for (int k = 0; k < out.length; k++) {
			int v = Math.max(0, Math.min(255, out[k]));
			im.setRGB(k%nd.rasCols, k/nd.rasCols, (v << 16) | (v << 8) | v);
		}
		return im;
	}

	/** writes the tower to a PostScript file the user names */
	void writePostScript() {
		int w = 360, h = Math.max(rowHeight, 8+parent.nodes.size()*rowHeight);
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		GraphicsPs gps = new GraphicsPs(w, h, im.createGraphics(), true);
		if (gps.psoutFile == null) return;
		drawTower(gps);
		gps.finish();
	}
}
