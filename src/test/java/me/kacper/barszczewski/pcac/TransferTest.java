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
import java.io.RandomAccessFile;
import java.nio.file.Files;

import ads.InterstitialAd;

public class TransferTest extends AppTest {
    /** Selects the device's files, then chooses the PC's Desktop to save them in. */
    private void selectOnDeviceToDesktop(String... names) throws Exception {
        connect();
        storage(false);
        for (String name : names) longClick(list(R.id.view), name);
        activity.findViewById(R.id.sendFileButton).performClick();
        activity.findViewById(R.id.send_button).performClick();
        idle();
        assertNotNull(dialog(R.string.sending_error_title));
        activity.findViewById(R.id.changePathButton).performClick();
        ListView folders = list(R.id.chooseDirectoryListView);
        click(folders, "Desktop");
        waitFor(() -> "C:/Desktop".equals(activity.getSocketConnection().getFilesPath()));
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
        waitFor(() -> names(files).size() == names.length);
        for (String name : names) longClick(files, name);
        activity.findViewById(R.id.sendFileButton).performClick();
        activity.findViewById(R.id.changePathButton).performClick();
        click(list(R.id.chooseDirectoryListView), "in");
        activity.findViewById(R.id.chooseThisPathButton).performClick();
        idle();
    }

    private Dialog transferDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.cancelButton) != null && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE
                    && dialog.isShowing()) return dialog;
        return null;
    }

    private void send() throws InterruptedException {
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> transferDialog() != null);
    }

    private void answerOverride(int button) throws InterruptedException {
        waitFor(() -> dialog(R.string.askOverrideTitle) != null);
        click(dialog(R.string.askOverrideTitle), button);
    }

    private boolean adShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof InterstitialAd);
    }

    private static void assertSame(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void deviceToPcSendsFilesAndFoldersAndAsksToOverride() throws Exception {
        write(device("a.txt"), bytes(10));
        write(device("b.bin"), bytes(100000));
        write(device("dir/c.txt"), bytes(20));
        write(device("dir/sub/d.txt"), bytes(0));
        selectOnDeviceToDesktop("a.txt", "b.bin", "dir");
        send();
        Dialog transfer = transferDialog();
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertEquals("4", ((TextView) transfer.findViewById(R.id.filesTransferred)).getText().toString());
        assertEquals("/4", ((TextView) transfer.findViewById(R.id.allFiles)).getText().toString());
        for (String name : new String[]{"a.txt", "b.bin", "dir/c.txt", "dir/sub/d.txt"})
            assertSame(device(name), new File(pc, "Desktop/" + name));
        assertFalse(adShown());

        click(dialog(R.string.sending_complete_title), DialogInterface.BUTTON_POSITIVE);
        write(new File(pc, "Desktop/a.txt"), bytes(1));
        write(new File(pc, "Desktop/b.bin"), bytes(1));
        write(new File(pc, "Desktop/dir/c.txt"), bytes(1));
        write(new File(pc, "Desktop/dir/sub/d.txt"), bytes(1));
        send();
        answerOverride(DialogInterface.BUTTON_NEUTRAL);
        answerOverride(DialogInterface.BUTTON_POSITIVE);
        answerOverride(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertArrayEquals(bytes(1), Files.readAllBytes(new File(pc, "Desktop/a.txt").toPath()));
        for (String name : new String[]{"b.bin", "dir/c.txt", "dir/sub/d.txt"})
            assertSame(device(name), new File(pc, "Desktop/" + name));
    }

    @Test
    public void pcToDeviceReceivesFilesAndFoldersKeepingTheScreenOn() throws Exception {
        write(new File(pc, "Desktop/a.txt"), bytes(10));
        write(new File(pc, "Desktop/dir/b.bin"), bytes(100000));
        write(new File(pc, "Desktop/dir/sub/c.txt"), bytes(20));
        write(device("in/a.txt"), bytes(1));
        selectOnDesktopToDevice("a.txt", "dir");
        send();
        answerOverride(DialogInterface.BUTTON_POSITIVE);
        int flags = activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        for (String name : new String[]{"a.txt", "dir/b.bin", "dir/sub/c.txt"})
            assertSame(new File(pc, "Desktop/" + name), device("in/" + name));
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pcToDeviceIsRefusedWithoutSpace() throws Exception {
        try (RandomAccessFile huge = new RandomAccessFile(write(new File(pc, "Desktop/huge.bin"), bytes(0)), "rw")) {
            huge.setLength(1L << 43);
        }
        selectOnDesktopToDevice("huge.bin");
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> dialog(R.string.transfer_error) != null);
        assertFalse(device("in/huge.bin").exists());
    }

    /** Makes a sparse file of more than 75 MB. */
    private static File big(File file) throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(write(file, bytes(0)), "rw")) {
            big.setLength(200L << 20);
        }
        return file;
    }

    @Test
    public void cancelStopsDeviceToPc() throws Exception {
        big(device("big.bin"));
        write(device("z.txt"), bytes(10));
        selectOnDeviceToDesktop("big.bin", "z.txt");
        send();
        transferDialog().findViewById(R.id.cancelButton).performClick();
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertNull(transferDialog());
        assertFalse(new File(pc, "Desktop/z.txt").exists());
    }

    @Test
    public void cancelStopsPcToDeviceAfterTheAd() throws Exception {
        big(new File(pc, "Desktop/big.bin"));
        write(new File(pc, "Desktop/z.txt"), bytes(10));
        selectOnDesktopToDevice("big.bin", "z.txt");
        send();
        assertTrue(adShown());
        transferDialog().findViewById(R.id.cancelButton).performClick();
        waitFor(() -> dialog(R.string.sending_complete_title) != null);
        assertNull(transferDialog());
        assertFalse(device("in/z.txt").exists());
    }
}
