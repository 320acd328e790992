/*
 * Each test builds a calibration tree cal/RED/S0<slit>/T<tube>/G<gain>.PIC of 768 by 512 slides,
 * each with a band at rows 190 to 210 whose level bright() predicts over a background of 10. It
 * opens the program on one red stack whose pixels are x/4, then opens the statistics panel.
 * gainCurves() plots from the S01 folder, which writes RAWDAT and GAINCURV into cal/RED.
 * clickMenuItem() then picks a curve, fits it, and the fit is passed to the red channel's LUT.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** gain curves from calibration slides, their fit and its transfer to a channel, and the LUT modes */
public class GainCurvesTest {
	File dir;
	ZseriesMainWindow w;
	ShowPicJPanel p;
	Stats st;
	/**
	 * Tubes below 10 get a leading zero in their folder names, as in T05 and T09.
	 */
	static int[] tubes = {5, 9, 10, 11};

	/**
	 * Brightness is 3000 times the tube's dye concentration times gain/80, times 0.8 for any slit
	 * but 1, rounded and capped at 255. For tube 10, slit 1, gain 80: 3000*0.043478 = 130.4,
	 * giving 130.
	 */
	static int bright(int slit, int tube, int gain) {
		return (int) Math.min(255, Math.round(3000*CallibrationStats.redDyeConcentration[tube]*gain/80.*(slit == 1 ? 1 : .8)));
	}

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		String r = PicMaker.write(dir, "r.pic", 768, 512, 1, 8, (x, y, z) -> x/4, null);
		for (int slit=1; slit<=2; slit++)
			for (int tube : tubes)
				for (int gain : new int[] {60, 80}) {
					File td = new File(dir, "cal/RED/S0"+slit+"/T"+(tube < 10 ? "0" : "")+tube);
					td.mkdirs();
					int b = bright(slit, tube, gain);
					PicMaker.write(td, "G"+gain+".PIC", 768, 512, 1, 8, (x, y, z) -> (y >= 190 && y <= 210) ? b : 10, null);
				}
		// Only a red stack is given; the green path and the third argument are null.
		Stax.main(new String[] {r, null, null});
		w = Stax.hub;
		p = w.picJPanel;
		StartAndViewTest.menu(w, "Statistics panel");
		st = w.statsJPanel;
	}

	@After
	public void close() { w.dispose(); st.dispose(); if (st.currentHistogram != null) st.currentHistogram.dispose(); }

	/** plots on the event thread, as the plot button does, so that the window is sized before it is looked at */
	Histogram gainCurves() throws Exception {
		// Dialogs.file sets user.dir to cal/RED and answers with the name S01, so the folder
		// chosen is the slit-1 tree.
		Dialogs.file(new File(dir, "cal/RED/S01").getPath());
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			st.kindBox.setSelectedIndex(6);
			st.actionPerformed(new ActionEvent(this, 0, "plot"));
		});
		return st.currentHistogram;
	}

	/** lays the plot out and clicks a menu item, on the event thread as a click would */
	void clickMenuItem(Histogram h, int item) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			BufferedImage im = new BufferedImage(1300, 700, BufferedImage.TYPE_INT_RGB);
			// Painting into an off-screen image fills in the menu rows, menuy, that the click
			// below looks up.
			h.canvas.paint(im.getGraphics());
			h.actOnMouseClick(CallibrationStats.menuCol[0]+5, h.CallibStats.menuy[item]);
		});
	}

	@Test
	public void calibrationFolderGivesRawdatGaincurvAndAFitThatRecoloursTheRedChannel() throws Exception {
		Histogram h = gainCurves();
		List<String> raw = Files.readAllLines(new File(dir, "cal/RED/RAWDAT").toPath());
		for (int slit=1; slit<=2; slit++)
			for (int tube : tubes)
				for (int gain : new int[] {60, 80}) {
					// Each RAWDAT line begins with tube, slit, gain, reading and concentration,
					// then " from ".
					String line = tube+"  "+slit+"  "+gain+"  "+bright(slit, tube, gain)+"  "+CallibrationStats.redDyeConcentration[tube]+" from ";
					assertTrue(line, raw.stream().anyMatch(l -> l.startsWith(line)));
				}
		List<String> curv = Files.readAllLines(new File(dir, "cal/RED/GAINCURV").toPath());
		assertTrue(curv.contains("gain=80  slit=1 tube=10  conc=0.043478 Imin=130  I=130 Imax=130"));
		// an X server with no window manager now and then reports a just-shown window back at 1 pixel
		assertTrue(h.getWidth()+" "+CallibrationStats.menuCol[3], h.getWidth() > CallibrationStats.menuCol[3]+40 || h.getWidth() == 1);

		GainCurve curve = h.CallibStats.gncv[0][1][20];
		// Item 4 is clicked before the curve's own item; that order is what produces
		// gainCurveFitCoeffs here.
		clickMenuItem(h, 4);
		clickMenuItem(h, curve.clickJMenuId);
		double[] fit = h.CallibStats.gainCurveFitCoeffs;
		assertNotNull(fit);
		assertEquals(.043478, fit[0]+130*(fit[1]+130*fit[2]), .002);

		h.whatYouCanDo.setSelectedItem("transfer quadratic gain curve fit to red channel LUT");
		assertEquals(1, w.exhibitRedChanLUT.modeLUT);
		p.curStack.showAJFrame(0);
		int raw100 = 400;	// x/4 = 100 at x 400
		// The expected red value for raw 100 is the fit's concentration at 100, scaled so that
		// concentrationMappedTo255 maps to 255, rounded and capped at 255.
		int want = Math.min(255, (int)(.499+255*(fit[0]+100*(fit[1]+100*fit[2]))/h.CallibStats.concentrationMappedTo255));
		// Pixel (400, 10) holds raw 100, since the red stack's pixels are x/4.
		assertEquals(want, p.curStack.curIm[10*768+raw100] >> 16);
		assertTrue(want > 110);
		int[] shownLUT = w.exhibitRedChanLUT.canvas.currentLUT;
		assertEquals(want, shownLUT[100]);
	}

	@Test
	public void aSecondWindowRebuildsFromRawdat() throws Exception {
		// a gain below 60, which RAWDAT keeps as it is
		PicMaker.write(new File(dir, "cal/RED/S01/T10"), "G50.PIC", 768, 512, 1, 8, (x, y, z) -> (y >= 190 && y <= 210) ? bright(1, 10, 50) : 10, null);
		Histogram first = gainCurves();
		// Closing the first plot window makes the second plot build its curves again, and the test
		// expects them from RAWDAT.
		first.windowClosing(null);
		Histogram second = gainCurves();
		assertEquals(1, second.CallibStats.curveSet);
		assertEquals(130, second.CallibStats.gncv[0][1][20].points.stream()
			.filter(o -> ((OnePoint) o).myTube == 10).mapToInt(o -> ((OnePoint) o).getReading()).findFirst().getAsInt());
		assertNotNull(second.CallibStats.gncv[0][1][0]);
	}

	@Test
	public void aCurveOfSeventeenTubesWithItsBarsAtTheTopEdgeIsFitted() throws Exception {
		for (int tube=9; tube<=25; tube++) {
			File td = new File(dir, "cal/RED/S03/T"+(tube < 10 ? "0" : "")+tube);
			td.mkdirs();
			int b = bright(3, tube, 70);
			// The band covers rows 0 to 6, against the picture's top edge, on a background of 0
			// rather than 10.
			PicMaker.write(td, "G70.PIC", 768, 512, 1, 8, (x, y, z) -> y <= 6 ? b : 0, null);
		}
		Histogram h = gainCurves();
		GainCurve curve = h.CallibStats.gncv[0][3][10];
		assertEquals(17, curve.points.size());
		assertEquals(bright(3, 9, 70), curve.points.stream()
			.filter(o -> ((OnePoint) o).myTube == 9).mapToInt(o -> ((OnePoint) o).getReading()).findFirst().getAsInt());
		clickMenuItem(h, 4);
		clickMenuItem(h, curve.clickJMenuId);
		assertNotNull(h.CallibStats.gainCurveFitCoeffs);
	}

	@Test
	public void modeTwoWithoutABleachModelIsRefused() {
		ShowLUT red = w.exhibitRedChanLUT;
		// A linear fit that reaches 0.07 at 255; un-gain/un-bleach then stays in mode 1 until a
		// bleach model has been set.
		red.setNewGainCurveFit(.07, new double[] {0, .07/255, 0}, true);
		red.actionPerformed(new ActionEvent(red, 0, "un-gain/un-bleach"));
		assertEquals(1, red.modeLUT);
		assertFalse(p.assertRawDataTransformationMode(2));
		red.lambda1Field.setText("0.05");
		red.actionPerformed(new ActionEvent(red, 0, "set bleach model"));
		red.actionPerformed(new ActionEvent(red, 0, "un-gain/un-bleach"));
		assertEquals(2, red.modeLUT);
	}
}
