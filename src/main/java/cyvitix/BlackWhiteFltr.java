package cyvitix;

/**
 * Thresholds a raster into black (0) and white (255).
 */
class BlackWhiteFltr 
// -------------------------------------------------------------------
{
SegmenterNode nd=null;

/*----------------------------------------------
Constructor
----------------------------------------------*/
public BlackWhiteFltr( SegmenterNode nd )
 {
 this.nd=nd;
 }


public void tellWhatYouDo()
 {
 nd.talk("");
 nd.talk("The BlkWht filter has a single input raster."); 
 nd.talk("It has one parameter, 'thresh'. At each pixel, its output is zero");
 nd.talk("if the input pixel value is less than thresh and its output is 255");
 nd.talk("if the input pixel value is >= thresh"); 
 }


/*----------------------------------------------
for (every pixel in input raster)
  output is 255 if the pixel is >= thresh, else 0.
Returns false if the raster size does not match the node.
----------------------------------------------*/
public boolean doit( short[] inras, int incols, int inrows, int thr, short[] outras )
 {
 // The input must match the node's raster size; outras is assumed to hold rasRows*rasCols values.
 if (incols!=nd.rasCols || inrows!=nd.rasRows) return false;

int npix=nd.rasRows*nd.rasCols;
short on=255;
short offpix=0;
// A thr outside the short range wraps when cast.
short thresh=(short)thr;
 
if (nd.diags)
  nd.talk("BlkWhtFltr with threshold="+thresh);

for (int i=0; i<npix; i++)
  {
  if (inras[i]>=thresh) outras[i]=on; else outras[i]=offpix;
  }
 return true;
 }


}
