/*
 * Draws profiles handed in by newSlate and asks writePointSpreadFile for the dim threshold, each
 * profile's z offset and number formatting. Painting and picking both scale every curve to the
 * largest value found, at least 1. pick turns a click's x into a radius cell and chooses the curve
 * whose point at that cell lies nearest vertically. It then stores that curve's |tellZ| as the
 * current z height, reports it to the parent and repaints. sepuku drops the profiles and disposes
 * the window.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The plot of the point-spread profiles: brightness against radius cell, a curve a section, the
 * bead's own section brightest, with the dim threshold as a line. A click picks the curve nearest
 * it; its |delta z| becomes the current z height.
 */
class PointSpreadCanvasFrame extends JFrame
{
	writePointSpreadFile parent;
	/**
	 * profiles[i][r] for i below nprof and r below nrad; a negative entry means no value, and both
	 * drawing and picking skip it.
	 */
	double[][] profiles = null;
	int nrad = 0, nprof = 0;
	/**
	 * -1 means no curve is picked; newSlate resets it so a pick never outlives its data.
	 */
	int picked = -1;
	double currentZheight = 0.;
	static int plotW = 400, plotH = 300, margin = 30;
	JPanel plot;

	PointSpreadCanvasFrame(writePointSpreadFile parent) {
		super("point spread profiles");
		this.parent = parent;
		plot = new JPanel() { public void paintComponent(Graphics g) { super.paintComponent(g); drawPlot(g); } };
		plot.setBackground(Color.black);
		plot.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) { pick(e.getX(), e.getY()); } });
		getContentPane().add(plot);
		setSize(plotW+2*margin, plotH+2*margin+30);
	}

	void newSlate(double[][] prof, int nrad, int nprof) {
		profiles = prof; this.nrad = nrad; this.nprof = nprof;
		picked = -1;
		repaint();
	}

	void showYourself(boolean ifShow) {
		// Placed just below the parent only when first shown, so a window the user has moved stays
		// where it is.
		if (ifShow && !isVisible()) setLocation(parent.getX(), parent.getY()+parent.getHeight());
		setVisible(ifShow);
		repaint();
	}

	double getCurrentZheight() { return currentZheight; }

	double top() {
		// Starting at 1 keeps py from dividing by zero and gives an all-dark set of profiles a
		// usable scale.
		double max = 1.;
		for (int i = 0; i < nprof; i++) for (int r = 0; r < nrad; r++) max = Math.max(max, profiles[i][r]);
		return max;
	}

	/**
	 * Math.max guards nrad of 0 or 1; e.g. nrad 11, r 5 gives 30+5*400/10 = 230.
	 */
	int px(int r) { return margin+r*plotW/Math.max(1, nrad-1); }
	/**
	 * Negative values sit on the baseline and max sits at the top; e.g. max 200, v 100 gives
	 * 30+300-150 = 180.
	 */
	int py(double v, double max) { return margin+plotH-(int)(plotH*Math.max(0., v)/max); }

	void drawPlot(Graphics g) {
		if (profiles == null) return;
		double max = top();
		double dim = parent.getDimThresh();
		g.setColor(Color.darkGray);
		g.drawLine(margin, py(dim, max), margin+plotW, py(dim, max));
		for (int i = 0; i < nprof; i++) {
			// Shade runs from 1 for dz 0 down to 0.2 for the largest |dz|; the 1e-9 floor avoids
			// dividing by zero when every dz is 0.
			float shade = (float)(1.-Math.min(.8, Math.abs(parent.tellZ(i))/Math.max(1e-9, maxDz())));
			g.setColor(i == picked ? Color.yellow : new Color(shade, shade*.6f, 1.f-shade*.5f));
			for (int r = 1; r < nrad; r++)
				if (profiles[i][r-1] >= 0. && profiles[i][r] >= 0.)
					g.drawLine(px(r-1), py(profiles[i][r-1], max), px(r), py(profiles[i][r], max));
		}
		g.setColor(Color.white);
		g.drawString("radius cell 0.."+(nrad-1)+", max "+(int) max+(picked >= 0 ? ", |delta z| = "+parent.trunc(currentZheight) : ""), margin, margin-10);
	}

	double maxDz() {
		double m = 0.;
		for (int i = 0; i < nprof; i++) m = Math.max(m, Math.abs(parent.tellZ(i)));
		return m;
	}

	/** picks the curve passing nearest the click */
	void pick(int x, int y) {
		if (profiles == null) return;
		double max = top();
		// Inverse of px, rounded and clamped to a valid cell; e.g. x 230 with nrad 11 gives
		// round(200*10/400.) = 5.
		int r = Math.max(0, Math.min(nrad-1, (int) Math.round((x-margin)*(nrad-1)/(double) plotW)));
		int best = -1, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < nprof; i++) {
			if (profiles[i][r] < 0.) continue;
			int d = Math.abs(py(profiles[i][r], max)-y);
			if (d < bestDist) { bestDist = d; best = i; }
		}
		// Every curve lacks a value at that cell, so the old pick and z height stay.
		if (best < 0) return;
		picked = best;
		currentZheight = Math.abs(parent.tellZ(best));
		parent.reportProfile(currentZheight);
		repaint();
	}

	void sepuku() { profiles = null; dispose(); }
}
