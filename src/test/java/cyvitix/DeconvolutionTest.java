/*
 * Drives the point spread function window and the deconvolver through one 48 by 48 by 25 stack
 * that holds a blurred bead and a sharp one. Each test opens that stack in a fresh main window.
 * measureTheBead finds the bead from a start two pixels off and computes its depth profiles, and
 * openDeconvolver loads them as a PSF object and picks a cache folder. The tests then check
 * profiles written and read back, which channel's stack read profiles use, the lock order among
 * clients, the deconvolver and the AWT tree lock, and the passes' output stacks, log and stopping
 * rules.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the point-spread window, the PSF object and a deconvolution of a blurred bead */
public class DeconvolutionTest {
	File dir;
	ZseriesMainWindow w;
	writePointSpreadFile psf;
	/**
	 * Notes given to every stack here; the deconvolved stack is later checked for a pixel size of
	 * 0.5.
	 */
	static String notes = "\0AXIS_2 001 0.000000e+00 5.000000e-01 microns\0AXIS_4 001 0.000000e+00 5.000000e-01 microns\0";

	/**
	 * Gaussian width by distance from the bead's section: 1 at the bead itself, growing by 0.6 for
	 * each section away.
	 */
	static double sigma(int dz) { return 1.+.6*Math.abs(dz); }

	/** a bead at (16,24,12) blurred by a cone that widens with depth, the same light on each section, and a sharp one at (34,24,12) */
	static int pixel(int x, int y, int z) {
		// At the bead's own section s is 1 and the centre pixel is 200; three sections away s is
		// 2.8 and the centre is 200/7.84, about 26. Dividing by s squared keeps each section's sum
		// near 200 times 2 pi.
		double s = sigma(z-12), r2 = (x-16)*(x-16)+(y-24)*(y-24);
		double blurred = 200.*Math.exp(-r2/(2*s*s))/(s*s);
		return (int) Math.round(blurred+((x == 34 && y == 24 && z == 12) ? 200 : 0));
	}

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		String r = PicMaker.write(dir, "bead.pic", 48, 48, 25, 8, DeconvolutionTest::pixel, notes);
		Stax.main(new String[] {r, null, null});
		w = Stax.hub;
	}

	@After
	public void close() {
		// Ends the deconvolver and PSF windows when a test opened them, then the main window.
		if (w.decon != null) w.decon.sepuku();
		if (w.writePSF != null) w.writePSF.sepuku();
		w.dispose();
	}

	/** a button press, on the event thread as a click would be */
	void press(java.awt.event.ActionListener l, String label) throws Exception {
		// invokeAndWait returns only after the handler has run, so the assertions that follow see
		// its effects.
		javax.swing.SwingUtilities.invokeAndWait(() -> l.actionPerformed(new ActionEvent(this, 0, label)));
	}

	void measureTheBead() throws Exception {
		StartAndViewTest.menu(w, "Point spread function");
		psf = w.writePSF;
		// The start is 2 pixels left of and above the bead at (16,24,12) and one section before
		// it; the search reaches 3 pixels and 3 sections.
		psf.xfield.setText("14"); psf.yfield.setText("22"); psf.zfield.setText("11");
		psf.maxradfield.setText("3"); psf.maxzdepthfield.setText("3");
		press(psf, "find bead center");
		press(psf, "compute profiles");
	}

	@Test
	public void theWindowFindsTheBeadAndItsProfilesWhichReloadTheSame() throws Exception {
		// a start on the first section is too close to the cube's edge to be refined
		StartAndViewTest.menu(w, "Point spread function");
		w.writePSF.xfield.setText("14"); w.writePSF.yfield.setText("22"); w.writePSF.zfield.setText("0");
		press(w.writePSF, "find bead center");
		// The start's z, 0, is kept, showing that no refinement took place.
		assertEquals(0, w.writePSF.zcen);
		measureTheBead();
		assertEquals(16, psf.xcen); assertEquals(24, psf.ycen); assertEquals(12, psf.zcen);
		// sections 5..18, the bead's own section 12 the eighth
		assertEquals(14, psf.numProfiles);
		double[] focus = psf.radProfile[7];
		// On the focal section the profile falls from radius 1 to radius 2 and never rises after;
		// at radius 1, each section further from 12, up to section 18, is dimmer than the one
		// before, as sigma widens.
		assertTrue(focus[2] < focus[1]);
		for (int r=3; r<psf.nradpts; r++) assertTrue("radius "+r, focus[r] <= focus[r-1]);
		for (int k=1; k<=6; k++) assertTrue("depth "+k, psf.radProfile[7+k][1] < psf.radProfile[7+k-1][1]);
		double[][] measured = new double[14][];
		// Copies are taken before the read overwrites radProfile.
		for (int i=0; i<14; i++) measured[i] = psf.radProfile[i].clone();
		String f = new File(dir, "profiles.txt").getPath();
		Dialogs.file(f);
		press(psf, "write profiles to disk");
		Dialogs.file(f);
		press(psf, "read profiles from disk");
		// the file keeps the sections within the |delta z| limit, 6..18
		assertEquals(6, psf.lowSectNum);
		assertEquals(13, psf.numProfiles);
		// Read profile i is section 6+i, which is measured profile i+1; radii whose measured value
		// is not positive are not compared.
		for (int i=0; i<13; i++)
			for (int r=0; r<psf.nradpts; r++)
				if (measured[i+1][r] > 0.) assertEquals(measured[i+1][r], psf.radProfile[i][r], 1e-3);
		press(psf, "load deconvolver PSF object");
		assertNotNull(w.DPSF);
		// The loaded object spans 7 sections above and 7 below.
		assertEquals(7, w.DPSF.nSectsUp);
		assertEquals(7, w.DPSF.nSectsDown);
	}

	@Test
	public void deconvolvingBeforeAPSFIsLoadedIsRefused() throws Exception {
		StartAndViewTest.menu(w, "Deconvolver");
		assertNull(w.decon);
	}

	/** the bead's second moment about its axis on section z */
	static double width(java.util.function.IntBinaryOperator px) {
		// Over a 13 by 13 box centred on the bead's axis, this is the sum of v times r squared
		// over the sum of v; a smaller value means a narrower bead.
		double sum = 0., m2 = 0.;
		for (int y=18; y<=30; y++) for (int x=10; x<=22; x++) {
			double v = px.applyAsInt(x, y);
			sum += v; m2 += v*((x-16)*(x-16)+(y-24)*(y-24));
		}
		return m2/sum;
	}

	/** the deconvolver of the red stack, with the measured PSF and its cache folder picked */
	Deconvolver openDeconvolver() throws Exception {
		measureTheBead();
		press(psf, "load deconvolver PSF object");
		StartAndViewTest.menu(w, "Deconvolver");
		Deconvolver d = w.decon;
		// The picked file's folder plus redsect becomes the cache prefix, as twoPasses checks.
		File cache = new File(dir, "cache");
		cache.mkdirs();
		Dialogs.file(new File(cache, "x").getPath());
		press(d, "push after picking channel ->");
		return d;
	}

	@Test
	public void aCancelledCacheFolderKeepsTheDefaultAndTheSectionWindowShowsItsReportRow() throws Exception {
		measureTheBead();
		press(psf, "load deconvolver PSF object");
		StartAndViewTest.menu(w, "Deconvolver");
		Deconvolver d = w.decon;
		Dialogs.file(null);
		press(d, "push after picking channel ->");
		// A cancelled dialog leaves the prefix at its default.
		assertEquals("/tmp/redsect", d.filePrefix);
		press(d, "show section ->");
		assertTrue(StartAndViewTest.yellowOnTop(d.pictureDisplay) > 20);
	}

	@Test
	public void aPassGoesOnWhileSectionsAreNotYetHandedOut() throws Exception {
		Deconvolver d = openDeconvolver();
		d.clientSectionAssignmentCountField.setText("4");
		// holding the deconvolver, no client can take a section yet
		synchronized (d) {
			d.actionPerformed(new ActionEvent(this, 0, "deconvolve start->stop sections"));
			assertTrue(d.areDeconvolutionsInProgress());
			// Stopping before the lock is released keeps any client from taking sections once the
			// test is over.
			d.actionPerformed(new ActionEvent(this, 0, "stop series of deconvolutions"));
		}
	}

	@Test(timeout = 30000)
	public void aClientHoldingTheDeconvolverNeverWaitsForALockTheEventThreadHolds() throws Exception {
		Deconvolver d = openDeconvolver();
		// the event thread asks for the deconvolver frame's state inside the AWT tree lock
		Thread first = new Thread(() -> d.DSDreport("awaiting next task", "ID0"));
		// DSDreport must not need the tree lock: run while the test holds that lock, it has 3
		// seconds to finish.
		synchronized (d.getTreeLock()) {
			first.start();
			first.join(3000);
			assertFalse("the first status report waits for the AWT tree lock", first.isAlive());
		}
		first.join();
		press(d, "start another decon client");
		ConvolverInterface probe = new ConvolverInterface(d.LSCI, "probe");
		// The probe client asks for the stack's section count through d.LSCI.
		Thread t = new Thread(probe::getSectsInStack);
		// the event thread's order: a new client asks for the PSF while the deconvolver is held
		synchronized (d) {
			t.start();
			while (t.getState() != Thread.State.BLOCKED) Thread.sleep(10);
			// Once the probe is blocked behind the held deconvolver, no thread may hold d.LSCI's
			// monitor, found by comparing identity hash codes of every locked monitor; holding it
			// would let the event thread and the client wait on each other.
			for (java.lang.management.ThreadInfo info : java.lang.management.ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
				for (java.lang.management.MonitorInfo m : info.getLockedMonitors())
					assertNotEquals(info.getThreadName(), System.identityHashCode(d.LSCI), m.getIdentityHashCode());
		}
		t.join();
	}

	/** the green stack: the red bead 3 right and 2 down, over a background of 10 */
	void openTheGreenBeadToo() throws Exception {
		String g = PicMaker.write(dir, "g.pic", 48, 48, 25, 8, (x, y, z) -> 10+pixel(x-3, y-2, z), notes);
		// Red keeps its file, and blue is left out with an empty name.
		w.picJPanel.getNewStacks(w.picJPanel.redfile.filename, g, "", w.navigatorJPanel, 0, null);
	}

	@Test
	public void profilesReadFromDiskUseTheStackOfTheirChannel() throws Exception {
		openTheGreenBeadToo();
		measureTheBead();
		String f = new File(dir, "red.txt").getPath();
		Dialogs.file(f);
		press(psf, "write profiles to disk");
		// The profiles written are red's; the channel is then switched and a bead found there
		// before red's file is read back.
		press(psf, "use red file");
		press(psf, "find bead center");
		Dialogs.file(f);
		press(psf, "read profiles from disk");
		assertEquals("use red file", psf.rgbButton.getText());
		psf.xfield.setText("14"); psf.yfield.setText("22"); psf.zfield.setText("11");
		press(psf, "find bead center");
		// A start at (14,22) refines to (16,24), the red bead rather than the green one at
		// (19,26), so finds after the read use red's stack.
		assertEquals(16, psf.xcen); assertEquals(24, psf.ycen);
		// a find leaves the profiles read as they are
		press(psf, "load deconvolver PSF object");
		assertEquals(psf.radProfile[0].length, w.DPSF.nrad);
	}

	@Test
	public void aPSFFromProfilesReadBackMatchesTheOneFromTheComputedProfiles() throws Exception {
		openTheGreenBeadToo();
		measureTheBead();
		press(psf, "use red file");
		// This start lies 2 pixels from the green bead at (19,26).
		psf.xfield.setText("17"); psf.yfield.setText("24"); psf.zfield.setText("11");
		press(psf, "find bead center");
		press(psf, "compute profiles");
		press(psf, "load deconvolver PSF object");
		double[][] computed = w.DPSF.profiles;
		String f = new File(dir, "green.txt").getPath();
		Dialogs.file(f);
		press(psf, "write profiles to disk");
		Dialogs.file(f);
		press(psf, "read profiles from disk");
		press(psf, "load deconvolver PSF object");
		// the file starts a section later, at the |delta z| limit
		for (int i=0; i<w.DPSF.nprof; i++)
			for (int r=0; r<w.DPSF.nrad; r++) assertEquals(i+" "+r, computed[i+1][r], w.DPSF.profiles[i][r], .5);
	}

	@Test(timeout = 240000)
	public void twoPassesWriteTheirStacksAndLogAndNarrowTheBead() throws Exception {
		Deconvolver d = openDeconvolver();
		File cache = new File(dir, "cache");
		// Two passes over sections 6 to 18, 13 sections in all, handed to one client in a single
		// assignment.
		d.mainParameterField.setText("1.0");
		d.numIterationsField.setText("2");
		d.startSectionField.setText("6"); d.stopSectionField.setText("18");
		d.clientSectionAssignmentCountField.setText("13");
		press(d, "deconvolve start->stop sections");
		while (!d.isGameOver()) Thread.sleep(500);
		String prefix = new File(cache, "redsect").getPath();
		assertTrue(new File(prefix+"_1itr8_Stack.pic").exists());
		List<String> log = Files.readAllLines(new File(prefix+"IterationLogFile.txt").toPath());
		double[] rms = new double[2];
		int n = 0;
		for (String line : log)
			if (line.startsWith("Pass ")) rms[n++] = Double.parseDouble(line.substring(line.indexOf("rootMeanSquaredError/pix=")+25).trim());
		// The error value follows the 25 characters of "rootMeanSquaredError/pix="; there must be
		// exactly two Pass lines, and the second error must be the smaller.
		assertEquals(2, n);
		assertTrue(rms[1]+" < "+rms[0], rms[1] < rms[0]);
		BioradFile out = new BioradFile(prefix+"_2itr8_Stack.pic");
		assertTrue(out.isValid());
		// The output keeps the 0.5 pixel size given in the notes.
		assertEquals(.5, out.dxy, 1e-9);
		// the notes follow the pixels whole, as in the stack that went in
		assertEquals(new File(w.picJPanel.redfile.filename).length(), new File(prefix+"_2itr8_Stack.pic").length());
		byte[] before = new BioradFile(w.picJPanel.redfile.filename).readBioradRaster(12);
		byte[] after = out.readBioradRaster(12);
		// Section 12, the bead's own, is compared by its width before and after.
		double w0 = width((x, y) -> before[y*48+x] & 255), w1 = width((x, y) -> after[y*48+x] & 255);
		assertTrue(w1+" < "+w0, w1 < w0);
		// Section 24 lies outside 6..18, and its last pixel equals the value pixel gives,
		// unchanged by the passes.
		assertEquals(pixel(47, 47, 24), out.readBioradRaster(24)[48*48-1] & 255);
		w.picJPanel.getNewStacks(prefix+"_2itr8_Stack.pic", "", "", w.navigatorJPanel, 0, null);
		// The written stack opens with all 25 sections.
		assertEquals(25, w.picJPanel.curStack.NJFrames);
	}

	/** a series of passes over sections 10..14, all in one client's task */
	Deconvolver startASeries(int passes) throws Exception {
		Deconvolver d = openDeconvolver();
		d.mainParameterField.setText("1.0");
		d.numIterationsField.setText(""+passes);
		d.startSectionField.setText("10"); d.stopSectionField.setText("14");
		// Five sections, 10 to 14, with a count of 5, so one client task covers them all.
		d.clientSectionAssignmentCountField.setText("5");
		press(d, "deconvolve start->stop sections");
		return d;
	}

	/**
	 * The stack written by the given pass in the cache folder.
	 */
	File stackOfPass(int pass) { return new File(dir, "cache/redsect_"+pass+"itr8_Stack.pic"); }

	void waitForGameOver(Deconvolver d) throws Exception { while (!d.isGameOver()) Thread.sleep(50); }

	@Test(timeout = 120000)
	public void aStopOnceThePassIsComputedStartsNoFurtherPass() throws Exception {
		Deconvolver d = startASeries(3);
		while (!stackOfPass(1).exists()) Thread.sleep(20);
		// Waiting for pass 1's stack puts the stop after the first pass is computed; with 3 passes
		// asked for, no pass 2 stack may follow.
		press(d, "stop series of deconvolutions");
		waitForGameOver(d);
		assertFalse(stackOfPass(2).exists());
	}

	@Test(timeout = 120000)
	public void aStartWhileAPassIsWrittenIsRefused() throws Exception {
		Deconvolver d = startASeries(2);
		while (!stackOfPass(1).exists()) Thread.sleep(20);
		// The new start comes while the series is still running after pass 1, so the window
		// refuses it with this message.
		press(d, "deconvolve start->stop sections");
		assertEquals("A deconvolution series is currently in progress. Wait until it is done.", d.report1Field.getText());
	}

	@Test(timeout = 120000)
	public void aSecondSeriesInTheSameWindowRunsToItsEndWithOnlyItsPassesLogged() throws Exception {
		Deconvolver d = startASeries(2);
		waitForGameOver(d);
		Thread.sleep(5000); // the series' thread and clients have ended
		// Deleting pass 1's stack makes its reappearance proof that the second, one-pass series
		// ran; its log must then hold a single Pass line and none from the first series.
		stackOfPass(1).delete();
		d.numIterationsField.setText("1");
		press(d, "deconvolve start->stop sections");
		waitForGameOver(d);
		assertTrue(stackOfPass(1).exists());
		List<String> log = Files.readAllLines(new File(dir, "cache/redsectIterationLogFile.txt").toPath());
		assertEquals(1, log.stream().filter(line -> line.startsWith("Pass ")).count());
	}
}
