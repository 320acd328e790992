package cyvitix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One section under deconvolution: its raw data, the current estimate (origSect) and the light
 * that the clients found reaching it from the estimate of every section near it, its own included
 * (leaksum), which is what the estimate predicts the raw data to be. A pass moves the estimate by
 * the step f towards the data: est += f*(raw - leaksum), which the first pass makes raw + f*(raw -
 * blurred raw); the estimate stays at or above zero.
 */
class LeakedLight
{
	int status = 0, secnum, raswidth, rasheight, rgbchan, numDeconvolutionIterations = 0, npix;
	float[] origSect = null, leaksum = null, rawSect = null, prediction = null;
	double mainParameter, SubfacForSubtractionFraction = -1.;
	int myAge = 0;

	LeakedLight(int w, int h, int z, int chan, double mainP) {
		raswidth = w; rasheight = h; secnum = z; rgbchan = chan; mainParameter = mainP; npix = w*h;
	}

	LeakedLight(int w, int h, int z, int chan, double mainP, float[] raw) {
		this(w, h, z, chan, mainP);
		rawSect = raw.clone();
		origSect = raw.clone();
	}

	/** reads a section that writeSectToDisk cached */
	LeakedLight(String cacheFile, double mainP) {
		mainParameter = mainP;
		try {
			DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(cacheFile)));
			raswidth = in.readInt(); rasheight = in.readInt(); secnum = in.readInt(); rgbchan = in.readInt();
			status = in.readInt(); numDeconvolutionIterations = in.readInt();
			SubfacForSubtractionFraction = in.readDouble();
			npix = raswidth*rasheight;
			origSect = readFloats(in); rawSect = readFloats(in); leaksum = readFloats(in);
			in.close();
		}
		catch (IOException e) { System.out.println("reading the cached section "+cacheFile+" failed: "+e); }
	}

	static float[] readFloats(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		float[] a = new float[n];
		for (int i = 0; i < n; i++) a[i] = in.readFloat();
		return a;
	}

	static void writeFloats(DataOutputStream out, float[] a) throws IOException {
		out.writeInt(a == null ? -1 : a.length);
		if (a != null) for (float v : a) out.writeFloat(v);
	}

	boolean writeSectToDisk(String fileName) {
		try {
			DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(fileName)));
			out.writeInt(raswidth); out.writeInt(rasheight); out.writeInt(secnum); out.writeInt(rgbchan);
			out.writeInt(status); out.writeInt(numDeconvolutionIterations);
			out.writeDouble(SubfacForSubtractionFraction);
			writeFloats(out, origSect); writeFloats(out, rawSect); writeFloats(out, leaksum);
			out.close();
			return true;
		}
		catch (IOException e) { System.out.println("caching section "+secnum+" in "+fileName+" failed: "+e); return false; }
	}

	int age(boolean incr) { if (incr) myAge++; return myAge; }
	void resetAge(int a) { myAge = a; }
	void sepuku() { origSect = null; leaksum = null; rawSect = null; prediction = null; }

	void zeroLeaksum() {
		if (leaksum == null || leaksum.length != npix) leaksum = new float[npix];
		java.util.Arrays.fill(leaksum, 0.f);
	}

	void acceptLeaksum(float[] l, int st) { leaksum = l.clone(); status = st; }

	static double sum(float[] a) { double s = 0.; for (float v : a) s += v; return s; }

	/** the step for a removal fraction mp: mp itself, the same for every section */
	double getSubfacForSubtractionFraction(double mp) { return mp; }

	/** one step of size f; answers the share of the light the step took away that fell below zero */
	double subtractLeakedLightFromSection(double f) {
		if (leaksum == null) zeroLeaksum();
		if (rawSect == null) rawSect = origSect.clone();
		prediction = leaksum.clone();
		double dark = 0., removed = 0.;
		for (int i = 0; i < npix; i++) {
			double next = origSect[i]+f*(rawSect[i]-leaksum[i]);
			if (next < origSect[i]) removed += origSect[i]-next;
			if (next < 0.) { dark -= next; next = 0.; }
			origSect[i] = (float) next;
		}
		return (removed <= 0.) ? 0. : dark/removed;
	}

	/** each pixel keeps 1-4w of itself and takes w of each of its four neighbours on the picture */
	void lowPassFilter(double w) {
		float[] out = new float[npix];
		for (int y = 0; y < rasheight; y++)
			for (int x = 0; x < raswidth; x++) {
				int k = y*raswidth+x;
				double v = origSect[k];
				int[][] nb = {{x-1, y}, {x+1, y}, {x, y-1}, {x, y+1}};
				for (int[] p : nb)
					if (p[0] >= 0 && p[1] >= 0 && p[0] < raswidth && p[1] < rasheight) { v += w*(origSect[p[1]*raswidth+p[0]]-origSect[k]); }
				out[k] = (float) Math.max(0., v);
			}
		origSect = out;
	}

	/**
	 * The fit of the raw data by the data the last step predicted (the leaked light): {sum
	 * raw*pred, sum pred^2, sum raw^2}, and the boost that gives the estimate the raw data's light.
	 */
	double[] computeErrorContributionCoeffs(float[] raw) {
		float[] p = (prediction != null) ? prediction : origSect;
		double aa = 0., bb = 0., cc = 0., light = sum(origSect), rawLight = 0.;
		for (int i = 0; i < npix; i++) { aa += raw[i]*(double) p[i]; bb += p[i]*(double) p[i]; cc += raw[i]*(double) raw[i]; rawLight += raw[i]; }
		return new double[] {aa, bb, cc, (light > 0.) ? rawLight/light : 1.};
	}

	int incrementIterationCounter() { return ++numDeconvolutionIterations; }

	void scaleSection(double f) { for (int i = 0; i < npix; i++) origSect[i] *= f; }

	/** the estimate times scale, as 8-bit pixels */
	byte[] getByteRaster(double scale) {
		byte[] b = new byte[npix];
		for (int i = 0; i < npix; i++) b[i] = (byte) Math.max(0, Math.min(255, (int)(.5+scale*origSect[i])));
		return b;
	}

	/** the raw section less the light leaked into it, times scale, as 8-bit pixels */
	byte[] getByteRaster(double scale, byte[] raw) {
		byte[] b = new byte[npix];
		for (int i = 0; i < npix; i++)
			b[i] = (byte) Math.max(0, Math.min(255, (int)(.5+scale*((raw[i] & 255)-(leaksum == null ? 0. : leaksum[i])))));
		return b;
	}

	/** the estimate times scale as 16-bit pixels, low byte first: value = high + low/256 */
	byte[] getDoubleByteRaster(double scale) {
		byte[] b = new byte[2*npix];
		for (int i = 0; i < npix; i++) {
			int v = Math.max(0, Math.min(65535, (int)(.5+256.*scale*origSect[i])));
			b[2*i] = (byte) v; b[2*i+1] = (byte)(v >> 8);
		}
		return b;
	}

	String statusReport() {
		return "section "+secnum+": status "+status+", "+numDeconvolutionIterations+" iterations, age "+myAge
			+", light "+(int) sum(origSect)+(leaksum == null ? "" : ", leaked "+(int) sum(leaksum));
	}
}
