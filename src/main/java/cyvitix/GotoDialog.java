package cyvitix;

import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

/** asks for the section to show; the callback then reads it with getJFrame() */
class GotoDialog extends MyDialog implements ActionListener {
    JTextField sectionField;

    GotoDialog(JFrame parent, DialogCallback callback) {
        super(parent, "go to section", false, callback, ShowPicJPanel.GOTO_SLICE_DLOG);
        WidgetMaker wmk = new WidgetMaker(this);
        setLayout(new FlowLayout());
        add(wmk.makeAJLabel("section number:"));
        sectionField = wmk.makeAJTextField(""+BioradCanvas.curJFrame, 6);
        sectionField.addActionListener(this);
        add(sectionField);
        selectJButton = wmk.makeAJButton("go");
        cancelJButton = wmk.makeAJButton("cancel");
        add(selectJButton);
        add(cancelJButton);
        pack();
        setVisible(true);
    }

    /** the typed section, or the one on show when the text is not a number */
    public int getJFrame() {
        try { return Integer.parseInt(sectionField.getText().trim()); }
        catch (NumberFormatException e) { return BioradCanvas.curJFrame; }
    }

    /** Swing buttons send no old-style events, so each is handed to MyDialog.action here */
    public void actionPerformed(ActionEvent e) {
        Object target = (e.getSource() == sectionField) ? selectJButton : e.getSource();
        action(new Event(target, Event.ACTION_EVENT, null), null);
    }
}
