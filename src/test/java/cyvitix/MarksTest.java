/*
 * Each test opens a 60 by 50, eight-section stack with red x and green y, then works the marks in
 * p.marks, chosen by digit keys, through StartAndViewTest's key, click and button helpers. The
 * checks read each mark's place for its whole, or per channel with tellAbsLoc(channel), and the
 * per-channel leaf offsets. Stack shifts and the colour picker's tables are checked where a window
 * or file changes them.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the RGB marks: keys, mouse, the menu, the move, shape and go-to windows, colours and the marks file */
public class MarksTest {
	File dir;
	ZseriesMainWindow w;
	ShowPicJPanel p;

	@Before
	public void open() throws Exception {
		dir = PicMaker.dir();
		w = PicMaker.start(dir, 60, 50, 8, (x, y, z) -> x, (x, y, z) -> y);
		p = w.picJPanel;
		p.curStack.showAJFrame(0);
	}

	@After
	public void close() { w.dispose(); }

	void key(char c) { StartAndViewTest.key(p, c); }
	void click(int x, int y) { StartAndViewTest.click(p, x, y); }
	void press(java.awt.event.ActionListener l, String label) { StartAndViewTest.press(l, label); }

	@Test
	public void keysAndMouseWorkTheMarks() {
		p.curStack.showAJFrame(3);
		key('4');
		assertEquals(4, p.curMarker);
		// The key '4' selects mark 4 and makes it visible; '$' hides it again.
		assertTrue(p.marks[4].ifVisible);
		key('$');
		assertFalse(p.marks[4].ifVisible);
		// The key 'q' makes the next click place the selected mark, here at (20, 30) on section 3,
		// the section on view.
		key('q'); click(20, 30);
		assertArrayEquals(new double[] {20, 30, 3}, p.marks[4].tellAbsLoc(), 1e-9);
		key('L'); key('W'); key('t');
		// After the keys L, W and t, the mark is 32 wide and 30 high.
		assertEquals(32., p.marks[4].wide, 1e-9);
		assertEquals(30., p.marks[4].high, 1e-9);
		press(w.moveJPanel, "sect moves");
		press(w.moveJPanel, "-->");
		// With sect moves on, --> moves only the red leaf, channel 0, one pixel right, to 21.
		assertArrayEquals(new double[] {21, 30, 3}, p.marks[4].tellAbsLoc(0), 1e-9);
		key('|');
		// The key '|' sets the red leaf's offset back to zero.
		assertArrayEquals(new double[] {0, 0, 0}, p.marks[4].tellLeafOffset(0), 1e-9);
		key('7'); key('q'); click(23, 34);
		key('p'); click(21, 31); click(24, 33);
		assertEquals(4, p.measureMark1);
		// After 'p', the two clicks, near marks 4 and 7, pick the pair to measure between.
		assertEquals(7, p.measureMark2);
	}

	@Test
	public void moveWindowShiftsAChannelAndMovesALeaf() {
		key('2'); key('q'); click(30, 20);
		// Button labels that differ only by spaces are distinct buttons. " -->" shifts channel 2's
		// stack by -1 in x, and "up " sets channel 1's y shift to 1.
		press(w.moveJPanel, " -->");
		assertEquals(-1, p.curStack.Xshifts[2]);
		press(w.moveJPanel, "up ");
		assertEquals(1, p.curStack.Yshifts[1]);
		press(w.moveJPanel, "sect moves ");
		press(w.moveJPanel, "down ");
		press(w.moveJPanel, "++Z ");
		// Down and ++Z move channel 1's leaf from (30, 20, 0) to y 21 and section 1.
		assertArrayEquals(new double[] {30, 21, 1}, p.marks[2].tellAbsLoc(1), 1e-9);
		press(w.moveJPanel, "clik2mv m2 ");
		click(35, 25);
		// A click after clik2mv m2 puts channel 1's leaf on the click, on section 0, the section
		// on view.
		assertArrayEquals(new double[] {35, 25, 0}, p.marks[2].tellAbsLoc(1), 1e-9);
	}

	@Test
	public void menuAlignsDocksAndShapesTheMarks() {
		key('5'); key('q'); click(40, 10);
		// Arguments are channel, then x, y and z offsets, so the red leaf sits at +3, -2, +1.
		p.marks[5].chanOffsetMove(0, 3, -2, 1);
		p.marks[5].chanOffsetMove(1, -1, 0, 0);
		StartAndViewTest.menu(w, "align selected mark");
		double[] red = p.marks[5].tellLeafOffset(0);
		// Aligning sets the red channel's shifts to the leaf offset, truncated after adding
		// 0.4999, so that 0.5 rounds down.
		assertEquals((int)(red[0]+.4999), p.curStack.Xshifts[0]);
		assertEquals((int)(red[2]+.4999), p.curStack.Zshifts[0]);
		StartAndViewTest.menu(w, "unalign");
		assertEquals(0, p.curStack.Xshifts[0]);
		StartAndViewTest.menu(w, "hide all marks");
		assertFalse(p.marks[5].ifVisible);
		StartAndViewTest.menu(w, "show all marks");
		assertTrue(p.marks[9].ifVisible);
		// Presses the shape panel's button with an empty label before the blue leaf shape is
		// picked.
		press(w.shapeJPanel, "");
		w.shapeJPanel.actionPerformed(new ActionEvent(w.shapeJPanel.shapeButtons[2], 0, "blue leaf"));
		StartAndViewTest.menu(w, "all marks adopt these leaf shapes");
		assertEquals(1, p.marks[8].leaf[2].myShape);
		StartAndViewTest.menu(w, "dock selected mark");
		// Docking returns mark 5 to (0, 0, 0).
		assertArrayEquals(new double[] {0, 0, 0}, p.marks[5].tellAbsLoc(), 1e-9);
	}

	@Test
	public void goToWindowJumpsToTheMarkAndKeepsHotSpots() {
		p.curStack.showAJFrame(6);
		key('3'); key('q'); click(10, 10);
		p.curStack.showAJFrame(1);
		press(w.goJPanel, "go to mark3");
		// Going to mark 3 shows section 6, where it was placed, and the kept hot spot brings back
		// the same section.
		assertEquals(6, BioradCanvas.curJFrame);
		press(w.goJPanel, "keep selected mark as a hot spot");
		p.curStack.showAJFrame(0);
		press(w.goJPanel, "go to hot spot");
		assertEquals(6, BioradCanvas.curJFrame);
	}

	@Test
	public void marksFileRestoresMarksShiftsColoursAndSpots() throws Exception {
		key('6'); key('q'); click(12, 14);
		p.marks[6].chanOffsetMove(2, 2, 0, 0);
		p.curStack.Yshifts[1] = 4;
		w.colorPicker.colors[1] = new int[] {10, 200, 30, 1};
		w.goJPanel.addSpot(new int[] {1, 2, 3});
		String f = new File(dir, "marks.txt").getPath();
		Dialogs.file(f);
		StartAndViewTest.menu(w, "save marks file...");
		p.marks[6].returnToDock();
		p.curStack.Yshifts[1] = 0;
		w.colorPicker.colors[1] = new int[] {0, 255, 0, 0};
		w.goJPanel.spots.clear();
		Dialogs.file(f);
		StartAndViewTest.menu(w, "read marks file...");
		// Channel 2's leaf is 2 pixels right of the mark at (12, 14), so the file must restore x
		// 14.
		assertArrayEquals(new double[] {14, 14, 0}, p.marks[6].tellAbsLoc(2), 1e-9);
		assertEquals(4, p.curStack.Yshifts[1]);
		assertArrayEquals(new int[] {10, 200, 30, 1}, w.colorPicker.colors[1]);
		assertArrayEquals(new int[] {1, 2, 3}, (int[]) w.goJPanel.spots.get(0));
	}

	@Test
	public void aColoursFileThatEndsEarlyKeepsTheDefaults() throws Exception {
		String f = new File(dir, "colors.txt").getPath();
		FileOutputStream out = new FileOutputStream(f);
		// The file holds only the three values of the first colour.
		out.write("9 8 7 \n".getBytes());
		out.close();
		Dialogs.file(f);
		StartAndViewTest.menu(w, "read colors file...");
		// The first colour takes 9, 8, 7 with a 0 fourth value; the second keeps its default, and
		// custLUT[2] stays one-to-one at 200.
		assertArrayEquals(new int[] {9, 8, 7, 0}, w.colorPicker.colors[0]);
		assertArrayEquals(new int[] {0, 255, 0, 0}, w.colorPicker.colors[1]);
		assertEquals(200, w.colorPicker.custLUT[2][200]);
	}
}
