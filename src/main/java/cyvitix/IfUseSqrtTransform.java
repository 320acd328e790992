/*
 * Lets the user choose how the picture panel turns 16-bit data into 8-bit: by the square-root
 * transform or by keeping only the high byte. Each button press sets the choice on the panel,
 * rewrites the label from the panel's flag and redraws the picture.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;

/** chooses how 16-bit data become 8-bit: the high byte only, or the square-root transform */
class IfUseSqrtTransform extends JFrame implements ActionListener {
    ShowPicJPanel picJPanel;
    JLabel stateLabel;

    public IfUseSqrtTransform(ShowPicJPanel picJPanel) {
        super("16-bit data");
        this.picJPanel = picJPanel;
        WidgetMaker wmk = new WidgetMaker(this);
        getContentPane().setLayout(new GridLayout(0, 1));
        stateLabel = wmk.makeAJLabel("");
        // The label is filled from the panel's flag before it is shown, so it gives the panel's
        // setting from the start.
        tellState();
        getContentPane().add(stateLabel);
        getContentPane().add(wmk.makeAJButton("use sqrt transform"));
        getContentPane().add(wmk.makeAJButton("use high byte only"));
        setSize(220, 90);
        setLocation(620, 420);
    }

    private void tellState() {
        stateLabel.setText(picJPanel.ifUseSqrtTransformFor16BitData ? "16-bit data: sqrt transform" : "16-bit data: high byte only");
    }

    public void actionPerformed(ActionEvent event) {
        String arg = event.getActionCommand();
        if (arg.equals("use sqrt transform")) picJPanel.useSqrtTransform(true);
        if (arg.equals("use high byte only")) picJPanel.useSqrtTransform(false);
        // The label is read back from the panel rather than set from the button, so it shows what
        // the panel holds after useSqrtTransform.
        tellState();
        picJPanel.reallyReDraw();
    }
}
