/*
 * Six buttons, a slider and three labels drive the section shown by the parent's current stack.
 * Buttons call the stack's show methods. The slider calls showAJFrame. The stack reports back
 * through showSection, which moves the slider itself; ifSettingSlider is set during that move so
 * stateChanged does not send the move back to the stack. Pixel values and the section type only
 * update labels.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window's navigator: section buttons and slider, the big jump that < and > take, the
 * x, y, z and colours under the mouse, and the kind of sections on show.
 */
class SectionNavigator extends JPanel implements ActionListener, ChangeListener
{
	ZseriesMainWindow parent;
	/**
	 * Step for the jump buttons and bigJump; adjustBigJump keeps it at 1 or more.
	 */
	int jump = 10;
	JSlider slider;
	JLabel sectionLabel, jumpLabel, pixelLabel, typeLabel;
	/**
	 * True only while showSection sets the slider, so its own change events are ignored.
	 */
	boolean ifSettingSlider = false;
	static String[] sectionTypeNames = {"XY sections", "XZ sections", "ZY sections"};

	public SectionNavigator(ZseriesMainWindow parent) {
		this.parent = parent;
		WidgetMaker wmk = new WidgetMaker(this);
		setLayout(new GridLayout(4, 1));
		JPanel buttons = new JPanel(new GridLayout(1, 0));
		String[] labs = {"first", "<< jump", "< previous", "next >", "jump >>", "last"};
		for (int i=0; i<labs.length; i++) buttons.add(wmk.makeAJButton(labs[i]));
		sectionLabel = wmk.makeAJLabel("section 0 of 0");
		jumpLabel = wmk.makeAJLabel("jump="+jump+" (j/J)");
		typeLabel = wmk.makeAJLabel(sectionTypeNames[0], Color.blue);
		JPanel labels = new JPanel(new GridLayout(1, 0));
		labels.add(sectionLabel); labels.add(jumpLabel); labels.add(typeLabel);
		slider = new JSlider(0, 0, 0);
		slider.addChangeListener(this);
		pixelLabel = wmk.makeAJLabel("x=  y=  z=  red=  green=  blue=");
		add(buttons); add(labels); add(slider); add(pixelLabel);
	}

	public int bigJump() { return jump; }

	public void adjustBigJump(int inc) {
		jump += inc;
		// A floor of 1 keeps the jump buttons from standing still or reversing.
		if (jump < 1) jump = 1;
		jumpLabel.setText("jump="+jump+" (j/J)");
	}

	public void pixelReport(int x, int y, int z, int r, int g, int b) {
		pixelLabel.setText("x="+x+"  y="+y+"  z="+z+"   red="+r+"  green="+g+"  blue="+b);
	}

	public void labelSectionTypes(int sectionType) {
		// Any other type leaves the label as it was.
		if (sectionType >= 0 && sectionType < 3) typeLabel.setText(sectionTypeNames[sectionType]);
	}

	/** moves the slider to section z of a stack of n without acting on the move */
	public void showSection(int z, int n) {
		ifSettingSlider = true;
		// A stack of 0 sections still gets maximum 0; maximum and value are set only when they
		// differ, to avoid needless change events.
		if (slider.getMaximum() != n-1) slider.setMaximum(Math.max(0, n-1));
		if (slider.getValue() != z) slider.setValue(z);
		ifSettingSlider = false;
		sectionLabel.setText("section "+z+" of "+n);
	}

	public void stateChanged(ChangeEvent e) {
		BioradCanvas stack = parent.picJPanel.curStack;
		// Also skips the call when the slider already matches the shown section, so echoes of the
		// stack's own moves do not redraw it.
		if (!ifSettingSlider && stack != null && slider.getValue() != BioradCanvas.curJFrame) stack.showAJFrame(slider.getValue());
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		BioradCanvas stack = parent.picJPanel.curStack;
		// With no stack loaded every button does nothing.
		if (stack == null) return;
		if (arg.equals("first")) stack.showFirstJFrame();
		if (arg.equals("<< jump")) stack.showJumpJFrame(-jump);
		if (arg.equals("< previous")) stack.showPreviousJFrame();
		if (arg.equals("next >")) stack.showNextJFrame();
		if (arg.equals("jump >>")) stack.showJumpJFrame(jump);
		if (arg.equals("last")) stack.showLastJFrame();
		// Hands focus back to the picture panel so key presses reach it rather than the clicked
		// button.
		parent.picJPanel.requestFocus();
	}
}
