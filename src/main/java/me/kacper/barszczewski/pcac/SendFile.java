package me.kacper.barszczewski.pcac;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This is class which show send file screen and the transfer progress dialog.
 */
class SendFile {
    /**
     * Choose directory panel
     */
    ChooseDirectory chooseDirectoryClass;
    /**
     * Activity interface
     */
    private UIInterface uiInterface;
    /**
     * Button for send files
     */
    private Button sendB;
    /**
     * ListView which contains files required to send
     */
    private ListView fileListV;
    /**
     * Button for open ChooseDirectoryLayout
     */
    private Button changePathB;
    /**
     * EditText which contains path for save
     */
    private EditText pathEditText;
    /**
     * Path where files are saved when 'send_button' is pressed
     */
    private String saveFileHere;
    /**
     * FileExplorer from activity
     */
    private MyFileExplorer myFileExplorer;
    /**
     * ArrayAdapter for fileListV
     */
    private ArrayAdapter<MyFile> listVAdapter;
    /**
     * Dialog which show progress in transferring files
     */
    private Dialog sendingDialog;
    /**
     * This textView is from sending dialog {@link #sendingDialog} which contains {@link #filesSent} number
     */
    private TextView filesTransferred;
    /**
     * ProgressBar from {@link #sendingDialog} which contains sending files progress
     */
    private ProgressBar progressBar;
    /**
     * Number of files transferred
     */
    private int filesSent;
    /**
     * TextView which shows the number of all files to transfer
     */
    private TextView allFiles;

    private long bytesSent;

    /**
     * Activity context
     */
    private Context context;

    /**
     * Dialog handler class
     */
    private MyHandler dialogHandler;

    /**
     * Construct send file screen
     *
     * @param myFileExplorer FileExplorer class
     * @param uiInterface    Activity interface
     * @param list           List of sending files
     */
    SendFile(MyFileExplorer myFileExplorer, MainActivity uiInterface,
             SocketInterface si, List<MyFile> list, int transferMode) {
        this.uiInterface = uiInterface;
        this.myFileExplorer = myFileExplorer;
        this.context = uiInterface;
        this.dialogHandler = uiInterface.dialogHandler;

        sendB = uiInterface.findViewById(R.id.send_button);
        changePathB = uiInterface.findViewById(R.id.changePathButton);
        fileListV = uiInterface.findViewById(R.id.filesListView);
        pathEditText = uiInterface.findViewById(R.id.pathEditText);

        listVAdapter = new ArrayAdapter<>(uiInterface,
                R.layout.row, list);

        fileListV.setAdapter(listVAdapter);
        fileListV.setLongClickable(true);

        // Android mode here means the save path is on the PC, so the explorer for choosing a
        // directory works in PC mode; every other mode saves on the device and uses Android mode.
        int explorerStatement;
        if (transferMode == FileExplorer.ANDROID_EXPLORER_STATEMENT){
            saveFileHere = getDefaultPathForPc();
            explorerStatement = FileExplorer.PC_EXPLORER_STATEMENT;
        }else {
            saveFileHere = Environment.getExternalStorageDirectory().getPath();
            explorerStatement = FileExplorer.ANDROID_EXPLORER_STATEMENT;
        }
        pathEditText.setText(saveFileHere);

        fileListV.setOnItemLongClickListener((parent, view, position, id) -> {

            // The item is unmarked in the explorer before it is removed here, because afterwards
            // list.get(position) would point at the next element.
            myFileExplorer.setItemNotSelected(list.get(position));
            listVAdapter.remove(list.get(position));
            listVAdapter.notifyDataSetChanged();

            // The adapter wraps the same list object, so removing through the adapter also empties
            // list; once nothing is left to send the screen is left.
            if (list.isEmpty()) {
                uiInterface.onBackPressed();
            }
            return true;
        });

        fileListV.setOnItemClickListener((parent, view, position, id) -> Toast.makeText(context,
                    context.getString(R.string.hold_click_to_remove), Toast.LENGTH_SHORT).show());

        sendB.setOnClickListener(v -> {
            if (getSavePath() == null) {
                dialogHandler.showAlertDialog(uiInterface, R.string.sending_error_title,
                        R.string.could_not_save_in_path_no_arg, R.string.ok, 0, (dialog, which) -> dialog.dismiss(),
                        null);
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sendingDialog = new AlertDialog.Builder(uiInterface)
                            .setView(R.layout.transfer_file_dialog)
                            .setTitle(R.string.transferring_files)
                            .setCancelable(false)
                            .create();
                    // Showing and then hiding the freshly built dialog forces its content view to
                    // be inflated, so the findViewById calls below return the transfer views
                    // instead of null; the dialog only becomes visible once
                    // filesTransferInitialize calls show().
                    sendingDialog.show();
                    sendingDialog.hide();

                } else {
                    sendingDialog = new Dialog(uiInterface);
                    sendingDialog.setCancelable(false);
                    sendingDialog.setTitle(R.string.transferring_files);
                    sendingDialog.setContentView(R.layout.transfer_file_dialog);
                }

                Button button = sendingDialog.findViewById(R.id.cancelButton);
                allFiles = sendingDialog.findViewById(R.id.allFiles);
                filesTransferred = sendingDialog.findViewById(R.id.filesTransferred);
                progressBar = sendingDialog.findViewById(R.id.transferProgressBar);

                // Cancelling closes the transfer on the socket before dismissing, so the running
                // transfer loop sees the stop flag rather than only the dialog going away.
                button.setOnClickListener(v1 -> {
                    si.closeFileTransfer();
                    sendingDialog.dismiss();
                });

                // In PC mode the listed device files are pushed to the PC; otherwise the listed PC
                // files are requested and saved into saveFileHere on the device.
                if (explorerStatement == FileExplorer.PC_EXPLORER_STATEMENT) {
                    try {
                        si.sendFiles(list, saveFileHere);
                    } catch (IOException e) {
                        dialogHandler.showAlertDialog(uiInterface, R.string.sending_error_title,
                                context.getString(R.string.sending_error_msg_DTPC) + e.getMessage(), R.string.ok, 0,
                                (dialog, which) -> dialog.dismiss(), null);
                        // The transfer is closed after a failed start so the socket does not stay
                        // in transfer state with no dialog to cancel it.
                        si.closeFileTransfer();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        si.requestFilesFromServer(list, saveFileHere);
                    } catch (IOException e) {
                        dialogHandler.showAlertDialog(uiInterface, R.string.sending_error_title,
                                context.getString(R.string.sending_error_msg_DTPC) + e.getMessage(), R.string.ok, 0,
                                (dialog, which) -> dialog.dismiss(), null);
                        si.closeFileTransfer();
                        e.printStackTrace();
                    }
                }
            }
        });


        changePathB.setOnClickListener(v ->  {
            this.uiInterface.showLayout(4);
            // A new directory chooser is built on every press and shares the explorer mode of this
            // screen.
            chooseDirectoryClass = new ChooseDirectory(uiInterface, si, explorerStatement);
        });

    }

    /**
     * Show layout
     *
     * @param layout Layout ID
     */
    private void showLayout(int layout) {
        uiInterface.showLayout(layout);
    }

    /**
     * This method save path where files should been save.
     * Warning: Set path, know that this path is correct and is not null<br>
     * If you want to set default path, please use {@link #getDefaultPathForPc()}
     *
     * @param savePath Path where files are save
     */
    private void setSavePath(String savePath) {
        saveFileHere = savePath;
        pathEditText.setText(saveFileHere);
    }

    /**
     * Get path where files should been save, can return null when not set
     *
     * @return Where files been save, can return null
     */
    private String getSavePath() {
        return saveFileHere;
    }

    /**
     * Return default path for PC
     * This is recommend path
     *
     * @return default path to PC
     */
    private String getDefaultPathForPc() {
        return myFileExplorer.getDefaultPathForPc();
    }


    /**
     * Should call when one file has been completely transferred
     */
    void fileSendComplete(long bytes) {
        // Called once per finished file; the progress bar max is the file count, so each call
        // advances it by one file, not by bytes.
        filesTransferred.setText(String.valueOf(++filesSent));
        progressBar.incrementProgressBy(1);
    }

    /**
     * Initialize transferring files.
     * After this initialize, show dialogue whit progress of transferring files.<br>
     * Shows an interstitial ad when the transfer size is above 75.
     *
     * @param files Count of files which should been sent
     */
    void filesTransferInitialize(int files, long megabytes) {
        // The counters are reset here so a second transfer on the same dialog starts again from 0
        // of the new total.
        progressBar.setMax(files);
        progressBar.setProgress(0);
        filesTransferred.setText(String.valueOf(0));
        filesSent = 0;
        allFiles.setText("/" + files);
        sendingDialog.show();

        pm("Files transfer initialize");
        pm("MB: " + megabytes);

        // The size is in whole megabytes, as passed from the receiving side, so the ad appears only
        // for transfers of 76 MB or more.
        if (megabytes > 75){
            uiInterface.showInterstitialAd();
            pm("Ad showed");
        }

    }

    /**
     * The completion message is shown only when success is true; on failure the dialog is just
     * closed.
     */
    void notifyAllFilesHasBeenSent(boolean success) {
        sendingDialog.dismiss();

        if (success){
            dialogHandler.showAlertDialog(context, R.string.sending_complete_title,
                    R.string.sending_complete_msg, R.string.ok, 0, (dialog, which) -> dialog.dismiss(),
                    null);
        }
    }

    void closeSendingDialog() {
        sendingDialog.dismiss();
    }

    /**
     * Unlike closeSendingDialog, this one tolerates being called before any send has created the
     * dialog.
     */
    void dismissTransferDialog(){
        if (sendingDialog != null) {
            sendingDialog.dismiss();
        }
    }

    /**
     * Show message in console
     * @param s String
     */
    private void pm(String s){
        System.out.println(SendFile.class.getName() + " >>> " + s);
    }

    /**
     * Choose panel
     * <p>
     * It is used to display the windows where you choose directory
     */
    class ChooseDirectory extends FileExplorer {
        /**
         * Button for choose this directory
         */
        private Button chooseThisDirectoryB;

        private ImageButton createDirectoryB;
        /**
         * Directory ListView
         */
        private ListView directoryListView;

        int explorerStatement;

        /**
         * Construct new Choose directory panel
         *
         * @param uiInterface      {@link android.app.Activity} which use
         * @param explorerStatement {@link FileExplorer} mode
         */
        ChooseDirectory(MainActivity uiInterface, SocketInterface socketInterface,
                        int explorerStatement) {

            this.outConInterface = socketInterface;

            chooseThisDirectoryB = uiInterface.findViewById(R.id.chooseThisPathButton);
            createDirectoryB = uiInterface.findViewById(R.id.createNewFolder);
            directoryListView = uiInterface.findViewById(R.id.chooseDirectoryListView);
            this.explorerStatement = explorerStatement;

            fileListAdapter = new ArrayStorageAdapter(uiInterface);
            directoryListView.setAdapter(fileListAdapter);


            // Device mode starts browsing at the current save path and cannot go above the parent
            // of external storage; PC mode asks the PC for the folder listing ("GF"), or shows the
            // PC roots when no path is set.
            if (explorerStatement == ANDROID_EXPLORER_STATEMENT){
                setDeviceMaxBack(Environment.getExternalStorageDirectory().getParent());
                setFolder(getSavePath());
            }else {
                if (getSavePath() == null) {
                    showPcMainRoots();
                } else {
                    try {
                        outConInterface.send("GF", getSavePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            chooseThisDirectoryB.setOnClickListener(v -> {
                String path = getPath();
                // An empty or null path means nothing is selected (for example the PC root list),
                // and it cannot be used as a target.
                if (path != null && path.length() >= 1) {
                    getSendFile().setSavePath(getPath());
                    getSendFile().showLayout(3);
                } else {
                    getSendFile().dialogHandler.showAlertDialog(uiInterface, R.string.error,
                            R.string.incorrect_path, R.string.ok, 0, (dialog, which) -> dialog.dismiss(),
                            null);
                }
            });

            createDirectoryB.setOnClickListener(v -> {
                if (getPath() == null || getPath().length() < 1) {
                    getSendFile().dialogHandler.showAlertDialog(uiInterface, R.string.error,
                            R.string.incorrect_path, R.string.ok, 0, (dialog, which) -> dialog.dismiss(),
                            null);
                } else {
                    Dialog dialog;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog = new AlertDialog.Builder(uiInterface)
                                .setView(R.layout.create_directory_dialog)
                                .setTitle(R.string.create_new_directory)
                                .setCancelable(false)
                                .create();
                        dialog.show();
                    } else {
                        dialog = new Dialog(uiInterface);
                        dialog.setTitle(R.string.create_new_directory);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.create_directory_dialog);
                        dialog.show();
                    }

                    Button okB = dialog.findViewById(R.id.ok_button);
                    Button cancelB = dialog.findViewById(R.id.cancel_button);
                    EditText dirNameET = dialog.findViewById(R.id.directory_name_editText);

                    cancelB.setOnClickListener(v1 ->  dialog.dismiss());

                    okB.setOnClickListener(v1 -> {
                        // An empty name just closes the dialog and creates nothing.
                        if (dirNameET.getText().length() < 1)
                            dialog.dismiss();
                        else {
                            String path = getPath() + "/" + dirNameET.getText();
                            pm(path);
                            if (explorerStatement == ANDROID_EXPLORER_STATEMENT) {
                                File newFile = new File(path);
                                // mkdirs also returns false when the folder already exists, which
                                // shows the error, but the explorer still opens that path.
                                if (!newFile.mkdirs()) {
                                    getSendFile().dialogHandler.showAlertDialog(uiInterface, R.string.error,
                                            R.string.directory_create_failed, R.string.ok, 0,
                                            (dialog1, which) -> dialog1.dismiss(), null);
                                }
                                setFolder(path);
                            } else {
                                try {
                                    // On the PC the folder is made remotely, then its listing is
                                    // requested so the view moves into it.
                                    outConInterface.send("MKDIR", path);
                                    outConInterface.send("GF", path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                }
            });

            directoryListView.setOnItemClickListener((parent, view, position, id) -> {

                File item = fileListAdapter.getItem(position);

                if (getExplorerStatement() == ANDROID_EXPLORER_STATEMENT) {
                    if (item.exists()) {
                        setFolder(item.getPath());
                    } else {
                        onBackPressed();
                    }
                } else {
                    if (item.isDirectory()){
                        try {
                            String send = item.toString();

                            // A root item whose text is "//" is sent as "/" so the PC gets a
                            // single-slash root path.
                            outConInterface.send("GF",
                                    send.equals("//") ? "/" : send);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (item.getName().equals(getSendFile().context.getString(R.string.go_back_file))){
                        ChooseDirectory.this.onBackPressed();
                    }
                }
                // Any list click resets the back-button helper, so a back press afterwards counts
                // from zero again.
                backButtonHelper = 0;
            });

        }

        @Override
        int getExplorerStatement() {
            return explorerStatement;
        }

        @Override
        void showPcMainRoots() {
            // Showing the PC roots forces PC mode and clears the path, which makes "choose this
            // directory" reject the selection until a folder is opened.
            explorerStatement = PC_EXPLORER_STATEMENT;
            super.showPcRoots();
            setPath(null);
        }

        @Override
        Context getContext() {
            return SendFile.this.context;
        }

        /**
         * Get self sendFile
         *
         * @return Class SendFile
         */
        private SendFile getSendFile() {
            return SendFile.this;
        }

    }

}
