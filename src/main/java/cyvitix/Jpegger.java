/*
 * Converts pixel rasters into JPEG files: packed int pixels or interleaved RGB bytes become a
 * TYPE_INT_RGB BufferedImage, and jpegFromBufferedImage copies it, whole or one half, into a new
 * image that the first JPG writer found encodes at quality 1.0. Errors are printed, not thrown, so
 * callers cannot tell whether a file was written.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class Jpegger extends Canvas {

 
    /**
     * Each int holds one pixel as 0xRRGGBB in row-major order with a row stride of width, so curIm
     * needs at least width*height entries.
     */
    public static BufferedImage BufferedImageFromIntRaster(int[] curIm, int width, int height) {
        BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        src.setRGB(0, 0, width, height, curIm, 0, width);
        src.coerceData(false);
        return src;
    }
    
    
    public static void jpegFromIntRaster(int w, int h, int[] curIm, String fileName) {
        BufferedImage bufImage = BufferedImageFromIntRaster(curIm, w, h);
        jpegFromBufferedImage(3, bufImage, fileName);
    }

    
    public static void jpegFromRGBByteRaster(int w, int h, byte[] rgbbytes, String fileName) {

      int joff = 0;
      int npix = w*h;
      int[] curIm = new int[npix];
      for (int i = 0; i < npix; i++) {
       // Three bytes per pixel in R, G, B order, so rgbbytes needs at least 3*w*h entries; masking
       // with 0xFF stops a negative byte from sign-extending over the other channels, so bytes
       // 0x12, 0x34, 0x56 pack to 0x123456.
       curIm[i] = ((rgbbytes[joff++] & 0xFF) << 16) | ((rgbbytes[joff++] & 0xFF) << 8) | (rgbbytes[joff++] & 0xFF);
      }
      
      
      BufferedImage bufImage = BufferedImageFromIntRaster(curIm, w, h);
      jpegFromBufferedImage(3, bufImage, fileName);

    } 
    
    
    // whichHalf: 2 writes the right half, 3 the whole image, anything else the left half
    public static void jpegFromBufferedImage(int whichHalf, BufferedImage bImg, String fileName) {
        FileImageOutputStream fios = null;
        try {
            File outFile = new File(fileName);
            fios = new FileImageOutputStream(outFile);
            int origWidth = bImg.getWidth();
            int origHeight = bImg.getHeight();
            
            // Halving is integer division: a 641-pixel-wide image gives halves of 320 columns, the
            // left copying columns 0 to 319 and the right 320 to 639, so the last column of an odd
            // width is not written.
            int xorg   = (whichHalf == 2) ? origWidth/2 : 0;
            int xOutWidth = (whichHalf != 3) ? origWidth/2 : origWidth;  
            

            BufferedImage altBI = new BufferedImage(xOutWidth, origHeight, BufferedImage.TYPE_INT_RGB);
            Graphics g = altBI.getGraphics();
            g.drawImage(bImg,
                    0, 0, xOutWidth, origHeight,
                    xorg, 0, xorg + xOutWidth, origHeight,
                    null);
            Iterator iter = ImageIO.getImageWritersByFormatName("JPG");
            // With no JPG writer nothing is encoded, although the output stream has already been
            // opened on the file.
            if (iter.hasNext()) {
                ImageWriter writer = (ImageWriter) iter.next();
                ImageWriteParam iwp = writer.getDefaultWriteParam();
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwp.setCompressionQuality(1.0F);  // a value between 0 and 1
                // 1 specifies minimum compression and maximum quality
                writer.setOutput(fios);
                IIOImage image = new IIOImage(altBI, null, null);
                
                writer.write(null, image, iwp);
                
                // fios is nulled after closing so the finally block does not close it a second
                // time.
                fios.close(); fios = null;
                writer.dispose(); writer = null;
                g.dispose();  g = null;
                iwp = null;
                altBI = null;
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Jpegger.jpegFromBufferedImage() failed for filename= " + fileName);
        } finally {
            // with no writer, or after a failed write, the stream is still open here
            if (fios != null) try { fios.close(); } catch (Exception e) { }
        }
    }
    
}
