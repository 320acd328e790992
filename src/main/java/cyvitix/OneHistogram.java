/*
 * Keeps a 256-bin intensity histogram of the pixels that the parent `HistogramBox` lists through
 * `voxCycle`, derives statistics from it, and draws it. `makeNewHistogram` refills the raw counts
 * and marks them dirty. The getters and `draw` recompute lazily through `getNormalizedHistogram`
 * when the counts are dirty or when the box's low-pass iteration count differs from the last one
 * applied. That recomputation smooths the bins, then fills the scaled histogram, the cumulative
 * curve, mean, standard deviation, peak and bright counts that `draw` plots and captions.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;

class OneHistogram extends JFrame {

	int width = 256; int height = 256;
	int thresh = 0;
	
	int[] hist = null;
	int[] normalHist = null;
	double[] normalTotalsHist = null;
	double maxTotal = 0;
	
	int Nbright = 1;
	double mean  = 128.0;
	int    median = 128;
	int Nblazing = 0;
	
	int captionX  = 2;
	int maxbright = 10;
	
	int ihistmax = 0;
	double stdDev = 1;
	
	boolean hasHistogramChanged = true;
    int currentNumLowPasses = 0;

	/**
	 * Results are stale when raw counts changed or the requested smoothing differs from the last
	 * applied. After `sepuku`, `myBox` is null, so this call throws a NullPointerException.
	 */
	public boolean hasAnythingChanged() {
                if ((hasHistogramChanged ||
                    currentNumLowPasses != myBox.numLowPassIterations)) {
			return true;
		}
		return false;
	}
	
	Color mycolor = Color.red;
	
	HistogramBox myBox = null; // my parent box
	public void sepuku() {
		hist = null;
		normalHist =null; normalTotalsHist=null;
		myBox = null;
	}
	public void finalize() {
		talk("                                                                           OneHistogram snuffs");
	}
	public OneHistogram(HistogramBox myBox_,
					int thresh_, Color crayon, int captionX_) {
		thresh = thresh_;
		captionX = captionX_;
		myBox = myBox_;
		mycolor = crayon;
		hist = new int[256];
		normalHist = new int[256];
		normalTotalsHist = new double[257];
		// Every bin starts at 1, so statistics are defined before the first `makeNewHistogram`.
		for (int i=0; i<256; i++) {
			hist[i] = 1;
		}
		hasHistogramChanged = true;
	}
	public void makeNewHistogram(byte[] ras) {
		int[] xy = new int[2];
		
		ShowPicJPanel picJPanel = myBox.picJPanel;
		int fullWidth = picJPanel.fullWidth;
		for (int i=0; i<256; i++) hist[i] = 0;
		int N = 0;
		myBox.resetVoxCycle();
		while (myBox.voxCycle(xy)) {
					N++;
					int ii = ras[xy[1]*fullWidth+xy[0]];
					// Java bytes are signed, so adding 256 maps -1 to 255 and keeps indices in
					// 0..255.
					if (ii < 0) ii += 256;
					hist[ii] += 1;
		}
		hasHistogramChanged = true;
	}
	public double getMean() {
		if (hasAnythingChanged()) getNormalizedHistogram();
		return mean;
	}
	public double getStdDev() {
		if (hasAnythingChanged()) getNormalizedHistogram();
		return stdDev;
	}

	public int[] getRawHST() {
		return hist;
	}
	private double truncate(double xx) {
		// Truncates toward zero to one decimal, so 12.37 becomes 12.3.
		int i = (int)(10*xx); return (double)i/10.0;
	}
	public void draw(Graphics g, String fileName, String hstName) {
		int x, y, xn, yn;
		xn = 0;
		int capdy = 15;
		if (hasAnythingChanged()) {
			getNormalizedHistogram();
		}
		if (myBox.ifMonochrome)
			g.setColor(Color.black);
		else g.setColor(mycolor);
		// Screen y grows downward, so a count is drawn at 255 minus its scaled height.
		yn = 255-normalHist[0];
		for (int i=1; i<256; i++) {
				x=xn; y=yn; xn=i; yn = 255 - normalHist[i];
				g.drawLine(x,y,xn,yn);
		}
		// one for the cumulative distro....
		yn = (int)(255-normalTotalsHist[0]); xn=0;
		for (int i=1; i<256; i++) {
				x=xn; y=yn; xn=i; yn = (int)(255 - normalTotalsHist[i]);
				g.drawLine(x,y,xn,yn);
		}
		// mark off the average intensity
		x = (int)(mean+0.499);
		g.drawLine(x,260,x,200);
		
		// annotate
		int capy = 256 + capdy;
		g.drawString("TBP = "+(int)maxTotal,captionX,capy);  capy+=capdy;
		g.drawString("area="+myBox.NPixInHistobox,captionX,capy); capy+=capdy;
		g.drawString("avg Probe/Bright",captionX, capy); capy+=capdy;
		// Shows the average intensity of bright pixels with two decimals. For example, a total of
		// 5000 over 40 pixels gives 12500, printed as 125.0.
		int intavg = (int)(100.0 * (maxTotal/Nbright));
		g.drawString("   pixel="+ 0.01*intavg,captionX,capy); capy+=capdy;
		g.drawString("peak at "+ihistmax,captionX,capy); capy+=capdy;
		g.drawString(hist[ihistmax]+" pix@peak",captionX,capy); capy+=capdy;
		g.drawString("std dev="+stdDev,captionX,capy); capy+=capdy;
		g.drawString(""+ truncate(100.0*Nbright/myBox.NPixInHistobox)+
					"% pix >",captionX,capy); capy+=capdy;
		g.drawString("   dim thresh="+thresh,captionX,capy); capy+=capdy;
		g.drawString(Nblazing+" pix > 250",captionX,capy); capy+=capdy;
		g.drawString("file="+fileName,captionX,capy);
		if (hstName != null) {
			capy += capdy;
			g.drawString("hst = " + hstName, 2, capy);
		}
	    capy += capdy;
		g.drawString("lowPassIter8= "+currentNumLowPasses,captionX,capy);
	}
	static void talk(String stg) {
		System.out.println(stg);
	}
	public double[] getnormalTotalHist() {
		getNormalizedHistogram();
		return normalTotalsHist;
	}
	/**
	 * Scratch buffer reused by every multi-pass smoothing call.
	 */
	int[] temp = new int[256];
	public int[] lowPassFilter(int[] hst) {
		// Recording the count here is what lets `hasAnythingChanged` settle. Counts other than 1
		// through 4, including 0, return an unsmoothed copy.
		currentNumLowPasses = myBox.numLowPassIterations;
		int[] retn = new int[256]; 
		switch (currentNumLowPasses) {
		default: for (int i=0; i<256; i++) retn[i] = hst[i];
				break;
		case 1:
			oneLowPass(hst, retn);
			break;
		case 2:
			// Passes alternate between `temp` and `retn`, so no pass reads and writes the same
			// array.
			oneLowPass(hst, temp);
			oneLowPass(temp, retn);
			break;
		case 3:
			oneLowPass(hst, retn);
			oneLowPass(retn, temp);
			oneLowPass(temp, retn);
			break;
		case 4:
			oneLowPass(hst, temp);
			oneLowPass(temp, retn);
			oneLowPass(retn, temp);
			oneLowPass(temp, retn);
			break;
	    }
		return retn;
	}
	private void oneLowPass(int[] hin, int[] hout) {
		// The end bins have only one neighbour, so they are weighted twice. For example, 3 then 6
		// gives (6+6)/3 = 4, and an interior 3,6,9 gives 6.
		hout[0] = (int)(0.499 + (2*hin[0] + hin[1])/3.0);
		hout[255] = (int)(0.499 + (2*hin[255] + hin[254])/3.0);
		for (int i=1; i<255; i++) {
			hout[i] = (int)(0.499 + 
				(hin[i-1]+hin[i]+hin[i+1])/3.0);
		}
	}
	public int[] getNormalizedHistogram() {
		// Bins strictly above `thresh` feed the mean, peak and standard deviation. The threshold
		// bin itself still enters the plotted curves.
		if (! hasAnythingChanged()) return normalHist;
		Nbright = 0;
		int sum = 0;
		maxbright = 0;
		Nblazing = 0;
		int i, j; int histi;
		ihistmax = 0;
		
		// low-pass filter the histogram....
		int[] lphist = lowPassFilter(hist);
		
		for (i=thresh; i<256; i++) {
			histi = lphist[i];
			if (i > thresh) {
				sum += histi*i;
				Nbright += histi;
				// The strict comparison keeps the lowest index on ties.
				if (histi > maxbright) {
					maxbright = histi; // find brightness max
					ihistmax = i;  // <r  its index
				}
			}
		}
		if (Nbright <= 0) Nbright = 1;  // avoid div by zero
		mean = ((double)sum)/((double)Nbright);
		stdDev = 0;
		Nblazing = 0;
		normalTotalsHist[0] = 0; maxTotal = 0;
		for (i=0; i<256; i++) {
			if (i < thresh) {
				normalHist[i] = 0;
				normalTotalsHist[i] = 0;
				continue;
			} 
				// If every bin above `thresh` is empty, `maxbright` is 0. A nonzero bin then
				// divides to infinity and clamps to 255, while an empty one gives NaN and casts to
				// 0.
				normalHist[i] = (int) (0.499 + 255.0 * (
						(double) lphist[i])/maxbright);
				// The threshold bin is not in maxbright, so it may outgrow the plot's 255.
				if (normalHist[i] > 255) normalHist[i] = 255;
				// A running sum of intensity times count. For example, 2 pixels at 100 then 1 at
				// 101 give 200, then 301.
				normalTotalsHist[i] = maxTotal + lphist[i]*i;
				maxTotal  = normalTotalsHist[i];
				if (i > 250) Nblazing += lphist[i];
				// The deviation uses the unrounded mean; the mean is truncated to one decimal only
				// afterwards. Like the mean, it counts only bins strictly above thresh.
				double dev = (i-mean);
				if (i > thresh) stdDev += lphist[i]*dev*dev;
		}
		for (i=0; i<256; i++) {
			// normalize the total hist so max is 255
			normalTotalsHist[i] = (255.0 * normalTotalsHist[i])/maxTotal;
		}
		// The extra slot keeps the unscaled total for callers of `getnormalTotalHist`.
		normalTotalsHist[256] = maxTotal;
		j = (int)(10*mean);
		mean = ((double) j )/10.0;
		// Sample standard deviation over `Nbright` pixels, truncated to one decimal like the mean.
		stdDev = Math.sqrt(stdDev/(Nbright-1.0));
		j = (int)(10*stdDev);
		stdDev = ((double) j)/10.0;
		hasHistogramChanged = false;
		return normalHist;
	}
}
