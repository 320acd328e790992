/*
 * Plots 256-entry lookup tables as input-versus-output curves on a 256 by 256 canvas, the current
 * table over up to three earlier ones in their own colors. acceptNextLUT stores a copy and shifts
 * the history; paint2D redraws only when justFinished is set or the parent ShowLUT changed size,
 * and paint2D(g, true) sets that flag and calls repaint.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

 /* This class draws the current LUT and up to three
  * previous LUTs on the screen
 */
 
 class LUTCanvas extends Canvas {
  
   /**
    * Each table maps input level i, 0 to 255, to an output level; the old tables run newest to
    * oldest and stay null until enough tables have been accepted.
    */
   int[] currentLUT;
   int[] oldLUT1;
   int[] oldLUT2;
   int[] oldLUT3;
   
   ShowLUT parent = null;
   BioradStackConfig myMaster = null;
   
   boolean justFinished = true;
   int oldParentWidth = 0;
   int oldParentHeight = 0;
   Color currentcolor = Color.white;
   Color priorcolor = Color.cyan;
   Color previouspriorcolor = Color.magenta;
   Color oldestcolor = Color.blue;
   String message = null;

   //DEBUG
   public void printCurrentLUT() {
     talk("in ---> out (change)");
     for (int i = 0; i < 256; i++) {
         // The bracket shows output minus input, so an entry mapping 10 to 14 prints 10 ---> 14
         // (4).
         talk(i + "  ---> " + currentLUT[i] + "  (" + (currentLUT[i]-i) + ")");
      }
   }

   
    public LUTCanvas(ShowLUT parent, int[] theLUT, String stg, Color col1, Color col2,
				    Color col3, Color col4) {
       super();
       this.parent = parent;
       currentLUT = new int[256];
       // Only the first 256 entries are copied, so theLUT must hold at least 256, and later
       // changes to it do not show here.
       for (int i = 0; i < 256; i++) currentLUT[i] = theLUT[i];
       currentcolor = col1;
       priorcolor = col2;
       previouspriorcolor = col3;
       oldestcolor = col4;
       message = stg;
       setBackground(new Color(64, 0, 64));
       setSize(256,256);
       justFinished = true;
   }    
    
 
    public void acceptNextLUT( int[] theLUT, String stg ) {
      message = stg;

      // shift the history of LUTs by one
      oldLUT3 = oldLUT2;
      oldLUT2 = oldLUT1;
      oldLUT1 = currentLUT;
      
      currentLUT = new int[256];
      for (int i = 0; i < 256; i++) currentLUT[i] = theLUT[i];
    }
    
    
    
    public void paint( Graphics g ) {
       paint2D( (Graphics2D) g );

    }
    

    public void update(Graphics g) {  // note, we NEVER call update
      talk("LUTCanvas.update() called. Should never happen");
      paint2D( (Graphics2D) g);
    }   
    
    public void update2D(Graphics2D g){
    
       paint2D( g);
    }    
     
    public void paint2D( Graphics2D g, boolean ifVirgin  )  {
      justFinished = ifVirgin;
      repaint();
    }
    

        
    public void paint2D( Graphics2D g )  {
      // Drawing is skipped only when justFinished is false and the parent size matches the one
      // recorded at the last drawing.
      if ( (!justFinished)     
      && (parent.width == oldParentWidth) && (parent.height == oldParentHeight) ) return;
      
      // otherwise draw it. 
      
      oldParentWidth = parent.width;
      oldParentHeight = parent.height;
      
      g.setColor(Color.darkGray);            
      g.fillRect(0,0,255,255);
      
      
      g.setColor(Color.gray);                
      g.drawLine(0, 255, 255, 0);
      
     for (int grid = 255; grid >= 0; grid -= 32) { 
      g.drawLine(grid,  0, grid, 255);
      g.drawLine(0, grid, 255, grid); 
     } 
      
      // Tables are drawn oldest first so the current one ends up on top.
      if (oldLUT3 != null) {
       g.setColor(oldestcolor);
       drawLUT(g, oldLUT3, 255);
       g.drawString("3-rd previous LUT", 10, 75);
      }
      
      if (oldLUT2 != null) {
       g.setColor(previouspriorcolor);
       drawLUT(g, oldLUT2, 255);
       g.drawString("2-nd previous LUT", 10, 60);
      }
      
      if (oldLUT1 != null) {
       g.setColor(priorcolor);
       drawLUT(g, oldLUT1, 255);
       g.drawString("previous LUT", 10, 45);
      }
           
      g.setColor(currentcolor);       
      drawLUT(g, currentLUT, 255);
      g.drawString("current LUT transforms raw data", 10, 30);
      g.drawString(message, 10, 15);
      
    }
   
   private void drawLUT(Graphics g, int[] LUT, int kk) {
    int x, y;
    int xn = 0;
    // Output is flipped because screen y grows downward, so an identity table runs from (0,255) to
    // (255,0) along the grey diagonal; kk is the last index drawn, and the first segment starts
    // and ends at one point.
    int yn = 255 - LUT[0];
    for (int i = 0; i <= kk; i++) {
     x = xn; y = yn;
     xn = i; yn = 255-LUT[i];
     g.drawLine(x,y,xn, yn);
    }
    
   }
   
   static void talk(String stg) {System.out.println(stg);}
  
  }
