package cyvitix;

/**
 * one deconvolution client's line to the shared LightSuckerClientInterface, which it calls with the
 * client's id. Each call takes the Deconvolver's lock before the interface's, the order in which the
 * Deconvolver's own calls (a new client's getPSFData) take them.
 */
class ConvolverInterface
{
	LightSuckerClientInterface LSCI;
	String id;

	ConvolverInterface(LightSuckerClientInterface LSCI, String id) { this.LSCI = LSCI; this.id = id; }

	PSFdata getPSFData() { synchronized (LSCI.parent) { return LSCI.getPSFData(id); } }
	/** lets go of the shared interface, which the other clients still use */
	void sepuku() { LSCI = null; }
	boolean isGameOver() { synchronized (LSCI.parent) { return LSCI.isGameOver(id); } }
	int[] getAssignedSectionsToDeconvolve() { synchronized (LSCI.parent) { return LSCI.getAssignedSectionsToDeconvolve(id); } }
	void report1(String stg) { synchronized (LSCI.parent) { LSCI.report1(stg, id); } }
	void DSDreport(String stg) { synchronized (LSCI.parent) { LSCI.DSDreport(stg, id); } }
	int getSectsInStack() { synchronized (LSCI.parent) { return LSCI.getSectsInStack(id); } }
	double getNoGlow() { synchronized (LSCI.parent) { return LSCI.getNoGlow(id); } }
	int getNiceSleep() { synchronized (LSCI.parent) { return LSCI.getNiceSleep(id); } }
	boolean ifPaused() { synchronized (LSCI.parent) { return LSCI.ifPaused(id) == 1; } }
	int[] getSectionParams(int sect) { synchronized (LSCI.parent) { return LSCI.getSectionParams(sect, id); } }
	double getMainParameter() { synchronized (LSCI.parent) { return LSCI.getMainParameter(id); } }

	float[] copyOrigSect(int sect, int npix) {
		float[] a = new float[npix];
		synchronized (LSCI.parent) { LSCI.copyOrigSect(sect, a, id); }
		return a;
	}

	float[] copyLeaksum(int sect, int npix) {
		float[] a = new float[npix];
		synchronized (LSCI.parent) { LSCI.copyLeaksum(sect, a, id); }
		return a;
	}

	void recordLightLeakedFromSection(int sect, float[] leaksum, int status) { synchronized (LSCI.parent) { LSCI.recordLightLeakedFromSection(sect, leaksum, status, id); } }
}
