/*
 * Shows a fixed-size canvas on which the parent Histogram draws its histograms inside a frame, and
 * passes mouse activity back to that parent. paint and update both go to paint2D. paint2D clears
 * the canvas only when the parent's size has changed or a repaint is forced, then draws the frame
 * and calls parent.drawHistograms. A press records the position and the matching release reports
 * that pressed position to parent.actOnMouseClick, while mouse moves go to parent.tellLocation.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class HistogramCanvas extends Canvas
  implements MouseListener,
             MouseMotionListener

{

  Histogram parent = null;
   Color newColor = Color.magenta;
   
   
   /**
    * Last parent size at which the canvas was cleared; a difference from the current size triggers
    * the next clear.
    */
   int oldParentWidth = 0;
   int oldParentHeight = 0;
   int howTall = 256;
   int howWide = 256;
   int mouseStartX = 0;
   int mouseStartY = 0;
   
   /**
    * Set to true to make the next paint2D clear the canvas even though the parent's size has not
    * changed.
    */
   boolean forceRepaint = false;
   
   public HistogramCanvas (Histogram parent) { super();
      this.parent = parent;
      setBackground(Color.black); 

      setSize (howWide, howTall);
      
      setFont (parent.myFont);
      
      addMouseListener(this);
      addMouseMotionListener (this);
      
   }//endconstructor
   

   /**
      Removes back- reference to parent, allowing it to reclaim storage.
   */
   public void sepuku() {
      parent = null;//don't let this die a lingering death
   } //endsepuku
   
   
   public void finalize() {
      talk ("                                                                           HistogramCanvas snuffs");

   }
 
   
     /**
      Adjust size.
   */
   public void rescale (int howT, int howW) {
  
      this.howTall = howT;
      this.howWide = howW;

      setSize (howWide, howTall);
    }
  
  
   public void paint (Graphics g) { 
       paint2D ((Graphics2D) g);
   
        }
   
   /**
    * Overriding update skips AWT's default clearing, so drawing from earlier paints stays unless
    * paint2D clears it.
    */
   public void update (Graphics g) {
        talk ("HistogramCanvas.update() called. Should never happen");
       paint2D ((Graphics2D) g);
   }

   public void update2D (Graphics2D g) {
       paint2D (g);
 }
   
   
   /**
      Clears the canvas when the parent's size changed (or a repaint is forced),
      then draws the frame and the parent's histograms.
   */
   public void paint2D (Graphics2D g) {     
  
      // The fill uses the parent's size, not howWide by howTall, with black in colour mode and
      // white in monochrome.
      if ((parent.width!=oldParentWidth) || (parent.height!=oldParentHeight) || forceRepaint) { 
         forceRepaint = false;
         oldParentWidth  = parent.width;
         oldParentHeight = parent.height;

         if (!parent.ifMonochrome)
           g.setColor  (Color.black);
         else
           g.setColor  (Color.white);
         g.fillRect  (0, 0,  parent.width, parent.height);
      }
            
      if (!parent.ifMonochrome)
        g.setColor (Color.yellow); 
      else
        g.setColor (Color.black); 
        // The frame's right edge sits at howWide-1 but its bottom at howTall, so the bottom line
        // lies one pixel below the last row.
        g.drawLine (0, 0, howWide-1, 0);
        g.drawLine (howWide-1, 0, howWide-1, howTall);
        g.drawLine (howWide-1, howTall, 0, howTall);
        g.drawLine (0, howTall, 0, 0);
   
        parent.drawHistograms (g);
    
   }
      
  static void talk (String stg) {
       System.out.println (stg);
   }
 
   public void mouseClicked  (MouseEvent event) {}
 
   public void mousePressed (MouseEvent event) {
       mouseStartX = event.getX();
       mouseStartY = event.getY();
   }
 
   public void mouseReleased (MouseEvent event) {
      // Reports the position where the button went down, not where it was released.
      parent.actOnMouseClick (mouseStartX, mouseStartY);
   }
 
   public void mouseEntered  (MouseEvent event) {}
 
   public void mouseExited (MouseEvent event) {}
   
   //MouseMotionListener methods
    public void mouseMoved (MouseEvent event) {
     parent.tellLocation (event.getX(), event.getY());
    }
   
    public void mouseDragged (MouseEvent event) {
       event.getX();
       event.getY();
    } 
}
