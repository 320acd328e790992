/*
 * Fills small gaps in a binary raster and erases some corner pixels, using one 256-entry action
 * table indexed by each pixel's eight-neighbour pattern. doit copies the input into a cached work
 * raster and calls processOnce iter8 times, alternating between workras and outras. Each pass
 * thresholds its source raster in place to initOn or initOff, then applyEightPointPatternFilter
 * builds an 8-bit pattern from the neighbours brighter than 127 and applies the action found in
 * changes. Neighbour offsets are cached for one column count and the work raster for one pixel
 * count, so an instance holds state between calls and should not be shared by concurrent callers.
 */
package cyvitix;

/**
   A Filter that lets line segments fill-in defects that are
   at least superficially hole-like.
<br>Also erases some pixels as it fills, so touching corners
   don't get filled.
*/
class HolePatcher {

   
   SegmenterNode nd = null;
   /**
    * Bit weight of each neighbour slot in neighOffs order: up-left 128, up 64, up-right 32, left
    * 16, right 8, down-left 4, down 2, down-right 1.
    */
   static final int [] pows2 = new int[] {128, 64, 32, 16, 8, 4, 2, 1};
   
   /**
    * Column count that neighOffs was built for; -1 forces building on the first call.
    */
   int rasColDim = -1;//remember what size these parameters are good for
   int [] neighOffs = new int [8];//remember
   
   /**
    * Output levels: a pass writes filledOn for a filled pixel and erasedOff for an erased one, and
    * the next pass's thresholding turns them back into initOn and initOff.
    */
   short initOff = 7;
   short erasedOff = 1;
   short filledOn = 255;
   short initOn = 220;
   short deepOff = 5;

   /**
    * Scratch raster reused while the pixel count stays equal to workpix.
    */
   short[] workras = null;
   int workpix = -1;  
   
   public HolePatcher (SegmenterNode nd) { 
     this.nd = nd;
   }
   
   public void tellWhatYouDo () {
      SegmenterNode.talk ("");
      SegmenterNode.talk ("The gapFill filter has one parameters, iter8, which tells how many");
      SegmenterNode.talk ("successive iterations to perform.");
      SegmenterNode.talk ("It fills in pixels which appear to be holes in lines according to");
      SegmenterNode.talk ("the following recipe: index the 8 neighbors of a typical pixel like this");
      SegmenterNode.talk ("6\t7\t8      If the central pixel is off, then we turn it on (to 255)");
      SegmenterNode.talk ("5\t\t1      if it has exactly any of these two neighbors 'on':");
      SegmenterNode.talk ("4\t3\t2      1&5, 2&6, 3&7, 4&8, 1&4, 2&5, 3&6, 4&7, 5&8, 1&6, 2&7, 3&8");
      SegmenterNode.talk ("We also turn on the central pixel if has exactly three neighbors on,");
      SegmenterNode.talk ("EXCEPT the following three neighbors patterns:");
      SegmenterNode.talk ("1&2&8, 1&2&3, 1&7&8, 2&3&4, 3&4&5, 4&5&6, 5&6&7, 6&7&8.");
      SegmenterNode.talk ("");
      SegmenterNode.talk ("A pixel with 0, 1, or more than three neighbors on is left alone.");
      
   }//end tellWhatYouDo
   
   
   /**
      Given an 8 bit pattern in the neighborhood, the action code for the pixel.
      <br>0, 2-> do nothing (copy the pixel)
      <br>1-> turn OFF if it is ON.
      <br>3-> turn ON (fill) if it is OFF.
   */
   static final int[] changes;//is final tho initialized in a 
                              //static block
   

   static {
      // Entries left unset stay 0, which means copy. For example, 24=16+8 (left and right on) and
      // 66=64+2 (up and down on) are 3 and fill, and 7=4+2+1 (bottom row on) is 1 and erases.
      int [] changeTable = new int[256];
      changeTable[0]=2;
      changeTable[7]=1;
      changeTable[10]=1;
      changeTable[12]=3;
      changeTable[17]=3;
      changeTable[18]=1;
      changeTable[24]=3;
      changeTable[25]=3;
      changeTable[26]=2;
      changeTable[27]=2;
      changeTable[28]=3;
      changeTable[30]=2;
      changeTable[31]=2;
      changeTable[34]=3;
      changeTable[36]=3;
      changeTable[41]=1;
      changeTable[47]=2;
      changeTable[48]=3;
      changeTable[56]=3;
      changeTable[58]=2;
      changeTable[60]=3;
      changeTable[65]=3;
      changeTable[66]=3;
      changeTable[67]=3;
      changeTable[68]=3;
      changeTable[70]=3;
      changeTable[72]=1;
      changeTable[74]=2;
      changeTable[75]=2;
      changeTable[78]=2;
      changeTable[80]=1;
      changeTable[82]=2;
      changeTable[83]=2;
      changeTable[86]=2;
      changeTable[88]=2;
      changeTable[89]=2;
      changeTable[90]=2;
      changeTable[91]=2;
      changeTable[92]=2;
      changeTable[94]=2;
      changeTable[95]=2;
      changeTable[98]=3;
      changeTable[102]=3;
      changeTable[106]=2;
      changeTable[107]=2;
      changeTable[114]=2;
      changeTable[120]=2;
      changeTable[122]=2;
      changeTable[123]=2;
      changeTable[127]=2;
      changeTable[129]=3;
      changeTable[130]=3;
      changeTable[136]=3;
      changeTable[148]=1;
      changeTable[151]=2;
      changeTable[152]=3;
      changeTable[153]=3;
      changeTable[154]=2;
      changeTable[194]=3;
      changeTable[195]=3;
      changeTable[202]=2;
      changeTable[210]=2;
      changeTable[214]=2;
      changeTable[216]=2;
      changeTable[218]=2;
      changeTable[222]=2;
      changeTable[223]=2;
      changeTable[224]=1;
      changeTable[233]=2;
      changeTable[244]=2;
      changeTable[248]=2;
      changeTable[250]=2;
      changeTable[251]=2;
      changeTable[254]=2;
      changeTable[255]=2;
      changes=changeTable;
   }//endstatic
      
   
   
   
      
   /**
    * Changes inras itself: each value above 127 becomes initOn and every other becomes initOff
    * before filtering.
    */
   public int processOnce (int[] whichKind, 
                           short[] inras, int NCOLS, int NROWS,
                           short[] outras) {
      
     int npix = NCOLS*NROWS;
     for (int i=0; i<npix; i++) {
           if (inras[i]>127)
             inras [i] = initOn;
           else
             inras [i] = initOff;        
     } 
      
      return applyEightPointPatternFilter (
                        inras, outras,
                        NCOLS, NROWS,
                        whichKind
                      );
                      
   }  
                           
    /**
       Visit every pixel, index its neighborhood 
    */
    public int applyEightPointPatternFilter (
                short[] fromras,  short[] toras,  
                int ncols, int nrows,
                int[] doWhat) {
                
         int numChanged =  0;
                
         // The offsets depend only on the column count, so they are rebuilt only when it changes.
         if (rasColDim!=ncols) {
            talk ("new GapFill raster size with "+ncols+" columns and "+nrows+" rows.");
            rasColDim =  ncols;

            neighOffs[0] = -ncols-1;
            neighOffs[1] = -ncols;
            neighOffs[2] = -ncols+1;
            neighOffs[3] =    -1;
            neighOffs[4] =     1;
            neighOffs[5] =  ncols-1;
            neighOffs[6] =  ncols;
            neighOffs[7] =  ncols+1;
         }/*endif*/

         int row,  col,  pixoff;
         int act;
         // Skips the first and last row and column so all eight neighbours are in range. Those
         // border pixels of toras keep fromras's values.
         System.arraycopy(fromras, 0, toras, 0, ncols*nrows);
         for (row=1; row<nrows-1; row++)  for (col=1; col<ncols-1; col++) {
            pixoff = row*ncols + col;
            
            // 8 bit pattern of the neighbors that are on
            int patrn=0;
            for (int j=0;  j<8;  j++)
               if (fromras[pixoff+neighOffs[j]]>127) patrn |=  pows2[j]; 
            // Actions 0 and 2 keep the pixel unchanged.
            if ((act=doWhat[patrn])==2 || act==0)
               toras[pixoff] = fromras[pixoff];
            else if (act==1) {
               // Erasing counts only when the pixel was on; a pixel that is already off is copied
               // unchanged.
               if (fromras[pixoff]>127) {
                  toras[pixoff] = erasedOff;
                  numChanged =  numChanged+1;
               }
               else toras[pixoff] = fromras[pixoff];
            }
            else if (act==3) {
               // Filling counts only when the pixel was off.
               if (fromras[pixoff]>127)
                  toras[pixoff] = fromras[pixoff];
               else {
                  toras[pixoff] = filledOn;
                  numChanged =  numChanged+1;
               }/*endif*/
            }/*endelse*/
         }/*end double-for-row-col*/
 
            
         return  numChanged;
    }/*end applyEightPointPatternFilter*/                

        
  public boolean doit (short[] inras,
                       int NCOLS, int NROWS,  int iter8, 
                       short[] outras) {
                      
         int npix = NCOLS*NROWS;
         // The scratch raster is reallocated only when the pixel count changes, so a same-sized
         // call reuses it.
         if (workpix!= npix) {
            workras = new short[npix];
            workpix = npix;
         }
         for (int i=0;  i<npix;  i++) workras[i] = inras[i];
                      
         // A negative count means 256 passes; zero means no pass, and the input is copied to
         // outras unchanged.
         if (iter8<0) iter8=256;
         // Each loop turn runs up to two passes and counts down once per pass. With iter8=3, pass
         // 1 writes outras, pass 2 writes workras and pass 3 writes outras, then the method
         // returns; with iter8=2 the result ends in workras and is copied out below.
         for (;  iter8>0;  iter8--) {
            this.processOnce (
                  changes,
                  workras, NCOLS, NROWS,
                  outras);
            // After an odd number of passes the result is already in outras, so the method returns
            // without copying.
            if ((iter8=iter8-1)<=0) return true;
            this.processOnce (
                  changes,
                  outras, NCOLS, NROWS,
                  workras);
         }/*endfor*/
         // After an even number of passes the result is in workras and is copied into outras.
         for (int i=0;  i<npix;  i++)
            outras[i] = workras[i];      
            
           
         return true;
  }/*end doit*/   
   
      static void talk (String stg) {
        System.out.println (stg);
     }
   
}
