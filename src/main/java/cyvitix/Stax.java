package cyvitix;

import java.awt.FileDialog;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

/**
 * The program's start. Its arguments are the red, green and blue Bio-Rad .PIC file names; a
 * missing one stays null. With no arguments it takes the three names that the last run recorded in
 * ../staxTriadNames, and when there is no such file it asks for each name with a file dialog.
 */
public class Stax {
	static ZseriesMainWindow hub = null;

	public static void main(String[] args) {
		String[] names = {null, null, null};
		if (args.length > 0) {
			for (int i=0; i<3 && i<args.length; i++) names[i] = args[i];
			}
		else if (!readTriadNames(names)) {
			String[] chan = {"red", "green", "blue"};
			for (int i=0; i<3; i++) names[i] = ZseriesMainWindow.askForFile(new JFrame(), "pick the "+chan[i]+" channel's Bio-Rad .PIC file", FileDialog.LOAD);
			}
		hub = new ZseriesMainWindow(names[0], names[1], names[2]);
		}

	/** Reads the three names, one a line, that ShowPicJPanel.recordTriadNames wrote; a blank line gives null. */
	static boolean readTriadNames(String[] names) {
		RandomAccessFile triad;
		try { triad = new RandomAccessFile("../staxTriadNames", "r"); }
		catch (IOException e) { return false; }
		try {
			for (int i=0; i<3; i++) {
				String line = triad.readLine();
				names[i] = (line == null || line.trim().length() == 0) ? null : line.trim();
				}
			triad.close();
			}
		catch (IOException e) { talk("could not read ../staxTriadNames: "+e); return false; }
		talk("opening the names recorded in ../staxTriadNames: "+names[0]+", "+names[1]+", "+names[2]);
		return true;
		}

	static void talk(String stg) { System.out.println(stg); }
	}
