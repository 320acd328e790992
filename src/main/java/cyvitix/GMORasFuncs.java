package cyvitix;

import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JFrame;

/**
 * Writes rasters of packed RGB pixels (rows by cols) as JPEG, TIFF or GMO raster files. A GMO
 * raster is the plainest form: the number of columns and of rows as two big-endian 4-byte
 * integers, then three bytes, red, green and blue, a pixel, row by row.
 */
class GMORasFuncs
{
	/** asks for a file name with a SAVE dialog; null when cancelled */
	static String getBaseFileName(JFrame parent, String prompt) { return ZseriesMainWindow.askForFile(parent, prompt, FileDialog.SAVE); }

	static BufferedImage image(int rows, int cols, int[] rgb, double zoom) {
		BufferedImage im = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
		im.setRGB(0, 0, cols, rows, rgb, 0, cols);
		if (zoom == 1.0) return im;
		int w = Math.max(1, (int)(.4999+zoom*cols)), h = Math.max(1, (int)(.4999+zoom*rows));
		BufferedImage zoomed = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = zoomed.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(im, 0, 0, w, h, null);
		g.dispose();
		return zoomed;
	}

	/** quality is a percentage, 0 to 100; zoom scales the picture */
	public void writeJpeg(String fileName, int rows, int cols, int[] rgb, int quality, double zoom) {
		try {
			Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
			ImageWriter writer = (ImageWriter) iter.next();
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			iwp.setCompressionQuality(Math.max(0, Math.min(100, quality))/100.f);
			FileImageOutputStream out = new FileImageOutputStream(new File(fileName));
			writer.setOutput(out);
			writer.write(null, new IIOImage(image(rows, cols, rgb, zoom), null, null), iwp);
			out.close();
			writer.dispose();
			talk("wrote "+fileName);
		}
		catch (IOException e) { talk("writing "+fileName+" failed: "+e); }
	}

	public void writeTiff(String fileName, int rows, int cols, int[] rgb) {
		try { ImageIO.write(image(rows, cols, rgb, 1.0), "tiff", new File(fileName)); talk("wrote "+fileName); }
		catch (IOException e) { talk("writing "+fileName+" failed: "+e); }
	}

	public void writeGmoRas(String fileName, int rows, int cols, int[] rgb) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName));
			out.writeInt(cols);
			out.writeInt(rows);
			byte[] bytes = new byte[3*rows*cols];
			for (int i=0; i<rows*cols; i++) {
				bytes[3*i] = (byte)(rgb[i] >> 16); bytes[3*i+1] = (byte)(rgb[i] >> 8); bytes[3*i+2] = (byte) rgb[i];
			}
			out.write(bytes);
			out.close();
			talk("wrote "+fileName);
		}
		catch (IOException e) { talk("writing "+fileName+" failed: "+e); }
	}

	static void talk(String stg) { System.out.println(stg); }
}
