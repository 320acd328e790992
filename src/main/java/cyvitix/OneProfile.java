/*
 * Builds an intensity profile along the parent box's `TransectLine`. For each of `npts` samples it
 * averages the pixels in a width-by-blur box located through `blurCoords`, skips pixels below
 * `thresh`, and tracks the brightest sample. `draw` plots the profile under 5-micrometre tic marks
 * and captions it. `npts`, `width` and `blur` are fixed from the transect when the object is
 * built.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;

class OneProfile extends JFrame {

	int width = 20;
	int blur  = 10;
	int thresh = 0;
	
	int[] prof = null;
	int[] normalProf = null;
	int profmax = 1;
	int captionX  = 10;
	
	boolean hasProfileChanged = true;

	
	Color mycolor = Color.red;
	
	HistogramBox myBox = null; // my parent box
	TransectLine myTransect;
	int npts = 256;
	public OneProfile(HistogramBox myBox_,
					int thresh_, Color crayon, int captionX_) {
		thresh = thresh_;
		captionX = captionX_;
		myBox = myBox_;
		mycolor = crayon;
		myTransect = myBox.myTransect;
		npts = (int)(myTransect.transectLength);
talk("making OneProfile for transect length =="+npts);
		width = myTransect.width;
		blur = myTransect.blur;
		// The arrays hold one slot more than `npts`, and only the first `npts` are filled.
		prof       = new int[npts+1];
		normalProf = new int[npts+1];
		for (int i=0; i<npts; i++) {
			prof[i] = 1;
		}
		hasProfileChanged = true;
	}
	public int[] getRawProf() {return prof; }
	public void sepuku() {
		prof = null;
		normalProf =null; 
		myBox = null; myTransect=null;
	}
	public void finalize() {
		talk("                                                                           OneProfile snuffs");
	}
	public void makeNewProfile(byte[] ras) {
		int[] xy = new int[2];
		
		ShowPicJPanel picJPanel = myBox.picJPanel;
		int fullWidth = picJPanel.fullWidth;
		profmax = 1;
		for (int i=0; i<npts; i++) {
			long collect=0;
			int npix = 0;
			// integrate across the width of the profile
			for (int w=0; w<width; w++) {
				// at b=0 you want to coincide with the line itself;
				// at b=blur-1 you want to step off one end...
				for (int b=0; b<blur; b++) {
					// Only positions for which `blurCoords` returns true contribute.
					if (myTransect.blurCoords(i,b,w,xy)) {
						int pix = ras[xy[1]*fullWidth+xy[0]];
						if (pix < 0) pix += 256;
						// Dim pixels are left out of both the sum and the count. With thresh 10,
						// the pixels 100, 200 and 5 average to 150.
						if (pix >= thresh) {
							collect += pix; npix++;
						}
					}
				}
			}
			// A sample with no qualifying pixel becomes 0.
			if (npix <= 0) npix = 1;
			prof[i] = (int)(collect/npix);
			// compute midpoint coordinates of this sample
			myTransect.blurCoords(i,blur/2,width/2,xy);
			if (profmax < prof[i]) profmax = prof[i];
		}
		hasProfileChanged = true;
	}
	
	public void draw(Graphics g, int howTall, double scale,
						String fileName, String hstName) {
		int x, y, xn, yn;
		xn = 0;
		int capdy = 15;
		scale = 255.0;
		if (myBox.ifMonochrome)
			g.setColor(Color.black);
		else g.setColor(Color.yellow);
		// Starting at minus 5 micrometres puts the first tic at i=0. With 2 pixels per micrometre,
		// tic starts at -10, so i=0 marks and the next mark is at i=10.
		double tic = -5*myTransect.pixelsPerMicrometer;
		for (int i=0; i<myTransect.transectLength; i++) {
			if ((i - tic) >= 5*myTransect.pixelsPerMicrometer) {
				// draw a tic mark
				g.drawLine(i,howTall, i,howTall+6);
				tic += 5*myTransect.pixelsPerMicrometer;
			}
		}
		xn = (int)myTransect.transectLength;
		if (hasProfileChanged) {
			getNormalizedProfile();
		}
		if (myBox.ifMonochrome)
			g.setColor(Color.black);
		else g.setColor(mycolor);
		// The plot uses raw sample values, so y is 255 minus the average intensity.
		yn = 255-prof[0];
		xn = 0;
		for (int i=1; i<npts; i++) {
				x=xn; y=yn; xn=i; yn = 255 - prof[i];
				g.drawLine(x,y,xn,yn);
		}
		
		// annotate
		int capy = howTall + capdy;
		g.drawString("max bright="+profmax,captionX,capy); capy+=capdy;
		g.drawString("Transect length = ",captionX,capy); capy+=capdy;
		g.drawString(
		    (int)myTransect.transectLength + " pixels = "+
			(int)(0.499 + myTransect.transectLength/
			myTransect.pixelsPerMicrometer)+
		    " um",captionX,capy); capy+=capdy;
		g.drawString("Avgeraging box is ",captionX, capy); capy+=capdy;
		g.drawString(myTransect.width+" pix wide by"+myTransect.blur, 
							captionX, capy); capy+=capdy;
		g.drawString("pix along transect",captionX,capy); capy+=capdy;
		g.drawString("file="+fileName,captionX,capy);
		if (hstName != null) {
			capy += capdy;
			g.drawString("hst = " + hstName, 2, capy);
		}
	}
	static void talk(String stg) {
		System.out.println(stg);
	}
	public int[] getNormalizedProfile() {
		if (! hasProfileChanged) return normalProf;
		int i;
		for (i=0; i<npts; i++) {
			// Integer arithmetic truncates, so 100 against a maximum of 200 gives 127. `profmax`
			// is at least 1, so the division never divides by zero.
			normalProf[i] = 255 * prof[i] / profmax;
		}
		hasProfileChanged = false;
		return normalProf;
	}
}
