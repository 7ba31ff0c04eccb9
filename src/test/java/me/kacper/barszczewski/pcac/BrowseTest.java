/*
 * Checks browsing in the explorer. On the device side it opens folders, sees the go-back row of an
 * empty folder, goes up with back, and keeps pressing back until a disconnect reaches the PC. On
 * the PC side it opens the drive and folders, gets an error for a folder deleted after it was
 * listed, and climbs back to the roots. It also checks that MySpinner reports every selection, a
 * repeated one included.
 */
package me.kacper.barszczewski.pcac;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowseTest extends AppTest {
    @Test
    public void deviceFoldersOpenAndBackGoesUpThenDisconnects() throws Exception {
        write(device("a/f.txt"), bytes(1));
        device("a/empty").mkdirs();
        connect();
        storage(false);
        ListView files = list(R.id.view);
        assertEquals(asList("a"), names(files));
        click(files, "a");
        assertEquals(asList("empty", "f.txt"), names(files));
        click(files, "empty");
        // An empty folder lists only the go-back row, and clicking it returns to the parent just
        // as back does.
        assertEquals(asList(activity.getString(R.string.go_back_file)), names(files));
        click(files, activity.getString(R.string.go_back_file));
        assertEquals(asList("empty", "f.txt"), names(files));
        activity.onBackPressed();
        assertEquals(asList("a"), names(files));

        String pressBackAgain = activity.getString(R.string.press_back_again);
        // Back is pressed until the press-back-again toast shows, at most 20 times, so the test
        // does not depend on how many levels back climbs first; the explorer stays on screen while
        // it asks.
        for (int i = 0; i < 20 && !pressBackAgain.equals(ShadowToast.getTextOfLatestToast()); i++) activity.onBackPressed();
        assertTrue(shown(1));
        // The next press disconnects: the server records DISCONNECT as its last request and the
        // list section returns.
        activity.onBackPressed();
        waitFor(() -> "DISCONNECT".equals(server.lastRoot));
        assertTrue(shown(0));
    }

    /**
     * Waits for the explorer to list these entries; the app sets the folder's path just after
     * them, so back is pressed only once that has settled.
     */
    private void waitForPcFolder(String... names) throws InterruptedException {
        waitFor(() -> names(list(R.id.view)).equals(asList(names)));
        Thread.sleep(100);
        idle();
    }

    @Test
    public void pcFoldersOpenBackGoesToParentAndRoots() throws Exception {
        write(new File(pc, "Desktop/sub/x.txt"), bytes(1));
        new File(pc, "gone").mkdirs();
        connect();
        storage(true);
        ListView files = list(R.id.view);
        // The PC roots list holds the drive and two folders; opening C: (pc) lists the pc folder's
        // own entries.
        assertEquals(asList("C: (pc)", "Desktop", "Documents"), names(files));
        click(files, "C: (pc)");
        waitForPcFolder("Desktop", "Documents", "gone");

        // The folder is removed after it was listed, so opening it makes the PC request fail and
        // the app show an error dialog.
        new File(pc, "gone").delete();
        click(files, "gone");
        waitFor(() -> dialog(R.string.error) != null);

        click(files, "Desktop");
        waitForPcFolder("sub");
        click(files, "sub");
        waitForPcFolder("x.txt");
        activity.onBackPressed();
        waitForPcFolder("sub");
        activity.onBackPressed();
        waitForPcFolder("Desktop", "Documents");
        activity.onBackPressed();
        // Back from the drive's top goes to the roots list, which is checked at once without
        // waiting for the PC.
        assertEquals(asList("C: (pc)", "Desktop", "Documents"), names(files));
    }

    /** The storage spinner reports a new position once and re-selecting the current one too. */
    @Test
    public void storageSpinnerReportsEachSelectionOnce() {
        // As on a device, where the base Spinner reports a new position only once it is laid out.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            MySpinner spinner = new MySpinner(activity);
            spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.row, asList("a", "b")));
            ((ViewGroup) activity.findViewById(R.id.layouts)).addView(spinner);
            idle();
            spinner.setSelection(1);
            idle();
            List<Integer> selected = new ArrayList<>();
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selected.add(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Position 0 is chosen twice after the listener is set: the first call changes it from
            // 1 and the second re-selects it, and both must be reported.
            spinner.setSelection(0);
            idle();
            spinner.setSelection(0);
            idle();
            assertEquals(asList(0, 0), selected);
        } finally {
            // Cleared in finally so later tests get the default spinner behavior.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}
