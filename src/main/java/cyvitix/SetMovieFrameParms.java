/*
 * A small form window whose "write movie frames" button parses its four fields into the picture
 * panel's zoom, first and last section and JPEG quality, and then closes. Its "cancel" button
 * closes it and stops the panel. The frame writer polls the panel, and calls flash while it waits.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Asks for the JPEG quality, the zoom and the first and last section of a movie, and hands them
 * to the picture panel, whose frame writer waits for a quality of 0 or more.
 */
class SetMovieFrameParms extends JFrame implements ActionListener
{
	ShowPicJPanel picJPanel;
	JTextField qualityField, zoomField, firstField, lastField;
	/**
	 * Toggled by each flash call, so repeated calls make the background blink.
	 */
	boolean flashed = false;

	public SetMovieFrameParms(ShowPicJPanel picJPanel, int nFrames) {
		super("movie frame parameters");
		this.picJPanel = picJPanel;
		WidgetMaker wmk = new WidgetMaker(this);
		getContentPane().setLayout(new GridLayout(0, 2));
		getContentPane().add(wmk.makeAJLabel("JPEG quality (0-100)"));
		getContentPane().add(qualityField = wmk.makeAJTextField("90", 6));
		getContentPane().add(wmk.makeAJLabel("zoom"));
		getContentPane().add(zoomField = wmk.makeAJTextField("1.0", 6));
		getContentPane().add(wmk.makeAJLabel("first section"));
		getContentPane().add(firstField = wmk.makeAJTextField("0", 6));
		getContentPane().add(wmk.makeAJLabel("last section"));
		// The default last section is the final one, for example 39 when nFrames is 40.
		getContentPane().add(lastField = wmk.makeAJTextField(""+(nFrames-1), 6));
		getContentPane().add(wmk.makeAJButton("write movie frames"));
		getContentPane().add(wmk.makeAJButton("cancel"));
		setSize(260, 130);
		picJPanel.parent.showBeside(this);
	}

	/** reminds the user that the writer waits */
	public void flash() {
		flashed = !flashed;
		// A null background hands the colour back to the look and feel, which undoes the yellow.
		getContentPane().setBackground(flashed ? Color.yellow : null);
		toFront();
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		if (arg.equals("cancel")) { dispose(); picJPanel.stopEverything(); }
		if (arg.equals("write movie frames")) {
			try {
				// A bad number in any field throws at that field, and the fields read before it
				// stay written. For example, a good zoom followed by a bad first section changes
				// only jpegZoomFac.
				picJPanel.jpegZoomFac = Double.parseDouble(zoomField.getText().trim());
				picJPanel.movieJFrameNum = Integer.parseInt(firstField.getText().trim());
				picJPanel.movieStopJFrame = Integer.parseInt(lastField.getText().trim());
				// Quality is stored after the zoom and section range, so they are already in place
				// once it reaches 0 or more. A negative entry becomes 0, so it still starts the
				// writer.
				picJPanel.jpegQuality = Math.max(0, Integer.parseInt(qualityField.getText().trim()));
				dispose();
			}
			catch (NumberFormatException e) { System.out.println("bad number: "+e); }
		}
	}
}
