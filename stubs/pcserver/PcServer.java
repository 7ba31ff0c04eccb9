/*
 * Stand-in for the PC program that the app talks to, which can't be had here. It serves one folder
 * as disk "C:" over the app's TCP protocol (frames of a 4-byte little-endian length and UTF-8
 * bytes) and announces itself by UDP about once a second, so that the app's search finds it.
 *
 * By hand: java stubs/pcserver/PcServer.java <folder> <TCP port, 0 for any> <announce host> <announce port>
 */
package pcserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PcServer {
    private static final String DISK = "C:";
    private static final byte[] FILE_ERROR = "FILE_ERROR".getBytes(StandardCharsets.UTF_8);

    private final File folder;
    private final ServerSocket serverSocket;
    private final InetSocketAddress announceTo;
    private volatile boolean running = true;
    private volatile Socket client;
    private DataInputStream in;
    private OutputStream out;
    /** The last root message the app sent. */
    public volatile String lastRoot;

    public PcServer(File folder, int port, String announceHost, int announcePort) throws IOException {
        this.folder = folder.getAbsoluteFile();
        new File(this.folder, "Desktop").mkdirs();
        new File(this.folder, "Documents").mkdirs();
        serverSocket = new ServerSocket(port);
        announceTo = new InetSocketAddress(announceHost, announcePort);
    }

    public static void main(String[] args) throws IOException {
        PcServer server = new PcServer(new File(args[0]), Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
        System.out.println("Serving " + server.folder + " as " + DISK + " on port " + server.serverSocket.getLocalPort());
        server.start();
    }

    public void start() {
        new Thread(this::announce).start();
        new Thread(this::serve).start();
    }

    /** Tells a connected app DISCONNECTED, then closes. */
    public void stop() throws IOException {
        try {
            if (client != null) write("DISCONNECTED");
        } catch (IOException e) {
            // The app closed the connection first.
        }
        kill();
    }

    /** Closes at once, as when the PC program dies. */
    public void kill() throws IOException {
        running = false;
        serverSocket.close();
        Socket socket = client;
        if (socket != null) socket.close();
    }

    private void announce() {
        try (DatagramSocket socket = new DatagramSocket()) {
            String name;
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                name = folder.getName();
            }
            byte[] data = (name + "\n" + serverSocket.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            while (running) {
                socket.send(new DatagramPacket(data, data.length, announceTo));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void serve() {
        while (running) {
            try (Socket socket = serverSocket.accept()) {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                client = socket;
                handle();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            } finally {
                client = null;
            }
        }
    }

    /** Reads root messages until DISCONNECT; roots it doesn't know, such as a late END_F, are skipped. */
    private void handle() throws IOException {
        while (true) {
            String root = lastRoot = read();
            System.out.println("PcServer <<< " + root);
            switch (root) {
                case "DISK_INFO_REQUEST":
                    write(DISK + "/Desktop", DISK + "/Documents", folder.getName(), DISK, "END_D");
                    break;
                case "ESTABLISH_CONNECTION":
                    write("CONNECTION_ACCEPTED");
                    break;
                case "GF":
                    list(read());
                    break;
                case "MKDIR":
                    resolve(read()).mkdirs();
                    break;
                case "FT":
                    if (read().equals("DEVICE_TO_PC")) receive();
                    else send();
                    break;
                case "DISCONNECT":
                    return;
            }
        }
    }

    /** Maps "C:/a/b" onto the served folder. */
    private File resolve(String path) {
        return new File(folder, path.startsWith(DISK) ? path.substring(DISK.length()) : path);
    }

    private void list(String path) throws IOException {
        File dir = resolve(path);
        File[] files = dir.listFiles();
        if (files == null) {
            write("THROW_ERROR", "Can't open " + path);
            return;
        }
        String below = folder.toPath().relativize(dir.toPath().normalize()).toString().replace(File.separatorChar, '/');
        List<String> reply = new ArrayList<>(Arrays.asList("PATH", below.isEmpty() ? DISK : DISK + "/" + below));
        for (File file : files) {
            reply.add(file.isDirectory() ? "DIRECTORY" : "FILE");
            reply.add(file.getName());
        }
        reply.add("P_END");
        write(reply.toArray(new String[0]));
    }

    /** DEVICE_TO_PC: the app sends each file's path below the save folder, its size and content. */
    private void receive() throws IOException {
        File target = resolve(read());
        read(); // the number of files
        read(); // their size in MB
        write("R_FILES");
        boolean overrideAll = false;
        for (String path; !(path = read()).equals("END_F"); ) {
            File file = new File(target, path);
            long size = Long.parseLong(read());
            if (file.exists() && !overrideAll) {
                write("FILE_EXIST");
                String answer = read();
                if (answer.equals("FILE_SKIP")) {
                    read(); // FILE_R
                    continue;
                }
                overrideAll = answer.equals("FILE_OVERRIDE_ALL");
            } else {
                write("FILE_START");
            }
            file.getParentFile().mkdirs();
            boolean error = false;
            try (OutputStream fileOut = new FileOutputStream(file)) {
                for (long received = 0; received < size && !error; ) {
                    byte[] data = readFrame();
                    error = Arrays.equals(data, FILE_ERROR);
                    if (!error) fileOut.write(data);
                    received += data.length;
                }
            }
            if (!error) error = read().equals("FILE_ERROR"); // else FILE_R
            if (error) {
                read(); // FILE_R after a read error, FILE_CLOSE when cancelled
                file.delete();
            }
        }
    }

    /** PC_TO_DEVICE: the app names the items, folders are sent whole. */
    private void send() throws IOException {
        List<String> names = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (String path; !(path = read()).equals("F_END"); ) {
            File item = resolve(path);
            collect(item, "/" + item.getName(), names, files);
        }
        long total = 0;
        for (File file : files) total += file.length();
        write("S_FILES", String.valueOf(files.size()), String.valueOf(total));
        if (!read().equals("FILE_GOOD")) return; // SPACE_ERROR or WRITE_ERROR
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (!file.isFile()) {
                write("FILE_ERROR");
            } else {
                write(names.get(i), String.valueOf(file.length()));
                if (read().equals("FILE_START")) sendContent(file);
            }
            if (!read().equals("FILE_R")) return; // FILE_ERROR, FILE_CLOSE: cancelled
            write("FILE_N");
        }
    }

    private void collect(File item, String name, List<String> names, List<File> files) {
        File[] children = item.listFiles();
        if (children == null) {
            names.add(name);
            files.add(item);
        } else {
            for (File child : children) collect(child, name + "/" + child.getName(), names, files);
        }
    }

    private void sendContent(File file) throws IOException {
        byte[] buffer = new byte[16384];
        try (InputStream fileIn = new FileInputStream(file)) {
            for (int n; (n = fileIn.read(buffer)) > 0; ) writeFrame(buffer, n);
        }
        synchronized (this) {
            out.flush();
        }
    }

    private synchronized void write(String... messages) throws IOException {
        for (String message : messages) {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            writeFrame(data, data.length);
        }
        out.flush();
    }

    private synchronized void writeFrame(byte[] data, int length) throws IOException {
        out.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
        out.write(data, 0, length);
    }

    private byte[] readFrame() throws IOException {
        byte[] size = new byte[4];
        in.readFully(size);
        byte[] data = new byte[(size[0] & 0xFF) | (size[1] & 0xFF) << 8 | (size[2] & 0xFF) << 16 | (size[3] & 0xFF) << 24];
        in.readFully(data);
        return data;
    }

    private String read() throws IOException {
        return new String(readFrame(), StandardCharsets.UTF_8).trim();
    }
}
