package me.kacper.barszczewski.pcac;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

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
        assertEquals(asList(activity.getString(R.string.go_back_file)), names(files));
        click(files, activity.getString(R.string.go_back_file));
        assertEquals(asList("empty", "f.txt"), names(files));
        activity.onBackPressed();
        assertEquals(asList("a"), names(files));

        String pressBackAgain = activity.getString(R.string.press_back_again);
        for (int i = 0; i < 20 && !pressBackAgain.equals(ShadowToast.getTextOfLatestToast()); i++) activity.onBackPressed();
        assertTrue(shown(1));
        activity.onBackPressed();
        waitFor(() -> "DISCONNECT".equals(server.lastRoot));
        assertTrue(shown(0));
    }

    @Test
    public void pcFoldersOpenBackGoesToParentAndRoots() throws Exception {
        write(new File(pc, "Desktop/sub/x.txt"), bytes(1));
        new File(pc, "gone").mkdirs();
        connect();
        storage(true);
        ListView files = list(R.id.view);
        assertEquals(asList("C: (pc)", activity.getString(R.string.desktop), activity.getString(R.string.documents)), names(files));
        click(files, "C: (pc)");
        waitFor(() -> names(files).equals(asList("Desktop", "Documents", "gone")));

        new File(pc, "gone").delete();
        click(files, "gone");
        waitFor(() -> dialog(R.string.error) != null);

        click(files, "Desktop");
        waitFor(() -> names(files).equals(asList("sub")));
        click(files, "sub");
        waitFor(() -> names(files).equals(asList("x.txt")));
        activity.onBackPressed();
        waitFor(() -> names(files).equals(asList("sub")));
        activity.onBackPressed();
        waitFor(() -> names(files).equals(asList("Desktop", "Documents")));
        activity.onBackPressed();
        assertEquals(asList("C: (pc)", "Desktop", "Documents"), names(files));
    }
}
