/*
 * Wraps a Deconvolver as the parent that the light-gathering clients call into: each public method
 * optionally logs the call, tagged with the caller's uniqueID, through report2, then delegates to
 * the parent. Every public method is synchronized on this instance, so clients sharing one
 * instance are served one call at a time. The private helpers pack float, double and int arrays
 * into length-prefixed int arrays and unpack them again.
 */
package cyvitix;

import java.util.Date;

class LightSuckerClientInterface {
	
	Deconvolver parent; 
	boolean ifdead=false;
	int beat=2000;

	// 1) constructor
	public LightSuckerClientInterface(Deconvolver parent) {
		this.parent=parent;
		ifdead=false;
		this.talk("LightSuckerClientInterface Constructor makes another one...");
	}
	
	/**
	 * Methods dereference parent, so none may be called after this.
	 */
	public void sepuku() { parent=null; ifdead=true; }

	
	// current time in seconds
	private long timeNow() {
        long milliSecondsElapsedSince;
        milliSecondsElapsedSince = (new Date()).getTime();
		// Integer division truncates, so 1999 ms gives 1.
		return ( milliSecondsElapsedSince/1000 );
	}
	
	private void report2(String stg){
		// Each report goes to the parent's status line first, then to report2.
		parent.statusReport(stg);
		parent.report2(stg);
	}
	
	// communication to superclass
	public synchronized void DSDreport(String stg, String uniqueID){ parent.DSDreport(stg, uniqueID); }
	public synchronized void report1(String stg, String uniqueID){
		// Only the tag and arrow pass through report2; the message itself goes to report1.
		this.report2(uniqueID+"->");
		parent.report1(stg);
	}

	public synchronized void recordLightLeakedFromSection(int deconSectNum, float[] leaksum, int deconSectStatus, String uniqueID){
		this.report2(uniqueID+"->recordLightLeakedFromSection("+deconSectNum+")");
		parent.logtalk(uniqueID+"->recordLightLeakedFromSection("+deconSectNum+")"              ); 
		parent.recordLightLeakedFromSection(deconSectNum, leaksum, deconSectStatus);
	}
	
	public synchronized int[] getAssignedSectionsToDeconvolve(String uniqueID) {
		int[] answer;
		this.report2(uniqueID+"->getListOfSectionsToDeconvolve()");
		answer=parent.getListOfSectionsToDeconvolve();
		// The length in answer[0] is logged, and is read only when the answer is non-null.
		if (answer==null) { parent.logtalk("LightSuckerClientInterface.getAssignedSectionsToDeconvolve() from "+uniqueID+" returns null"              ); }
		else              { parent.logtalk("LightSuckerClientInterface.getAssignedSectionsToDeconvolve() from "+uniqueID+" returns list of "+answer[0]+" sections."     ); }
		return answer;
	}
	
	public synchronized PSFdata getPSFData(String uniqueID) {
		this.report2(uniqueID+"->");
		return parent.DPSF.copyData();
	}

	public synchronized boolean  isGameOver(String uniqueID) {
		return parent.isGameOver();
	}

	/**
	 * Adds 1, so a parent value of 0 yields 1.
	 */
	public synchronized int getNiceSleep(String uniqueID) { return 1 + parent.nicesleep; }

	public synchronized int getSectsInStack(String uniqueID){ 
		this.report2(uniqueID+"->getSectsInStack()");
		return parent.sectsInStack; 
	}
	
	public synchronized double getNoGlow(String uniqueID) { return parent.getNoGlow(); }
	/**
	 * Passes the pause flag back as 1 or 0.
	 */
	public synchronized int ifPaused(String uniqueID) { if (parent.ifPaused) { return 1; } else { return 0; } }
	
	public synchronized int[] getSectionParams(int whichSection, String uniqueID) { 
		this.report2(uniqueID+"->getSectionParams("+whichSection+")");
		return parent.getSectionParams(whichSection);
	}

	public synchronized double getMainParameter(String uniqueID) {
		this.report2(uniqueID+"->getMainParameter()");
		return parent.mainParameter;
	}
		
 	public synchronized void copyOrigSect(int whichSection,float[] aray, String uniqueID) {
		this.report2(uniqueID+"->copyOrigSect("+whichSection+")");
		parent.copyOrigSect(whichSection,aray);
	}	

 	public synchronized void copyLeaksum(int whichSection,float[] aray, String uniqueID) {
		this.report2(uniqueID+"->copyLeaksum("+whichSection+")");
		parent.copyLeaksum(whichSection,aray);
	}	
	
/**
 * Element 0 holds the length, followed by the raw bits. Example: {1.0f, 2.0f} becomes {2,
 * bits(1.0f), bits(2.0f)}; an empty array becomes {0}.
 */
private synchronized int []  floatArrayToIntArray(float[] flo){
	int     len=flo.length;
	int[] retn=new int[len+1];
	retn[0]=len;
	// Fills from the end down to index 1, shifting each value up by one.
	for(;len>0;len=len-1) { retn[len]=Float.floatToIntBits ( flo[len-1] ); }
	return retn;
}

private synchronized float[] floatArrayFromIntArray(int[] inaray){
	// The length is taken from the header, not from inaray.length.
	int     len=inaray[0];
	float[] retn=new float[len];
	for(int i=0;i<len;i++) { retn[i]= Float.intBitsToFloat ( inaray[i+1]  ); }
	return retn;
}

private synchronized int[] oneDoubleToIntBits(double dbl){
	int[] retn=new int[2];
	retn[0]=1;
	// Narrowed to float, so digits beyond float precision are lost.
	retn[1]=Float.floatToIntBits((float)dbl);
	return retn;
}
private synchronized double oneDoubleFromIntArray(int[] inaray){
	// The header in element 0 is not checked.
	return Float.intBitsToFloat(inaray[1]);	
}
private synchronized int[] intArrayToIntArray(int[] nums){
	int     len=nums.length;
	int[] retn=new int[len+1];
	retn[0]=len;
	// Same header layout as floatArrayToIntArray, without any bit conversion.
	for(;len>0;len=len-1) { retn[len]=nums[len-1]; }
	return retn;
}
private synchronized int[] intArrayFromIntArray(int[] inaray){
	int     len=inaray[0];
	int[] retn=new int[len];
	for(int i=0;i<len;i++) { retn[i]= inaray[i+1]; }
	return retn;
}

static synchronized void talk(String stg) { System.out.println(stg);  }

}
