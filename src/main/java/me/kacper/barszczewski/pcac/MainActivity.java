/*
 * Runs the app's single screen. A FindConnection thread fills the PC list through onSearchStart,
 * newConnection and onSearchEnd, a tap builds a SocketConnection, and showLayout switches which
 * tagged child of the layouts view is visible. The connection, the search and the transfer service
 * call back from other threads, so most callbacks post their work with runOnUiThread before
 * touching views or the explorer. The disconnected flag is shared between the UI thread and those
 * callbacks so that a close that was asked for is not reported as an error. Dialogs go through
 * DialogHandler, which stores the arguments in fields and builds the dialog on the main looper.
 */
package me.kacper.barszczewski.pcac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ads.InterstitialAd;

/**
 * The only screen: the PC list (layout 0), the explorer (1), the send screen (3) and the
 * choose-folder screen (4) are sections of one content view, shown one at a time.
 */
public class MainActivity extends Activity implements UIInterface, ConnectionInterface, FindConnectionInterface {
    /**
     * Each show call fills the handler's fields and posts a message, so a caller off the main
     * thread still gets the dialog built on it.
     */
    MyHandler dialogHandler = new DialogHandler();
    /**
     * Null until the first tap in the PC list; each tap replaces it with a new connection.
     */
    private SocketConnection socketConnection;
    /**
     * Rebuilt by showLayout whenever section 1 is shown for a connection other than the one it was
     * built with.
     */
    private MyFileExplorer fileExplorer;
    /**
     * Kept from onCreateOptionsMenu so showLayout can hide the storage spinner and pass the menu
     * to a new explorer; null until the menu is created.
     */
    private Menu menu;
    private PcListBasicAdapter pcListAdapter;
    /**
     * Replaced, not cleared, at each search start, so the adapter keeps showing the old rows until
     * the first new PC is set on it.
     */
    private List<PcConnection> pcList = new ArrayList<>();
    private Button searchButton;
    /**
     * Number of the visible section, matching the tag of one child of R.id.layouts; onBackPressed
     * and notifyNewData read it to route to the right screen.
     */
    private int layout = 0;
    /**
     * Set when the app or the PC ends the connection, so the closed socket is not shown as an error.
     */
    private volatile boolean disconnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pcListAdapter = new PcListBasicAdapter(this);
        ListView pcListView = findViewById(R.id.pcListView);
        pcListView.setAdapter(pcListAdapter);
        // The row is taken from the adapter by position; the none row shown before any result also
        // goes through connect and ends in the connection-error dialog.
        pcListView.setOnItemClickListener((parent, view, position, id) -> connect(pcListAdapter.getItem(position)));

        searchButton = findViewById(R.id.searchButton);
        // Each press starts a new search thread; onSearchStart disables the button and onSearchEnd
        // enables it again, so the disabled button ignores presses in between.
        searchButton.setOnClickListener(v -> new FindConnection(this).start());
        // A first search runs at start-up without a press.
        new FindConnection(this).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Until this has run, showLayout(0) skips hiding the spinner because menu is still null.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    private void connect(PcConnection pcConnection) {
        // Cleared before the new connection starts, so its errors are shown even after an earlier
        // connection ended on purpose.
        disconnected = false;
        socketConnection = new SocketConnection(pcConnection, this);
        try {
            // A failing init shows could_not_connect with the exception's message; this method
            // itself never changes the visible section.
            socketConnection.init();
        } catch (IOException e) {
            dialogHandler.showAlertDialog(this, R.string.connection_error, getString(R.string.could_not_connect, e.getMessage()),
                    R.string.ok, 0, (dialog, which) -> dialog.dismiss(), null);
        }
    }

    SocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public void onBackPressed() {
        // Back walks the sections: 4 goes to 3 unless the folder chooser used the press to go up,
        // 3 returns to the explorer and its storage spinner, 1 first lets the explorer go up and
        // only when it declines asks the PC to disconnect and shows the list, and 0 falls through
        // to the default back action.
        switch (layout) {
            case 4:
                if (!fileExplorer.sendFileClass.chooseDirectoryClass.onBackPressed()) showLayout(3);
                break;
            case 3:
                showLayout(1);
                fileExplorer.showStorageSpinner();
                break;
            case 1:
                if (!fileExplorer.onBackPressed()) {
                    // Set before the request, so the socket closing that follows is not shown by
                    // connectionError; a failed request is only printed and the list is shown
                    // anyway.
                    disconnected = true;
                    try {
                        socketConnection.requestDisconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    showLayout(0);
                }
                break;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public void disconnectFromServer() {
        // The flag is set before closing so the resulting socket error stays silent.
        disconnected = true;
        socketConnection.close();
        showLayout(0);
    }

    @Override
    public void connectionError() {
        // Returns without a dialog when the close was asked for; otherwise the error dialog is
        // posted and the list shown, whichever thread reported it.
        if (disconnected) return;
        dialogHandler.showAlertDialog(this, R.string.error, R.string.connection_error, R.string.ok, 0,
                (dialog, which) -> dialog.dismiss(), null);
        showLayout(0);
    }

    @Override
    public void onSearchStart() {
        runOnUiThread(() -> {
            searchButton.setEnabled(false);
            // Posted like the adds from the same thread, so this reset runs before the search's
            // first add.
            pcList = new ArrayList<>();
        });
    }

    @Override
    public void onSearchEnd() {
        runOnUiThread(() -> searchButton.setEnabled(true));
    }

    @Override
    public void newConnection(PcConnection pcConnection) {
        runOnUiThread(() -> {
            pcList.add(pcConnection);
            // The whole list is set again after each add; duplicates are filtered by the search
            // thread before newConnection is called.
            pcListAdapter.set(pcList);
            pcListAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void showLayout(int layout) {
        runOnUiThread(() -> {
            // The explorer is built once per connection, on the side the last one showed.
            if (layout == 1 && (fileExplorer == null || fileExplorer.outConInterface != socketConnection)) {
                Storage storage = fileExplorer != null && fileExplorer.getExplorerStatement() == FileExplorer.PC_EXPLORER_STATEMENT
                        ? Storage.REMOTE_DEVICE : Storage.DEVICE;
                fileExplorer = new MyFileExplorer(this, menu, socketConnection, storage);
                // The connection gets the explorer to deliver data to; the outConInterface check
                // above is what notices that a new connection needs a new explorer.
                socketConnection.setFileExplorer(fileExplorer);
            }
            // Only the list section hides the storage spinner.
            if (layout == 0 && menu != null) menu.findItem(R.id.storageSpinner).setVisible(false);
            // Updated inside the posted block, so onBackPressed and notifyNewData see the new
            // section only once the views are switched.
            this.layout = layout;
            ViewGroup layouts = findViewById(R.id.layouts);
            for (int i = 0; i < layouts.getChildCount(); i++) {
                View section = layouts.getChildAt(i);
                // Each child's tag is compared with the number as a string: for layout 3 the child
                // tagged "3" becomes VISIBLE and every other child, untagged ones included,
                // becomes GONE.
                section.setVisibility(String.valueOf(layout).equals(section.getTag()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void notifyNewData() {
        // While the choose-folder section 4 is shown, new listing data goes to its folder chooser;
        // otherwise it goes to the explorer.
        runOnUiThread(() -> (layout == 4 ? fileExplorer.sendFileClass.chooseDirectoryClass : fileExplorer).notifyNewData());
    }

    @Override
    public void notifyDataSetChanged() {
        runOnUiThread(() -> fileExplorer.notifyDataSetChanged());
    }

    @Override
    public void keepScreenOn() {
        // The window flag is changed only on the UI thread; removeKeepScreenOn clears the same
        // flag.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Override
    public void removeKeepScreenOn() {
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Override
    public void filesTransferInitialize(int numbers, long size) {
        // Transfer progress calls are forwarded to the explorer's send screen on the UI thread;
        // they use fileExplorer, which exists once section 1 has been shown.
        runOnUiThread(() -> fileExplorer.sendFileClass.filesTransferInitialize(numbers, size));
    }

    @Override
    public void fileSendComplete(long bytes) {
        runOnUiThread(() -> fileExplorer.sendFileClass.fileSendComplete(bytes));
    }

    @Override
    public void notifyAllFilesHasBeenSent(boolean success) {
        runOnUiThread(() -> fileExplorer.sendFileClass.notifyAllFilesHasBeenSent(success));
    }

    @Override
    public void showInterstitialAd() {
        // A new ad object is built and shown for each call.
        runOnUiThread(() -> new InterstitialAd(this).show());
    }

    @Override
    public void startService(int mode) {
        // The mode is stored on the connection before the transfer thread starts, so the runnable
        // sees it from its first step.
        socketConnection.setTransferMode(mode);
        new Thread(new SendFilesService(this)).start();
    }

    @Override
    public void closeSendingFileDialog() {
        runOnUiThread(() -> fileExplorer.sendFileClass.closeSendingDialog());
    }

    /**
     * Shows the dialogs on the main thread: message 1 shows the progress dialog and 2 dismisses it,
     * 3 shows the alert dialog and 4 dismisses it.
     */
    private static class DialogHandler extends MyHandler {
        /**
         * Latest progress dialog, dismissed by message 2; null until message 1 has run.
         */
        private ProgressDialog progressDialog;
        private AlertDialog alertDialog;

        DialogHandler() {
            // Bound to the main looper so handleMessage builds dialogs on the UI thread whatever
            // thread called a show method.
            super(Looper.getMainLooper());
        }

        @Override
        void showProgressDialog(Context context, int titleID, int messageID, boolean cancelable, boolean indeterminate, DialogInterface.OnClickListener cancelListener) {
            // Strings are resolved now on the caller's thread and kept in inherited fields; only
            // the dialog itself is built in handleMessage.
            this.context = context;
            title = context.getString(titleID);
            message = context.getString(messageID);
            this.cancelable = cancelable;
            this.indeterminate = indeterminate;
            this.cancelListener = cancelListener;
            sendEmptyMessage(1);
        }

        @Override
        void showAlertDialog(Context context, int titleID, int messageID, int button1ID, int button2ID, DialogInterface.OnClickListener button1Listener, DialogInterface.OnClickListener button2Listener) {
            // Both shorter overloads end in the ten-argument one, passing 0 for the third button
            // and null for its listener and the dismiss listener.
            showAlertDialog(context, titleID, context.getString(messageID), button1ID, button2ID, button1Listener, button2Listener);
        }

        @Override
        void showAlertDialog(Context context, int titleID, String message, int button1ID, int button2ID, DialogInterface.OnClickListener button1Listener, DialogInterface.OnClickListener button2Listener) {
            showAlertDialog(context, titleID, message, button1ID, button2ID, 0, button1Listener, button2Listener, null, null);
        }

        @Override
        void showAlertDialog(Context context, int titleID, String message, int button1ID, int button2ID, int button3ID, DialogInterface.OnClickListener button1Listener, DialogInterface.OnClickListener button2Listener, DialogInterface.OnClickListener button3Listener, DialogInterface.OnDismissListener dismissListener) {
            this.context = context;
            title = context.getString(titleID);
            this.message = message;
            button1T = buttonText(button1ID);
            button2T = buttonText(button2ID);
            button3T = buttonText(button3ID);
            listener1T = button1Listener;
            listener2T = button2Listener;
            listener3T = button3Listener;
            this.dismissListener = dismissListener;
            sendEmptyMessage(3);
        }

        /**
         * A button id of 0 gives no text, and a button with no text is not shown.
         */
        private String buttonText(int id) {
            return id == 0 ? null : context.getString(id);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.setIndeterminate(indeterminate);
                    // The negative Cancel button is added only when a listener is given;
                    // cancelable alone then decides whether the dialog can be dismissed.
                    if (cancelListener != null)
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), cancelListener);
                    progressDialog.show();
                    break;
                case 2:
                    if (progressDialog != null) progressDialog.dismiss();
                    break;
                case 3:
                    // The built dialog is kept so that message 4 can dismiss it.
                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button1T, listener1T)
                            .setNegativeButton(button2T, listener2T)
                            .setNeutralButton(button3T, listener3T)
                            .setOnDismissListener(dismissListener)
                            .show();
                    break;
                case 4:
                    if (alertDialog != null) alertDialog.dismiss();
                    break;
            }
        }
    }
}
