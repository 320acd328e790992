package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * The colour of each channel, {red, green, blue, custom-LUT flag}, and each channel's custom LUT,
 * which a gamma makes; the picture passes a channel through its LUT when the flag is 1.
 */
class PickColors extends JFrame implements ActionListener
{
	static String[] chanNames = {"red", "green", "blue"};
	ZseriesMainWindow parent;
	int[][] colors = {{255, 0, 0, 0}, {0, 255, 0, 0}, {0, 0, 255, 0}};
	int[][] custLUT = new int[3][256];
	JTextField[][] colorFields = new JTextField[3][3];
	JTextField[] gammaFields = new JTextField[3];
	JButton[] lutButtons = new JButton[3];

	public PickColors(ZseriesMainWindow parent) {
		super("pick channel colors");
		this.parent = parent;
		for (int c=0; c<3; c++) for (int i=0; i<256; i++) custLUT[c][i] = i;
		WidgetMaker wmk = new WidgetMaker(this);
		getContentPane().setLayout(new GridLayout(0, 6));
		String[] heads = {"channel", "red", "green", "blue", "LUT gamma", "custom LUT"};
		for (int i=0; i<6; i++) getContentPane().add(wmk.makeAJLabel(heads[i]));
		for (int c=0; c<3; c++) {
			getContentPane().add(wmk.makeAJLabel(chanNames[c]));
			for (int j=0; j<3; j++) getContentPane().add(colorFields[c][j] = wmk.makeAJTextField("", 4));
			getContentPane().add(gammaFields[c] = wmk.makeAJTextField("1.0", 4));
			getContentPane().add(lutButtons[c] = wmk.makeAJButton(chanNames[c]+" LUT"));
		}
		getContentPane().add(wmk.makeAJButton("apply colors"));
		showColors();
		setSize(360, 110);
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { setVisible(false); } });
	}

	/** puts the colours into the fields and the LUT flags into the buttons */
	void showColors() {
		for (int c=0; c<3; c++) {
			for (int j=0; j<3; j++) colorFields[c][j].setText(""+colors[c][j]);
			lutButtons[c].setBackground(colors[c][3] == 1 ? Color.yellow : Color.gray);
		}
	}

	/** reads the fields; a bad number keeps the old value */
	void takeColors() {
		for (int c=0; c<3; c++) {
			for (int j=0; j<3; j++) {
				try { colors[c][j] = Math.max(0, Math.min(255, Integer.parseInt(colorFields[c][j].getText().trim()))); }
				catch (NumberFormatException e) { talk("bad colour "+colorFields[c][j].getText()); }
			}
			if (colors[c][3] == 1) {
				try {
					double gamma = Double.parseDouble(gammaFields[c].getText().trim());
					for (int i=0; i<256; i++) custLUT[c][i] = (int)(.499+255.*Math.pow(i/255., gamma));
				}
				catch (NumberFormatException e) { talk("bad gamma "+gammaFields[c].getText()); }
			}
		}
		showColors();
	}

	/**
	 * One line of twelve numbers (the four of each channel), then sixteen lines of sixteen LUT
	 * entries a channel. A file that ends early keeps the colours it lacks, and the LUT entries
	 * read16Ints could not read are the identity.
	 */
	public void archiveColors(ArchiveMarks disker, boolean ifWrite) {
		int[] all = new int[12];
		if (ifWrite) {
			for (int c=0; c<3; c++) for (int j=0; j<4; j++) all[4*c+j] = colors[c][j];
			disker.write12Ints(all, " = red, green and blue colours and custom LUT flags of the red, green and blue channels");
			for (int c=0; c<3; c++) for (int k=0; k<256; k+=16) disker.write16Ints(custLUT[c], k, " = "+chanNames[c]+" LUT from "+k);
		}
		else {
			disker.read12Ints(all);
			for (int c=0; c<3; c++) for (int j=0; j<4; j++) if (all[4*c+j] >= 0) colors[c][j] = all[4*c+j];
			for (int c=0; c<3; c++) for (int k=0; k<256; k+=16) disker.read16Ints(custLUT[c], k);
		}
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		for (int c=0; c<3; c++) if (arg.equals(chanNames[c]+" LUT")) colors[c][3] = 1-colors[c][3];
		takeColors();
		parent.recolor();
	}

	static void talk(String stg) { System.out.println(stg); }
}
