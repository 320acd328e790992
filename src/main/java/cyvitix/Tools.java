package cyvitix;

import java.awt.Color;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** small dialogs */
class Tools
{
	/** asks for a line of text in a dialog of the given colour; null when cancelled */
	static String getString(String prompt, Color bg) {
		JOptionPane pane = new JOptionPane(prompt, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		pane.setBackground(bg);
		JDialog dialog = pane.createDialog(prompt);
		dialog.getContentPane().setBackground(bg);
		dialog.setVisible(true);
		Object value = pane.getValue();
		dialog.dispose();
		if (!(value instanceof Integer) || ((Integer) value).intValue() != JOptionPane.OK_OPTION) return null;
		Object input = pane.getInputValue();
		return (input == JOptionPane.UNINITIALIZED_VALUE) ? null : (String) input;
	}
}
