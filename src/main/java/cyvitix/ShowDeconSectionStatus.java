package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A cell for each section of the stack, coloured by its code (0 free, 1 with a client, 2 leaksum
 * back, 3 cached; sections outside the range gray), under a headline and the last message.
 */
class ShowDeconSectionStatus extends JFrame
{
	static Color[] codeColors = {Color.white, Color.yellow, Color.orange, Color.green};
	int nSects;
	int start = 0, stop = -1;
	int[] codes;
	JLabel headline, message;
	JPanel cells;

	ShowDeconSectionStatus(int nSects) {
		super("sections under deconvolution");
		this.nSects = nSects;
		codes = new int[nSects];
		headline = new JLabel(" ");
		message = new JLabel(" ");
		cells = new JPanel() {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				int w = Math.max(2, getWidth()/Math.max(1, ShowDeconSectionStatus.this.nSects));
				for (int i = 0; i < ShowDeconSectionStatus.this.nSects; i++) {
					boolean inRange = i >= start && i <= stop;
					g.setColor(inRange ? codeColors[Math.max(0, Math.min(3, codes[i]))] : Color.gray);
					g.fillRect(i*w, 0, w-1, getHeight());
				}
			}
		};
		getContentPane().add("North", headline);
		getContentPane().add("Center", cells);
		getContentPane().add("South", message);
		setSize(Math.max(300, 6*nSects), 90);
		setVisible(true);
	}

	void showHeadline(String stg) { headline.setText(stg); }

	void report(String stg, int start, int stop, int[] codes) {
		message.setText(stg);
		this.start = start; this.stop = stop;
		if (codes != null) this.codes = codes.clone();
		cells.repaint();
	}

	void sepuku() { dispose(); }
}
