package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * Shows a rendered projection or stereo pair. Its rasters hold each channel's brightness in the
 * red, green and blue bytes; the picture blends the ray-traced raster with the maximum one by
 * blendFrac (either may be null), boosts each channel by the frame's boosts, colours it with the
 * channel colours of the main window and scales it by scaleFactor.
 */
class StereoPairCanvas extends Canvas
{
	StereoPairFrame parent;
	int origW, origH;
	int[] rayRaster, maxProjRaster;
	double blendFrac, scaleFactor;
	boolean ifSwapEyes, dontPaint = false;
	int scaledPicWidth, scaledPicHeight;
	BufferedImage scaledPic = null;

	public StereoPairCanvas(StereoPairFrame parent, int origW, int origH, int[] rayRaster, int[] maxProjRaster,
			double blendFrac, double scaleFactor, int stereoSeparation) {
		this.parent = parent;
		this.origW = origW; this.origH = origH;
		this.rayRaster = (rayRaster == null) ? null : rayRaster.clone();
		this.maxProjRaster = (maxProjRaster == null) ? null : maxProjRaster.clone();
		this.blendFrac = blendFrac;
		this.scaleFactor = scaleFactor;
		// the rasters come rendered cross-eyed; a diverged pair (negative separation) holds them swapped
		ifSwapEyes = stereoSeparation < 0;
		if (ifSwapEyes) flipEyes(); else forceRescaleImage();
	}

	static int chan(int[] ras, int k, int c) { return (ras == null) ? 0 : (ras[k] >> (16-8*c)) & 255; }

	/** blends, recolours and rescales the picture anew */
	public void forceRescaleImage() {
		ShowPicJPanel pic = parent.parent.picJPanel;
		int[][] cols = {pic.getRedsColors(), pic.getGreensColors(), pic.getBluesColors()};
		double[] boost = {parent.redChannelBoost, parent.greenChannelBoost, parent.blueChannelBoost};
		double bf = (maxProjRaster == null) ? 0. : ((rayRaster == null) ? 1. : blendFrac);
		int[] pix = new int[origW*origH];
		for (int k = 0; k < pix.length; k++) {
			double[] rgb = {0., 0., 0.};
			for (int c = 0; c < 3; c++) {
				double v = boost[c]*((1.-bf)*chan(rayRaster, k, c)+bf*chan(maxProjRaster, k, c));
				for (int j = 0; j < 3; j++) rgb[j] += v*cols[c][j]/255.;
			}
			for (int j = 0; j < 3; j++) pix[k] = (pix[k] << 8) | (int) Math.min(255., rgb[j]+.5);
		}
		BufferedImage full = new BufferedImage(origW, origH, BufferedImage.TYPE_INT_RGB);
		full.setRGB(0, 0, origW, origH, pix, 0, origW);
		scaledPicWidth = Math.max(1, (int)(.4999+scaleFactor*origW));
		scaledPicHeight = Math.max(1, (int)(.4999+scaleFactor*origH));
		scaledPic = new BufferedImage(scaledPicWidth, scaledPicHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = scaledPic.getGraphics();
		g.drawImage(full, 0, 0, scaledPicWidth, scaledPicHeight, null);
		g.dispose();
		setSize(scaledPicWidth, scaledPicHeight);
		repaint();
	}

	/** swaps the left and right halves of both rasters */
	public void flipEyes() {
		int half = origW/2, off = origW-half;
		for (int[] ras : new int[][] {rayRaster, maxProjRaster}) {
			if (ras == null) continue;
			for (int y = 0; y < origH; y++) {
				int[] row = new int[origW];
				System.arraycopy(ras, y*origW+off, row, 0, half);
				System.arraycopy(ras, y*origW+half, row, half, off-half);
				System.arraycopy(ras, y*origW, row, off, half);
				System.arraycopy(row, 0, ras, y*origW, origW);
			}
		}
		forceRescaleImage();
	}

	public void paint(Graphics g) {
		if (dontPaint || scaledPic == null) return;
		g.drawImage(scaledPic, 0, 0, null);
	}

	/** writes the scaled picture as JPEG, asking for the name when given null; returns the name */
	public String scaledPic2jpg(String fileName) { return toJpeg(fileName, 3); }

	/** the same for the left half alone */
	public String scaledLeftPic2jpg(String fileName) { return toJpeg(fileName, 1); }

	String toJpeg(String fileName, int whichHalf) {
		if (fileName == null) fileName = GMORasFuncs.getBaseFileName(new JFrame(), "name of the JPEG file to write");
		if (fileName != null) Jpegger.jpegFromBufferedImage(whichHalf, scaledPic, fileName);
		return fileName;
	}

	public void sepuku() { rayRaster = null; maxProjRaster = null; scaledPic = null; parent = null; }
}
