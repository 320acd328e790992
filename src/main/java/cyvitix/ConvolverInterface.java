package cyvitix;

/** one deconvolution client's line to the shared LightSuckerClientInterface, which it calls with the client's id */
class ConvolverInterface
{
	LightSuckerClientInterface LSCI;
	String id;

	ConvolverInterface(LightSuckerClientInterface LSCI, String id) { this.LSCI = LSCI; this.id = id; }

	PSFdata getPSFData() { return LSCI.getPSFData(id); }
	/** lets go of the shared interface, which the other clients still use */
	void sepuku() { LSCI = null; }
	boolean isGameOver() { return LSCI.isGameOver(id); }
	int[] getAssignedSectionsToDeconvolve() { return LSCI.getAssignedSectionsToDeconvolve(id); }
	void report1(String stg) { LSCI.report1(stg, id); }
	void DSDreport(String stg) { LSCI.DSDreport(stg, id); }
	int getSectsInStack() { return LSCI.getSectsInStack(id); }
	double getNoGlow() { return LSCI.getNoGlow(id); }
	int getNiceSleep() { return LSCI.getNiceSleep(id); }
	boolean ifPaused() { return LSCI.ifPaused(id) == 1; }
	int[] getSectionParams(int sect) { return LSCI.getSectionParams(sect, id); }
	double getMainParameter() { return LSCI.getMainParameter(id); }

	float[] copyOrigSect(int sect, int npix) {
		float[] a = new float[npix];
		LSCI.copyOrigSect(sect, a, id);
		return a;
	}

	float[] copyLeaksum(int sect, int npix) {
		float[] a = new float[npix];
		LSCI.copyLeaksum(sect, a, id);
		return a;
	}

	void recordLightLeakedFromSection(int sect, float[] leaksum, int status) { LSCI.recordLightLeakedFromSection(sect, leaksum, status, id); }
}
