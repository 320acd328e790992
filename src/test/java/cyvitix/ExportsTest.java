/*
 * Each test opens the program on a 32 by 24 pixel, four-section, two-channel stack from PicMaker,
 * with red 8x+z and green 10y, and shows section 1. It then drives menu items and reads their
 * files back from a temporary folder. A Dialogs thread answers each file dialog, and it is started
 * before the menu item so that it is already waiting when the dialog opens.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** exports of the view, movie frames, click statistics and the raw .pic splitter */
public class ExportsTest {
	File dir;
	ZseriesMainWindow w;
	ShowPicJPanel p;

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		w = PicMaker.start(dir, 32, 24, 4, (x, y, z) -> 8*x+z, (x, y, z) -> 10*y);
		p = w.picJPanel;
		p.curStack.showAJFrame(1);
	}

	@After
	public void close() { w.dispose(); }

	String path(String name) { return new File(dir, name).getPath(); }

	@Test
	public void exportsReadBackAsThePictureShown() throws Exception {
		// The expected picture is edgeTrim of the current image: 32*24 packed RGB ints in row
		// order, so pixel (x, y) sits at y*32+x.
		int[] shown = p.curStack.edgeTrim(p.curStack.curIm);
		Dialogs.file(path("v.tif")); StartAndViewTest.menu(w, "write TIFF of the view...");
		Dialogs.file(path("v.gmo")); StartAndViewTest.menu(w, "write GMO raster of the view...");
		Dialogs.file(path("v.jpg")); StartAndViewTest.menu(w, "write JPEG of the view...");
		BufferedImage tif = ImageIO.read(new File(path("v.tif")));
		BufferedImage jpg = ImageIO.read(new File(path("v.jpg")));
		DataInputStream gmo = new DataInputStream(new FileInputStream(path("v.gmo")));
		// The GMO raster starts with its width and height as big-endian ints, then holds three
		// bytes per pixel: red, green, blue.
		assertEquals(32, gmo.readInt());
		assertEquals(24, gmo.readInt());
		for (int i=0; i<32*24; i++) {
			int x = i%32, y = i/32;
			assertEquals(shown[i], tif.getRGB(x, y) & 0xFFFFFF);
			assertEquals(shown[i], (gmo.readUnsignedByte() << 16) | (gmo.readUnsignedByte() << 8) | gmo.readUnsignedByte());
			// JPEG is lossy, so only the red byte is compared, to within 12.
			assertEquals(shown[i] >> 16, (jpg.getRGB(x, y) >> 16) & 255, 12);
		}
	}

	void answerMovieParameters(String first, String last, String zoom) throws Exception {
		SetMovieFrameParms parms = (SetMovieFrameParms) Dialogs.waitFor(SetMovieFrameParms.class);
		parms.firstField.setText(first); parms.lastField.setText(last); parms.zoomField.setText(zoom);
		parms.actionPerformed(new ActionEvent(parms, 0, "write movie frames"));
	}

	void waitForTheMovie() throws Exception {
		for (int i=0; i<400 && p.writeMovieJFrames != null; i++) Thread.sleep(25);
		assertNull(p.writeMovieJFrames);
	}

	@Test
	public void movieWritesNumberedZoomedFrames() throws Exception {
		Dialogs.file(path("mov"));
		StartAndViewTest.menu(w, "start movie frames");
		answerMovieParameters("0", "2", "2.0");
		waitForTheMovie();
		// Frames 0 to 2 at zoom 2.0 are 64 pixels wide, from the stack's 32, and are named by the
		// base name, a four-digit frame number and .jpg.
		for (int k=0; k<3; k++) assertEquals(64, ImageIO.read(new File(path("mov000"+k+".jpg"))).getWidth());
		assertFalse(new File(path("mov0003.jpg")).exists());
	}

	@Test
	public void aCancelledBaseNameStartsNothingAndALaterMovieRuns() throws Exception {
		// A null path cancels the base-name dialog, so no parameter window appears and no movie
		// writer should be left running.
		Dialogs.file(null);
		StartAndViewTest.menu(w, "start movie frames");
		waitForTheMovie();
		Dialogs.file(path("again"));
		StartAndViewTest.menu(w, "start movie frames");
		answerMovieParameters("3", "3", "1.0");
		waitForTheMovie();
		assertTrue(new File(path("again0003.jpg")).exists());
	}

	void click(int x, int y) { StartAndViewTest.click(p, x, y); }

	@Test
	public void clicksOnTwoSectionsGiveALineEach() throws Exception {
		Dialogs.file(path("clicks.txt"));
		StartAndViewTest.menu(w, "start click-intensity statistics...");
		p.curStack.showAJFrame(0);
		click(1, 1); click(3, 2);
		p.curStack.showAJFrame(2);
		click(5, 5);
		StartAndViewTest.menu(w, "write click-intensity statistics");
		List<String> lines = Files.readAllLines(new File(path("clicks.txt")).toPath());
		assertEquals(2, lines.size());
		// Each line holds the section, the mean red and mean green over its clicks, a 0, and the
		// click count. On section 0, red 8x+z gives (8+24)/2 = 16 and green 10y gives (10+20)/2 =
		// 15; one click on section 2 at (5, 5) gives 42 and 50.
		assertEquals("0    16   15   0   2", lines.get(0));
		assertEquals("2    42   50   0   1", lines.get(1));
	}

	@Test
	public void splitterMakesThreeOneSectionFiles() throws Exception {
		String raw = PicMaker.write(dir, "raw.pic", 16, 8, 3, 8, (x, y, z) -> 50*z+x, null);
		// Only checks that a splitter made on an absent file can be built and disposed without
		// throwing.
		new RamifyRawDotPic(w, path("missing.pic")).dispose();
		RamifyRawDotPic split = new RamifyRawDotPic(w, raw);
		split.actionPerformed(new ActionEvent(split.doit, 0, "Create the output files"));
		for (int z=0; z<3; z++) {
			// Each output takes the input's name plus a two-digit section number counting from 1;
			// pixel 7 of row 0 in section z holds 50z+7.
			BioradFile f = new BioradFile(path("raw0"+(z+1)+".pic"));
			assertTrue(f.isValid());
			assertEquals(1, f.num_pics);
			assertEquals(50*z+7, f.readBioradRaster(0)[7]);
		}
	}
}
