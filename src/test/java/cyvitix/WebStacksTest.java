/*
 * Tests web stacks and movie frames sent over sockets. Three local 30 by 24 by 6 stacks are
 * written from the red, green and blue formulas, so rgb recomputes any pixel. serve runs a Java
 * source file from the stubs directory as a separate process and polls until its port accepts
 * connections; the section server uses port 7603, the web file server 7600. Program calls that
 * touch the stacks go through edt, on the Swing event thread. The tests poll fields such as
 * readyXYsectNum or writeMovieJFrames to wait for background threads. close disposes the window
 * and ends any server process.
 */
package cyvitix;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** web stacks from the section server and movie frames to the web file server, through the stand-ins in stubs/ */
public class WebStacksTest {
	static final int W = 30, H = 24, N = 6;
	File dir;
	String r, g, b;
	Process server;
	ZseriesMainWindow w;
	ShowPicJPanel p;

	/**
	 * All values fit in 8 bits: red reaches 100+50+29 = 179, green 4*23+5 = 97, blue 3*29+2*23 =
	 * 133.
	 */
	static int red(int x, int y, int z) { return 100+10*z+x; }
	static int green(int x, int y, int z) { return 4*y+z; }
	static int blue(int x, int y, int z) { return 3*x+2*y; }
	static int rgb(int x, int y, int z) { return (red(x, y, z) << 16) | (green(x, y, z) << 8) | blue(x, y, z); }

	@Before
	public void open() throws Throwable {
		dir = PicMaker.dir();
		r = PicMaker.write(dir, "r.pic", W, H, N, 8, WebStacksTest::red, null);
		g = PicMaker.write(dir, "g.pic", W, H, N, 8, WebStacksTest::green, null);
		b = PicMaker.write(dir, "b.pic", W, H, N, 8, WebStacksTest::blue, null);
		Stax.main(new String[] {r, g, b});
		w = Stax.hub;
		p = w.picJPanel;
	}

	@After
	public void close() throws Exception {
		w.dispose();
		if (server != null) { server.destroy(); server.waitFor(); }
	}

	/** as the program does it: on the event thread, which also paints and so reads the stacks */
	static void edt(Runnable r) throws Throwable {
		// Unwraps the exception, so a failed assertion inside r fails the test as itself.
		try { SwingUtilities.invokeAndWait(r); } catch (InvocationTargetException e) { throw e.getCause(); }
	}

	/** runs a stand-in from stubs/ with its one command and waits until it listens on the port */
	void serve(String stub, int port, String... args) throws Exception {
		// The java launcher runs a single source file directly; basedir defaults to ../.. for the
		// stubs folder.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java",
			new File(System.getProperty("basedir", "../.."), "stubs/"+stub+".java").getPath()));
		cmd.addAll(Arrays.asList(args));
		// The server's output goes to a log file in dir.
		server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, stub+".log")).start();
		// Up to 300 tries every 100 ms, about 30 s, before giving up.
		for (int i=0; i<300; i++) {
			try { new Socket("127.0.0.1", port).close(); return; } catch (Exception e) { Thread.sleep(100); }
		}
		fail(stub+" did not listen on "+port);
	}

	/** section n of each type, from the curIm of the shown stack: XY at z=n, XZ at y=n, ZY at x=n */
	void assertShows(int type, int n) throws Throwable {
		BioradCanvas stack = p.curStack;
		edt(() -> stack.showAJFrame(n));
		// XY is W by H, XZ is W by N, ZY is H by N.
		int cols = type == 2 ? H : W, rows = type == 0 ? H : N;
		assertEquals(cols, stack.curCols);
		assertEquals(rows, stack.curRows);
		for (int row=0; row<rows; row++) for (int col=0; col<cols; col++) {
			// For XZ the row is z and n is y; for ZY the column is y, the row is z and n is x.
			int want = type == 0 ? rgb(col, row, n) : type == 1 ? rgb(col, n, row) : rgb(n, col, row);
			// Only the low 24 bits are compared, leaving out the top byte.
			assertEquals(want, stack.curIm[row*cols+col] & 0xFFFFFF);
		}
	}

	@Test(timeout = 60000)
	public void webStacksShowTheFilesSectionsInEachDirection() throws Throwable {
		serve("SectionServer", 7603, r, g, b);
		for (int t=0; t<3; t++) {
			String item = "open web stacks as "+SectionNavigator.sectionTypeNames[t];
			edt(() -> StartAndViewTest.menu(w, item));
			assertTrue(p.redfile.ifDataFromWeb && p.greenfile.ifDataFromWeb && p.bluefile.ifDataFromWeb);
			assertEquals(SectionNavigator.sectionTypeNames[t], w.navigatorJPanel.typeLabel.getText());
			// Section counts per type: N for XY, H for XZ, W for ZY.
			assertEquals(new int[] {N, H, W}[t], p.curStack.NJFrames);
			assertShows(t, 1);
			// the look-ahead fetches the next section on its own socket, and the stack shows it
			sectionConsumerClient c = p.bluefile.webStack;
			// After section 1 is shown, waits up to 5 s for section 2 to be ready for this type.
			for (int i=0; i<200 && new int[] {c.readyXYsectNum, c.readyXZsectNum, c.readyZYsectNum}[t] != 2; i++) Thread.sleep(25);
			assertEquals(2, new int[] {c.readyXYsectNum, c.readyXZsectNum, c.readyZYsectNum}[t]);
			assertShows(t, 2);
		}
	}

	@Test(timeout = 60000)
	public void aHistogramOverWebSectionsThenLocalFilesReadTheFiles() throws Throwable {
		serve("SectionServer", 7603, r, g, b);
		edt(() -> {
			StartAndViewTest.menu(w, "open web stacks as XY sections");
			StartAndViewTest.menu(w, "Statistics panel");
			Stats st = w.statsJPanel;
			st.halfWField.setText("5"); st.halfHField.setText("5");
			StartAndViewTest.press(st, "set box size");
			StartAndViewTest.press(st, "drag box centre");
			// A zero-length drag at (12,9) centres the box there: x 7..17, y 4..14.
			StartAndViewTest.drag(p, 12, 9, 12, 9);
			StartAndViewTest.press(st, "use all sections");
			StartAndViewTest.press(st, "Make the Histogram: off");
			// twice, so that the look-ahead is stopped and started again in between
			for (int twice=0; twice<2; twice++) {
				// Index 2 is kind 3, the one that spans every section.
				st.kindBox.setSelectedIndex(2);
				StartAndViewTest.press(st, "plot");
				// x 7..17 and z 0..5 of 100+10z+x
				assertEquals(N*121, st.currentHistogram.redNbright);
				// 100 plus a mean 10z of 25 plus a mean x of 12 gives 137, over 6*121 pixels.
				assertEquals(137, st.currentHistogram.redMean);
			}
			st.currentHistogram.dispose(); st.dispose();
		});
		assertShows(0, 3);
		sectionConsumerClient c = p.bluefile.webStack;
		// Reopening the local files must close the web stack's socket.
		edt(() -> p.getNewStacks(r, g, b, w.navigatorJPanel, 0, null));
		assertTrue(c.spre.isClosed());
		assertFalse(p.redfile.ifDataFromWeb || p.greenfile.ifDataFromWeb || p.bluefile.ifDataFromWeb);
		assertEquals(r, p.redfile.filename);
		assertShows(0, 4);
	}

	@Test(timeout = 60000)
	public void withNoServerTheWebOpenFailsAndTheWindowStaysUsable() throws Throwable {
		edt(() -> StartAndViewTest.menu(w, "open web stacks as XZ sections"));
		// With no server none of the three files opens.
		assertNull(p.redfile); assertNull(p.greenfile); assertNull(p.bluefile);
		assertFalse(new BioradFile(p, 7, 0, r, w.navigatorJPanel, 1).isValid());
		// A null blue name leaves blue unopened while red and green open.
		edt(() -> p.getNewStacks(r, g, null, w.navigatorJPanel, 0, null));
		assertNull(p.bluefile);
		edt(() -> p.getNewStacks(r, g, b, w.navigatorJPanel, 0, null));
		assertShows(0, 5);
		// movie frames with no web file server: the thread ends
		Dialogs.text("1", "3", "127.0.0.1", "frame");
		edt(() -> StartAndViewTest.menu(w, "start movie frames to web file server"));
		// Polls up to 10 s for the movie thread to clear writeMovieJFrames.
		for (int i=0; i<400 && p.writeMovieJFrames != null; i++) Thread.sleep(25);
		assertNull(p.writeMovieJFrames);
	}

	@Test(timeout = 60000)
	public void aServerThatHangsUpEndsTheReadsThatWaitForIt() throws Throwable {
		// a web file server that closes at once
		try (java.net.ServerSocket hangsUp = new java.net.ServerSocket(7600, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			// Accepts and hangs up until the socket closes at the end of the try, whose exception
			// ends the loop.
			new Thread(() -> { try { while (true) hangsUp.accept().close(); } catch (Exception e) { } }).start();
			Dialogs.text("1", "2", "127.0.0.1", "frame");
			edt(() -> StartAndViewTest.menu(w, "start movie frames to web file server"));
			// Up to 20 s for the movie to give up on the server that hangs up.
			for (int i=0; i<800 && p.writeMovieJFrames != null; i++) Thread.sleep(25);
			assertNull(p.writeMovieJFrames);
		}
		serve("SectionServer", 7603, r, g, b);
		edt(() -> StartAndViewTest.menu(w, "open web stacks as XY sections"));
		// The server is killed after the open, so showing section 0 must return rather than wait,
		// within the 60 s timeout.
		server.destroy(); server.waitFor(); server = null;
		// section 0 was not fetched ahead
		edt(() -> p.curStack.showAJFrame(0));
	}

	@Test(timeout = 60000)
	public void aMovieSendsEachFrameToTheWebFileServer() throws Throwable {
		File got = new File(dir, "got");
		got.mkdir();
		serve("WebFileServer", 7600, got.getPath());
		Dialogs.text("1", "3", "127.0.0.1", "frame");
		edt(() -> StartAndViewTest.menu(w, "start movie frames to web file server"));
		for (int i=0; i<400 && p.writeMovieJFrames != null; i++) Thread.sleep(25);
		// Exactly one file per frame, 3 in all.
		assertEquals(3, got.list().length);
		for (int z=1; z<=3; z++) {
			byte[] f = Files.readAllBytes(new File(got, "frame000"+z).toPath());
			// Each frame is raw RGB at 3 bytes a pixel: 3*30*24 = 2160 bytes.
			assertEquals(3*W*H, f.length);
			for (int i=0; i<W*H; i++) assertEquals(rgb(i%W, i/W, z), ((f[3*i]&255) << 16) | ((f[3*i+1]&255) << 8) | (f[3*i+2]&255));
		}
	}
}
