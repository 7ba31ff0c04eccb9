/*
 * Runs transfers between device storage and the PC's Desktop and checks their results. Helpers
 * select files on one side, pick the target folder on the other through the choose-folder screen,
 * press send and answer the overwrite question. The checks read the transfer dialog's counters,
 * compare file bytes on both sides, and look at the keep-screen-on flag and whether an ad dialog
 * was shown. The cases cover both directions, overwrite answers, refusal for lack of space,
 * cancelling a large transfer and the PC dying during one.
 */
package me.kacper.barszczewski.pcac;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import ads.InterstitialAd;

public class TransferTest extends AppTest {
    /** Selects the device's files for the send screen. */
    private void selectOnDevice(String... names) throws Exception {
        connect();
        storage(false);
        for (String name : names) longClick(list(R.id.view), name);
        activity.findViewById(R.id.sendFileButton).performClick();
    }

    /** Chooses the PC's Desktop, still empty, to save in. */
    private void chooseDesktop() throws Exception {
        // Opened from the send screen; an empty Desktop lists only the go-back row, which is what
        // the wait checks.
        activity.findViewById(R.id.changePathButton).performClick();
        ListView folders = list(R.id.chooseDirectoryListView);
        click(folders, "Desktop");
        waitFor(() -> names(folders).equals(Collections.singletonList(activity.getString(R.string.go_back_file))));
        activity.findViewById(R.id.chooseThisPathButton).performClick();
        idle();
    }

    /** Selects files on the PC's Desktop, then chooses the device folder "in" to save them in. */
    private void selectOnDesktopToDevice(String... names) throws Exception {
        device("in").mkdirs();
        connect();
        storage(true);
        ListView files = list(R.id.view);
        click(files, "Desktop");
        // Waits for as many rows as names given, which holds once Desktop has been listed with
        // exactly those entries.
        waitFor(() -> names(files).size() == names.length);
        for (String name : names) longClick(files, name);
        activity.findViewById(R.id.sendFileButton).performClick();
        activity.findViewById(R.id.changePathButton).performClick();
        click(list(R.id.chooseDirectoryListView), "in");
        activity.findViewById(R.id.chooseThisPathButton).performClick();
        idle();
    }

    /** The last transfer dialog made. */
    private static Dialog transferDialog() {
        Dialog transfer = null;
        // A transfer dialog is recognized by holding a cancelButton view; the last one in shown
        // order wins, so after a second send the newer one is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.cancelButton) != null) transfer = dialog;
        return transfer;
    }

    private static boolean transferShowing() {
        Dialog transfer = transferDialog();
        // A dialog can be showing while its window is hidden, so the decor view must be visible
        // too.
        return transfer != null && transfer.isShowing() && transfer.getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }

    private void send() {
        activity.findViewById(R.id.send_button).performClick();
        idle();
    }

    private void answerOverride(int button) throws InterruptedException {
        waitFor(() -> dialog(R.string.askOverrideTitle) != null);
        click(dialog(R.string.askOverrideTitle), button);
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private boolean adShown() {
        // Ads are told apart from other dialogs by their type.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof InterstitialAd);
    }

    private static boolean same(File expected, File actual) {
        try {
            return Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
        } catch (IOException e) {
            // A missing or unreadable file counts as different, so waitFor keeps polling while the
            // PC is still writing.
            return false;
        }
    }

    /** The PC may still be writing what the app has sent. */
    private void waitForPcDesktop(String... names) throws InterruptedException {
        for (String name : names) waitFor(() -> same(device(name), new File(pc, "Desktop/" + name)));
    }

    @Test
    public void deviceToPcSendsFilesAndFoldersAndAsksToOverride() throws Exception {
        write(device("a.txt"), bytes(10));
        write(device("b.bin"), bytes(100000));
        write(device("dir/c.txt"), bytes(20));
        write(device("dir/sub/d.txt"), bytes(0));
        selectOnDevice("a.txt", "b.bin", "dir");
        send();
        // Sending before a target folder is chosen shows a sending error.
        assertNotNull(dialog(R.string.sending_error_title));
        chooseDesktop();
        send();
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        Dialog transfer = transferDialog();
        // Four files are counted: a.txt, b.bin and the two files under dir; the folders themselves
        // add nothing to the count.
        assertEquals("4", ((TextView) transfer.findViewById(R.id.filesTransferred)).getText().toString());
        assertEquals("/4", ((TextView) transfer.findViewById(R.id.allFiles)).getText().toString());
        waitForPcDesktop("a.txt", "b.bin", "dir/c.txt", "dir/sub/d.txt");
        assertFalse(adShown());

        click(dialog(R.string.sending_complete_title), DialogInterface.BUTTON_POSITIVE);
        // Each PC copy is replaced by one byte so all four names collide on the next send.
        write(new File(pc, "Desktop/a.txt"), bytes(1));
        write(new File(pc, "Desktop/b.bin"), bytes(1));
        write(new File(pc, "Desktop/dir/c.txt"), bytes(1));
        write(new File(pc, "Desktop/dir/sub/d.txt"), bytes(1));
        send();
        // Three answers settle four collisions: afterwards a.txt still holds its one byte while
        // b.bin and dir's files match the device again, so one of the later answers covers more
        // than one file.
        answerOverride(DialogInterface.BUTTON_NEUTRAL);
        answerOverride(DialogInterface.BUTTON_POSITIVE);
        answerOverride(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertArrayEquals(bytes(1), Files.readAllBytes(new File(pc, "Desktop/a.txt").toPath()));
        waitForPcDesktop("b.bin", "dir/c.txt", "dir/sub/d.txt");
    }

    @Test
    public void pcToDeviceReceivesFilesAndFoldersKeepingTheScreenOn() throws Exception {
        write(new File(pc, "Desktop/a.txt"), bytes(10));
        write(new File(pc, "Desktop/dir/b.bin"), bytes(100000));
        write(new File(pc, "Desktop/dir/sub/c.txt"), bytes(20));
        write(device("in/a.txt"), bytes(1));
        selectOnDesktopToDevice("a.txt", "dir");
        send();
        waitFor(() -> dialog(R.string.askOverrideTitle) != null);
        // The screen is kept on while the receive waits on the overwrite question.
        assertTrue(screenKeptOn());
        answerOverride(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        for (String name : new String[]{"a.txt", "dir/b.bin", "dir/sub/c.txt"})
            assertTrue(name, same(new File(pc, "Desktop/" + name), device("in/" + name)));
        // The flag may be cleared a little after the completion dialog, so it is polled.
        waitFor(() -> !screenKeptOn());
    }

    @Test
    public void pcToDeviceIsRefusedWithoutSpace() throws Exception {
        // 1L << 43 bytes is 8 TiB, created with setLength so no data is written, and the app must
        // refuse it for lack of free space.
        sparse(new File(pc, "Desktop/huge.bin"), 1L << 43);
        selectOnDesktopToDevice("huge.bin");
        send();
        waitFor(() -> dialog(R.string.transfer_error) != null);
        // The refusal comes before any file is created in the in folder.
        assertFalse(device("in/huge.bin").exists());
    }

    private static void sparse(File file, long size) throws Exception {
        // write creates the parent folders and an empty file, then setLength extends it without
        // writing any content.
        try (RandomAccessFile sparse = new RandomAccessFile(write(file, bytes(0)), "rw")) {
            sparse.setLength(size);
        }
    }

    @Test
    public void cancelStopsDeviceToPc() throws Exception {
        sparse(device("big.bin"), 200L << 20); // more than 75 MB
        write(device("z.txt"), bytes(10));
        selectOnDevice("big.bin", "z.txt");
        chooseDesktop();
        send();
        waitFor(TransferTest::transferShowing);
        transferDialog().findViewById(R.id.cancelButton).performClick();
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertFalse(transferShowing());
        // Cancelling during big.bin stops z.txt, selected after it, from ever being written on the
        // PC.
        assertFalse(new File(pc, "Desktop/z.txt").exists());
    }

    @Test
    public void cancelStopsPcToDeviceAfterTheAd() throws Exception {
        sparse(new File(pc, "Desktop/big.bin"), 200L << 20); // more than 75 MB
        write(new File(pc, "Desktop/z.txt"), bytes(10));
        selectOnDesktopToDevice("big.bin", "z.txt");
        send();
        waitFor(TransferTest::transferShowing);
        // In this direction an ad is already shown by the time the transfer dialog is up.
        assertTrue(adShown());
        transferDialog().findViewById(R.id.cancelButton).performClick();
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertFalse(transferShowing());
        assertFalse(device("in/z.txt").exists());
    }

    @Test
    public void pcDyingWhilePcToDeviceRunsReturnsToStart() throws Exception {
        sparse(new File(pc, "Desktop/big.bin"), 200L << 20);
        selectOnDesktopToDevice("big.bin");
        send();
        // The server is killed only once the device file has started to grow, so the failure hits
        // mid-transfer.
        waitFor(() -> device("in/big.bin").length() > 0);
        server.kill();
        waitFor(() -> shown(0));
        assertNotNull(dialog(R.string.error));
        // The partly received file is deleted after the error.
        assertFalse(device("in/big.bin").exists());
    }
}
