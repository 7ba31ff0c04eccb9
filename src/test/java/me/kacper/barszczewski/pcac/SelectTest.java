/*
 * Checks selecting device files: sending with nothing selected shows a toast, a click selects only
 * while the selection toggle is on, and a long press selects. On the send screen a click only
 * shows a hint, while a long press removes the row and removing the last one returns to the
 * explorer.
 */
package me.kacper.barszczewski.pcac;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SelectTest extends AppTest {
    @Test
    public void toggleAndLongPressSelectAndTheSendScreenListsAndRemoves() throws Exception {
        for (String name : asList("a.txt", "b.txt", "c.txt")) write(device(name), bytes(1));
        connect();
        storage(false);
        ListView files = list(R.id.view);
        activity.findViewById(R.id.sendFileButton).performClick();
        assertEquals(activity.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());

        ToggleButton toggle = activity.findViewById(R.id.toggleSelectionFiles);
        toggle.setChecked(true);
        click(files, "a.txt");
        toggle.setChecked(false);
        // b.txt is clicked with the toggle off, so it is not selected and is missing from the send
        // list.
        click(files, "b.txt");
        longClick(files, "c.txt");
        activity.findViewById(R.id.sendFileButton).performClick();
        assertTrue(shown(3));
        ListView send = list(R.id.filesListView);
        assertEquals(asList("a.txt", "c.txt"), names(send));

        send.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.hold_click_to_remove), ShadowToast.getTextOfLatestToast());
        send.getOnItemLongClickListener().onItemLongClick(send, null, 0, 0);
        assertEquals(asList("c.txt"), names(send));
        assertTrue(shown(3));
        send.getOnItemLongClickListener().onItemLongClick(send, null, 0, 0);
        idle();
        assertTrue(shown(1));
    }
}
