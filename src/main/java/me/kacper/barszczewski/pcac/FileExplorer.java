/*
 * Keeps the current folder path and a list adapter, and moves through either the local device file
 * system or a remote PC listing supplied by outConInterface. Local folders are read directly by
 * setFolder. Remote listings arrive through notifyNewData, which records the path and then passes
 * the files to setFiles; setFiles sorts them, or puts in one go-back placeholder when the listing
 * is empty. onBackPressed moves to the parent folder and counts presses made at the top level in
 * backButtonHelper. Subclasses supply the context, the mode and how the PC roots are shown.
 */
package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract class FileExplorer {

    /**
     * These are compared with getExplorerStatement(); only ANDROID_EXPLORER_STATEMENT is tested
     * here, and any other value takes the PC branch.
     */
    static final int SELECTING_FILE_STATEMENT = 0;
    static final int FILE_EXPLORER_STATEMENT = 1;
    static final int PC_EXPLORER_STATEMENT = 2;
    static final int ANDROID_EXPLORER_STATEMENT = 3;

    ArrayStorageAdapter fileListAdapter;
    SocketInterface outConInterface;
    /**
     * Counts back presses made at the top level; it resets to zero whenever a press really opens
     * another folder.
     */
    int backButtonHelper = 0;
    private String path;
    /**
     * In Android mode, a parent equal to this path (ignoring case) counts as the top and is not
     * opened.
     */
    private String maxDevicePathBack = "/";

    boolean onBackPressed() {

        String tempPath = getPath();
        // path is set to the parent before the mode check so both branches can use it, and
        // tempPath keeps the old value so it can be restored; getParent gives null for "" or "/".
        path = new File(getPath()).getParent();

        System.out.println("TempPath: '" + tempPath + "'");
        System.out.println("Path: '" + path + "'");

        if (getExplorerStatement() == ANDROID_EXPLORER_STATEMENT) {
            //allDisks mode

            if (path == null || path.equalsIgnoreCase(maxDevicePathBack)) {
                // At the limit the folder stays the same, so the previous path is put back.
                backButtonHelper++;
                path = tempPath;
            } else {
                setFolder(path);
                backButtonHelper = 0;
            }

        } else { //Pc explorer mode

            try {

                if (path == null) {
                    showPcMainRoots();
                } else {

                    // The root "/" becomes empty so the request below sends "/" rather than "//".
                    if (path.equals("/"))
                        path = "";

                    // setPath sets the flag when no path existed before, so going back from a
                    // first-level remote folder shows the roots again instead of asking for a
                    // parent listing; showPcMainRootsP clears it.
                    if (isPreviousPathRoot)
                        showPcMainRootsP();
                    else
                        outConInterface.send("GF", path + "/");
                }

                // An empty tempPath means the roots were already showing: the first press gives 1
                // and a toast, the second gives 2 and returns false.
                if (tempPath.length() < 1)
                     backButtonHelper++;
                else
                    backButtonHelper = 0;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true means the explorer handled the press; false lets the caller handle back.
        if (backButtonHelper == 0)
            return true;
        else if (backButtonHelper == 1) {
            Toast.makeText(getContext(), getContext().getString(R.string.press_back_again), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    void resetBackButtonHelper() {
        backButtonHelper = 0;
    }

    /**
     * Disks fill the first rootsDisks.size() slots and document folders fill the rest; for
     * example, 2 disks and 2 doc paths make an array of 4, with the docs at indexes 4 - 2 + i,
     * that is 2 and 3.
     */
    void showPcRoots() {
        //Input data
        List<RootDisk> rootsDisks = outConInterface.getPcRootDisks();
        String[] docPath = outConInterface.getPcDirectoryPath();

        //Build list of files
        MyFile files[] = new MyFile[rootsDisks.size() + docPath.length];
        int n;
        for (n = 0; n < rootsDisks.size(); n++) {
            RootDisk root = rootsDisks.get(n);
            files[n] = new MyFile(root.getLetter());
            // These paths don't exist locally, so MyFile.isDirectory falls back to this flag.
            files[n].setAbstrName(root.getLetter() + " (" + root.getName() + ")");
            files[n].setDirectory(true);
        }

        for (int i = 0; i < docPath.length; i++) {
            MyFile tempDoc = new MyFile(docPath[i], true);

            // Any document path not named Desktop gets the documents label.
            if (tempDoc.getName().equalsIgnoreCase("Desktop")) {
                tempDoc.setAbstrName(getContext().getString(R.string.desktop));
            } else {
                tempDoc.setAbstrName(getContext().getString(R.string.documents));
            }

            files[files.length - docPath.length + i] = tempDoc;
        }

        //Setting up files list
        if (files.length > 0)
            fileListAdapter.set(Arrays.asList(files));

        fileListAdapter.notifyDataSetChanged();
    }

    void setFolder(String path) {

        pm("SETFOLDER: \"" + path + "\"");

        final MyFile folder = new MyFile(path);

        // A plain file, a missing path or a failed listing leaves the path and the list unchanged.
        if (folder.isFile() || !folder.exists()) {
            return;
        }

        final MyFile[] files = folder.listMyFiles();

        if (files == null) return;

        this.path = path;
        setFiles(Arrays.asList(files));
        fileListAdapter.notifyDataSetChanged();
    }

    void setDeviceMaxBack(String path){
        maxDevicePathBack = path;
        pm("Set max device back: " + path);
    }

    abstract void showPcMainRoots();
    abstract Context getContext();
    abstract int getExplorerStatement();

    private void showPcMainRootsP(){
        showPcMainRoots();
        isPreviousPathRoot = false;
    }

    void setPath(String path) {
        pm("Setting path: " + path);
        // Records whether no remote path was set before, that is, whether this listing came
        // straight from the roots view.
        isPreviousPathRoot = this.path == null;
        this.path = path;
    }

    void setFiles(List<MyFile> files){

        // Sorting puts directories first, then names ignoring case; an empty listing becomes a
        // single R.string.go_back_file entry, so the list is never blank.
        if (files.size() > 0) {
            fileListAdapter.set(files);
            fileListAdapter.sort();
            pm("Files: " + files);
        } else
            fileListAdapter
                    .set(Collections.singletonList(new MyFile(getContext().getString(R.string.go_back_file))));
    }

    private boolean isPreviousPathRoot = false;

    /**
     * The path must be set before the files so setPath compares against the old path.
     */
    void notifyNewData(){
        setPath(outConInterface.getFilesPath());
        setFiles(outConInterface.getFiles());
    }

    /**
     * A null path reads as "", which onBackPressed treats as the roots level.
     */
    String getPath() { return this.path == null ? "" : path; }

    static void pm(String s){
        System.out.println(FileExplorer.class.getName() + " >>> " + s);
    }
}
