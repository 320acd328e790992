/*
 * A control window for measurements on the picture on show. Its text fields are read into its
 * settings by takeFields before every button action. Mouse tasks are primed on the picture panel,
 * which then calls moveBoxCenter, moveVertex or nextVertexOfPolygon with the mouse position.
 * Region changes end in computeArea, which recounts the region's pixels and redraws. The panel's
 * draw method paints the box, polygon and transect over the picture.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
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
 * The statistics panel: the region measured on the picture (outer box, inner box, polygon and
 * transect, set with the mouse), the per-channel thresholds, the section range and the plot kind.
 * Each plot is a Histogram window that takes its own copy of the region.
 */
class Stats extends JFrame implements ActionListener, ItemListener
{
	/**
	 * The kind number that Histogram gets is the list index plus 1, so the z-core profile is kind
	 * 6.
	 */
	static String[] kinds = {"1 single-section histogram", "2 stacked summed histograms", "3 volume histogram",
		"4 transect profile", "5 stacked transect profiles", "6 z-core profile", "7 gain curves from calibration slides",
		"8 z-core profile, darkest % discarded", "9 bleach correction, dim threshold", "10 bleach correction, darkest % discarded"};
	static String[] colorChoices = {"red", "green", "blue", "all"};
	ShowPicJPanel picJPanel;
	HistogramBox myBox;
	int Rthresh = 0, Gthresh = 0, Bthresh = 0;
	/**
	 * zmin and zmax are section numbers, and takeFields keeps 0 <= zmin <= zmax <= the last
	 * section.
	 */
	int zmin = 0, zmax = 0, scale = 255;
	double pixelsPerMicrometer = 22.;
	/**
	 * Toggled by the "Make the Histogram" button. Within this class it is only stored and shown on
	 * the button.
	 */
	boolean ifReallyMakeHistogram = false;
	boolean ifBoxIsVisible = true, ifInnerBoxValid = false, ifTransectLineVisible = true;
	int tranwidth = 3, tranblur = 1;
	double enlargeRatio = 1.1, shrinkRatio = 0.9;
	Histogram currentHistogram = null;
	JComboBox kindBox, colorBox;
	JTextField rField, gField, bField, zminField, zmaxField, scaleField, ppmField, widthField, blurField, halfWField, halfHField;
	JButton makeButton;
	JLabel areaLabel;
	/**
	 * -1 means no vertex has been picked yet. A value of 0 or more is the dragged polygon vertex,
	 * or the transect end (0 start, 1 end). -2 means the first end of a clicked transect has been
	 * placed.
	 */
	int dragVertex = -1;

	public Stats(ShowPicJPanel picJPanel) {
		super("Stats");
		this.picJPanel = picJPanel;
		myBox = new HistogramBox(picJPanel, this);
		double cx = ShowPicJPanel.fullWidth/2, cy = ShowPicJPanel.fullHeight/2;
		myBox.box[0] = cx; myBox.box[1] = cy;
		myBox.innerBox[0] = cx; myBox.innerBox[1] = cy;
		// The transect starts level through the centre and spans half the picture width. For a
		// width of 512 at centre 256, it runs from x 128 to 384.
		myBox.myTransect.setEnds(cx-ShowPicJPanel.fullWidth/4, cy, cx+ShowPicJPanel.fullWidth/4, cy);
		zmin = BioradCanvas.curJFrame; zmax = BioradCanvas.curJFrame;
		WidgetMaker wmk = new WidgetMaker(this);
		getContentPane().setLayout(new GridLayout(0, 1));
		halfWField = wmk.makeAJTextField(""+(int) myBox.box[2], 4);
		halfHField = wmk.makeAJTextField(""+(int) myBox.box[3], 4);
		rField = wmk.makeAJTextField("0", 4, Color.pink);
		gField = wmk.makeAJTextField("0", 4, Color.green);
		bField = wmk.makeAJTextField("0", 4, Color.cyan);
		zminField = wmk.makeAJTextField(""+zmin, 4);
		zmaxField = wmk.makeAJTextField(""+zmax, 4);
		scaleField = wmk.makeAJTextField(""+scale, 4);
		ppmField = wmk.makeAJTextField(""+pixelsPerMicrometer, 4);
		widthField = wmk.makeAJTextField(""+tranwidth, 4);
		blurField = wmk.makeAJTextField(""+tranblur, 4);
		kindBox = wmk.makeAJComboBox(kinds);
		colorBox = wmk.makeAJComboBox(colorChoices);
		makeButton = wmk.makeAJButton("Make the Histogram: off");
		areaLabel = wmk.makeAJLabel("");
		// Each row lists its widgets. Strings ending in ":" become labels and other strings become
		// buttons, whose texts are the commands actionPerformed matches. Anything else is added as
		// it is.
		Object[][] rows = {
			{"drag box centre", "drag inner box centre", "inner box on/off", "box visible on/off"},
			{"enlarge box", "shrink box", "set box size", halfWField, halfHField},
			{"clicks define polygon", "drag polygon vertex", "clear polygon", "boxes wander on/off"},
			{"clicks define transect", "drag transect end", "drag transect centre", "transect visible on/off"},
			{"transect width, blur:", widthField, blurField, "pixels/micrometre:", ppmField},
			{"thresholds R G B:", rField, gField, bField},
			{"sections from, to:", zminField, zmaxField, "use this section", "use all sections"},
			{kindBox, colorBox, "vertical scale:", scaleField},
			{makeButton, "plot", "read settings file"},
			{areaLabel}};
		for (int r=0; r<rows.length; r++) {
			JPanel row = new JPanel(new GridLayout(1, 0));
			for (int i=0; i<rows[r].length; i++) {
				Object o = rows[r][i];
				if (!(o instanceof String)) row.add((java.awt.Component) o);
				else if (((String) o).endsWith(":")) row.add(wmk.makeAJLabel((String) o));
				else row.add(wmk.makeAJButton((String) o));
			}
			getContentPane().add(row);
		}
		setSize(600, 260);
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { setVisible(false); } });
		// Fills the area label before the window is first shown.
		computeArea();
	}

	public void webCacheLevel(int lev) { picJPanel.webCacheLevel(lev); }

	static int intOf(JTextField f, int old) {
		// Decimal text is truncated, so "3.7" gives 3. Unreadable text puts the old value back in
		// the field and keeps it.
		try { return (int) Double.parseDouble(f.getText().trim()); } catch (NumberFormatException e) { f.setText(""+old); return old; }
	}

	/** reads the fields into the settings */
	void takeFields() {
		Rthresh = intOf(rField, Rthresh); Gthresh = intOf(gField, Gthresh); Bthresh = intOf(bField, Bthresh);
		zmin = intOf(zminField, zmin); zmax = intOf(zmaxField, zmax); scale = intOf(scaleField, scale);
		try { pixelsPerMicrometer = Double.parseDouble(ppmField.getText().trim()); } catch (NumberFormatException e) { ppmField.setText(""+pixelsPerMicrometer); }
		// Width and blur are kept at 1 or more.
		tranwidth = Math.max(1, intOf(widthField, tranwidth)); tranblur = Math.max(1, intOf(blurField, tranblur));
		TransectLine t = myBox.myTransect;
		t.width = tranwidth; t.blur = tranblur; t.pixelsPerMicrometer = pixelsPerMicrometer;
		t.setEnds(t.x0, t.y0, t.x1, t.y1);
		myBox.ifInnerBoxValid = ifInnerBoxValid;
		int last = (picJPanel.curStack == null) ? 0 : picJPanel.curStack.NJFrames-1;
		// Example with 10 sections (last 9): zmin 12 becomes 9, then zmax 5 becomes max(9, 5) = 9.
		// Without a stack, both become 0.
		zmin = Math.max(0, Math.min(last, zmin)); zmax = Math.max(zmin, Math.min(last, zmax));
	}

	/** shows the settings in the fields */
	void showFields() {
		rField.setText(""+Rthresh); gField.setText(""+Gthresh); bField.setText(""+Bthresh);
		zminField.setText(""+zmin); zmaxField.setText(""+zmax); scaleField.setText(""+scale);
		ppmField.setText(""+pixelsPerMicrometer); widthField.setText(""+tranwidth); blurField.setText(""+tranblur);
		halfWField.setText(""+(int) myBox.box[2]); halfHField.setText(""+(int) myBox.box[3]);
	}

	/** makes the Histogram window of the chosen kind, on this panel's settings */
	Histogram plot() {
		takeFields();
		int kind = kindBox.getSelectedIndex()+1;
		// Kind 7, gain curves, uses its own constructor without thresholds or section range.
		if (kind == 7) currentHistogram = new Histogram(this, pixelsPerMicrometer, null);
		else currentHistogram = new Histogram(kind, zmin, zmax, colorBox.getSelectedIndex()+1, Rthresh, Gthresh, Bthresh,
			scale, pixelsPerMicrometer, this, null, null, null, null);
		// The histogram takes its own copy of the region, so later edits here leave it unchanged.
		currentHistogram.copyDataFrom(this);
		int room = getToolkit().getScreenSize().width-currentHistogram.getWidth();
		// Placed just below this window, with x clamped to keep it on screen. On a 1920-pixel
		// screen with a 600-wide histogram, room is 1320, so a window at x 1500 puts it at 1320.
		currentHistogram.setLocation(Math.max(0, Math.min(getX(), room)), getY()+getHeight());
		return currentHistogram;
	}

	/** takes the settings of a histogram: its region, thresholds, sections, kind and colours */
	public void adoptNewHistogram(Histogram h, boolean ifShow) {
		h.myBox.transferDataTo(myBox);
		Rthresh = h.Rthresh; Gthresh = h.Gthresh; Bthresh = h.Bthresh;
		zmin = h.zmin; zmax = h.zmax; scale = h.scale; pixelsPerMicrometer = h.pixelsPerMicrometer;
		ifBoxIsVisible = h.ST_ifBoxIsVisible; ifInnerBoxValid = h.ST_ifInnerBoxValid;
		ifTransectLineVisible = h.ST_ifTransectLineVisible;
		enlargeRatio = h.ST_enlargeRatio; shrinkRatio = h.ST_shrinkRatio;
		tranwidth = h.ST_width; tranblur = h.ST_blur;
		// A kind or colour outside the lists leaves the combo box as it was.
		if (h.histogramType >= 1 && h.histogramType <= kinds.length) kindBox.setSelectedIndex(h.histogramType-1);
		if (h.colorChoice >= 1 && h.colorChoice <= 4) colorBox.setSelectedIndex(h.colorChoice-1);
		currentHistogram = h;
		showFields();
		computeArea();
		if (ifShow) setVisible(true);
	}

	/** reads a settings file into a new Histogram, adopts it and plots it */
	Histogram readSettings() {
		Histogram h = new Histogram(this);
		// A failed read returns null and changes nothing.
		if (!h.ifDiskReadWorked) return null;
		adoptNewHistogram(h, true);
		// The shown histogram is built anew from the adopted settings, and it takes the file's
		// name.
		Histogram shown = plot();
		shown.myDiskName = h.myDiskName;
		return shown;
	}

	public void moveBoxCenter(double[] xyz, int mode) {
		if (mode == ShowPicJPanel.MOUSE_MOVES_INNERBOX_CENTER) { myBox.innerBox[0] = xyz[0]; myBox.innerBox[1] = xyz[1]; }
		else if (mode == ShowPicJPanel.MOUSE_MOVES_TRANSECT_CENTER) {
			TransectLine t = myBox.myTransect;
			// Moves both ends by the same offset, which keeps the transect's length and direction.
			double dx = xyz[0]-(t.x0+t.x1)/2, dy = xyz[1]-(t.y0+t.y1)/2;
			t.setEnds(t.x0+dx, t.y0+dy, t.x1+dx, t.y1+dy);
		}
		else {
			myBox.shift(xyz[0]-myBox.box[0], xyz[1]-myBox.box[1]);
			// With wandering on, the new centre is recorded for the current section only.
			if (myBox.ifCoreBoxesWander) myBox.wanderCentres.put(Integer.valueOf(BioradCanvas.curJFrame), new double[] {xyz[0], xyz[1]});
		}
		picJPanel.reDraw();
	}

	/** drags the vertex nearest the mouse when the drag began */
	public void moveVertex(double[] xyz, int mode) {
		TransectLine t = myBox.myTransect;
		if (mode == ShowPicJPanel.MOUSE_DRAGS_TRANSECT_VERTEX) {
			// The end nearer the mouse is picked on the first drag event, with ties going to the
			// start. It stays picked until dragVertex is reset to -1.
			if (dragVertex < 0) dragVertex = (Math.hypot(xyz[0]-t.x0, xyz[1]-t.y0) <= Math.hypot(xyz[0]-t.x1, xyz[1]-t.y1)) ? 0 : 1;
			if (dragVertex == 0) t.setEnds(xyz[0], xyz[1], t.x1, t.y1); else t.setEnds(t.x0, t.y0, xyz[0], xyz[1]);
		}
		else if (myBox.polygon.size() > 0) {
			if (dragVertex < 0) {
				double best = 1e30;
				for (int i=0; i<myBox.polygon.size(); i++) {
					double[] v = (double[]) myBox.polygon.get(i);
					double d = Math.hypot(xyz[0]-v[0], xyz[1]-v[1]);
					// The nearest vertex at the first drag event is kept for the whole drag.
					if (d < best) { best = d; dragVertex = i; }
				}
			}
			double[] v = (double[]) myBox.polygon.get(dragVertex);
			v[0] = xyz[0]; v[1] = xyz[1];
		}
		picJPanel.reDraw();
	}

	public void primeMouseToDragPolygonVertex() { dragVertex = -1; picJPanel.primeMouseForTask(ShowPicJPanel.MOUSE_DRAGS_POLYGON_VERTEX, this); }

	/**
	 * A polygon takes a vertex each click until a click lands within 4 pixels of its first vertex,
	 * which closes it; a transect takes its two ends. True while more clicks are wanted.
	 */
	public boolean nextVertexOfPolygon(double[] xyz, int mode) {
		if (mode == ShowPicJPanel.MOUSE_CLICKS_DEFINE_TRANSECT) {
			TransectLine t = myBox.myTransect;
			// The first click puts both ends at the click point, so the line has zero length until
			// the second click sets its end.
			if (dragVertex != -2) { t.setEnds(xyz[0], xyz[1], xyz[0], xyz[1]); dragVertex = -2; picJPanel.reDraw(); return true; }
			t.setEnds(t.x0, t.y0, xyz[0], xyz[1]);
			dragVertex = -1;
		}
		else {
			// Closing needs at least 3 vertices. The closing click is not added as a vertex.
			if (myBox.polygon.size() >= 3) {
				double[] first = (double[]) myBox.polygon.get(0);
				if (Math.hypot(xyz[0]-first[0], xyz[1]-first[1]) <= 4.) { computeArea(); return false; }
			}
			myBox.polygon.add(new double[] {xyz[0], xyz[1]});
			picJPanel.reDraw();
			return true;
		}
		computeArea();
		return false;
	}

	public void computeArea() {
		dragVertex = -1;
		myBox.ifInnerBoxValid = ifInnerBoxValid;
		// The region's pixel count is turned into square micrometres and rounded to two decimals.
		// With 4840 pixels at 22 pixels per micrometre, 4840/484 gives "10.0 um2".
		int n = myBox.resetVoxPointers();
		areaLabel.setText("area="+n+" pix="+Math.round(100.*n/(pixelsPerMicrometer*pixelsPerMicrometer))/100.+" um2, transect="
			+(int) myBox.myTransect.transectLength+" pix");
		if (picJPanel.curStack != null) picJPanel.reDraw();
	}

	public void draw(Graphics g, int xorg, int yorg) {
		HistogramBox b = myBox;
		// With wandering on, the box is placed for the section on show before it is drawn.
		if (b.ifCoreBoxesWander) { b.setSection(BioradCanvas.curJFrame); }
		if (ifBoxIsVisible) {
			g.setColor(Color.yellow);
			// The outer box is drawn only when there is no polygon.
			if (b.polygon.size() == 0)
				g.drawRect(xorg+(int)(b.box[0]-b.box[2]), yorg+(int)(b.box[1]-b.box[3]), (int)(2*b.box[2]), (int)(2*b.box[3]));
			g.setColor(Color.cyan);
			for (int i=0; i<b.polygon.size(); i++) {
				double[] v = (double[]) b.polygon.get(i), w = (double[]) b.polygon.get((i+1)%b.polygon.size());
				// The closing edge back to the first vertex is drawn only when there are 3 or more
				// vertices. With 2 vertices, one segment is drawn.
				if (i+1 < b.polygon.size() || b.polygon.size() >= 3) g.drawLine(xorg+(int) v[0], yorg+(int) v[1], xorg+(int) w[0], yorg+(int) w[1]);
			}
			if (ifInnerBoxValid) {
				g.setColor(Color.orange);
				g.drawRect(xorg+(int)(b.innerBox[0]-b.innerBox[2]), yorg+(int)(b.innerBox[1]-b.innerBox[3]), (int)(2*b.innerBox[2]), (int)(2*b.innerBox[3]));
			}
		}
		if (ifTransectLineVisible) {
			TransectLine t = b.myTransect;
			g.setColor(Color.magenta);
			g.drawLine(xorg+(int) t.x0, yorg+(int) t.y0, xorg+(int) t.x1, yorg+(int) t.y1);
			// The dot marks the transect's start end.
			g.fillOval(xorg+(int) t.x0-2, yorg+(int) t.y0-2, 5, 5);
		}
	}

	/**
	 * Every mouse task starts with no vertex picked, and the focus goes to the picture so it gets
	 * the mouse and keys.
	 */
	void prime(int mode) { dragVertex = -1; picJPanel.primeMouseForTask(mode, this); picJPanel.requestFocus(); }

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		// Typed values are taken before any command, so a command sees the latest field contents.
		takeFields();
		if (arg.equals("drag box centre")) prime(ShowPicJPanel.MOUSE_MOVES_OUTERBOX_CENTER);
		if (arg.equals("drag inner box centre")) prime(ShowPicJPanel.MOUSE_MOVES_INNERBOX_CENTER);
		if (arg.equals("inner box on/off")) ifInnerBoxValid = !ifInnerBoxValid;
		if (arg.equals("box visible on/off")) ifBoxIsVisible = !ifBoxIsVisible;
		if (arg.equals("transect visible on/off")) ifTransectLineVisible = !ifTransectLineVisible;
		if (arg.equals("enlarge box") || arg.equals("shrink box")) {
			double r = arg.startsWith("enlarge") ? enlargeRatio : shrinkRatio;
			myBox.box[2] *= r; myBox.box[3] *= r;
		}
		// Unreadable size text keeps the old half-width or half-height.
		if (arg.equals("set box size")) { myBox.box[2] = intOf(halfWField, (int) myBox.box[2]); myBox.box[3] = intOf(halfHField, (int) myBox.box[3]); }
		if (arg.equals("clicks define polygon")) { myBox.polygon.clear(); prime(ShowPicJPanel.MOUSE_CLICKS_DEFINE_POLYGON); }
		if (arg.equals("drag polygon vertex")) prime(ShowPicJPanel.MOUSE_DRAGS_POLYGON_VERTEX);
		if (arg.equals("clear polygon")) myBox.polygon.clear();
		if (arg.equals("clicks define transect")) prime(ShowPicJPanel.MOUSE_CLICKS_DEFINE_TRANSECT);
		if (arg.equals("drag transect end")) prime(ShowPicJPanel.MOUSE_DRAGS_TRANSECT_VERTEX);
		if (arg.equals("drag transect centre")) prime(ShowPicJPanel.MOUSE_MOVES_TRANSECT_CENTER);
		if (arg.equals("boxes wander on/off")) {
			myBox.ifCoreBoxesWander = !myBox.ifCoreBoxesWander;
			// Toggling either way drops the recorded centres.
			myBox.wanderCentres.clear();
			if (myBox.ifCoreBoxesWander) talk("drag the box on some sections; it goes straight from one such centre to the next");
		}
		if (arg.equals("use this section")) { zmin = BioradCanvas.curJFrame; zmax = zmin; }
		if (arg.equals("use all sections")) { zmin = 0; zmax = picJPanel.curStack.NJFrames-1; }
		if (arg.startsWith("Make the Histogram")) {
			ifReallyMakeHistogram = !ifReallyMakeHistogram;
			makeButton.setText("Make the Histogram: "+(ifReallyMakeHistogram ? "on" : "off"));
		}
		if (arg.equals("read settings file")) readSettings();
		if (arg.equals("plot")) plot();
		// Settings may have been clamped or changed by the command, so the fields are rewritten
		// from them.
		showFields();
		// Plot and read leave the region alone, so the area is not recomputed for them.
		if (!arg.equals("plot") && !arg.equals("read settings file")) computeArea();
	}

	/**
	 * Selections are read when needed, so item changes need no handling.
	 */
	public void itemStateChanged(ItemEvent event) { }

	static void talk(String stg) { System.out.println(stg); }
}
