/*
 * Measures a bead's point-spread profile from one color channel of a section stack, and lets the
 * user edit, save, reload and hand it on through a Swing control frame. actionPerformed dispatches
 * on button text. The compute, find and write actions first clamp the text fields, then pass an
 * iwh code to writeTheFile. writeToDisk handles that same code by refining the bead center,
 * averaging pixels over radius rings per section, or writing the profiles as text that
 * readFromDisk parses back. Profiles live in radProfile, and each edit first copies them to
 * oopsProfile for a one-step undo.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class writePointSpreadFile extends JFrame implements ActionListener, WindowListener {
    /**
     * Panel that supplies the three channel files and the markers, and, through its parent, the
     * writePSF, goJPanel and DPSF slots.
     */
    ShowPicJPanel picJPanel;
    /**
     * Window that draws radProfile; it is given the arrays again through newSlate after each
     * compute or read, and repainted after each in-place edit.
     */
    PointSpreadCanvasFrame canvasFrame = null;
    DeconvolverPSF DPSF;
    int nomwidth = 500;
    int nomheight = 170;
    /**
     * Entry fields; each value is parsed when an action needs it and written back after clamping,
     * so the field shows the value actually used.
     */
    JTextField xfield, yfield, zfield, beadSearchRadField, dimThreshField, profileReportField,
        activeMarkerField, maxradfield, maxzdepthfield, dxyfield, dzfield, beadDiameterField,
        delzLimitsField;
    /**
     * Bead center as column, row and section indices in fileToUse; beadSearchRad is the half-width
     * in pixels and sections of the center search box; rgbchan is 0, 1 or 2 for red, green or
     * blue.
     */
    int xcen = 55, ycen = 283, zcen = 210, beadSearchRad = 5, rgbchan = 0;
    /**
     * Lengths in microns: dxy per pixel, dz per section; maxrad and maxdepth bound the surveyed
     * region, delzLim is the largest |delta z| kept when writing, and dimThresh the level a cell
     * must exceed to be written.
     */
    double dxy = 0.5, dz = 0.2, maxrad = 5.0, maxdepth = 5.0, beadDiameter = 0.5,
        dimThresh = 0., delzLim = 5.;
    JButton rgbButton, tellProfileButton, writeButton;
    BioradFile fileToUse = null;
    WidgetMaker wmk;
    /**
     * Per-section flag telling whether cacheras already holds that section's raster; both arrays
     * are indexed by section number and replaced together by restartSectionCache.
     */
    boolean[] ifcached;
    byte[][] cacheras;
    /**
     * Sums of pixel values and pixel counts per [profile][ring], filled during a compute and
     * dropped when the action finishes.
     */
    int[][] histoProfile, countsProfile;
    /**
     * radProfile holds the mean value per [profile][ring], with -77 where a ring had too few
     * pixels or no data line; oopsProfile is the undo copy of the same shape.
     */
    double[][] radProfile, oopsProfile;
    /**
     * Profile index iz stands for section lowSectNum + iz; minsect and maxsect are the section
     * bounds of the last search or read, and nradpts is the ring count of each profile.
     */
    int nradpts = 10, numProfiles = 2, lowSectNum = 0, highSectNum = 1, minsect = 0, maxsect = 1;
    /**
     * Set only after a compute; the write and edit actions refuse to run until it is true.
     */
    boolean profilesAreReady = false;
    /**
     * totalLightInBead sums pixels within beadDiameter/2 of the center in 3-D; activeMarker is a
     * marker number in 1..10.
     */
    int totalLightInBead = 0, activeMarker = 1;

    /**
     * Closes the canvas frame, drops the profile and cache arrays and clears the parent's writePSF
     * reference, then disposes. The parent is reached through picJPanel, so that reference must be
     * cleared before picJPanel is set to null.
     */
    public void sepuku() {
        canvasFrame.sepuku();
        histoProfile = null;
        countsProfile = null;
        radProfile = null;
        oopsProfile = null;
        ifcached = null;
        cacheras = null;
        picJPanel.parent.writePSF = null;
        picJPanel = null;
        dispose();
    }

    /**
     * Guard for the actions that read pixels or voxel sizes; fileToUse is null when the channel
     * file taken from the panel is null.
     */
    private boolean isDataFileActive() {
        if (fileToUse == null) {
            talk("Cannot do that because no bio-rad data file is active.");
            return false;
        }
        return true;
    }

    public void readFromDisk(ArchiveMarks reader) {
        boolean headerComplete = false, dataComplete = false;
        int i, j;
        String stg;
        while (!headerComplete && (stg = reader.readOneLine()) != null) {
            if (stg.indexOf("@EndOfHeader") >= 0) {
                headerComplete = true;
            }
            else if (stg.indexOf("@") >= 0) {
                // The file name is only reported; fileToUse is chosen by the channel number
                // further down.
                if (stg.indexOf("@filename") >= 0) {
                    i = 1 + stg.indexOf("=");
                    talk("The file name from which these profiles were measured is:");
                    talk(stg.substring(i, stg.length()));
                }
                if (stg.indexOf("@x center of light source") >= 0) {
                    i = 1 + stg.indexOf("=");
                    xcen = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                if (stg.indexOf("@y center of light source") >= 0) {
                    i = 1 + stg.indexOf("=");
                    ycen = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                if (stg.indexOf("@z center section of light source") >= 0) {
                    i = 1 + stg.indexOf("=");
                    zcen = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                if (stg.indexOf("@bead search radius") >= 0) {
                    i = 1 + stg.indexOf("=");
                    beadSearchRad = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                if (stg.indexOf("@bead diameter (microns)") >= 0) {
                    i = 1 + stg.indexOf("=");
                    beadDiameter = Double.valueOf(stg.substring(i, stg.length()));
                }
                if (stg.indexOf("@dimThreshold") >= 0) {
                    i = 1 + stg.indexOf("=");
                    dimThresh = Double.valueOf(stg.substring(i, stg.length()));
                }
                if (stg.indexOf("@max cone radius surveyed from center") >= 0) {
                    i = 1 + stg.indexOf("=");
                    maxrad = Double.valueOf(stg.substring(i, stg.length()));
                }
                // The trailing space in this key still matches the written key "@max cone z-depth
                // surveyed from center (microns)=".
                if (stg.indexOf("@max cone z-depth surveyed from center ") >= 0) {
                    i = 1 + stg.indexOf("=");
                    maxdepth = Double.valueOf(stg.substring(i, stg.length()));
                }
                if (stg.indexOf("@z-depth cutoff chosen by user") >= 0) {
                    i = 1 + stg.indexOf("=");
                    delzLim = (Double.valueOf(stg.substring(i, stg.length()))).doubleValue();
                }
                if (stg.indexOf("@lowest section number recorded") >= 0) {
                    i = 1 + stg.indexOf("=");
                    minsect = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                if (stg.indexOf("@highest  section number recorded") >= 0) {
                    i = 1 + stg.indexOf("=");
                    maxsect = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                // The file records the highest ring index written, so the ring count is one more:
                // a stored 9 gives nradpts 10.
                if (stg.indexOf("@maximum number of radius cells recorded") >= 0) {
                    i = 1 + stg.indexOf("=");
                    nradpts = 1 + (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
                if (stg.indexOf("@pixel width (microns)") >= 0) {
                    i = 1 + stg.indexOf("=");
                    dxy = Double.valueOf(stg.substring(i, stg.length()));
                }
                if (stg.indexOf("@section thickness (microns)") >= 0) {
                    i = 1 + stg.indexOf("=");
                    dz = Double.valueOf(stg.substring(i, stg.length()));
                }
                if (stg.indexOf("@rgb channel number") >= 0) {
                    i = 1 + stg.indexOf("=");
                    rgbchan = (int) Double.valueOf(stg.substring(i, stg.length())).doubleValue();
                }
            }
        }
        xfield.setText("" + xcen);
        yfield.setText("" + ycen);
        zfield.setText("" + zcen);
        beadSearchRadField.setText("" + beadSearchRad);
        dimThreshField.setText(trunc(dimThresh));
        // Only the field is set here; delzLim itself is clamped again against maxdepth when the
        // next action calls readTextFields.
        setDelzLim(delzLim);
        // maxdepth is capped at the cutoff, because the writer skipped every section further than
        // delzLim from the center.
        if (maxdepth > delzLim) {
            maxdepth = delzLim;
        }
        beadDiameterField.setText(trunc(beadDiameter));
        maxradfield.setText(trunc(maxrad));
        maxzdepthfield.setText(trunc(maxdepth));
        dxyfield.setText(trunc(dxy));
        dzfield.setText(trunc(dz));
        // The channel read is also the stack used, as its button would give.
        if (rgbchan == 0) {
            rgbButton.setText("use red file");
            fileToUse = picJPanel.redfile;
        }
        if (rgbchan == 1) {
            rgbButton.setText("use green file");
            fileToUse = picJPanel.greenfile;
        }
        if (rgbchan == 2) {
            rgbButton.setText("use blue file");
            fileToUse = picJPanel.bluefile;
        }
        // The written sections run from minsct to maxsct, so the profile count is their span:
        // sections 200 to 220 give 21 profiles, and data line iz=0 is section 200.
        lowSectNum = minsect;
        highSectNum = maxsect;
        numProfiles = 1 + maxsect - minsect;
        radProfile = new double[numProfiles][nradpts];
        oopsProfile = new double[numProfiles][nradpts];
        for (i = 0; i < numProfiles; i++) {
            for (j = 0; j < nradpts; j++) {
                radProfile[i][j] = -77.;
                oopsProfile[i][j] = -77.;
            }
        }
        String stg1;
        // Data lines are read only after "@EndOfHeader" has been seen, once the arrays have been
        // allocated from the header values. Cells without a data line stay at -77, as cells with
        // too few samples are marked.
        while (headerComplete && !dataComplete && (stg1 = reader.readOneLine()) != null) {
            if (stg1.indexOf("@EndOfFile") >= 0) {
                dataComplete = true;
            }
            else if (stg1.indexOf("iz=") >= 0) {
                parseDataString(stg1);
            }
        }
        // The canvas is given the new arrays because radProfile was reallocated above.
        canvasFrame.newSlate(radProfile, nradpts, numProfiles);
        canvasFrame.showYourself(true);
    }

    /**
     * Splits a data line by the positions of its keys, in the fixed order the writer uses. "iz=3
     * delz=0.2000 ir=4 rad=2.0000 glow=12.5000" gives "3", "0.2000", "4", "2.0000" and "12.5000";
     * each end index stops one short of the next key to drop the separating space. Returns false,
     * leaving the arrays unchanged, when iz falls outside the profiles or ir is past the last
     * ring.
     */
    private boolean parseDataString(String stg) {
        int iz;
        int ir;
        double glow = 0.;
        int i1 = 3 + stg.indexOf("iz=");
        int j1 = (stg.indexOf("delz=")) - 1;
        int i2 = 6 + j1;
        int j2 = stg.indexOf("ir=") - 1;
        int i3 = 4 + j2;
        int j3 = stg.indexOf("rad=") - 1;
        int i4 = 5 + j3;
        int j4 = stg.indexOf("glow=") - 1;
        int i5 = 6 + j4;
        int j5 = stg.length();
        String st1 = stg.substring(i1, j1), st2 = stg.substring(i2, j2), st3 =
            stg.substring(i3, j3), st4 = stg.substring(i4, j4), st5 = stg.substring(i5, j5);
        iz = (int) Double.valueOf(st1).doubleValue();
        // delz and rad are parsed only to check that the line is well formed
        Double.valueOf(st2).doubleValue();
        ir = (int) Double.valueOf(st3).doubleValue();
        Double.valueOf(st4).doubleValue();
        glow = Double.valueOf(st5);
        boolean lineIsGood = true;
        if (iz < 0 || iz >= numProfiles) {
            talk("bad iz = " + iz);
            lineIsGood = false;
        }
        if (ir >= nradpts) {
            talk("bad ir = " + ir);
            lineIsGood = false;
        }
        if (!lineIsGood) {
            talk("     in data line: " + stg);
            return false;
        }
        // The value goes into both arrays, so an undo right after a read restores the profiles as
        // read.
        radProfile[iz][ir] = glow;
        oopsProfile[iz][ir] = glow;
        return true;
    }

    /**
     * Code 1 copies radProfile into oopsProfile before an edit, code 2 copies it back for undo,
     * and any other code does nothing. Only one copy is kept. After two edits, undo returns to the
     * state before the second one, and repeating undo gives the same result.
     */
    private void storeOopsProfiles(int iwh) {
        int iz, k;
        if (iwh == 1) {
            for (iz = 0; iz < numProfiles; iz++) {
                for (k = 0; k < nradpts; k++) {
                    oopsProfile[iz][k] = radProfile[iz][k];
                }
            }
        }
        if (iwh == 2) {
            for (iz = 0; iz < numProfiles; iz++) {
                for (k = 0; k < nradpts; k++) {
                    radProfile[iz][k] = oopsProfile[iz][k];
                }
            }
            return;
        }
    }

    /**
     * Converts a profile index to microns from the bead center: with lowSectNum 184, zcen 210 and
     * dz 0.2, iz 26 gives 0 and iz 0 gives -5.2.
     */
    public double tellZ(int iz) {
        int theSect = iz+lowSectNum;
        return (theSect-zcen)*dz;
    }

    public void reportProfile(double zzz) {
        profileReportField.setText(trunc(zzz));
    }

    /**
     * Reads the threshold from its field, clamps it to 0..100 and writes the clamped value back; a
     * non-numeric field throws NumberFormatException.
     */
    public double getDimThresh() {
        dimThresh = Double.valueOf(dimThreshField.getText()).doubleValue();
        if (dimThresh < 0.) {
            dimThresh = 0.;
        }
        if (dimThresh >= 100.) {
            dimThresh = 100.;
        }
        dimThreshField.setText(trunc(dimThresh));
        return dimThresh;
    }

    /**
     * Clamps the typed cutoff to between 0 and the current maxdepth: 7 with maxdepth 5 becomes 5,
     * and -1 becomes 0.
     */
    private double getDelzLim() {
        delzLim = Double.valueOf(delzLimitsField.getText()).doubleValue();
        if (delzLim < 0.) {
            delzLim = 0.;
        }
        if (delzLim >= maxdepth) {
            delzLim = maxdepth;
        }
        delzLimitsField.setText(trunc(delzLim));
        return delzLim;
    }

    private void setDelzLim(double dzlm) {
        delzLimitsField.setText(trunc(dzlm));
    }

    /**
     * Moves the picture to the active marker, shows the go panel and returns the marker's absolute
     * location; with no channel file it returns the origin instead.
     */
    private double[] goToActiveMarker() {
        double[] xyz;
        if (!isDataFileActive()) {
            return new double[] { 0., 0., 0. };
        }
        picJPanel.goToMarker(activeMarker);
        picJPanel.parent.goJPanel.setVisible(true);
        xyz = picJPanel.marks[activeMarker].tellAbsLoc();
        return xyz;
    }

    /**
     * Moves the active marker to the given voxel, then shows it through goToActiveMarker.
     */
    private void moveActiveMarkerTo(double[] xyz) {
        if (!isDataFileActive()) {
            return;
        }
        picJPanel.marks[activeMarker].moveTo(xyz);
        goToActiveMarker();
    }

    /**
     * Parses every entry field, clamps each value into the range the data cube allows and writes
     * it back. It then replaces dxy and dz with the file's voxel sizes, so a typed pixel width or
     * section thickness does not survive. Integer fields go through Double and a cast, so "55.8"
     * becomes 55. The clamps read the file's width, height and num_pics, so callers check
     * fileToUse first.
     */
    private void readTextFields() {
        xcen = (int) Double.valueOf(xfield.getText()).doubleValue();
        if (xcen < 0) {
            xcen = 0;
        }
        if (xcen >= fileToUse.width) {
            xcen = fileToUse.width - 1;
        }
        xfield.setText("" + xcen);
        ycen = (int) Double.valueOf(yfield.getText()).doubleValue();
        if (ycen < 0) {
            ycen = 0;
        }
        if (ycen >= fileToUse.height) {
            ycen = fileToUse.height - 1;
        }
        yfield.setText("" + ycen);
        zcen = (int) Double.valueOf(zfield.getText()).doubleValue();
        if (zcen < 0) {
            zcen = 0;
        }

        if (zcen >= fileToUse.num_pics) {
            zcen = fileToUse.num_pics - 1;
        }
        zfield.setText("" + zcen);
        // The search box half-width is held to 5..50.
        beadSearchRad = (int) Double.valueOf(beadSearchRadField.getText()).doubleValue();
        if (beadSearchRad < 5) {
            beadSearchRad = 5;
        }
        if (beadSearchRad >= 50) {
            beadSearchRad = 50;
        }
        beadSearchRadField.setText("" + beadSearchRad);
        getDimThresh();
        getDelzLim();
        beadDiameter = Double.valueOf(beadDiameterField.getText()).doubleValue();
        if (beadDiameter < .01) {
            beadDiameter = .01;
        }
        if (beadDiameter >= 10) {
            beadDiameter = 10;
        }
        beadDiameterField.setText(trunc(beadDiameter));
        maxrad = Double.valueOf(maxradfield.getText()).doubleValue();
        if (maxrad < 3.) {
            maxrad = 3.;
        }
        // The radius is capped at half the image height, so a 512-row image caps it at 256.
        if (maxrad > fileToUse.height / 2) {
            maxrad = (double) fileToUse.height / 2.;
        }
        maxradfield.setText(trunc(maxrad));
        maxdepth = Double.valueOf(maxzdepthfield.getText()).doubleValue();
        if (maxdepth < 3.) {
            maxdepth = 3.;
        }
        // A depth above the section count is set to one less than that count: 40 sections give 39.
        if (maxdepth > fileToUse.num_pics) {
            maxdepth = ((double) fileToUse.num_pics) - 1.;
        }
        maxzdepthfield.setText(trunc(maxdepth));
        getVoxelSize();
    }

    /**
     * Takes dxy and dz from the channel file header, using 0.5 for either one the file reports as
     * negative, and shows both.
     */
    private void getVoxelSize() {
        if (!isDataFileActive()) {
            return;
        }
        if (fileToUse.dxy < 0.) {
            talk("Bad value of size in microns of xy pixels in the biorad file");
            dxy = 0.5;
        }
        else {
            dxy = fileToUse.dxy;
        }
        dxyfield.setText(trunc(dxy));
        if (fileToUse.dz < 0.) {
            talk("Bad value of thickness of sections in microns in the biorad file");
            dz = 0.5;
        }
        else {
            dz = fileToUse.dz;
        }
        dzfield.setText(trunc(dz));
    }

    /**
     * Builds the control rows top to bottom in a one-column grid. actionPerformed compares each
     * button label given to makeAJButton, so a label changed here must also be changed there.
     * Starts on the red file with channel 0 and copies the voxel sizes from it.
     */
    public writePointSpreadFile(ShowPicJPanel picJPanel) {
        super("pointSpreadFileWriter");
        this.picJPanel = picJPanel;
        canvasFrame = new PointSpreadCanvasFrame(this);
        getContentPane().setLayout(new BorderLayout());
        setSize(nomwidth, nomheight);
        int rr, gg, bb;
        rr = 0;
        gg = 128;
        bb = 0;

        wmk = new WidgetMaker(this);

        JPanel westpanel = new JPanel();
        westpanel.setLayout(new GridLayout(0, 1));

        JPanel buttonPanel3 = new JPanel();
        buttonPanel3.setLayout(new GridLayout(1, 3));
        buttonPanel3.add(wmk.makeAJButton("set |deltaz| limits->"));
        delzLim = maxdepth;
        delzLimitsField = wmk.makeAJTextField("" + delzLim, 40);
        buttonPanel3.add(delzLimitsField);
        buttonPanel3.add(wmk.makeAJButton("read profiles from disk"));
        westpanel.add(buttonPanel3);

        JPanel buttonPanel4 = new JPanel();
        buttonPanel4.setLayout(new GridLayout(1, 3));
        buttonPanel4.add(wmk.makeAJButton("-- active marker"));
        activeMarkerField = wmk.makeAJTextField("" + activeMarker, 40);
        buttonPanel4.add(activeMarkerField);
        buttonPanel4.add(wmk.makeAJButton("++ activeMarker"));
        westpanel.add(buttonPanel4);

        JPanel buttonPanel5 = new JPanel();
        buttonPanel5.setLayout(new GridLayout(1, 3));
        buttonPanel5.add(wmk.makeAJButton("get bead loc from active marker"));
        buttonPanel5.add(wmk.makeAJButton("store bead loc in active marker"));
        buttonPanel5.add(wmk.makeAJButton("load deconvolver PSF object"));
        westpanel.add(buttonPanel5);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayout(1, 4));
        centerPanel.add(wmk.makeAJLabel("bead x   y   z  =", new Color(rr, gg, bb)));
        xfield = wmk.makeAJTextField("" + xcen, 40);
        centerPanel.add(xfield);
        yfield = wmk.makeAJTextField("" + ycen, 40);
        centerPanel.add(yfield);
        zfield = wmk.makeAJTextField("" + zcen, 40);
        centerPanel.add(zfield);
        westpanel.add(centerPanel);

        JPanel bPanel = new JPanel();
        bPanel.setLayout(new GridLayout(1, 4));
        bPanel.add(wmk.makeAJLabel("bead dia,microns=", new Color(rr, gg, bb)));
        beadDiameterField = wmk.makeAJTextField("" + beadDiameter, 40);
        bPanel.add(beadDiameterField);
        bPanel.add(wmk.makeAJLabel("beadSearchRad,pixels=", new Color(rr, gg, bb)));
        beadSearchRadField = wmk.makeAJTextField("" + beadSearchRad, 40);
        bPanel.add(beadSearchRadField);
        westpanel.add(bPanel);

        JPanel dPanel = new JPanel();
        dPanel.setLayout(new GridLayout(1, 4));
        dPanel.add(wmk.makeAJLabel("lightConeRad,microns=", new Color(rr, gg, bb)));
        maxradfield = wmk.makeAJTextField("" + maxrad, 40);
        dPanel.add(maxradfield);
        dPanel.add(wmk.makeAJLabel("lightConeZDepth,microns=", new Color(rr, gg, bb)));
        maxzdepthfield = wmk.makeAJTextField("" + maxdepth, 40);
        dPanel.add(maxzdepthfield);
        westpanel.add(dPanel);

        JPanel fPanel = new JPanel();
        fPanel.setLayout(new GridLayout(1, 4));
        fPanel.add(wmk.makeAJLabel("pixWidth,microns=", new Color(rr, gg, bb)));
        dxyfield = wmk.makeAJTextField("" + dxy, 40);
        fPanel.add(dxyfield);
        fPanel.add(wmk.makeAJLabel("sectThickness,microns=", new Color(rr, gg, bb)));
        dzfield = wmk.makeAJTextField("" + dz, 40);
        fPanel.add(dzfield);
        westpanel.add(fPanel);

        JPanel gPanel = new JPanel();
        gPanel.setLayout(new GridLayout(1, 4));
        gPanel.add(wmk.makeAJLabel("dim threshold =", new Color(rr, gg, bb)));
        dimThreshField = wmk.makeAJTextField("" + dimThresh, 40);
        gPanel.add(dimThreshField);
        tellProfileButton = wmk.makeAJButton("drawn profile @ |deltaz|=");
        gPanel.add(tellProfileButton);
        // Shows -77 until the canvas reports a profile through reportProfile.
        profileReportField = wmk.makeAJTextField("-77", 40);
        gPanel.add(profileReportField);
        westpanel.add(gPanel);

        JPanel buttonPanel2 = new JPanel();
        buttonPanel2.setLayout(new GridLayout(1, 4));
        buttonPanel2.add(wmk.makeAJButton("undo last operation->"));
        buttonPanel2.add(wmk.makeAJButton("make profiles monotone"));
        buttonPanel2.add(wmk.makeAJButton("smooth each profile"));
        buttonPanel2.add(wmk.makeAJButton("blend adjacent profiles"));
        westpanel.add(buttonPanel2);

        JPanel buttonPanel1 = new JPanel();
        buttonPanel1.setLayout(new GridLayout(1, 4));
        rgbButton = wmk.makeAJButton("use red file");
        fileToUse = picJPanel.redfile;
        rgbchan = 0;
        buttonPanel1.add(rgbButton);
        buttonPanel1.add(wmk.makeAJButton("find bead center"));
        buttonPanel1.add(wmk.makeAJButton("compute profiles"));
        // Its blank text matches no action until a compute relabels it "write profiles to disk".
        writeButton = wmk.makeAJButton("      ");
        buttonPanel1.add(writeButton);
        westpanel.add(buttonPanel1);

        getContentPane().add("Center", westpanel);
        addWindowListener(this);
        getVoxelSize();
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void windowOpened(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    /**
     * sepuku already disposes the frame; the window is hidden first.
     */
    public void windowClosing(WindowEvent event) {
        setVisible(false);
        sepuku();
        dispose();
    }

    public void windowClosed(WindowEvent event) {
    }

    /**
     * Dispatches on the action command string. Compute, find and write share one path: check the
     * channel file, clamp the fields, and run writeTheFile with iwh 2, 1 or 0. Compute and find
     * then move the active marker to the center. The edit actions need computed profiles, and each
     * saves an undo copy before changing radProfile in place.
     */
    public void actionPerformed(ActionEvent event) {
        String arg = event.getActionCommand();
        int iwh = 0;
        double[] xyz;
        if (arg.equals("write profiles to disk") || arg.equals("find bead center")
            || arg.equals("compute profiles")) {
            if (fileToUse == null) {
                for (int i = 0; i < 10; i++) {
                    talk("The input channel file is null. cannot proceed until you fix that");
                }
                return;
            }
            if (arg.equals("write profiles to disk")) {
                iwh = 0;
                // Writing needs profiles computed in this window; reading them from disk does not
                // set profilesAreReady.
                if (!profilesAreReady) {
                    talk("Before writing the profiles to disk, you must first");
                    talk("click the 'draw profiles' button to compute the profiles");
                    return;
                }
            }
            else if (arg.equals("find bead center")) {
                if (!isDataFileActive()) {
                    return;
                }
                iwh = 1;
            }
            else if (arg.equals("compute profiles")) {
                if (!isDataFileActive()) {
                    return;
                }
                iwh = 2;
            }
            else {
                return;
            }
            // Fields are clamped again before every compute, find or write, so values typed since
            // the last action take effect.
            readTextFields();

            writeTheFile(iwh);
            if (arg.equals("compute profiles")) {
                canvasFrame.newSlate(radProfile, nradpts, numProfiles);
                canvasFrame.showYourself(true);
            }
            if (iwh > 0) {
                xyz = new double[] { xcen, ycen, zcen };
                moveActiveMarkerTo(xyz);
            }
            // The sums and counts are only needed while the profiles are averaged, so they are
            // dropped after each of these actions.
            histoProfile = null;
            countsProfile = null;
            return;
        }
        else if (arg.equals("set |deltaz| limits->")) {
            // Copies the canvas frame's current z height into the cutoff field only; delzLim
            // itself changes when readTextFields next clamps it.
            setDelzLim(canvasFrame.getCurrentZheight());
            return;
        }
        else if (arg.equals("read profiles from disk")) {
            talk("read profiles from disk");
            ArchiveMarks reader = new ArchiveMarks();
            if (!reader.readPointSpreadProfiles(this)) {
                talk("That did not work...");
            }
            return;
        }
        else if (arg.equals("load deconvolver PSF object")) {
            talk("load deconvolver PSF object");
            // Builds the deconvolver from the current profiles. It passes numProfiles / 2 (26 for
            // 52 profiles), then dxy and dz twice, and publishes the result through the panel's
            // parent.
            DPSF =
                new DeconvolverPSF(radProfile, nradpts, numProfiles, numProfiles / 2, dxy, dz, dxy,
                    dz);
            picJPanel.parent.DPSF = DPSF;
            return;
        }
        else if (arg.equals("++ activeMarker")) {
            // Marker numbers wrap within 1..10 in both directions.
            if (++activeMarker > 10) {
                activeMarker = 1;
            }
            activeMarkerField.setText("" + activeMarker);
            return;
        }
        else if (arg.equals("-- active marker")) {
            if (--activeMarker < 1) {
                activeMarker = 10;
            }
            activeMarkerField.setText("" + activeMarker);
            return;
        }
        else if (arg.equals("get bead loc from active marker")) {
            if (!isDataFileActive()) {
                return;
            }
            xyz = goToActiveMarker();
            // Adding 0.49 before truncating rounds a nonnegative coordinate to an index, with
            // halves going down: 55.5 gives 55, 55.52 gives 56.
            xcen = (int) (0.49 + xyz[0]);
            ycen = (int) (0.49 + xyz[1]);
            zcen = (int) (0.49 + xyz[2]);
            announceNewBeadCenter();
            return;
        }
        else if (arg.equals("store bead loc in active marker")) {
            if (!isDataFileActive()) {
                return;
            }
            readTextFields();
            xyz = new double[] { xcen, ycen, zcen };
            moveActiveMarkerTo(xyz);
            return;
        }
        else if (arg.equals("use red file")) {
            if (!isDataFileActive()) {
                return;
            }
            rgbButton.setText("use green file");
            fileToUse = picJPanel.greenfile;
            rgbchan = 1;
            getVoxelSize();
            restartSectionCache(fileToUse.num_pics);
            return;
        }
        else if (arg.equals("use green file")) {
            if (!isDataFileActive()) {
                return;
            }
            rgbButton.setText("use blue file");
            fileToUse = picJPanel.bluefile;
            rgbchan = 2;
            getVoxelSize();
            restartSectionCache(fileToUse.num_pics);
            return;
        }
        else if (arg.equals("use blue file")) {
            if (!isDataFileActive()) {
                return;
            }
            rgbButton.setText("use red file");
            fileToUse = picJPanel.redfile;
            rgbchan = 0;
            getVoxelSize();
            restartSectionCache(fileToUse.num_pics);
            return;
        }

        else if (arg.equals("undo last operation->")) {
            if (!profilesAreReady) {
                talk("first compute/draw the profiles");
                return;
            }
            // Restores the copy taken before the last edit; edits change radProfile in place, so
            // the canvas only needs a repaint.
            storeOopsProfiles(2);
            talk("undo last operation->");
            canvasFrame.repaint();
            return;
        }
        else if (arg.equals("blend adjacent profiles")) {
            if (!profilesAreReady) {
                talk("first compute/draw the profiles");
                return;
            }
            storeOopsProfiles(1);
            talk("blend adjacent profiles");
            blendAdjacentProfiles();
            canvasFrame.repaint();
            return;
        }
        else if (arg.equals("smooth each profile")) {
            if (!profilesAreReady) {
                talk("first compute/draw the profiles");
                return;
            }
            storeOopsProfiles(1);
            talk("smooth each profile");
            int i;
            for (i = 0; i < numProfiles; i++) {
                lowPassFilter(radProfile[i], nradpts);
            }
            canvasFrame.repaint();
            return;
        }
        else if (arg.equals("make profiles monotone")) {
            if (!profilesAreReady) {
                talk("first compute/draw the profiles");
                return;
            }
            storeOopsProfiles(1);
            talk("make profiles monotone");
            int i;
            for (i = 0; i < numProfiles; i++) {
                makeProfileMonotone(radProfile[i], nradpts);
            }
            canvasFrame.repaint();
            return;
        }
    }

    /**
     * Echoes the parameters to the console, then hands this frame and the iwh code to
     * ArchiveMarks.
     */
    private void writeTheFile(int iwh) {
        talk("x center of light source= " + xcen);
        talk("y center of light source= " + ycen);
        talk("z center section of light source= " + zcen);
        talk("bright source threshold = " + beadSearchRad);
        talk("bead diameter (microns) = " + beadDiameter);
        talk("max radius from center (microns)= " + maxrad);
        talk("max z-depth from center (microns)= " + maxdepth);
        talk("pixel width (microns)= " + dxy);
        talk("section thickness (microns)= " + dz);
        talk("Now make and write the file...");
        ArchiveMarks wri = new ArchiveMarks();
        wri.writePointSpreadData(this, iwh); // 0=actually writes the file
    }

    /**
     * Formats a number with four decimals by truncation, not rounding, and zero-pads the fraction:
     * 2.0625 gives "2.0625", 0.5 gives "0.5000" and -3.25 gives "-3.2500". The sign is taken
     * before the integer part, so -0.5 keeps it and gives "-0.5000".
     */
    public String trunc(double num) {
        String signStg;
        if (num < 0.) {
            signStg = "-";
        }
        else {
            signStg = "";
        }
        num = Math.abs(num);
        int i, j;
        double y;
        double x;
        x = num;
        i = (int) x;
        y = x - i;
        j = (int) (10000. * y);
        if (j == 0) {
            return signStg + i + ".0000";
        }
        else if (j < 10) {
            return signStg + i + ".000" + j;
        }
        else if (j < 100) {
            return signStg + i + ".00" + j;
        }
        else if (j < 1000) {
            return signStg + i + ".0" + j;
        }
        else {
            return signStg + i + "." + j;
        }
    }

    /**
     * Returns one section's raster, reading it from the file on first use and from cacheras
     * afterward. restartSectionCache must already have sized the cache for this file, and secnum
     * must lie inside it.
     */
    private byte[] getsection(int secnum) {
        if (!isDataFileActive()) {
            return new byte[3];
        }
        if (!ifcached[secnum]) {
            talk("read and cache section " + secnum);
            cacheras[secnum] = fileToUse.readBioradRaster(secnum);
            ifcached[secnum] = true;
        }
        return cacheras[secnum];
    }

    /**
     * Returns {x, y, z, score} for the highest-scoring box center within the search size of the
     * current center. If no offset scores higher, the start comes back unchanged with its own
     * score. Callers pass xcen, ycen and zcen as the start, and the loop offsets those fields
     * directly.
     */
    private int[] findBeadCenter(int xyexplore, int zexplore, int xcn, int ycn, int zcn,
        int minsect, int maxsect, int minrow, int maxrow, int mincol, int maxcol, int raswidth,
        int rasheight, int nsections) {
        int[] retn = new int[4];
        retn[0] = xcn;
        retn[1] = ycn;
        retn[2] = zcn;
        int ix, iy, iz, sum, bestsum;
        if (!isDataFileActive()) {
            return retn;
        }
        // Twice the search size keeps every summed box inside the cube, since an offset and a box
        // half-width each reach the search size. A start this close to an edge is returned with
        // score 0; with size 5, x must lie from 10 to width - 11.
        if (zcn + 2 * zexplore >= nsections || zcn - 2 * zexplore < 0
            || xcn + 2 * xyexplore >= raswidth || xcn - 2 * xyexplore < 0
            || ycn + 2 * xyexplore >= rasheight || ycn - 2 * xyexplore < 0) {
            talk("The bead is too close to the data cube edge to refine its position.");
            return retn;
        }
        bestsum = getsum(xcn, ycn, zcn, xyexplore, zexplore, raswidth);
        retn[3] = bestsum;
        for (iz = -zexplore; iz <= zexplore; iz++) {
            for (ix = -xyexplore; ix <= xyexplore; ix++) {
                for (iy = -xyexplore; iy <= xyexplore; iy++) {
                    sum = getsum(xcen + ix, ycen + iy, zcen + iz, xyexplore, zexplore, raswidth);
                    // Strict > keeps the first of equal scores, so the start wins any tie with it.
                    if (sum > bestsum) {
                        bestsum = sum;
                        retn[3] = bestsum;
                        retn[0] = xcen + ix;
                        retn[1] = ycen + iy;
                        retn[2] = zcen + iz;
                    }
                }
            }
        }
        return retn;
    }

    /**
     * Scores a center as the weighted sum of unsigned pixel values in a box of half-width xyexp
     * pixels and zexp sections, divided by 255. A pixel of 200 at the center has weight 255 and
     * adds 200. The same pixel five rings out and one section away has weight 221 and adds about
     * 173.
     */
    private int getsum(int icx, int icy, int icz, int xyexp, int zexp, int raswidth) {
        long sum = 0;
        int pix, k, i, j, wt;
        byte[] picras;
        for (k = -zexp; k <= zexp; k++) {
            // voxels outside the cube add nothing, so a start near its edge can be summed
            if (icz + k < 0 || icz + k >= fileToUse.num_pics) {
                continue;
            }
            picras = getsection(icz + k);
            for (i = -xyexp; i <= xyexp; i++) {
                for (j = -xyexp; j <= xyexp; j++) {
                    // Columns outside the image are skipped, and so are rows past the end of the
                    // raster, found by comparing the index with the raster length.
                    if (icx + i < 0 || icx + i >= raswidth || icy + j < 0
                        || (icy + j) * raswidth + (icx + i) >= picras.length) {
                        continue;
                    }
                    pix = picras[(icy + j) * raswidth + (icx + i)];
                    // Bytes are signed in Java, so a stored 200 reads as -56 and is shifted back
                    // up.
                    if (pix < 0) {
                        pix += 256;
                    }
                    wt = centerWeight(i, j, k);
                    sum += pix * wt;
                }
            }
        }
        // At the search size limit of 50, a box holds 101 cubed voxels, and their weighted sum can
        // pass the int range, so it is kept in a long. Dividing by 255 brings it back to pixel
        // units that fit an int.
        return (int) (sum / 255L);
    }

    /**
     * Weight falls by 4 per section and by 6 per ring of rounded xy distance, from 255 down to a
     * floor of 90: offset (3, 4, 2) is ring 5 and gets 255 - 8 - 30 = 217.
     */
    private int centerWeight(int idx, int idy, int idz) {
        if (idz < 0) {
            idz = -idz;
        }
        int irad = (int) (.49 + Math.sqrt(idx * idx + idy * idy));
        int wt = 255 - 4 * idz - 6 * irad;
        if (wt < 90) {
            wt = 90;
        }
        return wt; // wt has max 255;
    }

    /**
     * Drops every cached raster and sizes both arrays for nsect sections, so the next getsection
     * for any section reads from the file.
     */
    private void restartSectionCache(int nsect) {
        int i;
        ifcached = new boolean[nsect];
        cacheras = new byte[nsect][];
        for (i = 0; i < nsect; i++) {
            ifcached[i] = false;
        }
    }

    private void announceNewBeadCenter() {
        xfield.setText("" + xcen);
        yfield.setText("" + ycen);
        zfield.setText("" + zcen);
    }

    /**
     * Works on fileToUse and the fields that readTextFields has just clamped. Codes 1 and 2 set
     * lowSectNum and highSectNum to the last surveyed section range. Code 0 writes only sections
     * within delzLim of the center, and within them only rings brighter than dimThresh.
     */
    public void writeToDisk(ArchiveMarks writer, int iwh) {
        // if iwh==0; writes the profiles to disk;
        // if iwh==1; only refines the bead center and displays the center coordinates.
        // if iwh==2; also computes the average radial profile of each z-section.
        int iz, sect, row, col, pix, irad, minsct, maxsct, iradmax, numGlowPts;
        numGlowPts = 0;
        int width = fileToUse.width; // x dimension
        int height = fileToUse.height; // y dimension
        int nsect = fileToUse.num_pics; // z depth
        int minrow = 0;
        int maxrow = 1;
        int mincol = 0;
        int maxcol = 1;
        double delx, dely, delz, radsq, sphericalRadSq, coneradsq;
        coneradsq = maxrad * maxrad;
        double beadRadius = .5 * beadDiameter;
        double beadRadiusSq = beadRadius * beadRadius;
        boolean centerIsCentered = false;
        // Each compute or find starts with an empty cache sized to the current file.
        if (iwh > 0) {
            restartSectionCache(nsect);
            // start at the bead center, but compute section boundaries from maxdepth and maxrad...
            iz = 0;
            // first find the brightest spot near the center...
            talk("Start seeking center near (" + xcen + ", " + ycen + ", " + zcen
                + ") where BrightSum=" + getsum(xcen, ycen, zcen, beadSearchRad, beadSearchRad,
                    width));
            // Each pass recomputes the surveyed box around the latest center and searches again.
            // Passes stop once one returns the same center, which is also what happens when the
            // start lies too close to an edge.
            while (iz < 8 && !centerIsCentered) { // keep working until center doesn't move.
                // Box bounds are the center plus or minus maxrad/dxy pixels, rounded and kept at
                // least one pixel wide inside the image: maxrad 5, dxy 0.5 and xcen 55 give
                // columns 44..65.
                maxcol = (int) (.49 + maxrad / dxy + xcen); // x dimension 0 <= ix < width
                if (maxcol >= width) {
                    maxcol = width - 1;
                }
                mincol = (int) (xcen - .49 - maxrad / dxy);
                if (mincol < 0) {
                    mincol = 0;
                }
                if (mincol >= maxcol) {
                    mincol = maxcol - 1;
                }
                maxrow = (int) (.49 + maxrad / dxy + ycen); // y dimension 0 <= iy < height
                if (maxrow >= height) {
                    maxrow = height - 1;
                }
                minrow = (int) (ycen - .49 - maxrad / dxy);
                if (minrow < 0) {
                    minrow = 0;
                }
                if (minrow >= maxrow) {
                    minrow = maxrow - 1;
                }
                // Sections are bounded the same way: maxdepth 5, dz 0.2 and zcen 210 give sections
                // 184..235, which is 52 profiles.
                maxsect = (int) (.49 + maxdepth / dz + zcen); // z depth 0 <= iz < nsect.
                if (maxsect >= nsect) {
                    maxsect = nsect - 1;
                }
                minsect = (int) (zcen - .49 - maxdepth / dz);
                if (minsect < 0) {
                    minsect = 0;
                }
                if (minsect >= maxsect) {
                    minsect = maxsect - 1;
                }
                int[] xyzcen =
                    findBeadCenter(beadSearchRad, beadSearchRad, xcen, ycen, zcen, minsect,
                        maxsect, minrow, maxrow, mincol, maxcol, width, height, nsect);
                if (xcen == xyzcen[0] && ycen == xyzcen[1] && zcen == xyzcen[2]) {
                    centerIsCentered = true;
                }
                xcen = xyzcen[0];
                ycen = xyzcen[1];
                zcen = xyzcen[2];
                talk("Bead center location refined to (" + xcen + ", " + ycen + ", " + zcen
                    + "). BrightSum=" + xyzcen[3]);
            }
            // The profile index base is the last search's lower section, which tellZ relies on.
            lowSectNum = minsect;
            highSectNum = maxsect;
            double[] xyz = new double[] { xcen, ycen, zcen };
            moveActiveMarkerTo(xyz);
            announceNewBeadCenter();
            if (iwh == 1) {
                return;
            }
            // now read all the data in the surveyed region. The cell count is set only here, with
            // the profiles, so a find alone leaves it matching the profiles computed or read.
            // One cell per pixel of radius, plus two. maxrad 5 and dxy 0.5 give (int)12.49 =
            // 12 cells.
            nradpts = (int) (2.49 + maxrad / dxy);
            // One profile per surveyed section.
            numProfiles = 1 + maxsect - minsect;
            histoProfile = new int[numProfiles][nradpts];
            countsProfile = new int[numProfiles][nradpts];
            radProfile = new double[numProfiles][nradpts];
            oopsProfile = new double[numProfiles][nradpts];
            totalLightInBead = 0;
            for (sect = minsect; sect <= maxsect; sect++) {
                byte[] ras = getsection(sect);
                for (row = minrow; row <= maxrow; row++) {
                    for (col = mincol; col <= maxcol; col++) {
                        delx = dxy * (col - xcen);
                        dely = dxy * (row - ycen);
                        delz = dz * (sect - zcen);
                        radsq = delx * delx + dely * dely;
                        sphericalRadSq = radsq + delz * delz;
                        // Only the xy distance is tested, so every surveyed section contributes
                        // the same disk of radius maxrad.
                        if (radsq <= coneradsq) { // if in cone
                            if ((pix = ras[row * width + col]) < 0) {
                                pix += 256;
                            }
                            // Ring index is the xy distance in pixels, rounded with 0.49: a pixel
                            // 3 columns and 4 rows out is ring 5.
                            irad = (int) (.49 + Math.sqrt(radsq) / dxy); // pixels
                            if (irad >= nradpts) {
                                talk("when row=" + row + ", col=" + col + ", irad = " + irad
                                    + " >= nradpts=" + nradpts + ", maxrad^2 = " + maxrad * maxrad
                                    + ", coneradsq=" + coneradsq);
                                continue;
                            }
                            // real-time compute the average profile for each z-section;
                            iz = sect - minsect;
                            (countsProfile[iz][irad])++;
                            histoProfile[iz][irad] += pix;
                            // The bead total uses the 3-D distance, unlike the rings.
                            if (sphericalRadSq <= beadRadiusSq) {
                                totalLightInBead += pix;
                            }
                        }
                    }
                }
            }
            talk("totalLightInBead = " + totalLightInBead);
            for (sect = minsect; sect <= maxsect; sect++) {
                iz = sect - minsect;
                // Each ring's average replaces its profile row; rings with 3 or fewer pixels
                // become -77.
                radProfile[iz] = extractSpreadSpot(histoProfile[iz], countsProfile[iz], nradpts);
            }
            profilesAreReady = true;
            writeButton.setText("write profiles to disk");
            return;
        }
        // at this point, compute the number of glowing pts;
        if (iwh == 0) {
            // minsct and maxsct start at the center section and widen to cover the kept sections,
            // so they record the range actually written. Data lines number sections from minsct,
            // which readFromDisk takes as profile 0.
            minsct = zcen;
            maxsct = zcen;
            iradmax = 0;
            for (sect = minsect; sect <= maxsect; sect++) {
                iz = sect - minsect;
                // Sections more than delzLim microns from the center are skipped in both the count
                // and the write: with dz 0.2 and delzLim 1, sections zcen-5..zcen+5 stay.
                if (dz * Math.abs(sect - zcen) > delzLim) {
                    continue;
                }
                if (sect < minsct) {
                    minsct = sect;
                }
                if (sect > maxsct) {
                    maxsct = sect;
                }
                for (irad = 0; irad < nradpts; irad++) {
                    // numGlowPts counts cells above dimThresh, and iradmax records the outermost
                    // such ring. iradmax goes into the header, and readFromDisk adds one to it for
                    // its ring count.
                    if (radProfile[iz][irad] > dimThresh) {
                        numGlowPts++;
                        if (irad > iradmax) {
                            iradmax = irad;
                        }
                    }
                }
            }
            String stg =
                "@Number of points in the bead's point spread function = " + numGlowPts;
            talk(stg);
            writer.writeAString("@filename= " + fileToUse.filename);
            writer.writeAString(stg);
            writer.writeAString("@x center of light source= " + xcen);
            writer.writeAString("@y center of light source= " + ycen);
            writer.writeAString("@z center section of light source= " + zcen);
            writer.writeAString("@bead search radius = " + beadSearchRad);
            writer.writeAString("@bead diameter (microns) = " + trunc(beadDiameter));
            writer.writeAString("@dimThreshold = " + trunc(dimThresh));
            writer.writeAString("@max cone radius surveyed from center (microns)= "
                + trunc(maxrad));
            writer.writeAString("@max cone z-depth surveyed from center (microns)= "
                + trunc(maxdepth));
            writer.writeAString("@z-depth cutoff chosen by user (microns)= " + trunc(delzLim));
            writer.writeAString("@lowest section number recorded=" + minsct);
            writer.writeAString("@highest  section number recorded=" + maxsct);
            writer.writeAString("@maximum number of radius cells recorded=" + iradmax);
            writer.writeAString("@pixel width (microns)= " + trunc(dxy));
            writer.writeAString("@section thickness (microns)= " + trunc(dz));
            // These optics lines are the same text for every file, and readFromDisk has no key for
            // them.
            writer.writeAString("@objective lens lens =  60X oil");
            writer.writeAString("@zoom factor =  4.0");
            writer.writeAString("@emission wavelength =  530nm");
            writer.writeAString("@excitation wavelength =  488nm");
            writer.writeAString("@rgb channel number = " + rgbchan);
            writer.writeAString("@EndOfHeader");
            // at this point, write out the point spread data;
            for (sect = minsect; sect <= maxsect; sect++) {
                iz = sect - minsect;
                if (dz * Math.abs(sect - zcen) > delzLim) {
                    continue;
                }
                double glow = 0.;
                for (irad = 0; irad < nradpts; irad++) {
                    if (radProfile[iz][irad] > dimThresh) {
                        // The written glow is relative to the threshold: with dimThresh 10 a cell
                        // of 25 is written as 15, and cells at or below 10 are not written.
                        glow = radProfile[iz][irad] - dimThresh;
                        // parseDataString expects these fields in this order; delz and rad are in
                        // microns.
                        stg =
                            "iz=" + (sect - minsct) + " delz=" + trunc(dz * (sect - zcen)) + " ir="
                                + irad + " rad=" + trunc(irad * dxy) + " glow=" + trunc(glow);
                        writer.writeAString(stg);
                    }
                }
            }
            writer.writeAString("@EndOfFile");
            return;
        }
    }

    /**
     * Divides each ring's pixel sum by its pixel count, and a ring needs at least 4 pixels: a sum
     * of 800 over 4 pixels gives 200, while 3 pixels give -77 whatever their sum.
     */
    private double[] extractSpreadSpot(int[] brightness, int[] counts, int npts) {
        double[] retn = new double[npts];
        int i;
        for (i = 0; i < npts; i++) {
            if (counts[i] > 3) {
                retn[i] = ((double) brightness[i]) / ((double) counts[i]);
            }
            else {
                // -77 marks a shell with too few samples
                retn[i] = -77.;
            }
        }
        return retn;
    }

    /**
     * Sweeps from the outermost ring inward, raising each ring to at least its outer neighbor, so
     * the profile never rises with radius: 5, 3, 4 becomes 5, 4, 4. A -77 ring inside a valid one
     * is raised to that value too.
     */
    private void makeProfileMonotone(double[] aray, int nb) {
        int i;
        for (i = nb - 1; i > 0; i--) {
            if (aray[i - 1] < aray[i]) {
                aray[i - 1] = aray[i];
            }
        }
        return;
    }

    /**
     * Smooths with weights 1/4, 1/2, 1/4 inside and 2/3, 1/3 at the two ends. Results go to a
     * buffer, so each cell uses unsmoothed neighbors: 8, 6, 0 gives 7.33, 5, 2. A cell with a
     * negative value itself or next to it keeps its value. Needs at least two rings.
     */
    private void lowPassFilter(double[] aray, int nb) {
        int i;
        double[] bfr = new double[(nb + 1)];
        int nsmoothed = 0;
        if (aray[0] >= 0. && aray[1] >= 0.) {
            bfr[0] = (2. * aray[0] + aray[1]) / 3.;
            nsmoothed++;
        }
        else {
            bfr[0] = aray[0];
        }
        if (aray[nb - 1] >= 0. && aray[nb - 2] >= 0.) {
            bfr[nb - 1] = (2. * aray[nb - 1] + aray[nb - 2]) / 3.;
            nsmoothed++;
        }
        else {
            bfr[nb - 1] = aray[nb - 1];
        }
        for (i = 1; i < nb - 1; i++) {
            if (aray[i - 1] >= 0. && aray[i] >= 0. && aray[i + 1] >= 0.) {
                bfr[i] = (aray[i - 1] + 2. * aray[i] + aray[i + 1]) / 4.;
                nsmoothed++;
            }
            else {
                bfr[i] = aray[i];
            }
        }
        for (i = 0; i < nb; i++) {
            aray[i] = bfr[i];
        }
        return;
    }

    /**
     * Blends each profile with its neighbors along z, with weights 1/4, 1/2, 1/4 inside and about
     * 2/3 self and 1/3 neighbor at the two ends. Each result is written back one step late, after
     * the next blend has read the original row, so every blend sees unblended inputs. Needs at
     * least two profiles.
     */
    private void blendAdjacentProfiles() {
        double[] cc =
            blend(radProfile[0], 0.33333, radProfile[0], 0.33333, radProfile[1], 0.3333333,
                nradpts);
        int i, k;
        double[] bb;
        for (i = 1; i < numProfiles - 1; i++) {
            bb = cc;
            cc =
                blend(radProfile[i - 1], 1. / 4., radProfile[i], 1. / 2., radProfile[i + 1], 1. / 4.,
                    nradpts);
            for (k = 0; k < nradpts; k++) {
                radProfile[i - 1][k] = bb[k];
            }
        }
        bb = cc;
        cc =
            blend(radProfile[numProfiles - 1], 0.33333, radProfile[numProfiles - 1], 0.33333,
                radProfile[numProfiles - 2], 0.3333333, nradpts);
        for (k = 0; k < nradpts; k++) {
            radProfile[numProfiles - 2][k] = bb[k];
            radProfile[numProfiles - 1][k] = cc[k];
        }
    }

    /**
     * Returns the weighted sum of three rows, cell by cell; a cell where any row is negative takes
     * a1's value instead.
     */
    private double[] blend(double[] a1, double wt1, double[] a2, double wt2, double[] a3,
        double wt3, int nb) {
        double[] retn = new double[nb];
        int i;
        for (i = 0; i < nb; i++) {
            if (a1[i] >= 0. && a2[i] >= 0. && a3[i] >= 0.) {
                retn[i] = wt1 * a1[i] + wt2 * a2[i] + wt3 * a3[i];
            }
            else {
                retn[i] = a1[i];
            }
        }
        return retn;
    }

    /**
     * Scales the frame's current size by ratio with rounding: 500 by 170 at 1.5 becomes 750 by
     * 255.
     */
    public void changeJPanelSize(double ratio) {
        int pwidth, pheight;
        int pwidth0 = getSize().width;
        pwidth = (int) (ratio * pwidth0 + .4999);
        int pheight0 = getSize().height;
        pheight = (int) (ratio * pheight0 + .4999);
        setSize(pwidth, pheight);
        this.show();
    }
    /**
     * Messages and progress go to standard output; nothing is shown in the frame.
     */
    static void talk(String stg) {
        System.out.println(stg);
    }
}
