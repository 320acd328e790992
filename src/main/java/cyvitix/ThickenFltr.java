/*
 * Thickens a black/white mask: over iter8 passes, an interior pixel below 127 becomes the fill
 * value when at least minNeigh of its 8 neighbours are 127 or above. Each pass reads a working
 * copy of the previous result and writes outras. Border pixels are always copied from the input,
 * and a pixel already on is never changed.
 */
package cyvitix;

class ThickenFltr  {
	SegmenterNode nd= null;
	short[] work= null;
	int workrows= -1;
	int workcols= -1;

	public ThickenFltr(SegmenterNode nd) {
		this.nd= nd;
	}

	//=========================================================================
	private void makeWork(int incols, int inrows) {
		// The work buffer is kept between calls and reallocated only when the raster size changes.
		if (work==null ||
			incols != workcols || inrows != workrows) {
				workrows= inrows;
				workcols= incols;
				work= new short[inrows * incols];
		}
	}

	//===========================================================
	public void tellWhatYouDo() {
		nd.talk("");
		nd.talk("This filter thickens a mask by turning on pixels, previously off, which have sufficiently many ");
		nd.talk("neighbors in the on state.");
		nd.talk("The ThickenFltr has a single input raster which we assume is a black/white raaster.");
		nd.talk("It has three parameters, 'fill',  'Nnghb',  and  'iter8'.");
		nd.talk("It performs iter8 successive iterations of the following process.");
		nd.talk("Pixels with values > 127 are transferred unchanged to the output (i.e. 'on' pixels aren't changed).");
		nd.talk("For 'off' pixels < 127, the output pixel remains zero if that pixel has fewer than Nnghb neighbors whose");
		nd.talk("values are >= 127. Else (when there are at least Nnghb neighbors with 'on' values >= 127) the output");
		nd.talk("pixel is set to 255 (i.e. turned on). ");
	}


	//===========================================================
	public boolean doit(short[] inras, int incols, int inrows,
			int fc, int minNeigh, int iter8, short[] outras) {

		int npix= incols*inrows,
			row, col, rcoff, i, j, neigh;

		// Offsets of the 8 neighbours in row-major order; they are valid only for interior pixels,
		// so the scan skips the outer rows and columns.
		int[] offsets= {-1- incols, -incols, -incols +1, -1, 1,
				incols -1, incols, incols +1};

		short fillColor= (short) fc,
		      val,
		      enough= 127;

		makeWork(incols, inrows);
		if (nd.diags) nd.talk("ThickenFltr with minNeigh="+minNeigh
				+" and iter8 = "+iter8);

		// Reading from work rather than outras keeps pixels turned on in this pass from counting
		// as neighbours until the next pass.
		for (i=0; i<npix; i++) work[i]= inras[i];

		while (iter8 > 0) {
			for (row=1; row< inrows-1; row++) {
				for (col=1; col< incols-1; col++) {
					rcoff= row*incols + col;
					val= work[rcoff];

					// if pixel is off, see how many on neighbors
					// it has. If enough, turn it on
					//
					if (val < enough) {
						neigh= 0;
						for (j=0; j< 8; j++) {
							if (work[rcoff+ offsets[j]] >= enough)
								neigh++;

							// Setting j to 9 ends the count early; with minNeigh 3, the third on
							// neighbour is enough to set the fill value.
							if (neigh >= minNeigh)
								j= 9;
						}

						if (neigh >= minNeigh)
							outras[rcoff]= fillColor;
						else
							outras[rcoff]= work[rcoff];
					} else
						outras[rcoff]= work[rcoff];
				} // endfor col
			} // endfor row

			// border pixels are copied from the input unchanged
			for (i=0; i< incols; i++) outras[i]= inras[i];
			for (i= npix-incols; i< npix; i++) outras[i]= inras[i];
			for (row=1; row< inrows; row++) {
				rcoff= row*incols;
				outras[rcoff]= inras[rcoff];
				// rcoff-1 is the last column of the previous row, so this covers the right edge of
				// rows 0 to inrows-2, and the loop above covers the bottom-right corner.
				outras[rcoff-1]= inras[rcoff-1];
			}

			// The result is copied back into work only when another pass remains.
			if (--iter8 > 0)
				for (i=0; i<npix; i++) work[i]= outras[i];

		} // endwhile iter8

		return true;
	}  // end doit

} // endclass ThickenFltr
