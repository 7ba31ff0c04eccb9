/*
 * Checks connecting. Before any search result the list holds one none row whose tap gives a
 * connection error. A found PC is on the loopback address and connecting shows the storage
 * spinner. The PC stopping returns to the list without an error, while a killed server shows one.
 * InConnection must fail when a frame ends early.
 */
package me.kacper.barszczewski.pcac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class ConnectTest extends AppTest {
    @Test
    public void startShowsNoneRowWhichCanNotConnect() {
        ListView pcs = list(R.id.pcListView);
        assertEquals(1, pcs.getAdapter().getCount());
        assertEquals(activity.getString(R.string.none), ((PcConnection) pcs.getAdapter().getItem(0)).getHostname());
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.storageSpinner);
        // The spinner stays hidden until a connection shows the explorer.
        assertFalse(item.isVisible());
        assertTrue(item.getActionView() instanceof MySpinner);

        pcs.performItemClick(null, 0, 0);
        idle();
        assertNotNull(dialog(R.string.connection_error));
        assertTrue(shown(0));
    }

    @Test
    public void searchListsThePcAndTapConnects() throws Exception {
        connect();
        PcConnection found = (PcConnection) list(R.id.pcListView).getAdapter().getItem(0);
        assertTrue(found.getInetAddress().isLoopbackAddress());
        assertNotEquals(activity.getString(R.string.none), found.getHostname());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.storageSpinner).isVisible());
        assertNull(dialog(R.string.please_wait));
    }

    @Test
    public void pcStoppingReturnsToStart() throws Exception {
        connect();
        server.stop();
        waitFor(() -> shown(0));
        // A stop ends the connection in order, so no error dialog appears, unlike the kill in
        // droppedSocketShowsConnectionError.
        assertNull(dialog(R.string.error));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.storageSpinner).isVisible());
    }

    @Test
    public void droppedSocketShowsConnectionError() throws Exception {
        connect();
        server.kill();
        waitFor(() -> shown(0));
        assertNotNull(dialog(R.string.error));
    }

    @Test
    public void aMessageCutByAReadErrorIsAnError() {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        };
        // A frame of 10 bytes of which 3 arrive.
        InConnection in = new InConnection(new SequenceInputStream(new ByteArrayInputStream(new byte[]{10, 0, 0, 0, 'a', 'b', 'c'}), failing), null);
        // readS must throw instead of returning the three bytes that arrived.
        assertThrows(IOException.class, in::readS);
    }
}
