package cyvitix;

import java.awt.FileDialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** answers, from another thread, the next file or text dialog that the program shows */
class Dialogs {
	/** the window of that kind once it has shown for a while, so that its modal loop runs */
	static Window waitFor(Class<?> kind) throws InterruptedException {
		for (int i=0; i<400; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && kind.isInstance(w)) { Thread.sleep(300); return w; }
			Thread.sleep(25);
		}
		throw new AssertionError("no "+kind.getSimpleName()+" showed");
	}

	/**
	 * answers the next file dialog with the path, or cancels it when path is null. AWT's own file
	 * dialog (sun.awt.disableGtkFileDialogs) starts in user.dir and keeps a file name set from here.
	 */
	static Thread file(String path) {
		if (path != null) System.setProperty("user.dir", new java.io.File(path).getParent());
		Thread t = new Thread(() -> {
			try {
				FileDialog fd = (FileDialog) waitFor(FileDialog.class);
				fd.setFile(path == null ? null : new java.io.File(path).getName());
				fd.setVisible(false);
			} catch (InterruptedException e) { }
		});
		t.start();
		return t;
	}

	/** types each answer into the next input dialog and presses OK, waiting for it to close before the next */
	static Thread text(String... answers) {
		Thread t = new Thread(() -> {
			try {
				for (String a : answers) {
					JDialog d = (JDialog) waitFor(JDialog.class);
					JOptionPane pane = (JOptionPane) find(d.getContentPane(), JOptionPane.class);
					pane.setInputValue(a);
					pane.setValue(JOptionPane.OK_OPTION);
					while (d.isShowing()) Thread.sleep(25);
				}
			} catch (InterruptedException e) { }
		});
		t.start();
		return t;
	}

	static java.awt.Component find(java.awt.Container c, Class<?> kind) {
		for (java.awt.Component k : c.getComponents()) {
			if (kind.isInstance(k)) return k;
			if (k instanceof java.awt.Container) { java.awt.Component f = find((java.awt.Container) k, kind); if (f != null) return f; }
		}
		return null;
	}
}
