package cyvitix;

import java.awt.Dialog;
import java.awt.Event;

import javax.swing.JButton;
import javax.swing.JFrame;

public class MyDialog extends Dialog implements Runnable{

    DialogCallback callbackClass;
    int dlogID;
    boolean good;
    JButton selectJButton;
    JButton cancelJButton;

    /**
     * Subclasses are expected to set selectJButton and cancelJButton; action compares event
     * targets against them.
     */
    MyDialog(JFrame parent,     //owner of the dialog
            String title,       //title of the dialog
            boolean modal,      //modal true means everything locked until dialog is finished
            DialogCallback callback_class,
            int dlog_id)        //identifies this dialog to the callback
    {
        super(parent, title, modal);
        callbackClass = callback_class;
        dlogID = dlog_id;
        good = false;
        // For a modal dialog, show() would block here, before the subclass has added its buttons,
        // so a modal subclass shows itself once they are in.
        if (!modal) show();
    }

    /**
     * The callback runs on a new thread, so the event handler returns before dialogDone runs.
     */
    public void dlogDone(){
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run(){
        callbackClass.dialogDone(this, dlogID, good);
    }

  @Override
  public synchronized boolean action(Event e, Object arg){
        if (e.target == selectJButton){
            setVisible(false);
            // good is set before dlogDone starts the thread, so the callback sees the final
            // choice.
            good=true;
            dlogDone();
            return true;
        }
        else if (e.target == cancelJButton){
            setVisible(false);
            good=false;
            dlogDone();
            return true;
        }
        else return super.action(e, arg);
  }
}
