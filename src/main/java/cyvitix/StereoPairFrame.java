/*
 * Shows a stereo pair, or a single image when the separation is zero, that a StereoPairCanvas
 * renders from a ray-trace raster and a max-projection raster, and gives buttons to rescale, set
 * the blend fraction, change the channel boosts, swap eyes, save a jpg and copy parameters to and
 * from the parent Stereo3DReconstruction. The frame writes blendFrac and scaleFactor straight into
 * the canvas and then calls forceRescaleImage and resize, so the canvas must exist before any of
 * them runs. On creation and on each mode change it registers itself with the ZseriesMainWindow as
 * the hot picture. sepuku tears it all down.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

class StereoPairFrame extends JFrame
		implements ActionListener, WindowListener {
	/**
	 * Owns the rendered image and its scaled size; sepuku sets it to null, after which paint is
	 * stopped only by dontPaint.
	 */
	StereoPairCanvas canvas= null;
	JTextField scaleField, blendField;
	Stereo3DReconstruction parent= null;
	/**
	 * True when stereoSeparation is nonzero; it adds the swap-eyes button and the cross-eyed or
	 * diverged-eye title prefix.
	 */
	boolean ifStereoPair;
	String title;

	/**
	 * Its label shows the current mode, and actionPerformed matches on that label, so each click
	 * flips both the label and ifAutoRecoloring.
	 */
	JButton autoRecolorButton;
	ZseriesMainWindow ZSeriesAncestor;
	boolean ifAutoRecoloring= true;

	boolean dontPaint= false;
	boolean ifResponsive= true;	// when true, this StereoPairFrame responds to buttons
	/**
	 * Chooses whether a saved jpg holds both images or only the left one.
	 */
	boolean ifMakePair= true;

	/**
	 * Each ++ click multiplies a boost by 1.05 and each -- click by .94, so up then down gives
	 * 0.987 rather than the starting value.
	 */
	double redChannelBoost, greenChannelBoost, blueChannelBoost;


	public StereoPairFrame(Stereo3DReconstruction parent, String title,
							int[] rayTraceRaster, int[] maxProjectionRaster,
							double blendFrac,
							int originalPicWidth, int originalPicHeight,
							double scaleFactor,
							int stereoSeparation, boolean ifMakePair,
							double redChannelBoost,
							double greenChannelBoost,
							double blueChannelBoost
							) {

		this.ifMakePair= ifMakePair;

		// Reached through parent.picJPanel, so the parent's panel must be set before this frame is
		// built.
		this.ZSeriesAncestor= parent.picJPanel.parent;
		this.title= title;
		this.redChannelBoost= redChannelBoost;
		this.greenChannelBoost= greenChannelBoost;
		this.blueChannelBoost= blueChannelBoost;
		ifStereoPair= (stereoSeparation != 0);
		this.parent= parent;
		// Built first, because resize below reads canvas.scaledPicWidth and scaledPicHeight.
		canvas= new StereoPairCanvas(this, originalPicWidth, originalPicHeight,
						rayTraceRaster, maxProjectionRaster, blendFrac,
						scaleFactor, stereoSeparation);
		this.getContentPane().setLayout(new BorderLayout() );
		WidgetMaker wmk= new WidgetMaker(this);

		// Put this stuff into a top panel to make room for image

		Panel jpan= new Panel();
		jpan.setLayout(new GridLayout(1, 0) );
		jpan.add( wmk.makeAJButton("Save scaled jpg") );

		Panel kpan= new Panel();
		kpan.setLayout(new GridLayout(1, 2) );
		kpan.add( wmk.makeAJButton("recolor/rescale to ->") );
		scaleField= wmk.makeAJTextField(""+scaleFactor, 12);
		kpan.add(scaleField);
		jpan.add(kpan);

		Panel qpan= new Panel();
		qpan.setLayout(new GridLayout(1, 2) );
		qpan.add( wmk.makeAJButton("newBlendFrac4MaxProj->") );
		blendField= wmk.makeAJTextField(""+blendFrac, 6);
		qpan.add(blendField);
		jpan.add(qpan);

		if (ifStereoPair)
			jpan.add( wmk.makeAJButton("swap eyes") );

		this.getContentPane().add("North", jpan);
		resize();

		this.getContentPane().add("Center", canvas);


		Panel bpanhi= new Panel();
		bpanhi.setLayout(new GridLayout(1, 0) );
		Panel bpanlo= new Panel();
		bpanlo.setLayout(new GridLayout(1, 0) );

		Panel bpan= new Panel();
		bpan.setLayout(new GridLayout(2, 1) );

		this.autoRecolorButton= wmk.makeAJButton("AutoRecoloring");
		this.ifAutoRecoloring= true;
		bpanhi.add( autoRecolorButton );
		bpanlo.add( wmk.makeAJButton("dispose") );

		bpanhi.add( wmk.makeAJButton("++redChan") );
		bpanlo.add( wmk.makeAJButton("--redChan") );
		bpanhi.add( wmk.makeAJButton("++greenChan") );
		bpanlo.add( wmk.makeAJButton("--greenChan") );
		bpanhi.add( wmk.makeAJButton("++blueChan") );
		bpanlo.add( wmk.makeAJButton("--blueChan") );
		bpanhi.add( wmk.makeAJButton("params to 'Projections'") );
		bpanlo.add( wmk.makeAJButton("params from 'Projections'") );

		bpan.add(bpanhi);
		bpan.add(bpanlo);
		this.getContentPane().add("South", bpan);

		this.repaint();
		adjustTitle();
		setVisible(true);
		// The listener is added only after the frame is visible, and then the frame registers as
		// hot with auto-recoloring on.
		this.addWindowListener(this);
		this.IAmAHotPic();

	}

	public void adjustTitle() {			// if a stereo pair, adjusts Frame title
							// to correspond to its cross/diverged eye status

		if (ifStereoPair) {
			// With ifSwapEyes false the pair is shown cross-eyed.
			if (canvas.ifSwapEyes)
				setTitle("diverged-eye "+title);
			else
				setTitle("cross-eyed "+title);

		} else
			setTitle(title);
	}

	public void IAmAHotPic() {
		ZSeriesAncestor.setHotPic(this, ifAutoRecoloring);
	}

	private void resize() {
			// size the frame to the scaled canvas plus room for the
			// control buttons; set twice, slightly different, to force relayout

		setSize(canvas.scaledPicWidth+1,
			canvas.scaledPicHeight + 66);
		setSize(canvas.scaledPicWidth,
			canvas.scaledPicHeight + 65);
	}

	public void stopResponding() {
		this.ifResponsive= false;
	}

	public void startResponding() {
		this.ifResponsive= true;
	}

	public void stopPainting() {
		this.dontPaint= true;
		this.canvas.dontPaint= true;
	}

	/**
	 * Painting stops first so that no repaint reaches the canvas while it is taken down; the frame
	 * then deregisters as hot before the canvas and the references are released.
	 */
	public void sepuku() {
		stopPainting();
		this.ZSeriesAncestor.setHotPic(this, false);
		canvas.sepuku();
		canvas= null;
		this.dispose();
		ZSeriesAncestor= null;
		this.parent= null;
	}

	public void paint(Graphics g) {
		if (dontPaint)
			return;

		canvas.paint(g);
	}

	public void recolorRescale() {
		// Double.valueOf throws NumberFormatException on text that is not a number; the value is
		// then clamped to 0..1 (1.4 becomes 1), and the clamped value is written back to this
		// field and the parent's field.
		canvas.blendFrac= Double.valueOf(blendField.getText() );
		if (canvas.blendFrac < 0)
			canvas.blendFrac= 0;

		if (canvas.blendFrac > 1)
			canvas.blendFrac= 1;

		blendField.setText(""+ canvas.blendFrac);
		this.parent.blendFractionField.setText(""+ canvas.blendFrac);

		// The scale factor is not clamped; after the rescale, resize fits the frame to the new
		// image size.
		canvas.scaleFactor= Double.valueOf(scaleField.getText() );
		canvas.forceRescaleImage();
		resize();
	}

	public void takeParamsFromParent() {
			// picks up redChannelBoost, greenChannelBoost, blueChannelBoost,
			// blend fraction and scale factor from parent
		double[] newboosts= parent.getBoosts();
		this.redChannelBoost= newboosts[0];
		this.greenChannelBoost= newboosts[1];
		this.blueChannelBoost= newboosts[2];
		canvas.blendFrac= newboosts[3];
		blendField.setText(""+ canvas.blendFrac);
		canvas.scaleFactor= newboosts[4];
		scaleField.setText(""+ canvas.scaleFactor);
		canvas.forceRescaleImage();
		resize();
	}

	// make a jpg of the current scaled image(s) as they are currently colored
	public String scaledPic2jpg(String filename) {
		if (ifMakePair )
			return canvas.scaledPic2jpg(filename);
		else
			return canvas.scaledLeftPic2jpg(filename);
	}

	public void actionPerformed(ActionEvent event) {
		// Set false by stopResponding; until startResponding, every button only prints this
		// message.
		if (!ifResponsive) {
			talk("this movie frame does not respond to buttons while movie making is in progress");
			return;
		}

		String arg= event.getActionCommand();

		if (arg.equals("dispose")) {
			this.sepuku();
		} else if (ifStereoPair && arg.equals("swap eyes") ) {
			// The toggle is read right away to tell the parent cross-eyed = !ifSwapEyes, and only
			// then are the images flipped and the title and size updated.
			canvas.ifSwapEyes= !canvas.ifSwapEyes;
			parent.setCrossEyedStereo(!canvas.ifSwapEyes);

			canvas.flipEyes();
			adjustTitle();
			resize();
		} else if (arg.equals("recolor/rescale to ->") ||
			   arg.equals("newBlendFrac4MaxProj->") ) {
			recolorRescale();
		} else if (arg.equals("Save scaled jpg") ) {
		scaledPic2jpg(null);
		} else if (arg.equals("++redChan") ) {
			redChannelBoost *= 1.05;
			recolorRescale();
		} else if (arg.equals("--redChan") ) {
			redChannelBoost *= .94;
			recolorRescale();
		} else if (arg.equals("++greenChan") ) {
			greenChannelBoost *= 1.05;
			recolorRescale();
		} else if (arg.equals("--greenChan") ) {
			greenChannelBoost *= .94;
			recolorRescale();
		} else if (arg.equals("++blueChan") ) {
			blueChannelBoost *= 1.05;
			recolorRescale();
		} else if (arg.equals("--blueChan") ) {
			blueChannelBoost *= .94;
			recolorRescale();
		} else if (arg.equals("params to 'Projections'") ) {
					// Sends the canvas's current scale and blend along with this frame's boosts.
					parent.setParameters(canvas.scaleFactor,
						canvas.blendFrac, redChannelBoost,
						greenChannelBoost, blueChannelBoost);
		} else if (arg.equals("params from 'Projections'") ) {
			takeParamsFromParent();

		} else if (arg.equals("ManualRecoloring") ) {
			this.autoRecolorButton.setText("AutoRecoloring");
			this.ifAutoRecoloring= true;
			IAmAHotPic();
		} else if (arg.equals("AutoRecoloring") ) {
			this.autoRecolorButton.setText("ManualRecoloring");
			this.ifAutoRecoloring= false;
			IAmAHotPic();
		}

	}

	public void windowActivated(WindowEvent event) {}
	public void windowClosed(WindowEvent event) {}
	public void windowDeactivated(WindowEvent event) {}
	public void windowOpened(WindowEvent event) {}
	public void windowIconified(WindowEvent event) {}
	public void windowDeiconified(WindowEvent event) {}
	/**
	 * Closing the window runs the same teardown as the dispose button.
	 */
	public void windowClosing(WindowEvent event) {
		this.sepuku();
	}

	//------------------------------------------------------------------
	static void talk(String stg) {
		System.out.println(stg);
	}

} // endclass StereoPairFrame
