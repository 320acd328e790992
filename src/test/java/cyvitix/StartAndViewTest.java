/*
 * Runs the viewer end to end through Stax.main, which leaves its main window in the static
 * Stax.hub. The tests send made-up key, mouse and menu events straight to the listener methods.
 * They then check pixels of the merged picture in curIm, the current section in
 * BioradCanvas.curJFrame, and label text. Each test gets three new 40 by 30 by 6 stacks from
 * PicMaker and disposes the hub afterwards. The static helpers key, menu, press, click and drag
 * are also called from the other test classes. One test opens a BioradFile on its own, with no
 * window.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the start, the merged picture, the keys, the hover report, the channel menu and the info pages */
public class StartAndViewTest {
	/**
	 * Folder from PicMaker.dir() where the stacks, the info page and the large file are written.
	 */
	File dir;
	String red, green, blue;

	@Before
	public void makeStack() throws Exception {
		dir = PicMaker.dir();
		// Red holds 10z, so section 2 reads 20; green holds x; blue is 16-bit with 256*(y+z),
		// whose high byte is y+z.
		red = PicMaker.write(dir, "red.pic", 40, 30, 6, 8, (x, y, z) -> 10*z, null);
		green = PicMaker.write(dir, "green.pic", 40, 30, 6, 8, (x, y, z) -> x, null);
		blue = PicMaker.write(dir, "blue.pic", 40, 30, 6, 16, (x, y, z) -> 256*(y+z), null);
	}

	@After
	public void close() { if (Stax.hub != null) Stax.hub.dispose(); }

	static void key(ShowPicJPanel p, char c) {
		// The key code is VK_UNDEFINED, so the panel is driven by the character c alone.
		p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	static void menu(ZseriesMainWindow w, String item) {
		// The action command is the menu item's label, so the menu bar itself is skipped.
		w.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, item));
	}

	/**
	 * The listener is its own event source, and the event id is 0.
	 */
	static void press(java.awt.event.ActionListener l, String label) { l.actionPerformed(new ActionEvent(l, 0, label)); }

	static void click(ShowPicJPanel p, int x, int y) {
		// Press and release at one point with click count 1; no mouseClicked event is sent.
		p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
		p.mouseReleased(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
	}

	/** presses at (x0,y0), drags to (x1,y1) and lets go there */
	static void drag(ShowPicJPanel p, int x0, int y0, int x1, int y1) {
		p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false));
		// A single drag event jumps straight to the end point, with no steps in between.
		p.mouseDragged(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false));
		p.mouseReleased(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false));
	}

	/** how many pixels of the window's top rows, where its report row lies, are painted yellow */
	static int yellowOnTop(java.awt.Window f) throws Exception {
		// TYPE_INT_RGB makes getRGB return opaque colours, so masking to 24 bits compares exactly
		// against 0xFFFF00.
		java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(f.getWidth(), f.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Painting runs on the event thread through invokeAndWait, so it does not race with
		// Swing's own painting.
		javax.swing.SwingUtilities.invokeAndWait(() -> f.paint(im.getGraphics()));
		int n = 0;
		// Only rows 0 to 11 are counted.
		for (int y=0; y<12; y++) for (int x=0; x<f.getWidth(); x++) if ((im.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00) n++;
		return n;
	}

	@Test
	public void startShowsTheMergedSection() throws Exception {
		Stax.main(new String[] {red, green, blue});
		BioradCanvas stack = Stax.hub.picJPanel.curStack;
		assertEquals(6, stack.NJFrames);
		stack.showAJFrame(2);
		// red 20, green = x, blue = high byte of the 16-bit pixel = y+z
		assertEquals((20 << 16) | (7 << 8) | 5, stack.curIm[3*40+7]);
		// The info page is named after the red file and written beside it.
		assertTrue(new File(dir, "red_info.html").exists());
		assertTrue(infoCCD.InfoAccess.isShowing(2));
	}

	@Test
	public void noArgumentsReopenTheRecordedNames() throws Exception {
		// A null green name leaves that channel unopened, and main records all three names.
		Stax.main(new String[] {red, null, blue});
		Stax.hub.dispose();
		// With no arguments the recorded names come back, the empty green slot included.
		Stax.main(new String[0]);
		assertEquals(red, Stax.hub.picJPanel.redfile.filename);
		assertNull(Stax.hub.picJPanel.greenfile);
		assertEquals(blue, Stax.hub.picJPanel.bluefile.filename);
	}

	@Test
	public void keysStepThroughSections() throws Exception {
		Stax.main(new String[] {red, green, blue});
		ShowPicJPanel p = Stax.hub.picJPanel;
		// Expected values: a to 0, + up one, z to 5, - down one, m to 3, < to 0, > to 5.
		key(p, 'a'); assertEquals(0, BioradCanvas.curJFrame);
		key(p, '+'); assertEquals(1, BioradCanvas.curJFrame);
		key(p, 'z'); assertEquals(5, BioradCanvas.curJFrame);
		key(p, '-'); assertEquals(4, BioradCanvas.curJFrame);
		key(p, 'm'); assertEquals(3, BioradCanvas.curJFrame);
		key(p, '<'); assertEquals(0, BioradCanvas.curJFrame);
		key(p, '>'); assertEquals(5, BioradCanvas.curJFrame);
	}

	@Test
	public void goToDialogShowsTheTypedSectionAndLeavesOtherEventsAlone() throws Exception {
		Stax.main(new String[] {red, green, blue});
		menu(Stax.hub, "go to section...");
		// The dialog is looked up by class once the menu item has opened it.
		GotoDialog d = (GotoDialog) Dialogs.waitFor(GotoDialog.class);
		// An old-style AWT action event is not consumed, and the section stays unchanged.
		assertFalse(d.action(new java.awt.Event(d.sectionField, java.awt.Event.ACTION_EVENT, null), null));
		d.sectionField.setText("4");
		d.actionPerformed(new ActionEvent(d.selectJButton, 0, "go"));
		// Polls up to 200 times every 25 ms, about 5 s, because the jump lands after
		// actionPerformed returns.
		for (int i=0; i<200 && BioradCanvas.curJFrame != 4; i++) Thread.sleep(25);
		assertEquals(4, BioradCanvas.curJFrame);
	}

	/**
	 * The timeout turns a hang while growing or emptying the cache into a failure.
	 */
	@Test(timeout = 30000)
	public void aCacheGrownPastTheStackServesEverySectionAndEmpties() throws Exception {
		Stax.main(new String[] {red, green, blue});
		ShowPicJPanel p = Stax.hub.picJPanel;
		// the cache of 10 grows to 11, past the 6 sections
		key(p, 'C');
		// The red byte of pixel 0 must equal 10z for each of the 6 sections, so the grown cache
		// hands back the right raster every time.
		for (int z=0; z<6; z++) { p.curStack.showAJFrame(z); assertEquals(10*z, p.curStack.curIm[0] >> 16); }
		// A cache used on its own; adding key 2 twice and then emptying must finish without an
		// exception.
		RasterCache c = new RasterCache(6, 3);
		c.add(2, new byte[1]); c.add(2, new byte[1]);
		c.empty();
	}

	@Test
	public void aFileOpenedOnItsOwnReadsSixteenBitSectionsAndStacksOverAGigabyte() throws Exception {
		// as the calibration opens its slides, with no window
		assertEquals(5, new BioradFile(blue).readBioradRaster(2)[3*40+7]);
		// 16384 by 16384 by 5 sections of 8 bits, a sparse file
		File big = new File(dir, "big.pic");
		// A 76-byte header; offsets 0, 2 and 4 get 16384, 16384 and 5, the sizes named above.
		byte[] h = new byte[76];
		PicMaker.put16(h, 0, 16384); PicMaker.put16(h, 2, 16384); PicMaker.put16(h, 4, 5); PicMaker.put16(h, 14, 1); PicMaker.put16(h, 54, 12345);
		// setLength extends the file to 76+1342177280 bytes without writing pixel data; 5L keeps
		// the product in long arithmetic.
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) { f.write(h); f.setLength(76+5L*16384*16384); }
		BioradFile b = new BioradFile(big.getPath());
		assertTrue(b.isValid());
		assertEquals(8, b.pixel_bit_depth);
		// Closed before delete so the open handle does not hold the file.
		b.close();
		big.delete();
	}

	@Test
	public void hoverReportsPlaceAndColours() throws Exception {
		Stax.main(new String[] {red, green, blue});
		ShowPicJPanel p = Stax.hub.picJPanel;
		p.curStack.showAJFrame(1);
		// A move at (12,4) with no button, on section 1.
		p.mouseMoved(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, 12, 4, 0, false));
		// At z=1: red 10*1, green x=12, blue y+z=5.
		assertEquals("x=12  y=4  z=1   red=10  green=12  blue=5", Stax.hub.navigatorJPanel.pixelLabel.getText());
	}

	@Test
	public void channelMenuChangesThePicture() throws Exception {
		Stax.main(new String[] {red, green, blue});
		ZseriesMainWindow w = Stax.hub;
		w.picJPanel.curStack.showAJFrame(2);
		menu(w, "green only");
		// Green only copies green 7 into all three bytes.
		assertEquals((7 << 16) | (7 << 8) | 7, w.picJPanel.curStack.curIm[3*40+7]);
		menu(w, "gray scale toggle");
		// The toggle leaves green alone in its own byte.
		assertEquals(7 << 8, w.picJPanel.curStack.curIm[3*40+7]);
		menu(w, "red off");
		menu(w, "all colors");
		menu(w, "blue off");
		// After all colors, blue off leaves red 20 and green 7 with blue 0.
		assertEquals((20 << 16) | (7 << 8), w.picJPanel.curStack.curIm[3*40+7]);
	}

	@Test
	public void aBadFileIsReportedAndTheOthersOpen() throws Exception {
		String junk = new File(dir, "junk.pic").getPath();
		// 100 zero bytes, which open as an invalid stack.
		new java.io.FileOutputStream(junk).write(new byte[100]);
		Stax.main(new String[] {red, junk, new File(dir, "missing.pic").getPath()});
		ShowPicJPanel p = Stax.hub.picJPanel;
		assertNotNull(p.redfile);
		assertNull(p.greenfile);
		assertNull(p.bluefile);
		// The failures leave both slots null, and the red stack alone still sets 6 sections.
		assertEquals(6, p.curStack.NJFrames);
	}
}
