/*
 * Keeps the tower as an ordered list of SegmenterNodes whose inputs index a sources array: 0 to 2
 * are the channels, 3+i the output of node i. runTower fills the channels from a region of one
 * section and runs the nodes in order, appending each output, and returns the last. runOnStamp
 * uses it on the stamp and feeds the best-segmentation view, whose stamp moves come back through
 * newStampLocation. makeMask uses it on whole sections to build a BitMask, which outsideMask
 * consults. archiveSegmentationData writes and reads the tower in one fixed order.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The segmentation window: a tower of SegmenterNodes, run on the stamp sub-window of the section
 * on show (shown in the best-segmentation view) or on every section of the stack into a BitMask,
 * which the 3-D reconstructions use while it is switched on.
 */
class Segmenter extends JFrame implements ActionListener, ItemListener
{
	ShowPicJPanel parent;
	/**
	 * Holds SegmenterNodes in run order; a node whose input A names itself or a later node finds
	 * that source still null when it runs, so it fails.
	 */
	java.util.Vector nodes = new java.util.Vector();
	/**
	 * Origin and size of the stamp; runOnStamp clamps them to the picture before use.
	 */
	int stampX = 0, stampY = 0, stampW = 64, stampH = 64;
	BestSegJFrame bestSegJFrame = null;
	/**
	 * Null until made or read; outsideMask treats every voxel as inside while it is null.
	 */
	BitMask mask = null;
	/**
	 * Stays open after a successful read and is closed by the next read.
	 */
	ArchiveMarks maskDisker = null;
	boolean ifUseMaskIn3D = false;
	SegTowerCanvas towerCanvas;
	JComboBox filterBox, inputABox, inputBBox;
	JLabel[] paramLabels = new JLabel[4];
	JTextField[] paramFields = new JTextField[4];
	JTextField stampWField, stampHField;
	JButton maskToggle;

	public Segmenter(ShowPicJPanel parent) {
		super("Segmentation");
		this.parent = parent;
		WidgetMaker wmk = new WidgetMaker(this);
		filterBox = wmk.makeAJComboBox(SegmenterNode.filterNames);
		inputABox = new JComboBox(); inputBBox = new JComboBox();
		inputABox.setFont(wmk.alp); inputBBox.setFont(wmk.alp);
		JPanel controls = new JPanel(new GridLayout(0, 1));
		JPanel row = new JPanel(new GridLayout(1, 0));
		row.add(filterBox); row.add(wmk.makeAJLabel("input A:")); row.add(inputABox); row.add(wmk.makeAJLabel("input B:")); row.add(inputBBox);
		controls.add(row);
		row = new JPanel(new GridLayout(1, 0));
		for (int i = 0; i < 4; i++) { row.add(paramLabels[i] = wmk.makeAJLabel("")); row.add(paramFields[i] = wmk.makeAJTextField("", 5)); }
		controls.add(row);
		String[][] buttons = {{"add node", "delete last node", "help on this filter", "run tower on stamp"},
			{"set stamp size", "make mask of stack", "save mask", "read mask"},
			{"save tower", "read tower", "tower to PostScript", "(toggle) use mask in 3D: off"}};
		for (int r = 0; r < buttons.length; r++) {
			row = new JPanel(new GridLayout(1, 0));
			for (int i = 0; i < buttons[r].length; i++) {
				JButton b = wmk.makeAJButton(buttons[r][i]);
				// Found by its prefix so PutDataThroughFilterChain can relabel it later.
				if (buttons[r][i].startsWith("(toggle)")) maskToggle = b;
				row.add(b);
			}
			if (r == 1) { row.add(stampWField = wmk.makeAJTextField(""+stampW, 4)); row.add(stampHField = wmk.makeAJTextField(""+stampH, 4)); }
			controls.add(row);
		}
		towerCanvas = new SegTowerCanvas(this);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("North", controls);
		getContentPane().add("Center", towerCanvas);
		// Fills the parameter fields for the first filter and builds the input lists.
		showFilterChoice();
		setSize(520, 420);
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { setVisible(false); } });
	}

	/** the inputs on offer: the channels, then each node so far */
	void showInputChoices() {
		String[] chans = {"red", "green", "blue"};
		inputABox.removeAllItems(); inputBBox.removeAllItems();
		// The lists hold 3 plus one entry per node, so a list index equals the source index run
		// uses; with two nodes, index 4 is node 2.
		for (int i = 0; i < 3+nodes.size(); i++) {
			String s = (i < 3) ? chans[i] : "node "+(i-2);
			inputABox.addItem(s); inputBBox.addItem(s);
		}
		// Preselects the newest node's output (index 2+size), or red when the tower is empty.
		inputABox.setSelectedIndex(nodes.isEmpty() ? 0 : 2+nodes.size());
	}

	void showFilterChoice() {
		int f = filterBox.getSelectedIndex();
		for (int i = 0; i < 4; i++) {
			// Fields beyond the filter's parameter count are blanked and disabled; add node reads
			// only that many.
			boolean used = i < SegmenterNode.paramNames[f].length;
			paramLabels[i].setText(used ? SegmenterNode.paramNames[f][i] : "");
			paramFields[i].setText(used ? ""+SegmenterNode.paramDefaults[f][i] : "");
			paramFields[i].setEnabled(used);
		}
		inputBBox.setEnabled(SegmenterNode.twoInputs[f]);
		showInputChoices();
	}

	SegmenterNode addNode(int filter, int inputA, int inputB, double[] params) {
		SegmenterNode nd = new SegmenterNode(filter, inputA, inputB, params);
		nodes.add(nd);
		showInputChoices();
		towerCanvas.repaint();
		return nd;
	}

	/** a channel of section z, the region x0,y0 w by h, as shorts 0..255 */
	short[] channelRegion(int c, int z, int x0, int y0, int w, int h) {
		BioradFile f = parent.curStack.chanFile(c);
		// A channel without a file gives a null source; a node that takes it as input A then
		// fails.
		if (f == null) return null;
		byte[] ras = parent.curStack.chanSection(c, z);
		if (ras == null) return null;
		short[] out = new short[w*h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (x0+x < f.width && y0+y < f.height) out[y*w+x] = (short)(ras[(y0+y)*f.width+x0+x] & 255);
		return out;
	}

	/** runs the tower on a region of section z; the last node's output, or null when a node fails */
	short[] runTower(int z, int x0, int y0, int w, int h) {
		if (nodes.isEmpty()) { SegmenterNode.talk("the tower has no node yet"); return null; }
		short[][] sources = new short[3+nodes.size()][];
		for (int c = 0; c < 3; c++) sources[c] = channelRegion(c, z, x0, y0, w, h);
		for (int i = 0; i < nodes.size(); i++) {
			SegmenterNode nd = (SegmenterNode) nodes.get(i);
			// Each node is sized to the region before it runs, so its thumbnail shows the last
			// region run.
			nd.rasCols = w; nd.rasRows = h;
			// sectionType 0 means XY sections; the first failure stops the tower, and later nodes
			// keep their old outputs.
			if (!nd.run(sources, z, parent.curStack.NJFrames, parent.sectionType == 0)) return null;
			sources[3+i] = nd.outras;
		}
		towerCanvas.repaint();
		// Index 2+size is the last node's output.
		return sources[2+nodes.size()];
	}

	/** runs the tower on the stamp of the section on show and shows the result in the best-segmentation view */
	void runOnStamp() {
		BioradCanvas stack = parent.curStack;
		int cols = stack.curCols, rows = stack.curRows, z = BioradCanvas.curJFrame;
		// Shrinks the stamp to the picture, then moves its origin so it fits; e.g. cols 100,
		// stampW 64, stampX 50 gives stampX 36.
		stampW = Math.min(stampW, cols); stampH = Math.min(stampH, rows);
		stampX = Math.max(0, Math.min(stampX, cols-stampW)); stampY = Math.max(0, Math.min(stampY, rows-stampH));
		short[] out = runTower(z, stampX, stampY, stampW, stampH);
		if (out == null) return;
		int[] glow = new int[cols*rows];
		int[] im = stack.curIm;
		// The background glow is the brightest of red, green and blue, halved, so the stamp's
		// output stands out; with no current image the background stays 0.
		for (int i = 0; i < glow.length && im != null; i++)
			glow[i] = Math.max((im[i] >> 16) & 255, Math.max((im[i] >> 8) & 255, im[i] & 255))/2;
		for (int y = 0; y < stampH; y++)
			for (int x = 0; x < stampW; x++) glow[(stampY+y)*cols+stampX+x] = out[y*stampW+x];
		SegPic pic = new SegPic(cols, rows, z, glow);
		// A view whose size no longer matches is disposed and rebuilt; otherwise it only takes the
		// new picture.
		if (bestSegJFrame != null && !bestSegJFrame.confirmSize(cols, rows)) { bestSegJFrame.sepuku(); bestSegJFrame = null; }
		if (bestSegJFrame == null) bestSegJFrame = new BestSegJFrame(stampW, stampH, stampX, stampY, pic, this);
		else bestSegJFrame.newBestPic(pic);
	}

	public void newStampLocation(int x, int y) {
		stampX = x; stampY = y;
		runOnStamp();
	}

	/** runs the tower on every XY section into a new mask */
	void makeMask() {
		BioradCanvas stack = parent.curStack;
		int cols = stack.curCols, rows = stack.curRows;
		// One bit per voxel of the whole stack, columns by rows by sections.
		BitMask m = new BitMask(cols, rows, stack.NJFrames);
		for (int z = 0; z < stack.NJFrames; z++) {
			short[] out = runTower(z, 0, 0, cols, rows);
			// A failed section abandons the whole mask; the earlier mask stays, as mask is
			// replaced only after every section succeeds.
			if (out == null) return;
			// Outputs above 127 count as inside.
			for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) m.set(x, y, z, out[y*cols+x] > 127);
			m.toDoXYsects[z] = false;
			SegmenterNode.talk("mask: section "+z+" done");
		}
		mask = m;
	}

	/** switches the use of the mask in the 3-D reconstructions, and relabels their toggle */
	public void PutDataThroughFilterChain(boolean ifso) {
		ifUseMaskIn3D = ifso;
		// The flag is set regardless; outsideMask keeps returning false until a mask exists.
		if (ifso && mask == null) SegmenterNode.talk("make or read a mask: until then the 3-D reconstructions use all the data");
		maskToggle.setText("(toggle) use mask in 3D: "+(ifso ? "on" : "off"));
		// Forwarded only when the 3-D window's toggle button exists.
		if (Stereo3DReconstruction.useSegmentationFiltersToggleButton != null) Stereo3DReconstruction.PutDataThroughFilterChain(ifso);
	}

	/** true when voxel (x,y,z) lies outside a mask that is in use */
	boolean outsideMask(int x, int y, int z) {
		BitMask m = mask;
		// Voxels beyond the mask's bounds count as inside, so a mask smaller than the stack hides
		// nothing there.
		if (!ifUseMaskIn3D || m == null || x >= m.NCOLS || y >= m.NROWS || z >= m.NSECTS) return false;
		return !m.isOn(x, y, z);
	}

	/** the stamp, then each node: filter, inputs and four parameters */
	public void archiveSegmentationData(ArchiveMarks disker, boolean ifWrite) {
		if (ifWrite) {
			// Order: node count, stampX, stampY, stampW, stampH, then for each node its filter,
			// input A, input B and exactly four parameters padded with 0; the read branch follows
			// the same order.
			disker.writeNum(nodes.size(), " = number of nodes");
			disker.writeNum(stampX, " = stampX"); disker.writeNum(stampY, " = stampY");
			disker.writeNum(stampW, " = stampW"); disker.writeNum(stampH, " = stampH");
			for (int i = 0; i < nodes.size(); i++) {
				SegmenterNode nd = (SegmenterNode) nodes.get(i);
				disker.writeNum(nd.filter, " = filter of node "+(i+1)+": "+SegmenterNode.filterNames[nd.filter]);
				disker.writeNum(nd.inputA, " = input A"); disker.writeNum(nd.inputB, " = input B");
				for (int k = 0; k < 4; k++) disker.writeNum(k < nd.params.length ? nd.params[k] : 0., " = parameter "+k);
			}
		}
		else {
			nodes.clear();
			int n = (int) disker.getNextFileDouble(0.);
			stampX = (int) disker.getNextFileDouble(stampX); stampY = (int) disker.getNextFileDouble(stampY);
			stampW = (int) disker.getNextFileDouble(stampW); stampH = (int) disker.getNextFileDouble(stampH);
			for (int i = 0; i < n; i++) {
				int f = (int) disker.getNextFileDouble(0.);
				int a = (int) disker.getNextFileDouble(0.), b = (int) disker.getNextFileDouble(0.);
				// Four numbers are always read per node to keep the file aligned, but only as many
				// as the filter has parameters are kept.
				double[] p = new double[SegmenterNode.paramNames[f].length];
				for (int k = 0; k < 4; k++) { double v = disker.getNextFileDouble(0.); if (k < p.length) p[k] = v; }
				addNode(f, a, b, p);
			}
			stampWField.setText(""+stampW); stampHField.setText(""+stampH);
			showInputChoices();
		}
	}

	public void itemStateChanged(ItemEvent e) {
		// Reacts only when a filter is selected, not to the deselection event that accompanies it.
		if (e.getStateChange() == ItemEvent.SELECTED && e.getSource() == filterBox) showFilterChoice();
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		int f = filterBox.getSelectedIndex();
		if (arg.equals("add node")) {
			double[] p = new double[SegmenterNode.paramNames[f].length];
			// One bad field aborts the add, so no node with partial parameters is created.
			try { for (int i = 0; i < p.length; i++) p[i] = Double.parseDouble(paramFields[i].getText().trim()); }
			catch (NumberFormatException e) { SegmenterNode.talk("bad parameter: "+e); return; }
			// Math.max turns a missing selection (-1) into red.
			addNode(f, Math.max(0, inputABox.getSelectedIndex()), Math.max(0, inputBBox.getSelectedIndex()), p);
		}
		if (arg.equals("delete last node") && !nodes.isEmpty()) { nodes.remove(nodes.size()-1); showInputChoices(); towerCanvas.repaint(); }
		// Help comes from a throwaway node with the filter's default parameters; the tower is
		// untouched.
		if (arg.equals("help on this filter")) new SegmenterNode(f, 0, 0, SegmenterNode.paramDefaults[f]).tellWhatYouDo();
		if (arg.equals("run tower on stamp")) runOnStamp();
		if (arg.equals("set stamp size")) {
			stampW = Stats.intOf(stampWField, stampW); stampH = Stats.intOf(stampHField, stampH);
			// the box keeps its centre, so the stamp takes the box's new origin
			if (bestSegJFrame != null) {
				bestSegJFrame.changeStampSizes(stampW, stampH);
				stampX = bestSegJFrame.canvas.stampXorig; stampY = bestSegJFrame.canvas.stampYorig;
			}
		}
		if (arg.equals("make mask of stack")) makeMask();
		if (arg.equals("save mask") && mask != null) {
			if (maskDisker == null) maskDisker = new ArchiveMarks();
			maskDisker.writeBitMask(mask);
			maskDisker.closeFile();
			// Each save writes the mask and closes its own file.
			maskDisker = null;
		}
		if (arg.equals("read mask")) {
			BitMask m = new BitMask();
			if (maskDisker != null) maskDisker.closeFile(); // the file an earlier read left open
			maskDisker = new ArchiveMarks();
			// A failed read discards the disker and leaves the mask as it was.
			if (maskDisker.readBitMask(m)) mask = m; else maskDisker = null;
		}
		if (arg.equals("save tower")) new ArchiveMarks().readWriteSegmenterFile(true, this);
		if (arg.equals("read tower")) new ArchiveMarks().readWriteSegmenterFile(false, this);
		if (arg.equals("tower to PostScript")) towerCanvas.writePostScript();
		// Flips the current state, so each click alternates on and off.
		if (arg.startsWith("(toggle) use mask in 3D")) PutDataThroughFilterChain(!ifUseMaskIn3D);
	}
}
