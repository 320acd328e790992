package cyvitix;

// Thresh_Or_Filter.

class ThreshFltr  {
	SegmenterNode nd= null;

	public ThreshFltr(SegmenterNode nd) {
		this.nd= nd;
	}

	public void tellWhatYouDo() {
		nd.talk("");
		nd.talk("The ChopOr filter has two parameters, Athresh and Bthresh.");
		nd.talk("It has two input rasters, pic1 and pic2. At each pixel, its output");
		nd.talk("is nonzero if either the pic1 pixel exceeds Athresh OR the pic2 pixel");
		nd.talk("exceeds Bthresh, in which case its output is the maximum of the ");
		nd.talk("pic1 pic2 pixels that exceeded their thresholds.");
		nd.talk("If both pic1 or pic2 are null, or if both pic1 and pic2 pixels are ");
		nd.talk("subthreshold then the output pixel is zero");
	}

	public boolean doit(short[] inras, int incols, int inrows,
		   int Athresh, short[] inras2, int incols2, int inrows2,
		   int Bthresh, short[] outras) {

			int  npix= inrows*incols, i;
			short p1, p2;

			if (nd.diags) nd.talk("ThreshFltr with Athresh="+Athresh
				+" and Bthresh="+Bthresh);

			// When one raster is null, only the other is thresholded, keeping pixels strictly
			// above its threshold, and false is returned.
			if (inras2 == null) {
				nd.talk("Thresh_Or_Filter gets second input channel as null????");
				for (i=0; i<npix; i++) outras[i]= (inras != null && inras[i] > Athresh ?
												inras[i] : 0);
				return false;
			}

			if (inras == null) {
				nd.talk("Thresh_Or_Filter gets first input channel as null???");
				for (i=0; i<npix; i++) outras[i]= (inras2[i] > Bthresh ?
												inras2[i] : 0);
				return false;
			}

			for (i=0; i<npix; i++) {
				p2= inras2[i];
				p1= inras[i];
				// The output is zero only when both pixels are below their thresholds. Otherwise
				// it is the larger of those that reach their thresholds: Athresh 100, Bthresh 300,
				// p1 200 and p2 250 give 200.
				if (p1 < Athresh && p2 < Bthresh)
					outras[i]= 0;
				else
					outras[i]= p1 < Athresh ? p2 : p2 < Bthresh ? p1 : p1 < p2 ? p2 : p1;
			} // endfor

			return true;
	} // endfunction doit

} // endclass ThreshFltr
