/*
 * Runs one file transfer over the activity's socket connection, then reports the outcome and wakes
 * the connection thread. run picks the direction from the connection's transfer mode: readFromPc
 * receives a counted batch after checking free space and write access, while sendFromDeviceToPc
 * walks the chosen files and writeFile recurses into directories. Both directions check the
 * connection's shouldTransferFiles flag after each file, so a cancel stops the loop, and FILE_R is
 * sent after each file while progress is passed to the activity.
 */
package me.kacper.barszczewski.pcac;

import java.io.File;
import java.io.IOException;

public class SendFilesService implements Runnable{

    /**
     * Only PC_TO_DEVICE is compared in run; any other mode value is handled as sending from the
     * device.
     */
    public static final int PC_TO_DEVICE = 1;
    public static final int DEVICE_TO_PC = 2;

    private MainActivity mainActivity;
    private SocketConnection sCon;
    private OutConnection out;
    private InConnection in;

    public SendFilesService(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {

        sCon = mainActivity.getSocketConnection();
        out = sCon.outC;
        in = sCon.inC;

        int transferMode = sCon.getTransferMode();

        // ok stays false only when reading from the PC throws; the sending path reports true once
        // sendFromDeviceToPc returns, even if it stopped early on an error.
        boolean ok = false;

        if (transferMode == PC_TO_DEVICE){
            try {
                readFromPc();
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            sendFromDeviceToPc();
            ok = true;
        }

        // The end request goes out before the connection thread is woken.
        try {
            sCon.connection.sendEndTransferRequest(ok);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // notify must be called while holding the monitor of connectionThread, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (sCon.connectionThread){
            sCon.connectionThread.notify();
            pm("Notify connectionThread");
        }

        pm("Exit?");
    }

    private void readFromPc() throws Exception {
        File file = new File(sCon.tempPath);

        // The PC sends the file count first, then the total size in bytes, each as a text message;
        // trim removes whitespace around the number before parsing.
        int files = Integer.parseInt(new String(in.readM()).trim());
        long bytes = Long.parseLong(new String(in.readM()).trim());

        // The double result is truncated, so 80,000,000 bytes gives 76 MB.
        long mb = (long) (bytes / Math.pow(1024, 2));

        mainActivity.filesTransferInitialize(files, mb);

        mainActivity.dialogHandler.dismissProgressDialog();

        // Each failed check sends its own error word to the PC, shows an alert and throws, so run
        // reports failure.
        if (file.getFreeSpace() < bytes){
            // With 1,500,000 bytes needed and 1,000,000 free, this shows 0 MB available and the
            // line below gives 1 MB missing.
            long availableSpace = file.getFreeSpace() / (1024 * 1024);
            // The missing part is rounded up, so a shortfall under 1 MB does not show as 0.
            long missingSpace = (bytes - file.getFreeSpace() + 1024 * 1024 - 1) / (1024 * 1024);
            out.writeS("SPACE_ERROR");
            mainActivity.dialogHandler.showAlertDialog(mainActivity, R.string.transfer_error,
                    mainActivity.getString(R.string.not_enough_space, availableSpace, missingSpace),
                    R.string.ok, 0, (dialog, which) -> {
                        dialog.dismiss();
                    }, null);
            throw new Exception("Space error");
        }

        if (!file.canWrite()){
            out.writeS("WRITE_ERROR");
            mainActivity.dialogHandler.showAlertDialog(mainActivity, R.string.transfer_error,
                    mainActivity.getString(R.string.could_not_save_in_path, file), R.string.ok, 0, (dialog, which) ->  {
                        dialog.dismiss();
                    }, null);
            throw new Exception("Write error");
        }

        out.writeS("FILE_GOOD");

        int i = 0;
        // i is declared outside the loop so the log after it shows where the loop stopped.
        for (; i < files; i++) {
            long bytesReceived = in.readFile(file);
            // Cancellation is checked after the file is read, so that file is not confirmed or
            // counted.
            if (!sCon.connection.shouldTransferFiles){
                sCon.connection.sentCloseTransferInformation();
                break;
            }
            out.writeS("FILE_R");
            // Any answer other than FILE_N ends the batch.
            if (in.readS().trim().equals("FILE_N")){
                pm("FILE N: " + i);
                mainActivity.fileSendComplete(bytesReceived);
            }else {
                pm("Files error");
                break;
            }
        }
        pm(i + "/" + files + " transfer file completed in: '" + file + "'");

    }

    private void sendFromDeviceToPc() {
        // An IOException disconnects and ends the loop; a false result shows an alert (whose
        // button disconnects) unless the transfer was cancelled, and the loop continues.
        for (MyFile myFile : sCon.tempFile) {
            try {
                if (sCon.connection.shouldTransferFiles) {
                    if (!writeFile(myFile))
                    {
                        if (sCon.connection.shouldTransferFiles) {
                            mainActivity.dialogHandler.showAlertDialog(mainActivity,
                                    R.string.error, R.string.transfer_error,
                                    R.string.ok, 0, (dialogInterface, i) -> {
                                        sCon.connectionInterface.disconnectFromServer();
                                        dialogInterface.dismiss();
                                    }, null);
                        }
                    }
                } else {
                    pm("Should sent file to pc error: break");
                    break;
                }
            } catch (IOException e) {
                errorFileWriting("Sending file error: "+e.getMessage());
                sCon.connectionInterface.disconnectFromServer();
                break;
            }
        }
    }

    /**
     * Write to out file which can be directory. This method is recursive.
     * If file is directory, it fetch list of all file which is in it, and repeat this operation, unless it is directory.
     * If file is not directory it is transferred to the PC.
     *
     * @param writeFile writeFile which should sent to PC
     * @return true if file is successfully sent, false when the transfer was closed
     * @throws IOException When an error occurs with transferring
     */
    boolean writeFile(MyFile writeFile) throws IOException {
        // A cancel seen before a file starts returns true, so the caller shows no alert and its
        // own flag check then breaks.
        if (!sCon.connection.shouldTransferFiles)
            return true;

        if (!writeFile.isDirectory()) {
            // A failed write sends FILE_ERROR, but the file is still followed by FILE_R and
            // counted unless the transfer was cancelled.
            if (!out.writeFile(writeFile)) {
                out.writeS("FILE_ERROR");
                pm("Sending 'FILE_ERROR' from writeFiles");
            }

            if (!sCon.connection.shouldTransferFiles){
                sCon.connection.sentCloseTransferInformation();
                return false;
            }else {
                out.writeS("FILE_R");
                mainActivity.fileSendComplete(writeFile.length());
            }

            out.flush();

        } else {
            for (MyFile myFile : writeFile.listMyFiles()) {

                // Each child's abstract path is the parent's abstract path followed directly by
                // the parent's name.
                myFile.setAbstrPath(writeFile.getAbstrPath() + writeFile.getName());

                // A false from any child stops the walk and is passed up.
                if (!writeFile(myFile)) {
                    pm("Error and return: "+ myFile);
                    return false;
                }
            }
        }
        return true;
    }

    protected void errorFileWriting(String msg) {
        // The progress dialog is closed first so the error alert is not left behind it.
        mainActivity.closeSendingFileDialog();
        mainActivity.dialogHandler.showAlertDialog(mainActivity, R.string.error, msg, R.string.ok,
                0, (dialog, which) -> dialog.dismiss(), null);
    }

    /**
     * Show message in console
     * @param s String
     */
    private void pm(String s){
        System.out.println(SendFilesService.class.getName() + " >>> " + s);
    }

}
