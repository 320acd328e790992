package cyvitix;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * A line for each tag (a client "ID0", "ID1"... or "pass n"): its last message and the seconds
 * since it came. When full, the deconvolver chains a new display to it. A client makes it while
 * holding the deconvolver, whose lock the event thread takes inside the AWT tree lock, so its window
 * is made later, on the event thread, when the deconvolver first shows it.
 */
class DeconvolutionStatusDisplay
{
	static int maxLines = 30;
	java.util.LinkedHashMap messages = new java.util.LinkedHashMap();
	java.util.HashMap times = new java.util.HashMap();
	DeconvolutionStatusDisplay previous = null;
	JFrame frame = null;
	JTextArea text = null;
	Timer ticker;

	DeconvolutionStatusDisplay(String tag, String msg) {
		report(tag, msg);
		ticker = new Timer(1000, e -> showMessages());
		ticker.start();
	}

	DeconvolutionStatusDisplay(String tag, String msg, DeconvolutionStatusDisplay prev) {
		this(tag, msg);
		previous = prev;
	}

	void setVisible(boolean b) {
		if (frame == null) {
			frame = new JFrame("deconvolution status");
			text = new JTextArea();
			text.setEditable(false);
			text.setFont(new java.awt.Font("monospaced", java.awt.Font.PLAIN, 10));
			frame.getContentPane().add(new javax.swing.JScrollPane(text));
			frame.setSize(560, 300);
		}
		frame.setVisible(b);
	}

	long now() { return System.currentTimeMillis(); }

	/** false when the display is full and the tag is new */
	synchronized boolean report(String tag, String msg) {
		if (!messages.containsKey(tag) && messages.size() >= maxLines) return false;
		messages.put(tag, msg);
		times.put(tag, Long.valueOf(now()));
		return true;
	}

	/** seconds since the tag last reported; 0 for a tag not seen, here or in the displays before */
	synchronized double secsSinceLastReport(String tag) {
		Long t = (Long) times.get(tag);
		if (t == null) return (previous == null) ? 0. : previous.secsSinceLastReport(tag);
		return (now()-t.longValue())/1000.;
	}

	synchronized void killOff(String tag) {
		messages.remove(tag); times.remove(tag);
		if (previous != null) previous.killOff(tag);
	}

	synchronized void showMessages() {
		if (text == null) return;
		StringBuilder b = new StringBuilder();
		java.util.Iterator it = messages.keySet().iterator();
		while (it.hasNext()) {
			String tag = (String) it.next();
			b.append(tag).append(" (").append((int) secsSinceLastReport(tag)).append(" s ago): ").append(messages.get(tag)).append('\n');
		}
		text.setText(b.toString());
	}

	void sepuku() {
		ticker.stop();
		if (previous != null) previous.sepuku();
		if (frame != null) frame.dispose();
	}
}
