/*
 * Drives the file browser screen. The constructor wires up the list, the selection toggle, the
 * send button and a storage spinner in the main menu. Every tap is then routed by two modes: open
 * versus select, and Android folders versus PC roots. Those modes and the selected-file list are
 * static, so every instance shares them, and SendFile receives that same list object when sending
 * starts. Android storages are found once, by probing known paths and the /storage folder; the
 * spinner's last entry switches to the PC side, whose folders are requested by sending "GF" over
 * the socket interface.
 */
package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class MyFileExplorer extends FileExplorer {
    /**
     * Static, so every explorer instance shares the mode: FILE_EXPLORER_STATEMENT means a tap
     * opens the item, SELECTING_FILE_STATEMENT means a tap toggles selection.
     */
    private static int toggleButtonStatement = FILE_EXPLORER_STATEMENT; //Statement for multiChoiceMode
    /**
     * Static and shared; SendFile is handed this very list, so the selections made here are what
     * it receives.
     */
    private static List<MyFile> selectedFiles = new ArrayList<>();  //List of selected files
    /**
     * Static like the toggle mode, and set only by the spinner's Android handler and by
     * showPcMainRoots.
     */
    private static int explorerStatement = ANDROID_EXPLORER_STATEMENT; //Showing PC roots or Android folders
    private String storagePath;                                     //Android storage location
    private Menu mainMenu;                                          //Main menu of this Activity
    SendFile sendFileClass;
    private Spinner storageSpinner;
    /**
     * Kept for callers through its getter and setter; this class never reads it itself.
     */
    private String defaultPathForPc = null;                         //Default path for PC folder
    private UIInterface uiInterface;                                //Interface that controls GUI
    private ListView fileListView;                                  //File chooser view
    private ToggleButton toggleSelectFilesButton;                   //Button for toggling multiChoiceMode
    private Button sendFileButton;
    private Context context;                                        //Context of the UI
    private ArrayAdapter<String> storageAdapter;                    // Spinner adapter for storage


    //Initialization
    MyFileExplorer(MainActivity uiInterface, Menu mainMenu, SocketInterface outConInterface, Storage storage) {
        super();
        this.mainMenu = mainMenu;
        this.uiInterface = uiInterface;
        this.outConInterface = outConInterface;
        context = uiInterface;

        //Initializing views
        fileListView = uiInterface.findViewById(R.id.view);
        toggleSelectFilesButton = uiInterface.findViewById(R.id.toggleSelectionFiles);
        sendFileButton = uiInterface.findViewById(R.id.sendFileButton);
        //Setting listeners and fileAdapter
        fileListAdapter = new ArrayStorageAdapter(uiInterface);
        storageAdapter = new ArrayAdapter<>(uiInterface, R.layout.row);
        fileListView.setAdapter(fileListAdapter);
        fileListView.setLongClickable(true);

        // Must run before showExplorerMenuItems attaches the adapter, so the spinner starts out
        // holding every storage found plus the PC entry.
        addStorageToAdapter(storageAdapter);

        // A long press selects in either mode; returning true consumes the press, so the
        // short-click listener doesn't also open the item.
        fileListView.setOnItemLongClickListener((parent, view, position, id) -> {
            final MyFile file = fileListAdapter.getItem(position);
            selectFile(file, view);
            return true;
        });
        fileListView.setOnItemClickListener((parent, view, position, id) -> {
            final MyFile file = fileListAdapter.getItem(position);
            if (getToggleButtonStatement() == FILE_EXPLORER_STATEMENT) {
                if (getExplorerStatement() == ANDROID_EXPLORER_STATEMENT) {
                    // An Android item that doesn't exist on disk is handled as a step back rather
                    // than opened.
                    if (file.exists()) {
                        setFolder(file.getPath());
                    } else {
                        onBackPressed();
                    }
                } else {
                    if (file.isDirectory()) {
                        try {
                            String dir = file.toString();
                            // A directory whose toString is empty is requested as "/", so the PC
                            // is asked for its top level.
                            outConInterface.send("GF", (dir.length() == 0) ? "/" : dir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (file.getName().equals(context.getString(R.string.go_back_file))) {
                        onBackPressed();
                    }
                }
                // Any tap in open mode resets the back-press counter kept by the base class.
                backButtonHelper = 0;
            } else {
                selectFile(file, view);
            }
        });

        //Setting up listeners
        toggleSelectFilesButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Writes the static field, so the mode change applies to every explorer instance.
            if (isChecked) toggleButtonStatement = SELECTING_FILE_STATEMENT;
            else toggleButtonStatement = FILE_EXPLORER_STATEMENT;
        });
        sendFileButton.setOnClickListener((view) -> {
            // Sending starts only with at least one selected file; otherwise a short toast
            // explains why nothing happened.
            if(selectedFiles.size()>0) {
                this.uiInterface.showLayout(3);
                // The mode passed here matches the button label the spinner set: Android mode
                // shows send_to_pc, PC mode shows send_to_android.
                sendFileClass = new SendFile(this, uiInterface, outConInterface, selectedFiles, getExplorerStatement());
                hideStorageSpinner();
            }else{
                Toast.makeText(getContext(), getContext().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
            }
        });
        showExplorerMenuItems();
        // Runs after showExplorerMenuItems, because storageSpinner is null until then; selecting
        // the PC entry lets the spinner's listener switch to PC roots.
        if (storage == Storage.REMOTE_DEVICE) {
            final String pc = context.getString(R.string.pc);
            for (int i = 0; i < storageAdapter.getCount(); i++) {
                if (storageAdapter.getItem(i).equalsIgnoreCase(pc)) {
                    storageSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    //Select file to transfer
    void selectFile(MyFile file, View view) {
        // The go-back entry can never be selected.
        if (file.toString().equals(context.getString(R.string.go_back_file))) return;
        // The adapter's selection state, keyed by absolute path, decides whether this tap adds or
        // removes, so the list and the highlight flip together.
        if (fileListAdapter.isSelected(file.getAbsolutePath())) {
            selectedFiles.remove(file);
            fileListAdapter.setViewNotSelected(view, file);
        } else {
            selectedFiles.add(file);
            fileListAdapter.setViewSelected(view, file);
        }
    }

    //Multiple files selection
    void selectFiles(MyFile... files) {
        // Adds each file without a duplicate check and marks its row; one invalidateViews after
        // the loop redraws all rows at once.
        for (MyFile file : files) {
            selectedFiles.add(file);
            fileListAdapter.setViewSelected(file);
        }
        fileListView.invalidateViews();
    }

    //Deselect all files
    void deselectAll() {
        // Rows are unmarked before the clear, since afterwards there would be nothing left to
        // iterate.
        for (MyFile file : selectedFiles) fileListAdapter.setViewNotSelected(file);
        selectedFiles.clear();
        fileListView.invalidateViews();
    }

    //Get toggle button statement
    private static int getToggleButtonStatement() {
        return toggleButtonStatement;
    }

    //Add found storage to Spinner adapter
    private void addStorageToAdapter(ArrayAdapter<String> storageAdapter) {
        // Storage entries are stored without this root and are rebuilt as storagePath plus "/"
        // plus the entry when picked.
        storagePath = "/";

        ArrayList<String> searchDirectories = new ArrayList<>();
        // getenv returns null for an unset variable; such nulls are skipped in the filter loop
        // below.
        searchDirectories.add(System.getenv("EXTERNAL_STORAGE"));
        searchDirectories.add(System.getenv("SECONDARY_STORAGE"));
        searchDirectories.add("/mnt/expand/");
        searchDirectories.add("/mnt/sdcard/");
        searchDirectories.add(String.valueOf(Environment.getExternalStorageDirectory()));
        searchDirectories.add("/sdcard/");

        File storageFolder = new File("/storage/");
        if(storageFolder.exists()) {
            File[] folders = storageFolder.listFiles();
            if(folders != null){
                for (File f : folders) {
                    // Entries named self in /storage are left out.
                    if(!f.getName().equalsIgnoreCase("self")){
                        searchDirectories.add(f.getAbsolutePath());
                    }
                }
            }
        }

        List<String> correctPaths = new ArrayList<>();
        for (String path : searchDirectories) {
            if (path == null) continue;
            File folderFile = new File(path);
            // Keeps only folders that exist and are both readable and writable.
            if (folderFile.exists() && folderFile.canRead() && folderFile.canWrite()) {
                boolean shouldSkip = false;
                for (String correctPath : correctPaths) {
                    // Two folders with equal total space count as one volume, so the first path
                    // found wins; for example, /sdcard/ is dropped if it reports the same total
                    // space as a path already accepted.
                    if (new File(correctPath).getTotalSpace() == folderFile.getTotalSpace()) {
                        shouldSkip = true;
                    }
                }
                if (shouldSkip) continue;
                // Drops the leading slash for display, so /mnt/sdcard/ is shown as mnt/sdcard/.
                correctPaths.add(path.substring(1));
                pm("Added to paths list: " + path);
            }
        }
        for (String path : correctPaths) storageAdapter.add(path);
        // The PC entry always comes last, even when no storage was found.
        storageAdapter.add(context.getString(R.string.pc));

    }

    //Initialize main options menu
    private void showExplorerMenuItems() {
        // The menu must already hold the storageSpinner item with a Spinner action view;
        // storageSpinner is first assigned here.
        MenuItem item = mainMenu.findItem(R.id.storageSpinner);
        item.setVisible(true);
        storageSpinner = (Spinner) item.getActionView();
        storageSpinner.setAdapter(storageAdapter);
        storageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String item = storageAdapter.getItem(position);
                final String pc = context.getString(R.string.pc);
                // Every pick resets the back counter and clears selections, so files chosen on one
                // storage don't carry into another.
                resetBackButtonHelper();
                // Compared case-insensitively with the PC label; any other entry is treated as an
                // Android storage path.
                if (item.equalsIgnoreCase(pc)) {
                    showPcMainRoots();
                } else {
                    setAndroidStatement(item);
                }
                clearSelectedFiles();
            }

            private void setAndroidStatement(String item) {
                explorerStatement = ANDROID_EXPLORER_STATEMENT;
                setFolder(storagePath + "/" + item);
                sendFileButton.setText(R.string.send_to_pc);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                System.out.println("Test");
            }
        });
    }

    //Show PC root folders for picking
    @Override
    void showPcMainRoots() {
        // The mode is set before showPcRoots, so taps on the listed roots go down the PC branch.
        explorerStatement = PC_EXPLORER_STATEMENT;
        showPcRoots();
        sendFileButton.setText(R.string.send_to_android);
        setPath(null);
    }


    //Get context
    @Override
    Context getContext() {
        return context;
    }

    //Clear all selected files and reset selectedFiles hashMap (hashMap in ArrayStorageAdapter)
    private void clearSelectedFiles() {
        selectedFiles.clear();
        // Also resets the adapter's path-keyed selection map, so highlights match the now empty
        // list.
        fileListAdapter.clearHashMap();
    }

    //Notifying data changed to main adapter and ChooseDirectory adapter(if exists)
    void notifyDataSetChanged() {
        fileListAdapter.notifyDataSetChanged();
        // The chooser's adapter is refreshed only when both the SendFile object and its directory
        // chooser exist; either may be null.
        if (sendFileClass != null && sendFileClass.chooseDirectoryClass != null)
            sendFileClass.chooseDirectoryClass.fileListAdapter.notifyDataSetChanged();
    }

    //Hide main options menu(Spinner)
    void hideStorageSpinner() {
        mainMenu.findItem(R.id.storageSpinner).setVisible(false);
    }

    //Set path for pc folder
    void setDefaultPathForPc(String defaultPath) {
        defaultPathForPc = defaultPath;
    }

    //Get path for pc folder
    String getDefaultPathForPc() {
        return defaultPathForPc;
    }

    //Show main options menu(Spinner)
    void showStorageSpinner() {
        mainMenu.findItem(R.id.storageSpinner).setVisible(true);
    }

    //Get explorer statement
    @Override
    int getExplorerStatement() {
        return explorerStatement;
    }

    //Deselect only one file
    void setItemNotSelected(MyFile item) {
        // Only the row highlight is cleared; the file stays in selectedFiles.
        fileListAdapter.setViewNotSelected(item);
        fileListView.invalidateViews();
        pm("Deselecting file: " + item);
    }

}
