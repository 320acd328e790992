package infoCCD;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.Document;

/** shows a channel's info page, the HTML that BioradFile.writeTrailerToHTMLFile writes; one window a channel */
public class Info {
	static String[] chanNames = {"red", "green", "blue"};
	static JFrame[] frames = new JFrame[3];
	static JEditorPane[] panes = new JEditorPane[3];

	public static void showRGBFileInfo(String url, int channel) {
		if (channel < 0 || channel > 2) channel = 0;
		if (frames[channel] == null) {
			panes[channel] = new JEditorPane();
			panes[channel].setEditable(false);
			frames[channel] = new JFrame();
			frames[channel].getContentPane().add(new JScrollPane(panes[channel]));
			frames[channel].setSize(420, 360);
			frames[channel].setLocation(620+30*channel, 40+30*channel);
		}
		frames[channel].setTitle(chanNames[channel]+" channel info: "+url);
		try {
			// forget the page shown before, so the same name is read anew
			panes[channel].getDocument().putProperty(Document.StreamDescriptionProperty, null);
			panes[channel].setPage(new URL(url));
		} catch (IOException e) {
			System.out.println("could not show "+url+": "+e);
			return;
		}
		frames[channel].setVisible(true);
	}
}
