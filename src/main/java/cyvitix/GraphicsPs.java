/*
 * Draws shapes, text and images on a Graphics2D and, once a PostScript output file has been
 * picked, writes each of those shapes and text calls again as PostScript commands. Every public
 * drawing method paints on screen first, then, if psoutFile is open, maps its pixel coordinates
 * with the scale factor top (x becomes 500+top*x/8000, y becomes 7000-y*top/8000, so y grows
 * upward) and appends the commands through writeAString. The constructor opens the file and writes
 * the header, drawing calls follow, and finish writes showpage and closes the file. Colour, font
 * and line width set earlier in the PostScript stream stay in force for the commands written after
 * them.
 */
package cyvitix;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class GraphicsPs {

   Graphics2D g = null;
   /**
    * Null when no PostScript was asked for or the dialog failed; every writer checks it before
    * writing.
    */
   RandomAccessFile psoutFile = null;

   int width = 100;
   int height = 100;
   /**
    * Pixel-to-page scale numerator, set from the picture size in makePSheader; a mapped length is
    * top*pixels/8000.
    */
   int top = 5000;
   int fontscale = 120;
   
   /**
    * Unit-circle tables for makeOval, built on its first call and kept for all later ovals.
    */
   double[] cosines = null;
   double[] sines = null;
   
   /**
    * Always calls makePSheader, so the scale factor top is set even when nothing is written to a
    * file.
    */
   public GraphicsPs (int wd, int ht, Graphics2D g, boolean ifWritePostscriptFile) {
      this.g = g;
      
      if (ifWritePostscriptFile) {
         psoutFile = openWritingFile ("Pick file to write postscript pic to");
         // On a cancelled or failed dialog only screen drawing happens, still at the given size.
         if (psoutFile==null) {
            talk ("write failed???");
         }
      }
      makePSheader (wd, ht); 
   }
    
   private void makePSheader (int wd, int ht) {
      this.width = wd; this.height = ht;
      // Picks the largest top for which the mapped width stays within 5100 units (40800000/8000)
      // and the height within 6500 (52000000/8000). For 800 by 600, 40800000/800=51000 and
      // 52000000/600=86666, so top=51000 and x=800 maps to 500+5100=5600. A zero width or height
      // throws ArithmeticException.
      top = (40800000)/width; if (top>(52000000)/height) top=(52000000)/height;
      if (psoutFile!=null) {
         fontscale = 90;
         // The .09 scale shrinks the 500..5600 by 7000-high page units to points, and the font
         // size of 90 and the line width of 6 are given in those same units.
         writeAString (" .09 .09 scale\n"+
                       "newpath\n"+
                       "/Helvetica findfont "+fontscale+" scalefont setfont\n");

         writeAString (" 6 setlinewidth\n");
      }//endif
   }//endmethod
   
   
   public void finish() {
      if (psoutFile!=null) {
        writeAString (" showpage\n");
        closeOutputFile (psoutFile);
      }
   }
   
   /**
    * Maps an 8-bit channel to a 0..1 PostScript intensity, cut to whole hundredths:
    * 128/2.55=50.19, truncated to 50, gives 0.5.
    */
   private double relinten (int eightbit) {
     double z = eightbit/2.55;
     int i = (int) z;
     return (.01*i);      
   }
    
    
    /**
     * Names are matched case-sensitively; a name not in this list changes neither the screen
     * colour nor the file.
     */
    public void newColor (String colorname) {
      if (colorname.equals("red")) {
        newColor (255, 0, 0); return;
      }
      if (colorname.equals("green")) {
        newColor (0, 255, 0); return;
      }
      if (colorname.equals("blue")) {
        newColor (0, 0, 255); return;
      }
      if (colorname.equals("cyan")) {
        newColor (0, 255, 255); return;
      }
      if (colorname.equals("yellow")) {
        newColor (255, 255, 0); return;
      }
      if (colorname.equals("magenta")) {
        newColor (255, 0, 255); return;
      }
      if (colorname.equals("gray")) {
        newColor (80, 80, 80); return;
      }
      if (colorname.equals("darkGray")) {
        newColor (64, 64, 64); return;
      }
      if (colorname.equals("lightGray")) {
        newColor (128, 128, 128); return;
      }
      if (colorname.equals("black")) {
        newColor (0, 0, 0); return;
      }
    }

    /**
     * Images go to the screen only; nothing is written to the PostScript file.
     */
    public void drawImage (Image rawImage, int xorig, int yorig, int wd, int ht, ShowPicJPanel parent) {
       g.drawImage (rawImage,
                    xorig, yorig, wd, ht,
                    parent);
    }

    public void drawImage (Image rawImage, int xorig, int yorig, int wd, int ht, SegTowerCanvas parent) {
       g.drawImage (rawImage,
                    xorig, yorig, wd, ht,
                    parent);
    }
    
    
    /**
     * Fills the whole width-by-height area set at construction, whatever was drawn before.
     */
    public void fillBackgroundRectangle (int rd, int gr, int bl) {
       g.setColor (new Color(rd, gr, bl));
       int x = 0;
       int y = 0;
       g.fillRect (x, y, width, height);
       talk ("erased background on cam diagram with width="+width+" and height ="+height);
       if (psoutFile!=null) {
         // A black screen background is written as a white page.
         if (rd==0 && gr==0 && bl==0)
           writeAString (" newpath\n"+
                         " 1.0 1.0 1.0  setrgbcolor  %turned black background to white\n");
         else
           writeAString (" newpath\n"+
                         relinten(rd)+" "+relinten(gr)+" "+relinten(bl)+" setrgbcolor\n");
         // A PostScript rectangle starts at its lower-left corner, so y moves to the bottom edge
         // before mapping; here x=0 maps to 500 and y=height maps to 7000-height*top/8000.
         y = y+height;
         x = 500+((top*x)/8000);
         y = 7000-((y*top)/8000);
         writeAString (""+x+" "+y+" "+((top*width)/8000)+" "+((top*height)/8000)+" rectfill\n");
       }
    }
    
    public void newColor (int rd, int gr, int bl) {
       g.setColor (new Color(rd, gr, bl));
       if (psoutFile!=null) {
         // Equal red, green and blue components are written as one setgray value instead of
         // setrgbcolor.
         if (rd==gr && gr==bl)
           writeAString (" newpath\n"+
                         relinten(rd)+" setgray\n");
         else
           writeAString (" newpath\n"+
                         relinten(rd)+" "+relinten(gr)+" "+relinten(bl)+" setrgbcolor\n");
       }
    }
    
    public void fillCenteredRect (int cenx, int ceny, int wd, int ht) {
      // Integer halving: a width of 5 centred at 10 starts at 8.
      fillRect ((cenx-(wd/2)), (ceny-(ht/2)), wd, ht);
    }
    
   public void drawCenteredRect (int cenx, int ceny, int wd, int ht) { 
      drawRect ((cenx-(wd/2)), (ceny-(ht/2)), wd, ht);
    }

    public void fillRect (int x, int y, int wd, int ht) {
       g.fillRect (x, y, wd, ht);
       if (psoutFile!=null) {
         makeRect (x, y, wd, ht);
         writeAString (" rectfill");
       }
     }

    public void drawRect (int x, int y, int wd, int ht) {
       g.drawRect (x, y, wd, ht);
       if (psoutFile!=null) {
         makeRect (x, y, wd, ht);
         writeAString (" rectstroke");//should try wd-1, ht-1
       }
     }

  /**
   * Writes only "newpath x y w h"; the caller appends rectfill or rectstroke to finish the
   * command. Adding ht first gives the lower-left corner that PostScript needs.
   */
  private void makeRect (int x, int y, int wd, int ht) { 
      y = y+ht;
      x = 500+((top*x)/8000);
      y = 7000-((y*top)/8000);
      writeAString ("newpath "+x+" "+y+" "+((top*wd)/8000)+" "+((top*ht)/8000));
  }
   
   
  public void drawPolygon (int [] xv, int[] yv, int nverts) {
    g.drawPolygon (xv, yv, nverts);
    
       if (psoutFile!=null) {
         makePolygon (xv, yv, nverts);
         writeAString (" stroke");
       }
  }   
   
   public void fillPolygon (int [] xv, int[] yv, int nverts) {
    g.fillPolygon (xv, yv, nverts);
    
       if (psoutFile!=null) {
         makePolygon (xv, yv, nverts);
         writeAString (" fill");
       }
  }

  
  /**
   * Needs nverts of at least 1 and arrays at least nverts long; xv[0] is read even when nverts is
   * 0. The path is closed, so the last vertex joins the first.
   */
  private void makePolygon (int [] xv, int[] yv, int nverts) {
   
      int i = 0;
      int x = (500+((top*xv[i])/8000));
      int y = (7000-((yv[i]*top)/8000));
      writeAString (" newpath "+x+" "+y+" moveto");
      for (i=1; i<nverts; i++) {
         x = 500 +((top*xv[i])/8000);
         y = 7000-((yv[i]*top)/8000);
         writeAString (""+x+" "+y+" lineto");
      }
      writeAString (" closepath \n");
  }   

  public void drawCenteredOval (int xcen, int ycen, int wd, int ht) {
    drawOval ((xcen-(wd/2)), (ycen-(ht/2)), wd, ht);
  }
  
    public void drawOval (int left, int tip, int wd, int ht) {
      g.drawOval (left, tip, wd, ht);
      if (psoutFile!=null) {
         makeOval (left, tip, wd, ht);
         writeAString (" stroke \n");
       }
    }
  
  public void fillCenteredOval (int xcen, int ycen, int wd, int ht) {
    fillOval ((xcen-(wd/2)), (ycen-(ht/2)), wd, ht);
  }

 public void fillOval (int left, int tip, int wd, int ht) {
      g.fillOval (left, tip, wd, ht);
      if (psoutFile!=null) {
         makeOval (left, tip, wd, ht);
         writeAString (" fill \n");
       }
    }

  
  /**
   * Approximates the ellipse with 200 straight segments around the centre of its bounding box.
   */
  private void makeOval (int left, int tip, int wd, int ht) { 
     int npts = 200;
     double t = 0.;
     double radx = (0.5*wd);
     double rady = 0.5*ht;
     double xctr = left + radx;
     double yctr = tip  + rady;
     double tinc = 2*3.14159/(double) npts;
     
     if (cosines==null) {
        cosines = new double[npts+1];
        sines   = new double[npts+1];
        // Fills entries 0 to 199; the extra slot at index 200 is never read.
        for (int i=0; i<npts; i++) {
           t = i*tinc;
           cosines[i] = Math.cos(t);
             sines[i] = Math.sin(t);
        }//endfor
     }//endif
     
     // The path starts at the angle-0 point, the right end of the ellipse.
     double xfl = (xctr+radx);
     double yfl = (yctr);
     int x = (int) (500.+(top*xfl)/8000.);
     int y = (int) (7000.-((yfl*top)/8000.));
     writeAString ("% this is an oval\n newpath "+x+" "+y+" moveto");
     for (int i=1; i<npts; i++) {
        xfl = (xctr+radx*cosines[i]);
        yfl = (yctr+rady*sines[i]);
        // Rounds top*coordinate to an integer before the integer division by 8000, unlike the
        // plain truncation of the first point.
        x = (int) (   .499+((top*xfl))   ); x = 500+(x/8000);
        y = (int) (   .499+((top*yfl))   ); y = 7000-(y/8000);
        writeAString (""+(""+x+" "+y)+" lineto ");
     }
     writeAString (" closepath \n");
  }

   
   
   public void drawLine (int xfrom, int yfrom, int xto, int yto) {
      g.drawLine (xfrom, yfrom, xto, yto);
      if (psoutFile!=null) {
         xfrom = 500 +((top*xfrom)/8000);
         yfrom = 7000-((yfrom*top)/8000);
           xto = 500 +((top*xto)/8000);
           yto = 7000-((yto*top)/8000);
         writeAString (
           " newpath "+
           xfrom+" "+yfrom+" moveto "+
           xto  +" "+    yto   +" lineto stroke");
      }
   }

   /**
    * On the page the text is drawn in Helvetica at fontscale, with its baseline at the mapped (x,
    * y).
    */
   public void drawString (String theStg, int x, int y) {
      g.drawString (theStg, x, y);
         if (psoutFile!=null) {
             x = 500 +((top*x)/8000);
             y = 7000-((y*top)/8000);
           writeAString (
             "newpath\n"+
             x+" "+y+" moveto\n");
           // backslashes and parentheses are escaped, as a PostScript string needs
           writeAString (
             "("+theStg.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")+") show\n");
         }
   }

  private void talk (String stg) {
      System.out.println (stg);
  }
  
  /**
   * Every call ends its text with a newline, so consecutive calls fill separate lines. The
   * deprecated getBytes form keeps only the low 8 bits of each char. A file must be open: with
   * psoutFile null the write throws NullPointerException, which is not caught.
   */
  public void writeAString (String stg) {
     byte[] buf = new byte[stg.length()+1];
     stg.getBytes (0, stg.length(), buf, 0);
     buf[stg.length()] = (byte) '\n'; //trailing newline
        try {
           psoutFile.write(buf);
        }
        catch (IOException ioex) {
           talk ("write to file failed: "+ioex);
        }
  }

  /**
   * Shows a modal save dialog on a throwaway frame and returns null if it is cancelled or the file
   * cannot be opened.
   */
  private RandomAccessFile openWritingFile (String prompt) {
        JFrame owner = new JFrame();
        FileDialog getFileToWrite = new FileDialog(owner,
                                           prompt,
                                           FileDialog.SAVE
                                          );
        getFileToWrite.show();
        owner.dispose();
        // The name is built before the cancel check, so a cancelled dialog yields a string
        // containing "null" that is never used.
        String filename = ""+ (
                                   getFileToWrite.getDirectory() +
                               "/" +
                                   getFileToWrite.getFile()
                              );
        if (getFileToWrite.getFile()==null) return null; //dialog was cancelled
        RandomAccessFile outfile;
        try {
           outfile = new RandomAccessFile(filename, "rw");
        }
        catch (IOException e) {
           talk("openWritingFile ("+prompt+") failed");
           return null;
        }
        try {
           // Writing starts at the file's first byte, and nothing of an older file stays after it.
           outfile.seek(0);
           outfile.setLength(0);
        }
        catch (IOException e) {
        }/*endtry*/
        return outfile;
  }
   
   private void closeOutputFile (RandomAccessFile inoutf) {
        try {
           inoutf.close();
        }
        catch (IOException e) {
           talk("closeOutputFile ("+inoutf+") failed ???");
        }/*endtry*/
    }
   
  
}
