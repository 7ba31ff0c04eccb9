package me.kacper.barszczewski.pcac;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Searches the local network for PCs: each PC sends about once a second a UDP datagram to
 * SEARCH_PORT holding its host name, a newline and its TCP port. This listens for SEARCH_TIME
 * and reports each PC once.
 */
class FindConnection extends Thread {
    static final int SEARCH_PORT = 47623;
    private static final int SEARCH_TIME = 3000;

    private final FindConnectionInterface findConnectionInterface;

    FindConnection(FindConnectionInterface findConnectionInterface) {
        this.findConnectionInterface = findConnectionInterface;
    }

    @Override
    public void run() {
        findConnectionInterface.onSearchStart();
        Set<String> found = new HashSet<>();
        // The deadline is fixed before the socket opens, so the whole search, binding included,
        // lasts at most SEARCH_TIME.
        long end = System.currentTimeMillis() + SEARCH_TIME;
        try (DatagramSocket socket = new DatagramSocket(SEARCH_PORT)) {
            byte[] buffer = new byte[1024];
            // The time left is recomputed after each datagram, so a PC heard at 1200 ms leaves
            // 1800 ms for the next receive. The loop stops at 0, so setSoTimeout never gets 0,
            // which would wait without end.
            for (long left = SEARCH_TIME; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                socket.receive(packet);
                String[] pc = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n");
                // A datagram with no newline or a non-numeric port ends the whole search through
                // the RuntimeException catch below.
                int port = Integer.parseInt(pc[1].trim());
                // Keyed on address and port, so a PC announcing every second is reported once, but
                // another port on the same address is a separate entry.
                if (found.add(packet.getAddress() + ":" + port))
                    findConnectionInterface.newConnection(new PcConnection(packet.getAddress(), port, pc[0]));
            }
        } catch (SocketTimeoutException ignored) {
            // The search time is over.
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Runs on every path, even when the port could not be bound, so the search button is
        // always enabled again.
        findConnectionInterface.onSearchEnd();
    }
}
