/*
 * Checks the choose-folder screen reached from the send screen. With files from the PC the save
 * path starts at the device storage root, an empty name creates nothing, and a new device folder
 * is created, opened and chosen as the path. With device files the PC roots are listed and
 * choosing one is refused with an error. A folder made on the PC's Desktop then becomes the path
 * C:/Desktop/made.
 */
package me.kacper.barszczewski.pcac;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ChooseFolderTest extends AppTest {
    /** Presses the create-folder button and enters the name. */
    private void createFolder(String name) {
        activity.findViewById(R.id.createNewFolder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.directory_name_editText)).setText(name);
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        // The dialog closes even for an empty name; whether a folder was made is checked by the
        // caller.
        assertFalse(dialog.isShowing());
    }

    private String savePath() {
        return ((EditText) activity.findViewById(R.id.pathEditText)).getText().toString();
    }

    @Test
    public void deviceFolderIsCreatedAndChosen() throws Exception {
        write(new File(pc, "Desktop/a.txt"), bytes(1));
        device("in").mkdirs();
        connect();
        storage(true);
        ListView files = list(R.id.view);
        click(files, "Desktop");
        waitFor(() -> names(files).equals(asList("a.txt")));
        longClick(files, "a.txt");
        activity.findViewById(R.id.sendFileButton).performClick();
        // Sending PC files starts with the device storage root as the save path.
        assertEquals(device("").getPath(), savePath());

        activity.findViewById(R.id.changePathButton).performClick();
        assertTrue(shown(4));
        ListView folders = list(R.id.chooseDirectoryListView);
        assertEquals(asList("in"), names(folders));
        createFolder("");
        // The empty name leaves the listing unchanged.
        assertEquals(asList("in"), names(folders));
        click(folders, "in");
        createFolder("new");
        assertTrue(device("in/new").isDirectory());
        // The chooser is now inside the new, empty folder, so only the go-back row is listed.
        assertEquals(asList(activity.getString(R.string.go_back_file)), names(folders));
        activity.findViewById(R.id.chooseThisPathButton).performClick();
        idle();
        assertTrue(shown(3));
        assertEquals(device("in/new").getPath(), savePath());
    }

    @Test
    public void pcFolderIsCreatedAndChosen() throws Exception {
        write(device("a.txt"), bytes(1));
        write(new File(pc, "Desktop/x.txt"), bytes(1));
        connect();
        storage(false);
        longClick(list(R.id.view), "a.txt");
        activity.findViewById(R.id.sendFileButton).performClick();
        activity.findViewById(R.id.changePathButton).performClick();
        ListView folders = list(R.id.chooseDirectoryListView);
        assertEquals(asList("C: (pc)", "Desktop", "Documents"), names(folders));
        activity.findViewById(R.id.chooseThisPathButton).performClick();
        idle();
        // Choosing while the roots list is open shows an error and keeps section 4 on screen.
        assertNotNull(dialog(R.string.error));
        assertTrue(shown(4));

        click(folders, "Desktop");
        waitFor(() -> names(folders).equals(asList("x.txt")));
        createFolder("made");
        waitFor(() -> names(folders).equals(asList(activity.getString(R.string.go_back_file))));
        assertTrue(new File(pc, "Desktop/made").isDirectory());
        activity.findViewById(R.id.chooseThisPathButton).performClick();
        idle();
        assertTrue(shown(3));
        // The path is given with the drive letter and forward slashes, not the temp folder's real
        // path.
        assertEquals("C:/Desktop/made", savePath());
    }
}
