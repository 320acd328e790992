/*
 * Each test opens a 128 by 128, three-section red stack drawn by pixel(), shows section 1, opens
 * the Segmentation panel and sets a 128 by 128 stamp. A tower is a list of nodes. addNode() picks
 * a filter, fills the parameter fields, picks inputs A and B and adds the node; press() sends a
 * command straight to the Segmenter. Results are read from the best-segmentation window, the mask,
 * files written through Dialogs and a stereo projection.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the segmentation tower, the best-segmentation view, the tower file, the mask and its use in 3-D */
public class SegmentationTest {
	File dir;
	ZseriesMainWindow w;
	Segmenter seg;
	/**
	 * Each spot is x, y and radius.
	 */
	static int[][] spots = {{30, 30, 6}, {80, 40, 5}, {50, 80, 7}};

	/** bright round spots, a thin line with a one-pixel gap, and noise */
	static int pixel(int x, int y, int z) {
		for (int[] s : spots)
			if ((x-s[0])*(x-s[0])+(y-s[1])*(y-s[1]) <= s[2]*s[2]) return 220;
		// The line runs along y 110 from x 10 to 110, leaving x 56 dark.
		if (y == 110 && x >= 10 && x <= 110 && x != 56) return 230;
		// Noise stays below 61, well under the level-128 parameter that each tower here starts
		// with.
		return (x*7+y*13+z*5)%61;
	}

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		String r = PicMaker.write(dir, "r.pic", 128, 128, 3, 8, SegmentationTest::pixel, null);
		Stax.main(new String[] {r, null, null});
		w = Stax.hub;
		w.picJPanel.curStack.showAJFrame(1);
		StartAndViewTest.menu(w, "Segmentation");
		seg = w.segmentationJPanel;
		seg.stampWField.setText("128"); seg.stampHField.setText("128");
		press("set stamp size");
	}

	@After
	public void close() {
		if (seg.bestSegJFrame != null) seg.bestSegJFrame.sepuku();
		for (java.awt.Window win : java.awt.Window.getWindows()) if (win instanceof StereoPairFrame || win instanceof Stereo3DReconstruction) win.dispose();
		seg.dispose(); w.dispose();
	}

	void press(String label) { seg.actionPerformed(new ActionEvent(this, 0, label)); }

	void addNode(int filter, int inputA, int inputB, double... params) {
		seg.filterBox.setSelectedIndex(filter);
		for (int i=0; i<params.length; i++) seg.paramFields[i].setText(""+params[i]);
		seg.inputABox.setSelectedIndex(inputA);
		seg.inputBBox.setSelectedIndex(inputB);
		press("add node");
	}

	void ballTower() {
		addNode(0, 0, 0, 128);
		addNode(4, 3, 0, 1);
		// The PostScript check further down names filter 9 NiceBalls, with maxrad 10 and
		// passingScore 150.
		addNode(9, 4, 0, 10, 150);
	}

	@Test
	public void theBallTowerFillsTheSpotsAndMovingTheStampRunsItAgain() throws Exception {
		ballTower();
		press("run tower on stamp");
		SegPic pic = seg.bestSegJFrame.canvas.bestPic;
		for (int[] s : spots) {
			int on = 0;
			for (int y=s[1]-s[2]; y<=s[1]+s[2]; y++) for (int x=s[0]-s[2]; x<=s[0]+s[2]; x++)
				if ((x-s[0])*(x-s[0])+(y-s[1])*(y-s[1]) <= (s[2]-1)*(s[2]-1) && pic.getGlow(x, y) == 255) on++;
			// At least 90 percent of the disc one pixel inside the rim must glow 255; for radius 6
			// that is 0.9*pi*25, about 71 pixels. Three pixels outside the rim must be dark.
			assertTrue("spot at "+s[0]+","+s[1]+": "+on, on > 0.9*Math.PI*(s[2]-1)*(s[2]-1));
			assertEquals(0, pic.getGlow(s[0]+s[2]+3, s[1]));
		}
		// The tower fills the line's one-pixel gap.
		assertEquals(255, pic.getGlow(56, 110));
		// The best picture is opaque.
		assertEquals(0xFF000000, pic.wholePic[0] & 0xFF000000);
		assertTrue(StartAndViewTest.yellowOnTop(seg.bestSegJFrame) > 100);
		press("delete last node");
		seg.stampWField.setText("40"); seg.stampHField.setText("40");
		press("set stamp size");
		BestSegCanvas canvas = seg.bestSegJFrame.canvas;
		canvas.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 80, 40, 1, false));
		canvas.mouseExited(new MouseEvent(canvas, MouseEvent.MOUSE_EXITED, 0, 0, 80, 40, 0, false));
		// A click at x 80 with a 40-wide stamp puts the stamp's left edge at 80-20 = 60.
		assertEquals(60, seg.stampX);
		assertTrue(canvas.bestPic.getGlow(80, 40) > 127);
		// Outside the stamp the glow is half the raw pixel: pixel(10, 10, 1) = 205 % 61 = 22,
		// giving 11.
		assertEquals(pixel(10, 10, 1)/2, canvas.bestPic.getGlow(10, 10));
	}

	@Test
	public void afterSetStampSizeTheTowerRunsOnTheBoxShown() {
		addNode(0, 0, 0, 128);
		press("run tower on stamp");
		seg.stampWField.setText("30"); seg.stampHField.setText("30");
		press("set stamp size");
		press("run tower on stamp");
		BestSegCanvas canvas = seg.bestSegJFrame.canvas;
		// After the stamp shrinks to 30, the tower runs on the box the canvas shows, and Segmenter
		// keeps the same origin.
		assertTrue(canvas.stampXorig > 40);
		assertEquals(canvas.stampXorig, seg.stampX);
		assertEquals(canvas.stampYorig, seg.stampY);
		assertEquals(255, canvas.bestPic.getGlow(50, 75));
	}

	@Test
	public void aCancelledFileDialogWritesAndReadsNothing() throws Exception {
		addNode(0, 0, 0, 128);
		press("make mask of stack");
		BitMask made = seg.mask;
		// Dialogs.file(null) leaves user.dir alone, so it is pointed at dir, where a cancelled
		// save must not leave a file named null.
		System.setProperty("user.dir", dir.getPath());
		Dialogs.file(null);
		press("save tower");
		assertFalse(new File(dir, "null").exists());
		Dialogs.file(null);
		press("read mask");
		// A cancelled read leaves the same mask object in place.
		assertSame(made, seg.mask);
		String f = new File(dir, "mask.bin").getPath();
		Dialogs.file(f);
		press("save mask");
		assertTrue(new File(f).length() > made.nbytes);
	}

	@Test
	public void everyFilterRunsInATowerAndPrintsItsHelp() {
		PrintStream out = System.out;
		for (int f=0; f<SegmenterNode.filterNames.length; f++) {
			ByteArrayOutputStream help = new ByteArrayOutputStream();
			// Help is printed to System.out, so it is captured and the stream is put back before
			// any assertion can fail.
			System.setOut(new PrintStream(help));
			seg.filterBox.setSelectedIndex(f);
			press("help on this filter");
			System.setOut(out);
			assertTrue(SegmenterNode.filterNames[f], help.size() > 20);
			double[] p = SegmenterNode.paramDefaults[f];
			// Each filter runs alone on input 0 with its default parameters, because its node is
			// deleted again before the next.
			addNode(f, 0, 0, p);
			SegmenterNode nd = (SegmenterNode) seg.nodes.lastElement();
			assertNotNull(SegmenterNode.filterNames[f], seg.runTower(1, 0, 0, 128, 128));
			assertEquals(128*128, nd.outras.length);
			press("delete last node");
		}
	}

	@Test
	public void aTowerFileReloadsTheSameTowerAndGoesToPostScript() throws Exception {
		ballTower();
		String f = new File(dir, "tower.txt").getPath();
		Dialogs.file(f);
		press("save tower");
		press("delete last node"); press("delete last node");
		Dialogs.file(f);
		press("read tower");
		assertEquals(3, seg.nodes.size());
		SegmenterNode balls = (SegmenterNode) seg.nodes.get(2);
		assertEquals(9, balls.filter);
		assertEquals(4, balls.inputA);
		assertArrayEquals(new double[] {10, 150}, balls.params, 1e-9);
		// Reading the tower also restores the stamp width.
		assertEquals(128, seg.stampW);
		String ps = new File(dir, "tower.ps").getPath();
		// an older, longer file of that name
		byte[] older = new byte[100000];
		java.util.Arrays.fill(older, (byte) 'x');
		java.nio.file.Files.write(new File(ps).toPath(), older);
		Dialogs.file(ps);
		press("tower to PostScript");
		String text = new String(java.nio.file.Files.readAllBytes(new File(ps).toPath()));
		// The parentheses inside the PostScript string are escaped with backslashes.
		assertTrue(text.contains("(node 3: NiceBalls\\(maxrad=10.0, passingScore=150.0\\)) show"));
		assertTrue(text.trim().endsWith("showpage"));
	}

	@Test
	public void threshOrGivesTheLargerOfThePixelsThatReachTheirThresholds() {
		addNode(0, 0, 0, 128);
		// the red spot of 220 reaches 200; the black and white 255 does not reach 256
		addNode(7, 0, 3, 200, 256);
		press("run tower on stamp");
		assertEquals(220, seg.bestSegJFrame.canvas.bestPic.getGlow(30, 30));
	}

	@Test
	public void aMaskSavesAndReloadsBitForBit() {
		addNode(0, 0, 0, 128);
		press("make mask of stack");
		BitMask made = seg.mask;
		assertTrue(made.isOn(30, 30, 2));
		assertFalse(made.isOn(5, 5, 2));
		// Once the whole stack is made, no sections remain to do.
		assertEquals(0, made.tellHowManyRemainToDo(1));
		String f = new File(dir, "mask.bin").getPath();
		Dialogs.file(f);
		press("save mask");
		seg.mask = null;
		Dialogs.file(f);
		press("read mask");
		// The reloaded mask has the same bytes, three sections and to-do list.
		assertArrayEquals(made.bytes, seg.mask.bytes);
		assertEquals(3, seg.mask.NSECTS);
		assertArrayEquals(made.toDoXYsects, seg.mask.toDoXYsects);
	}

	@Test
	public void withSegmentationOnAProjectionDimsWhatLiesOutsideTheMask() {
		addNode(0, 0, 0, 128);
		press("make mask of stack");
		StartAndViewTest.menu(w, "Stereo 3-D reconstruction");
		Stereo3DReconstruction s3 = w.projectionsJPanel;
		s3.fromSection.setText("0"); s3.toSection.setText("2");
		// Outside the mask the projection is dimmed to half.
		s3.maskFracRField.setText("0.5");
		s3.actionPerformed(new ActionEvent(this, 0, "blend max projection with ray-traced projection"));
		s3.actionPerformed(new ActionEvent(this, 0, "(toggle) no segmentation in 3D recons"));
		// The toggle's label shows the command that pressing it next will send.
		assertEquals("(toggle) 3D recons from segmentated data", Stereo3DReconstruction.useSegmentationFiltersToggleButton.getText());
		s3.actionPerformed(new ActionEvent(this, 0, "compute overlay"));
		// At (5, 5), (100+5z) % 61 gives 39, 44 and 49, so the maximum is 49 and the dimmed value
		// is 24.
		int noise = Math.max(pixel(5, 5, 0), Math.max(pixel(5, 5, 1), pixel(5, 5, 2)));
		assertEquals((int)(noise*.5), (s3.overlayRas[5*128+5] >> 16) & 255);
		assertEquals(220, (s3.overlayRas[30*128+31] >> 16) & 255);
		s3.actionPerformed(new ActionEvent(this, 0, "(toggle) 3D recons from segmentated data"));
		assertEquals("(toggle) no segmentation in 3D recons", Stereo3DReconstruction.useSegmentationFiltersToggleButton.getText());
		s3.actionPerformed(new ActionEvent(this, 0, "compute overlay"));
		// With segmentation off, the same pixel keeps its full maximum of 49.
		assertEquals(noise, (s3.overlayRas[5*128+5] >> 16) & 255);
	}
}
