/*
 * Base for the app's Robolectric tests: before each test it starts MainActivity and then a
 * PcServer over a temporary pc folder, and after each test it stops that server and waits for the
 * app's search to end. Helpers drive the UI from the test thread: waitFor polls a condition while
 * running queued main-looper work, because the app's network threads post their results there.
 * Other helpers find sections by tag, list rows by display name, spinner choices and dialogs by
 * title. Subclasses build files with write, bytes and device, then call connect before using the
 * explorer.
 */
package me.kacper.barszczewski.pcac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import pcserver.PcServer;

/**
 * Starts the PC stand-in on a temporary folder, announcing to this machine, and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File pc;
    PcServer server;
    MainActivity activity;

    /** The PC starts after the app, whose search is then listening, and is found at its first announcement. */
    @Before
    public void start() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        pc = tmp.newFolder("pc");
        // FindConnection.SEARCH_PORT is passed so the server and the app's search use the same
        // port number.
        server = new PcServer(pc, 0, "localhost", FindConnection.SEARCH_PORT);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The next test's search needs the search port.
        waitFor(() -> activity.findViewById(R.id.searchButton).isEnabled());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, running queued main-looper tasks before each
        // check; a last check after the deadline fails the test with "timed out".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    boolean shown(int layout) {
        // Looks up the section by its tag, the same string showLayout compares, and checks that it
        // is VISIBLE.
        return activity.findViewById(R.id.layouts).findViewWithTag(String.valueOf(layout)).getVisibility() == View.VISIBLE;
    }

    void connect() throws InterruptedException {
        ListView pcs = activity.findViewById(R.id.pcListView);
        View search = activity.findViewById(R.id.searchButton);
        // On a slow machine the first search may end before the PC's first announcement.
        waitFor(() -> {
            if (search.isEnabled()) search.performClick();
            // Loops until row 0 holds a non-null address, which the rows added by newConnection
            // have; each round presses search again if the last search has ended.
            return ((PcConnection) pcs.getAdapter().getItem(0)).getInetAddress() != null;
        });
        // Tapping row 0 connects, and the method returns only once the explorer section 1 is
        // visible.
        pcs.performItemClick(null, 0, 0);
        waitFor(() -> shown(1));
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // Collects the display names in adapter order, which the tests compare with expected
        // lists.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((MyFile) adapter.getItem(i)).getDisplayName());
        return names;
    }

    static void click(ListView list, String name) {
        int i = names(list).indexOf(name);
        // A fresh row view from the adapter is passed as the clicked view, and idle runs the UI
        // work the click posts.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    static void longClick(ListView list, String name) {
        int i = names(list).indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    ListView list(int id) {
        return activity.findViewById(id);
    }

    /** Chooses the PC or the device's storage in the storage spinner. */
    void storage(boolean pcSide) {
        Spinner spinner = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.storageSpinner).getActionView();
        // The device is the first spinner entry and the PC the last, so position 0 or count - 1 is
        // chosen; idle lets the selection listener run.
        spinner.setSelection(pcSide ? spinner.getCount() - 1 : 0);
        idle();
    }

    /** The showing dialog with this title, or null. */
    Dialog dialog(int title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && activity.getString(title).equals(String.valueOf(shadowOf(dialog).getTitle()))) return dialog;
        return null;
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes and a test can
        // rebuild expected content, as TransferTest does with bytes(1).
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static File device(String path) {
        // Paths are resolved under the external storage directory that the explorer's device side
        // lists.
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
