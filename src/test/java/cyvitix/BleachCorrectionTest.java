/*
 * Checks the bleach correction from end to end. A first stack with one value per section supplies
 * a red LUT window whose settings are written out as a header file, and that header is copied into
 * a second stack. The second stack is reopened with the flag from the header, Statistics kind 9
 * yields boost factors from it, and the LUT's mode 2 is checked to bring the sampled sections back
 * to the pre-scan brightness.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** the bleach correction (Histogram kind 9) of a stack whose section 0 holds the configuration header */
public class BleachCorrectionTest {
	ZseriesMainWindow w;

	/**
	 * Disposes the second window and the statistics window it opened.
	 */
	@After
	public void close() { w.dispose(); if (w.statsJPanel != null) w.statsJPanel.dispose(); }

	/**
	 * Sections 0 and 1 are the pre-scans, at 200 and 180; the sampled sections 4 and 8 hold 100
	 * and 90; all other sections hold 50.
	 */
	static int value(int z) { return z == 0 ? 200 : z == 1 ? 180 : z == 4 ? 100 : z == 8 ? 90 : 50; }

	@Test
	public void kindNineGivesBoostFactorsThatModeTwoApplies() throws Exception {
		File dir = PicMaker.dir();
		String plain = PicMaker.write(dir, "plain.pic", 80, 60, 12, 8, (x, y, z) -> value(z), null);
		Stax.main(new String[] {plain, null, null});
		w = Stax.hub;
		// the header: pre-scans 0 and 1 sample sections 4 and 8, an identity gain curve, lambda1 0.1
		BioradStackConfig bsc = w.picJPanel.redfile.myConfig;
		bsc.ifGainCurveCorrected_bleachCorrected_stack = true;
		bsc.firstRealSection = 2;
		bsc.mapsto[0] = 4; bsc.mapsto[1] = 8;
		w.exhibitRedChanLUT.setLambdas(.1, 0., 0., .07);
		w.exhibitRedChanLUT.setNewGainCurveFit(.07, new double[] {0., .07/255, 0.}, false);
		String header = new File(dir, "header.txt").getPath();
		Dialogs.file(header);
		w.exhibitRedChanLUT.actionPerformed(new ActionEvent(this, 0, "write header to file"));
		w.dispose();
		String stack = PicMaker.write(dir, "stack.pic", 80, 60, 12, 8, (x, y, z) -> value(z), null);
		RandomAccessFile f = new RandomAccessFile(stack, "rw");
		f.seek(76);
		f.write(Files.readAllBytes(new File(header).toPath()));
		f.close();

		Stax.main(new String[] {stack, null, null});
		w = Stax.hub;
		ShowPicJPanel p = w.picJPanel;
		assertTrue(p.redfile.myConfig.ifGainCurveCorrected_bleachCorrected_stack);
		StartAndViewTest.menu(w, "Statistics panel");
		Stats st = w.statsJPanel;
		st.myBox.box = new double[] {40, 52, 29, 7};
		st.kindBox.setSelectedIndex(8);
		st.actionPerformed(new ActionEvent(this, 0, "Make the Histogram: off"));
		st.actionPerformed(new ActionEvent(this, 0, "plot"));
		double[] boost = p.redfile.myConfig.boostFacToUnBleach;
		// 200/100 gives 2 for section 4, and 180/0.9/90, about 2.222, gives the boost for section
		// 8; after the plot the LUT is still in mode 1.
		assertEquals(2.0, boost[4], 1e-3);
		assertEquals(180/.9/90, boost[8], 1e-3);
		assertEquals(1, w.exhibitRedChanLUT.modeLUT);

		w.exhibitRedChanLUT.actionPerformed(new ActionEvent(this, 0, "un-gain/un-bleach"));
		assertEquals(2, w.exhibitRedChanLUT.modeLUT);
		p.curStack.showAJFrame(4);
		// With the boosts applied, 100 times 2 and 90 times 2.222 both show 200 in the red byte of
		// pixel (20,50).
		assertEquals(200, p.curStack.curIm[50*80+20] >> 16);
		p.curStack.showAJFrame(8);
		assertEquals(200, p.curStack.curIm[50*80+20] >> 16);
		st.currentHistogram.dispose();
	}
}
