/*
 * Builds small Swing widgets that share a plain 9-point font and, where the widget takes one, zero
 * margins. Buttons, menu items and combo boxes are hooked to the parent object given at
 * construction. The parent is cast to ActionListener or ItemListener at each call, so it must
 * implement the one the widget needs, or the call throws ClassCastException. Labels and text
 * fields get no listener.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

class WidgetMaker extends JFrame {

	Font alp = new Font("application",0,9);
    Insets nomargins=new Insets(0,0,0,0);
	Object parent;
	ActionListener parentActionListener=null;
	ItemListener parentItemListener=null;

 	Color lightred=new Color(255,150,150);
 	Color lightgreen=new Color(150,255,150);
 	Color lightblue=new Color(150,150,255);
	
    /**
     * Sets the Metal look and feel for the whole application, not just this frame. A failure is
     * printed and the current look stays.
     */
    public WidgetMaker(Object parentThatImplementsActionListener) {
		parent=parentThatImplementsActionListener;
		try {UIManager.setLookAndFeel(new MetalLookAndFeel());
		   } catch (Exception ex) { 
		   	   System.out.println("in widgetMaker(), UIManager.setLookAndFeel did not work $$$$$$$$$$$$$$"+ex);}
    }
	
	static void talk(String stg) {    System.out.println(stg);    }
	
	public JComboBox makeAJComboBox(String[] theStrings) {
		return makeAJComboBox(theStrings.length,theStrings);
	}

	/**
	 * Copies only the first nchoices strings, so nchoices must not exceed the array length. The
	 * popup is sized to show every choice without scrolling, and it is made heavyweight so it can
	 * draw over heavyweight components.
	 */
	public JComboBox makeAJComboBox(int nchoices,String[] theStrings) {
		JComboBox combo;
		int ii;
		String combinp[]=new String[nchoices];
		for(ii=0;ii<nchoices;ii++){
			combinp[ii]=new String(theStrings[ii]);
		}
		combo=new JComboBox(combinp);
		combo.setFont(alp);
		combo.addItemListener((ItemListener) parent);
		combo.setMaximumRowCount(nchoices);
		combo.setLightWeightPopupEnabled(false);
		return combo;
	}
	
	public JButton makeAJButton(String lab) {
		JButton bt;
		bt=new JButton(lab);
		bt.setFont(alp);
		bt.setMargin(nomargins);
		bt.addActionListener((ActionListener) parent);
		return bt;
	}
	
	public JButton makeAJButton(String lab, Color col) {
		JButton bt;
		bt=new JButton(lab);
		bt.setFont(alp);
		bt.setMargin(nomargins);
		bt.setBackground(col);
		bt.addActionListener((ActionListener) parent);
		return bt;
	}
	
	public JButton makeAJButton(String lab, int r,int g, int b) {
		return makeAJButton(lab, new Color(r,g,b));
	}
	
	public JMenuItem makeAJMenuItem(String lab) {
		JMenuItem itm;
		itm=new JMenuItem(lab);
		itm.setFont(alp);
		itm.addActionListener((ActionListener) parent);
		itm.setMargin(nomargins);
		return itm;
	}
	
	/**
	 * where is a horizontal alignment constant such as SwingConstants.LEFT, passed straight to
	 * JLabel.
	 */
	public JLabel makeAJLabel(String lab, int where) {
		JLabel lb;
		lb=new JLabel(lab,where);
		lb.setFont(alp);
		return lb;
	}
	
	public JLabel makeAJLabel(String lab) {
		JLabel lb;
		lb=new JLabel(lab);
		lb.setFont(alp);
		return lb;
	}

	public JLabel makeAJLabel(String lab, Color col) {
		JLabel lb;
		lb=new JLabel(lab);
		lb.setForeground(col);
		lb.setFont(alp);
		return lb;
	}
	
	public JLabel makeAJLabel(String lab, int where, Color col) {
		JLabel lb;
		lb=new JLabel(lab,where);
		lb.setForeground(col);
		lb.setFont(alp);
		return lb;
	}
	
	/**
	 * width is the column count the field uses for its preferred size, not pixels.
	 */
	public JTextField makeAJTextField(String lab, int width) {
		JTextField tf;
		tf=new JTextField(lab,width);
		tf.setFont(alp);
		tf.setMargin(nomargins);
		return tf;
	}
	
	public JTextField makeAJTextField(String lab, int width,int r, int g, int b) {
		return makeAJTextField(lab,width,new Color(r,g,b));
	}
	
	public JTextField makeAJTextField(String lab, int width, Color col) {
		JTextField tf;
		tf=new JTextField(lab,width);
		tf.setFont(alp);
		tf.setMargin(nomargins);
		tf.setBackground(col);
		return tf;
	}

}
