package cyvitix;

/** told by a MyDialog when the user accepts or cancels it */
public interface DialogCallback {
    void dialogDone(MyDialog dlog, int dlog_id, boolean good);
}
