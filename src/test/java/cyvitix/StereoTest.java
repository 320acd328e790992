/*
 * Tests the stereo window on three 120 by 80 by 6 stacks, each holding discs drawn on a single
 * section. Red has a disc at section 1 over a larger green disc at section 4 in the same spot; a
 * second green disc lies at (90,40) and a blue one at (60,20). open starts the viewer, opens the
 * stereo window from the menu and sets sections 0 to 5. Tests press its buttons by label, wait on
 * movieThread for pairs and movies made in the background, and read channel bytes from the rasters
 * of the StereoPairFrame in s3.spf. Files are written to the names handed to Dialogs.file.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** projections, stereo pairs, overlays, movies and the parameters file of the stereo window */
public class StereoTest {
	File dir;
	ZseriesMainWindow w;
	Stereo3DReconstruction s3;

	static PicMaker.Pixels bead(int cx, int cy, int cz, int r, int v) {
		// A disc of radius r around (cx,cy) on section cz only, value v inside and 0 elsewhere.
		return (x, y, z) -> (z == cz && (x-cx)*(x-cx)+(y-cy)*(y-cy) <= r*r) ? v : 0;
	}

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		PicMaker.Pixels g1 = bead(30, 40, 4, 8, 200), g2 = bead(90, 40, 2, 6, 200);
		String r = PicMaker.write(dir, "r.pic", 120, 80, 6, 8, bead(30, 40, 1, 6, 255), null);
		// The green stack holds both green discs; they never overlap, so max keeps each at 200.
		String g = PicMaker.write(dir, "g.pic", 120, 80, 6, 8, (x, y, z) -> Math.max(g1.at(x, y, z), g2.at(x, y, z)), null);
		String b = PicMaker.write(dir, "b.pic", 120, 80, 6, 8, bead(60, 20, 5, 6, 255), null);
		Stax.main(new String[] {r, g, b});
		w = Stax.hub;
		StartAndViewTest.menu(w, "Stereo 3-D reconstruction");
		s3 = w.projectionsJPanel;
		s3.fromSection.setText("0"); s3.toSection.setText("5");
		s3.depthCueFarField.setText("255");
	}

	@After
	public void close() {
		// Every window is scanned because each pair opens its own StereoPairFrame.
		for (java.awt.Window win : java.awt.Window.getWindows()) if (win instanceof StereoPairFrame || win == s3) win.dispose();
		w.dispose();
	}

	void press(String label) { s3.actionPerformed(new ActionEvent(this, 0, label)); }

	void waitForTheThread() throws Exception {
		// Waits while the thread is not yet set or still running, up to 400*25 ms = 10 s.
		for (int i=0; i<400 && (s3.movieThread == null || s3.movieThread.isAlive()); i++) Thread.sleep(25);
	}

	/**
	 * Channel c sits at bit 16-8c: red (0) at 16, green (1) at 8, blue (2) at 0.
	 */
	int chan(int[] ras, int w, int x, int y, int c) { return (ras[y*w+x] >> (16-8*c)) & 255; }

	@Test
	public void maximumProjectionShowsEveryBeadAndRayTracingHidesTheOneBehind() throws Exception {
		press("blend max projection with ray-traced projection");
		press("compute overlay");
		// In the overlay every disc keeps its full value, whatever its depth.
		int[] max = s3.overlayRas;
		assertEquals(255, chan(max, 120, 30, 40, 0));
		assertEquals(200, chan(max, 120, 30, 40, 1));
		assertEquals(200, chan(max, 120, 90, 40, 1));
		assertEquals(255, chan(max, 120, 60, 20, 2));
		assertTrue(w.hotPics.size() > 0);
		press("do maximum projection only");
		press("do ray-traced projection only");
		// With red transparency and the depth parameter at 0, nothing shifts and red is opaque.
		s3.redTranspFIeld.setText("0");
		s3.depthParamField.setText("0");
		press("make single stereo pair");
		waitForTheThread();
		int[] ray = s3.spf.canvas.rayRaster;
		int lm = s3.leftMargins[0], width = s3.stereoWidth;
		assertEquals(255, chan(ray, width, lm+30, 40, 0));
		// At the shared centre red hides green; at x=37, 7 pixels out, red (radius 6) has ended
		// but green (radius 8) still shows.
		assertEquals(0, chan(ray, width, lm+30, 40, 1));
		assertTrue(chan(ray, width, lm+37, 40, 1) > 0);
		// The maximum projection of the same pair still shows green 200 there.
		assertEquals(200, chan(s3.spf.canvas.maxProjRaster, width, lm+30, 40, 1));
	}

	@Test
	public void aStereoPairShiftsTheBeadsOppositelyByDepthAndSwapEyesSwapsThem() throws Exception {
		s3.depthParamField.setText("2.0");
		press("make single stereo pair");
		waitForTheThread();
		StereoPairFrame spf = s3.spf;
		int[] ras = spf.canvas.maxProjRaster;
		int width = s3.stereoWidth, lm = s3.leftMargins[0], rm = s3.rightMargins[0];
		// 12 columns a section: right in the left eye, left in the right eye
		assertEquals(255, chan(ras, width, lm+30+12, 40, 0));
		assertEquals(200, chan(ras, width, lm+30+48, 40, 1));
		// In the right eye red moves back 11 and green 47.
		assertEquals(255, chan(ras, width, rm+30-11, 40, 0));
		assertEquals(200, chan(ras, width, rm+30-47, 40, 1));
		assertEquals(0, chan(ras, width, lm+30, 40, 1));
		spf.actionPerformed(new ActionEvent(spf, 0, "swap eyes"));
		int[] swapped = spf.canvas.maxProjRaster;
		// After the swap the left eye's picture lies in the other half, width-width/2 columns on.
		assertEquals(255, chan(swapped, width, lm+30+12+(width-width/2), 40, 0));
		assertTrue(spf.getTitle().startsWith("diverged-eye"));
	}

	@Test
	public void aDivergedPairHoldsTheCrossEyedHalvesSwapped() throws Exception {
		s3.depthParamField.setText("2.0");
		press("make single stereo pair");
		waitForTheThread();
		int[] crossed = s3.spf.canvas.maxProjRaster;
		press("cross eyes");
		press("make single stereo pair");
		waitForTheThread();
		StereoPairFrame spf = s3.spf;
		assertTrue(spf.getTitle().startsWith("diverged-eye"));
		// For an odd width the right half starts one column after half.
		int width = s3.stereoWidth, half = width/2, off = width-half;
		int[] diverged = spf.canvas.maxProjRaster;
		// the reference section moves with the sign, and negative shifts round up: a pixel apart at most
		assertEquals(meanX(crossed, width, off, width)-off, meanX(diverged, width, 0, half), 1.);
		assertEquals(meanX(crossed, width, 0, half), meanX(diverged, width, off, width)-off, 1.);
		spf.actionPerformed(new ActionEvent(spf, 0, "swap eyes"));
		assertTrue(spf.getTitle().startsWith("cross-eyed"));
		// Swapping back gives the crossed left half again.
		assertEquals(meanX(crossed, width, 0, half), meanX(spf.canvas.maxProjRaster, width, 0, half), 1.);
	}

	/** the mean column of the red light between x0 and x1 */
	double meanX(int[] ras, int width, int x0, int x1) {
		double sum = 0, sumX = 0;
		for (int y=0; y<80; y++) for (int x=x0; x<x1; x++) { sum += chan(ras, width, x, y, 0); sumX += x*chan(ras, width, x, y, 0); }
		// Red-weighted mean column; only red values enter the sums.
		return sumX/sum;
	}

	@Test
	public void aRayTracedOnlyPairAfterAWiderPairHasNoMaximumProjection() throws Exception {
		// A depth of 0.2 gives a narrower pair than the later 2.0.
		s3.depthParamField.setText("0.2");
		press("make single stereo pair");
		waitForTheThread();
		press("blend max projection with ray-traced projection");
		press("do maximum projection only");
		s3.depthParamField.setText("2.0");
		press("make single stereo pair");
		waitForTheThread();
		// The wider pair has no maximum projection raster, and the movie flag stays clear.
		assertNull(s3.spf.canvas.maxProjRaster);
		assertFalse(s3.movieInProgress);
	}

	@Test
	public void aThreeFrameMovieWritesItsFramesAndTheirMirrors() throws Exception {
		// Two frames plus a scale factor of 1.0 give six files, mov0000 to mov0005, with no
		// seventh.
		s3.numMovieFramesField.setText("2");
		s3.movieFrameScaleFactorField.setText("1.0");
		// The name mov.jpg gets a four-digit frame number before its extension.
		Dialogs.file(new File(dir, "mov.jpg").getPath());
		press("makeStereoPairMovie");
		waitForTheThread();
		for (int f : new int[] {0, 1, 2, 3, 4, 5})
			assertTrue("frame "+f, new File(dir, "mov000"+f+".jpg").exists());
		assertFalse(new File(dir, "mov0006.jpg").exists());
	}

	@Test
	public void aPairAskedForWhileACancelledMovieEndsItsFrameWaitsForIt() throws Exception {
		s3.numMovieFramesField.setText("4");
		// Dialogs.file returns the thread that answers the dialog, so joining it waits for the
		// first frame's name.
		Thread named = Dialogs.file(new File(dir, "mov.jpg").getPath());
		press("makeStereoPairMovie");
		Thread movie = s3.movieThread;
		// the first frame has its file name, so the movie is under way
		named.join();
		press("cancel movie");
		press("make single stereo pair");
		// A pair asked for while the cancelled movie ends does not replace the movie thread.
		assertSame(movie, s3.movieThread);
		waitForTheThread();
		// Cancelled after its first frame, the movie writes no second one.
		assertFalse(new File(dir, "mov0001.jpg").exists());
	}

	@Test
	public void theParametersFileRestoresEveryField() throws Exception {
		s3.depthParamField.setText("0.25");
		s3.movieFrameScaleFactorField.setText("0.75");
		s3.ChannelBoostFields[1][2].setText("1.5");
		s3.maskFracBField.setText("0.3");
		// scaleFactor has no field here, so it is set directly.
		s3.scaleFactor = 0.8;
		press("include green channel");
		press("save reverse order movie frames");
		String f = new File(dir, "params.txt").getPath();
		Dialogs.file(f);
		press("WRITE PARAMETERS TO DISK");
		// Every value is changed after the write, so each assertion checks a value read back from
		// the file.
		press("Omit reverse-order movie frames");
		s3.depthParamField.setText("1");
		s3.movieFrameScaleFactorField.setText("0.1");
		s3.ChannelBoostFields[1][2].setText("1");
		s3.maskFracBField.setText("0.15");
		s3.scaleFactor = 0.5;
		press("omit green channel");
		Dialogs.file(f);
		press("read parameters from disk");
		assertEquals(0.25, s3.depthParam, 1e-9);
		assertEquals("0.25", s3.depthParamField.getText());
		assertEquals(0.75, s3.movieFrameScaleFactor, 1e-9);
		assertEquals(0.8, s3.scaleFactor, 1e-9);
		assertEquals(1.5, s3.ChannelBoosts[1][2], 1e-9);
		assertEquals(0.3, s3.blueNonMaskFrac, 1e-9);
		assertFalse(s3.ifdogreen);
		assertEquals("Omit reverse-order movie frames", s3.ifSaveReverseOrderFramesButton.getText());
		// The range comes from the 0 and 5 set in open.
		assertEquals(0, s3.from);
		assertEquals(5, s3.to);
	}
}
