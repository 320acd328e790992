/*
 * Scales 0-255 brightness values in a short raster by a factor that changes with depth through a
 * section stack. booster interpolates linearly from topBoost at section 0 to midBoost at midDepth,
 * and on to botBoost at the last section. doit applies one factor to a whole XY section; for other
 * views it treats each row as a depth and gives that row its own factor.
 */
package cyvitix;

class ZGradFltr {

	SegmenterNode nd=null;
    double  alpha=0,beta=0,numSects=1.;
    double botBoost=255;

    public ZGradFltr(SegmenterNode tnode){ nd=tnode; }
    
    public void tellWhatYouDo() {
    	SegmenterNode.talk("");
    	SegmenterNode.talk("The ZGradFltr adjusts brightnesses through a z-series of sections using a");
    	SegmenterNode.talk("linear boost/cut function of depth, z, into the stack. The value of this");
    	SegmenterNode.talk("quadratic function is pinned down at 33 depths in the stack: at the top and");
    	SegmenterNode.talk("and bottom of the stack, and at some specified interior depth.");
    	SegmenterNode.talk("ZGradFltr has a single input raster (which should be one of the biorad stacks).");
    	SegmenterNode.talk("It has four parameters:");
    	SegmenterNode.talk("botBoost = the boost factor at section zero;");
    	SegmenterNode.talk("topBoost = the boost factor at the last section.");
    	SegmenterNode.talk("midDepth = the section number of that interior section at which the boost factor is...");
    	SegmenterNode.talk("midBoost = the boost factor at section number midDepth.");
    	SegmenterNode.talk("");
    	SegmenterNode.talk("Use boost factors less than 1.0 to attenuate brightness, and boost factors");
    	SegmenterNode.talk("greater than 1.0 to increase brightness. This filter is intended to compensate");
    	SegmenterNode.talk("for loss of brightness due to bleaching and to light scattering at deeper sections.");
    }
	
	/**
	 * The lower branch reads the field numSects, which doit sets to nsects-1 first. Example with
	 * topBoost 1, midBoost 2, midDepth 4, nsects 10 and botBoost 3: section 2 gives 1+2*1/4=1.5
	 * and section 7 gives 2+3*1/5=2.6. If midDepth is 0, section 0 gets the mean of topBoost and
	 * midBoost. If midDepth is at least numSects, later sections get the mean of midBoost and
	 * botBoost, which keeps both divisors nonzero.
	 */
	private double booster(double botBoost,double topBoost,int midDepth,double midBoost,int nsects,int sectNumber) {
		if(sectNumber<=midDepth){
			if(midDepth>0)
				return topBoost+sectNumber*(midBoost-topBoost)/midDepth;
			else
				return 0.5*(topBoost+midBoost);
		}else{
			if(midDepth<numSects)
				return midBoost+(sectNumber-midDepth)*(botBoost-midBoost)/(nsects-1-midDepth);
			else
				return 0.5*(botBoost+midBoost);
		}
	}
            
    public boolean doit(short[] inras, int incols, int inrows,
		double botBoost, double topBoost, int midDepth, double midBoost, int nsects,
		int sectnumber, boolean ifXYsect,
		short[] outras){

		if(nd.diags)  SegmenterNode.talk("ZGradFltr ");
        // A raster whose size differs from the node's rasCols by rasRows is refused with false,
        // and outras is left untouched.
        if((incols!=nd.rasCols)||(inrows!=nd.rasRows))    return false;
        
		int  ii,jj,npix=incols*inrows, rowoff;
		short maxglow=255,boostPix;
        
        numSects=nsects-1;       if(numSects<1)  numSects=1;
		
        double boostFac=booster(botBoost,topBoost,midDepth,midBoost,nsects,sectnumber);
        
        if(ifXYsect) { // just a single uniform boost, no z variations
			SegmenterNode.talk("boost all pixels by "+boostFac+
				", with botBoost="+botBoost+" and topBoost=" +topBoost+
				" at sect "+sectnumber+" of "+nsects+"-section stack");
        	for(ii=0; ii<npix;ii++){
        		// The product is truncated to short, then capped at 255, and negatives are set to
        		// 0.
        		boostPix=(short)(boostFac*inras[ii]);
                if(boostPix>maxglow)    boostPix=maxglow;
                outras[ii]=(boostPix<0)? 0:boostPix;
            }
        	return true;
        }
        
        // otherwise each row lies at a different depth, so the boost varies row by row
        for(ii=0; ii<inrows;ii++) {
        	// Row ii is passed to booster as the depth, so sectnumber is not used on this path.
        	boostFac=booster(botBoost,topBoost,midDepth,midBoost,nsects,ii);
        	rowoff=ii*incols;
        	for(jj=0; jj<incols;jj++)  {
        		boostPix=(short)(boostFac*inras[rowoff+jj]);
        		if(boostPix>maxglow)    boostPix=maxglow;
        		outras[rowoff+jj]=(boostPix<0)? 0:boostPix;
        	}
        }
        return true;
    }
}
