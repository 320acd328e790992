/*
 * Combines two rasters pixel by pixel: a pixel passes only when pic1 reaches Athresh and pic2
 * reaches Bthresh, and the output is then the larger of the two. Otherwise the output is zero.
 */
package cyvitix;

// Thresh_And_Filter.

class ThreshAndFltr  {
	SegmenterNode nd= null;

	public ThreshAndFltr(SegmenterNode nd) {
		this.nd= nd;
	}

	public void tellWhatYouDo() {
		nd.talk("");
		nd.talk("The ThreshAnd filter has two parameters, Athresh and Bthresh.");
		nd.talk("It has two input rasters, pic1 and pic2. At each pixel, its output");
		nd.talk("is zero unless the pic1 pixel exceeds Athresh AND the pic2 pixel");
		nd.talk("exceeds Bthresh, in which case its output is the maximum of the ");
		nd.talk("pic1 and pic2 pixels.");
		nd.talk("If either pic1 or pic2 is null, then the output is zero for all pixels.");
	}

	public boolean doit(short[] inras, int incols, int inrows,
		   int Athresh, short[] inras2, int incols2, int inrows2,
		   int Bthresh, short[] outras) {

			int  npix= inrows*incols, i;
			short p1, p2;

			if (nd.diags) nd.talk("ThreshFltr with Athresh="+Athresh
				+" and Bthresh="+Bthresh);

			// A null raster blanks the output and returns false, so the caller can tell.
			if (inras == null || inras2 == null) {
				nd.talk("Thresh_And_Filter gets an input channel as null. Thus output is black");
				for (i=0; i<npix; i++) outras[i]= 0;
				return false;
			}

			for (i=0; i<npix; i++) {
				p2= inras2[i];
				p1= inras[i];
				// A value equal to its threshold passes: with Athresh 100 and Bthresh 50, p1 100
				// and p2 80 give 100.
				if (p1 < Athresh || p2 < Bthresh)
					outras[i]= 0;
				else
					outras[i]= p1 < p2 ? p2 : p1;
			} // endfor

			return true;
	} // endfunction doit

} // endclass ThreshAndFltr
