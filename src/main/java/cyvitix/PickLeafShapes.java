/*
 * Holds one leaf shape per channel (red, green, blue) as an index into MarkerLeaf.shapeNames, and
 * shows each on its own button. adoptNewMarker loads the shapes from a mark and remembers that
 * mark. The shape buttons step their index. The two adopt buttons push all three shapes either to
 * the remembered mark or, through picJPanel, to every mark, then have the picture redrawn.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/** picks the shape of each leaf of the selected mark, or of all marks */
class PickLeafShapes extends JFrame implements ActionListener
{
	static String[] chanNames = {"red", "green", "blue"};
	ShowPicJPanel picJPanel;
	/**
	 * Stays null until adoptNewMarker runs; while it is null the "this mark adopts these shapes"
	 * button changes nothing.
	 */
	RGBMarker myMark = null;
	/**
	 * Indices into MarkerLeaf.shapeNames, one per channel; all start at the first shape until a
	 * mark is adopted.
	 */
	int[] shapes = {0, 0, 0};
	JButton[] shapeButtons = new JButton[3];
	JLabel markLabel;

	public PickLeafShapes(ShowPicJPanel picJPanel) {
		super("leaf shapes");
		this.picJPanel = picJPanel;
		WidgetMaker wmk = new WidgetMaker(this);
		getContentPane().setLayout(new GridLayout(0, 1));
		markLabel = wmk.makeAJLabel("mark0");
		getContentPane().add(markLabel);
		Color[] cols = {Color.red, Color.green, new Color(150, 150, 255)};
		for (int c=0; c<3; c++) getContentPane().add(shapeButtons[c] = wmk.makeAJButton("", cols[c]));
		getContentPane().add(wmk.makeAJButton("this mark adopts these shapes"));
		getContentPane().add(wmk.makeAJButton("all marks adopt these shapes"));
		showShapes();
		setSize(200, 150);
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { setVisible(false); } });
	}

	private void showShapes() {
		for (int c=0; c<3; c++) shapeButtons[c].setText(chanNames[c]+" leaf: "+MarkerLeaf.shapeNames[shapes[c]]);
	}

	public void adoptNewMarker(int iwh, RGBMarker mark) {
		myMark = mark;
		markLabel.setText("mark"+iwh);
		// Copies the mark's current shapes, so stepping a button then starts from what the mark
		// already has; mark must not be null, as its leaves are read here.
		for (int c=0; c<3; c++) shapes[c] = mark.leaf[c].myShape;
		showShapes();
	}

	public void allAdopt() {
		picJPanel.allMarkersAdoptTheseLeafShapes(shapes[0], shapes[1], shapes[2]);
		picJPanel.reDraw();
	}

	/** a leaf's button steps through the shapes */
	public void actionPerformed(ActionEvent event) {
		Object src = event.getSource();
		// Steps only the clicked channel's shape; the modulo wraps the last shape back to index 0.
		for (int c=0; c<3; c++) if (src == shapeButtons[c]) shapes[c] = (shapes[c]+1) % MarkerLeaf.shapeNames.length;
		showShapes();
		if (event.getActionCommand().equals("this mark adopts these shapes") && myMark != null) {
			myMark.adoptTheseLeafShapes(shapes[0], shapes[1], shapes[2]);
			picJPanel.reDraw();
		}
		if (event.getActionCommand().equals("all marks adopt these shapes")) allAdopt();
	}
}
