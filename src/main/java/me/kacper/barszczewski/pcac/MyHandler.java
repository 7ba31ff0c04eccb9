/*
 * Abstract Handler bound to a caller-chosen Looper. It declares the dialog calls a subclass must
 * supply: one progress dialog and three alert variants, which take a resource ID or a literal
 * message and up to three buttons. Dismissal is requested by posting empty messages, so it runs
 * later on that Looper's thread.
 */
package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

abstract class MyHandler extends Handler{
    MyHandler(Looper looper) {
        super(looper);
    }
    abstract void showProgressDialog(Context context, int titleID, int messageID, boolean cancelable, boolean indeterminate, DialogInterface.OnClickListener cancelListener);
    abstract void showAlertDialog(Context context, int titleID, int messageID, int button1ID, int button2ID, DialogInterface.OnClickListener button1Listener, DialogInterface.OnClickListener button2Listener);
    abstract void showAlertDialog(Context context, int titleID, String message, int button1ID, int button2ID, DialogInterface.OnClickListener button1Listener, DialogInterface.OnClickListener button2Listener);
    abstract void showAlertDialog(Context context, int titleID, String message, int button1ID, int button2ID, int button3ID, DialogInterface.OnClickListener button1Listener, DialogInterface.OnClickListener button2Listener, DialogInterface.OnClickListener button3Listener, DialogInterface.OnDismissListener dismissListener);
    void dismissProgressDialog(){
        // Posts an empty message whose what is 2; whatever handles it runs later on this handler's
        // Looper, not inside this call.
        sendEmptyMessage(2);
    }
    void dismissAlertDialog(){
        sendEmptyMessage(4);
    }
    /**
     * Package-visible, mutable slots for dialog text, button labels, flags and listeners; nothing
     * in this class reads or writes them.
     */
    String message;
    String title;
    DialogInterface.OnDismissListener dismissListener;
    Context context;
    DialogInterface.OnClickListener listener1T;
    DialogInterface.OnClickListener listener2T;
    DialogInterface.OnClickListener listener3T;
    DialogInterface.OnClickListener cancelListener;
    String button1T;
    String button2T;
    String button3T;
    boolean cancelable;
    boolean indeterminate;
}
