/*
 * Drives the Stats panel over an 80 by 60 by 5 stack from PicMaker.start. The red channel has an
 * 11 by 11 patch of 100+10z on a background of 20, and green holds x+z. open shows section 2,
 * where the patch reads 120, and opens the panel from the menu. Tests set a region with the
 * panel's buttons plus drags or clicks on the picture panel. plot picks a kind and a colour by
 * 1-based number and returns the Histogram the panel keeps in currentHistogram. Checks read
 * counts, means, profiles and per-section averages from that Histogram's fields.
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

/** the Stats panel, its regions and the plot kinds of Histogram */
public class StatsTest {
	File dir;
	ZseriesMainWindow w;
	ShowPicJPanel p;
	Stats st;

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		// red: an 11 by 11 patch at x 29..39, y 19..29 of 100+10z on a background of 20
		w = PicMaker.start(dir, 80, 60, 5,
			(x, y, z) -> (x >= 29 && x <= 39 && y >= 19 && y <= 29) ? 100+10*z : 20,
			(x, y, z) -> x+z);
		p = w.picJPanel;
		p.curStack.showAJFrame(2);
		StartAndViewTest.menu(w, "Statistics panel");
		st = w.statsJPanel;
	}

	@After
	public void close() { w.dispose(); st.dispose(); if (st.currentHistogram != null) st.currentHistogram.dispose(); }

	void press(String label) { st.actionPerformed(new ActionEvent(this, 0, label)); }
	void drag(int x0, int y0, int x1, int y1) { StartAndViewTest.drag(p, x0, y0, x1, y1); }
	/**
	 * A click is a drag of zero length.
	 */
	void click(int x, int y) { drag(x, y, x, y); }

	/** a 11 by 11 box over the patch */
	void boxOverThePatch() {
		// Half sizes of 5 give a box of 2*5+1 = 11 pixels each way.
		st.halfWField.setText("5"); st.halfHField.setText("5");
		press("set box size");
		press("drag box centre");
		// The box centre ends at the release point (34,24), so it covers x 29..39 and y 19..29,
		// exactly the patch.
		drag(40, 30, 34, 24);
	}

	Histogram plot(int kind, int color) {
		// The combo boxes count from 0, kinds and colours from 1.
		st.kindBox.setSelectedIndex(kind-1);
		st.colorBox.setSelectedIndex(color-1);
		press("plot");
		return st.currentHistogram;
	}

	@Test
	public void aBoxOverAPatchGivesItsHistogram() {
		boxOverThePatch();
		press("use this section");
		Histogram h = plot(1, 1);
		// All 121 = 11*11 pixels read 120, so the mean, the top bin and bin 120 agree.
		assertEquals(121, h.myBox.NPixInHistobox);
		assertEquals(120., h.redHist.getMean(), 1e-9);
		assertEquals(120, h.redHist.ihistmax);
		assertEquals(121, h.redHist.getRawHST()[120]);
	}

	@Test
	public void pixelsAtTheThresholdStayOnThePlotAndOutOfTheSpread() {
		// 33 pixels of the patch at 120 and 88 of the background at 20, the threshold
		st.halfWField.setText("5"); st.halfHField.setText("5");
		press("set box size");
		press("drag box centre");
		// The centre moves to (26,24), so the box covers x 21..31 and the patch only in x 29..31:
		// 3*11 = 33 pixels at 120 and 88 at 20.
		drag(40, 30, 26, 24);
		st.rField.setText("20");
		press("use this section");
		Histogram h = plot(1, 1);
		assertEquals(33, h.redHist.getRawHST()[120]);
		assertEquals(120., h.redHist.getMean(), 1e-9);
		assertEquals(0., h.redHist.getStdDev(), 1e-9);
		// Bin 20 holds the 88 threshold pixels, the tallest bar, so it normalizes to 255, while
		// the mean and spread use only the 33.
		assertEquals(255, h.redHist.getNormalizedHistogram()[20]);
	}

	@Test
	public void polygonAndTransectAreDrawnAndGiveAProfile() {
		press("clicks define polygon");
		// Three corners make a triangle; the fourth click at (11,11), next to the first corner,
		// adds none.
		click(10, 10); click(30, 10); click(10, 30); click(11, 11);
		assertEquals(3, st.myBox.polygon.size());
		// The triangle's legs are 20 each, area 200, so the count is allowed 150 to 250 for edge
		// pixels.
		assertTrue(st.myBox.NPixInHistobox > 150 && st.myBox.NPixInHistobox < 250);
		press("clicks define transect");
		// A level transect along y=50 from x 5 to x 65.
		click(5, 50); click(65, 50);
		BufferedImage im = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		p.paint(im.getGraphics());
		// The polygon is drawn cyan and the transect magenta.
		assertEquals(0x00FFFF, im.getRGB(20, 10) & 0xFFFFFF);
		assertEquals(0xFF00FF, im.getRGB(40, 50) & 0xFFFFFF);
		press("use this section");
		Histogram h = plot(4, 2);
		int[] prof = h.greenProf.getRawProf();
		// Green is x+z at z=2, so profile point i, starting at x=5, reads 5+i+2.
		for (int i=0; i<60; i++) assertEquals(5+i+2, prof[i]);
	}

	@Test
	public void stackKindsPlotEverySectionOfTheRange() {
		boxOverThePatch();
		press("use all sections");
		press("Make the Histogram: off");
		Histogram vol = plot(3, 1);
		// Kind 3 spans all 5 sections: 5*121 pixels with mean (100+...+140)/5 = 120.
		assertEquals(5*121, vol.redNbright);
		assertEquals(120, vol.redMean);
		Histogram stacked = plot(2, 1);
		// Kind 2 makes one ramp per section.
		assertEquals(5, stacked.drawramps.length);
		Histogram core = plot(6, 1);
		for (int z=0; z<5; z++) assertEquals(100+10*z, core.coreAvg[z], .02);
		// The brightest patch, 140, lies at section 4.
		assertEquals(4, core.redPixAtPeak);
		// A threshold of 50 is above the background of 20 and below every patch value.
		st.rField.setText("50");
		Histogram darkest = plot(8, 1);
		assertEquals(120, darkest.coreAvg[2], .02);
		Histogram profiles = plot(5, 2);
		assertEquals(5, profiles.drawramps.length);
	}

	@Test(timeout = 30000)
	public void settingsFileReloadsTheRegionAndThresholds() throws Exception {
		boxOverThePatch();
		st.rField.setText("37"); st.gField.setText("12");
		// Thresholds 37 and 12 and colour 4 are set before plotting, so the saved file carries
		// them.
		Histogram h = plot(1, 4);
		String f = new File(dir, "h.stats").getPath();
		Dialogs.file(f);
		// Choosing the item writes the file, to the name given to Dialogs.file.
		h.whatYouCanDo.setSelectedItem("write as stats file to disk");
		// The threshold and box are changed before the read, so the assertions see only restored
		// values.
		st.rField.setText("0");
		press("drag box centre");
		drag(34, 24, 60, 40);
		Dialogs.file(f);
		press("read settings file");
		Histogram back = st.currentHistogram;
		assertNotSame(h, back);
		assertEquals(37, back.Rthresh);
		assertEquals(12, back.Gthresh);
		// Centre (34,24) and half sizes 5,5, as set before the save.
		assertArrayEquals(new double[] {34, 24, 5, 5}, back.myBox.box, 1e-9);
		assertEquals(121, back.myBox.NPixInHistobox);
	}

	@Test
	public void zCoreFileHasALineASection() throws Exception {
		boxOverThePatch();
		press("use all sections");
		press("Make the Histogram: off");
		Histogram core = plot(6, 1);
		String f = new File(dir, "core.txt").getPath();
		Dialogs.file(f);
		core.whatYouCanDo.setSelectedItem("Write z-coreProfile data to disk file");
		// The file is complete once the item selection returns.
		List<String> lines = Files.readAllLines(new File(f).toPath());
		// The second space-separated field of line z holds the raw average of section z.
		for (int z=0; z<5; z++) assertEquals(100+10*z, Double.parseDouble(lines.get(z).split(" +")[1]), .02);
		assertTrue(lines.get(5).startsWith("sect  rawAvg"));
	}

	@Test
	public void aThresholdAboveEveryPixelGivesAnEmptyPlot() {
		boxOverThePatch();
		// 255 lies above every red value, whose top is 140.
		st.rField.setText("255");
		press("use all sections");
		press("Make the Histogram: off");
		for (int kind : new int[] {1, 3, 6}) {
			Histogram h = plot(kind, 1);
			assertTrue(h.isShowing());
			BufferedImage im = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
			// Painting each empty plot must finish without an exception.
			h.canvas.paint(im.getGraphics());
		}
		assertEquals(0., st.currentHistogram.coreAvg[2], 1e-9);
	}
}
