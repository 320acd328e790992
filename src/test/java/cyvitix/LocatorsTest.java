/*
 * Each test opens a 100 by 50, twelve-section stack with red 200 and green 30 everywhere, and
 * shows section 0. It presses buttons on the centrosome and hole panels by their labels and clicks
 * the picture. Results are read from the crosses' lists, from curIm, from what paint draws, and
 * from the files the panels write.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the centrosome and black-hole locators */
public class LocatorsTest {
	File dir;
	ZseriesMainWindow w;
	ShowPicJPanel p;

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		w = PicMaker.start(dir, 100, 50, 12, (x, y, z) -> 200, (x, y, z) -> 30);
		p = w.picJPanel;
		p.curStack.showAJFrame(0);
	}

	@After
	public void close() { w.dispose(); }

	void press(java.awt.event.ActionListener l, String label) { StartAndViewTest.press(l, label); }
	void click(int x, int y) { StartAndViewTest.click(p, x, y); }
	/**
	 * Reads the panel as painted, overlays included, which curIm does not hold.
	 */
	int shown(int x, int y) {
		BufferedImage im = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		p.paint(im.getGraphics());
		return im.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void centrosomesArePlacedMovedResizedDeletedAndListed() throws Exception {
		p.curStack.showAJFrame(2);
		press(w.centsJPanel, "add new centrosome at next click"); click(10, 10);
		p.curStack.showAJFrame(8);
		press(w.centsJPanel, "add new centrosome at next click"); click(40, 30);
		press(w.centsJPanel, "enlarge selected centrosome");
		// The second centrosome, after one enlargement, has radius 11.
		assertEquals(11, w.centsJPanel.selectedCross.tellRadius());
		p.curStack.showAJFrame(3);
		// The centrosome placed on section 2 is still drawn in green on section 3, five pixels
		// right of its centre, but not on section 8.
		assertEquals(Color.green.getRGB() & 0xFFFFFF, shown(10+5, 10));
		p.curStack.showAJFrame(8);
		assertNotEquals(Color.green.getRGB() & 0xFFFFFF, shown(10+5, 10));
		p.curStack.showAJFrame(2);
		press(w.centsJPanel, "next click moves selected cent"); click(45, 35);
		// Moving the selected cross puts it on the click and on section 2, the section on view.
		assertArrayEquals(new int[] {45, 35, 2}, w.centsJPanel.selectedCross.tellAbsLocation());
		p.curStack.Zshifts[1] = 3;
		Dialogs.file(new File(dir, "cents.txt").getPath());
		press(w.centsJPanel, "print shifts/centrosome data file");
		List<String> lines = Files.readAllLines(new File(dir, "cents.txt").toPath());
		// A Zshift of 3 sections is written as 6 half sections.
		assertTrue(lines.contains("6    "+"  = Zshift (green channel) in half sections"));
		// The last two numbers of each sphere line are the section, 2 for both, and the radius:
		// 10, and 11 for the enlarged cross.
		assertEquals("@sphere 1 10 501 2 10", lines.get(lines.size()-2));
		assertEquals("@sphere 1 45 476 2 11", lines.get(lines.size()-1));
		press(w.centsJPanel, "DELETE SELECTED CENTROSOME");
		press(w.centsJPanel, "select previous centrosome");
		// Once the selected cross is deleted, only one cross follows the root.
		assertTrue(w.centsJPanel.rootCross.next.isLast());
	}

	/** a hole of radius 30 at (x, 25) on section 5, blotting the red channel */
	void redHoleOnSection5(int x) {
		w.holesJPanel.pixPeruMText.setText("60");
		press(w.holesJPanel, "set pix/uM");
		p.curStack.showAJFrame(5);
		press(w.holesJPanel, "add new hole at next click"); click(x, 25);
		press(w.holesJPanel, "RedChan");
	}

	@Test
	public void aHoleBlotsOutTheRedChannelOnTheSectionsItCrosses() {
		redHoleOnSection5(50);
		int[] redAtCentre = new int[12];
		for (int z=0; z<12; z++) { p.curStack.showAJFrame(z); redAtCentre[z] = p.curStack.curIm[25*100+50] >> 16; }
		// The hole centred on section 5 blots red on sections 3 to 7 only.
		assertArrayEquals(new int[] {200, 200, 200, 0, 0, 0, 0, 0, 200, 200, 200, 200}, redAtCentre);
		p.curStack.showAJFrame(5);
		// On its own section the hole's edge lies between 29 and 31 pixels from the centre at x
		// 50, matching radius 30. Green at the centre keeps its 30.
		assertEquals(0, p.curStack.curIm[25*100+79] >> 16);
		assertEquals(200, p.curStack.curIm[25*100+81] >> 16);
		assertEquals(30, (p.curStack.curIm[25*100+50] >> 8) & 255);
		p.curStack.showAJFrame(3);
		// On section 3 the blotted disc is narrower: red is 0 at 17 pixels from the centre and 200
		// again at 20.
		assertEquals(0, p.curStack.curIm[25*100+67] >> 16);
		assertEquals(200, p.curStack.curIm[25*100+70] >> 16);
		// A second press of RedChan stops the blotting.
		press(w.holesJPanel, "RedChan");
		p.curStack.showAJFrame(5);
		assertEquals(200, p.curStack.curIm[25*100+50] >> 16);
	}

	@Test
	public void aMovedHoleBlotsItsNewPlaceAndFreesItsOldOneOnTheSectionShown() {
		redHoleOnSection5(30);
		assertEquals(0, p.curStack.curIm[25*100+30] >> 16);
		press(w.holesJPanel, "next click moves selected hole"); click(85, 25);
		// After the move, the old centre shows red 200 again and the new one shows 0 on the same
		// section.
		assertEquals(200, p.curStack.curIm[25*100+30] >> 16);
		assertEquals(0, p.curStack.curIm[25*100+85] >> 16);
	}

	@Test
	public void bothListsSurviveTheMarksFile() {
		press(w.centsJPanel, "add new centrosome at next click"); click(5, 6);
		press(w.holesJPanel, "add new hole at next click"); click(7, 8);
		press(w.holesJPanel, "shrink selected hole");
		String f = new File(dir, "marks.txt").getPath();
		Dialogs.file(f); StartAndViewTest.menu(w, "save marks file...");
		w.centsJPanel.deleteAllCentrosomes();
		w.holesJPanel.deleteAllholes();
		Dialogs.file(f); StartAndViewTest.menu(w, "read marks file...");
		assertArrayEquals(new int[] {5, 6, 0}, w.centsJPanel.rootCross.next.tellAbsLocation());
		assertArrayEquals(new int[] {7, 8, 0}, w.holesJPanel.rootHole.next.tellAbsLocation());
		// Shrinking leaves the hole at radius 29, which the marks file must restore.
		assertEquals(29, w.holesJPanel.rootHole.next.tellRadius());
		assertTrue(w.holesJPanel.rootHole.next.isLast());
	}
}
