package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One channel's LUT window. It shows the LUT history in its LUTCanvas, holds the channel's LUT
 * mode (0 raw, 1 un-gain-curve, 2 un-gain and un-bleach), the gain-curve LUT (indexed by the
 * signed pixel + 256, as BioradStackConfig reads it) and the bleach model.
 */
class ShowLUT extends JFrame implements ActionListener
{
	static String[] chanNames = {"red", "green", "blue"};
	static String[] modeButtons = {"raw data", "un-gain-curve", "un-gain/un-bleach"};
	LUTCanvas canvas;
	ZseriesMainWindow parent;
	int ifRGB;
	int modeLUT = 0;
	byte[] gainCurveLUT = new byte[384];
	double[] gainCurveFitCoeffs = {0., 0., 0., 0.};
	double concentrationMappedTo255 = .1;
	double lambda1 = 0., lambda2 = 0., fastrat = .1;
	int width = 264, height = 420;
	JTextField lambda1Field, lambda2Field, fastratField;

	public ShowLUT(ZseriesMainWindow parent, int ifRGB) {
		super("exhibit "+chanNames[ifRGB]+" channel's LUT");
		this.parent = parent;
		this.ifRGB = ifRGB;
		int[] ramp = new int[256];
		for (int i=0; i<256; i++) ramp[i] = i;
		for (int i=0; i<256; i++) gainCurveLUT[(i<128) ? 256+i : i] = (byte) i;
		canvas = new LUTCanvas(this, ramp, chanNames[ifRGB]+" channel's LUT", Color.white, Color.cyan, Color.magenta, Color.blue);
		WidgetMaker wmk = new WidgetMaker(this);
		JPanel pan = new JPanel(new GridLayout(0, 3));
		for (int i=0; i<3; i++) pan.add(wmk.makeAJButton(modeButtons[i]));
		lambda1Field = wmk.makeAJTextField(""+lambda1, 8);
		lambda2Field = wmk.makeAJTextField(""+lambda2, 8);
		fastratField = wmk.makeAJTextField(""+fastrat, 8);
		pan.add(wmk.makeAJLabel("lambda1")); pan.add(wmk.makeAJLabel("lambda2")); pan.add(wmk.makeAJLabel("fastrat"));
		pan.add(lambda1Field); pan.add(lambda2Field); pan.add(fastratField);
		pan.add(wmk.makeAJButton("set bleach model"));
		pan.add(wmk.makeAJButton("write header to file"));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center", canvas);
		getContentPane().add("South", pan);
		setSize(width, height);
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { setVisible(false); } });
	}

	/** builds gainCurveLUT: pixel p maps to 255*(c0+c1*p+c2*p*p)/conc, clamped to 0..255 */
	public void setNewGainCurveFit(double conc, double[] coeffs, boolean ifPurge) {
		concentrationMappedTo255 = conc;
		for (int i=0; i<4; i++) gainCurveFitCoeffs[i] = (i < coeffs.length) ? coeffs[i] : 0.;
		for (int p=0; p<256; p++) {
			double c = gainCurveFitCoeffs[0]+p*(gainCurveFitCoeffs[1]+p*gainCurveFitCoeffs[2]);
			int v = (int)(.499+255.*c/conc);
			gainCurveLUT[(p<128) ? 256+p : p] = (byte) Math.max(0, Math.min(255, v));
		}
		if (canvas.myMaster != null) {
			canvas.myMaster.concentrationMappedTo255 = conc;
			for (int i=0; i<4; i++) canvas.myMaster.gainCurveFitCoeffs[i] = gainCurveFitCoeffs[i];
		}
		// A fit handed over by the user is applied at once: a raw channel turns to un-gain-curve.
		if (ifPurge) {
			if (modeLUT == 0) modeLUT = 1;
			purge();
			parent.showBeside(this);
		}
	}

	/** empties the channel's raster cache, so the picture is read anew through the LUT */
	void purge() {
		if (parent.picJPanel == null || parent.picJPanel.curStack == null) return;
		parent.picJPanel.invalidateRasterCaches(ifRGB);
		parent.picJPanel.reallyReDraw();
	}

	public void setLambdas(double l1, double l2, double fr, double conc) {
		lambda1 = l1; lambda2 = l2; fastrat = fr;
		lambda1Field.setText(""+l1); lambda2Field.setText(""+l2); fastratField.setText(""+fr);
	}

	/** hands the bleach model to the channel's stack configuration */
	public void getLambdas() {
		if (canvas.myMaster == null) return;
		canvas.myMaster.lambda1 = lambda1; canvas.myMaster.lambda2 = lambda2; canvas.myMaster.fastrat = fastrat;
	}

	/**
	 * Mode 1 needs a gain curve fit that is not all zero, mode 2 also a bleach model; a mode that
	 * cannot be set is refused with a message and the old mode stays.
	 */
	public boolean setMode(int mode) {
		boolean hasFit = gainCurveFitCoeffs[0] != 0. || gainCurveFitCoeffs[1] != 0. || gainCurveFitCoeffs[2] != 0.;
		if (mode >= 1 && !hasFit) { talk("The "+chanNames[ifRGB]+" channel has no gain curve fit yet; transfer one first."); return false; }
		if (mode == 2 && lambda1 == 0. && lambda2 == 0.) { talk("The "+chanNames[ifRGB]+" channel has no bleach model: define a bleach curve first."); return false; }
		modeLUT = mode;
		purge();
		return true;
	}

	public void acceptNextLUT(int[] lut, String chanTitle, String modeTitle) {
		canvas.acceptNextLUT(lut, chanTitle+": "+modeTitle);
		canvas.paint2D(null, true);
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		for (int i=0; i<3; i++) if (arg.equals(modeButtons[i])) setMode(i);
		if (arg.equals("set bleach model")) {
			try {
				setLambdas(Double.parseDouble(lambda1Field.getText()), Double.parseDouble(lambda2Field.getText()),
					Double.parseDouble(fastratField.getText()), concentrationMappedTo255);
				getLambdas();
				if (modeLUT == 2) purge();
			} catch (NumberFormatException e) { talk("bad number in the bleach model: "+e); }
		}
		if (arg.equals("write header to file")) {
			if (canvas.myMaster != null) canvas.myMaster.writeHeaderDataToDiskFile();
			else talk("no "+chanNames[ifRGB]+" channel is open");
		}
	}

	static void talk(String stg) { System.out.println(stg); }
}
