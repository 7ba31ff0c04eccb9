/*
 * Reads length-prefixed messages from an input stream and writes received files to disk. Each
 * message is a 4-byte little-endian length followed by that many bytes, and readS decodes one as
 * UTF-8. readFile reads a name message and a size message, and skips any target that falls outside
 * the destination folder. It then handles overwrite prompts through transferConnection and starts
 * a reader thread, which passes chunks one at a time to the writing thread through LOCK, bytesH
 * and readedH. closeFileSend stops both loops, and a file that ends short of its announced size is
 * deleted.
 */
package me.kacper.barszczewski.pcac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class InConnection {

    private InputStream in = null;
    /**
     * Width of the length prefix, in bytes.
     */
    private int byteBuffer = 4;

    private TransferConnection transferConnection;

    /**
     * volatile because closeFileSend runs on another thread while readFile and the reader thread
     * loop on this flag.
     */
    private volatile boolean shouldSend = true;
    private final Object LOCK = new Object();
    /**
     * Handoff slot: readedH 0 means empty, a positive value means a chunk is waiting, and -1 means
     * the reader stopped on an error.
     */
    private byte[] bytesH;
    private int readedH = 0;

    InConnection(InputStream streamIn, TransferConnection transferConnection) {
        this.transferConnection = transferConnection;
        in = streamIn;
    }

    private static void pm(String string){
        System.out.println(InConnection.class.getName() + " >>> " + string);
    }

    int readMSize() throws IOException {

        byte sizeArray[] = readM(new byte[byteBuffer]);
        // Little-endian with byte 0 lowest, so bytes 0x10,0x00,0x00,0x00 give 16; masking with
        // 0xFF stops negative bytes from sign-extending.
        return  (sizeArray[3] & 0xFF) << 24 |
                (sizeArray[2] & 0xFF) << 16 |
                (sizeArray[1] & 0xFF) << 8 |
                (sizeArray[0] & 0xFF);
    }

    String readS() throws IOException {
        return new String(readM(), "UTF-8");
    }

    byte[] readM(byte[] bytes) throws IOException {

        int offset = 0;
        int range = bytes.length;
        int reciv;

        // read may return fewer bytes than asked for, so the loop repeats until the array is full;
        // -1 before then means the stream ended early.
        while (offset < range) {
            reciv = in.read(bytes, offset, range - offset);

            //End of stream
            if (reciv < 0)
                throw new IOException("Insufficient data in steam");

            offset += reciv;
        }

        return bytes;
    }

    /**
     * Reads the length, then exactly that many payload bytes; a zero length gives an empty array.
     */
    byte[] readM() throws IOException {

        int next = readMSize();
        byte[] dataBuffer = new byte[next];

        return readM(dataBuffer);
    }

    void close() throws IOException {
        in.close();
    }

    byte[] readMRoot() throws IOException {
        return readM();
    }

    private Runnable readingStream(final long fileSize) {
        return () -> {
            long totalRecived = 0;

            // The reader holds LOCK except while waiting; after each chunk it wakes readFile and
            // waits for the chunk to be taken, so only one chunk is in flight at a time.
            synchronized (LOCK){
                while (fileSize > totalRecived && shouldSend) {
                    try {
                        //Read from stream
                        bytesH = readM();
                        readedH = bytesH.length;

                        totalRecived += readedH;
                        LOCK.notify();
                        LOCK.wait();

                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                        // Tells readFile that no more data comes.
                        readedH = -1;
                        break;
                    }
                }
                // readFile may be waiting for a chunk that a cancel or a stream error has stopped.
                LOCK.notify();
            }

            pm("Aboded thread");
        };
    }

    @SuppressWarnings("WeakerAccess")
    long readFile(File path){

        byte[] data;
        int received;
        long totalRecived = 0;
        long fileSize = 0;

        try{

            // Reset here so that a cancel during the previous file doesn't stop this one.
            shouldSend = true;

            // If "FILE_ERROR" arrives in place of the name or the size, the method returns -1 at
            // once.
            String name = readS().trim();
            if (!msgGood(name)) return -1;

            // The name is joined straight onto the folder path, so it must carry its own leading
            // separator.
            File file = new File(path.getAbsolutePath() + name);

            pm("New File: '" + file + "'");

            name = readS().trim();
            if (!msgGood(name)) return -1;

            fileSize = Long.parseLong(name);

            pm("File size: '" + fileSize + "'");

            // Canonical paths resolve ".."; for example, folder /data/in with name "/../x" gives
            // /data/x, which fails the prefix test, so skipFile is called and the size is
            // returned.
            if (!isInsideFolder(new File(path.getAbsolutePath()), file)) {
                pm("File outside of target folder: '" + file + "'");
                transferConnection.skipFile();
                return fileSize;
            }

            //Creating the new file
            File fileParent = file.getParentFile();

            // When the parent is missing, the directories are created and the existence checks are
            // skipped; FileOutputStream creates the file below.
            if (!fileParent.exists())
                fileParent.mkdirs();

            else if (file.exists()) {
                //Send from server has shouldAskForOverride enabled
                if (transferConnection.shouldAskForOverride()) {
                    transferConnection.askForOverride(file.getName());

                    // Blocks on this object until another thread notifies it after the user
                    // answers; shouldOverride is then read and reset to false for the next file.
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!transferConnection.shouldOverride()) {
                            transferConnection.skipFile();
                            return fileSize;
                        } else
                            transferConnection.setShouldOverride(false);
                    }
                }
            } else
                if (file.createNewFile())
                    pm("New File: '" + file + "'");
                else
                    pm("Could not create file: " + file);

            //Start transfer file
            transferConnection.startTransfer();

            //Streams
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                // The reader starts only after fileOut is open, so no chunk arrives before there
                // is somewhere to write it.
                new Thread(readingStream(fileSize)).start();

                pm("Start transfer file");

                synchronized (LOCK) {

                    while (totalRecived < fileSize) {

                        if (!shouldSend)
                            break;
                        // Waits only when no chunk is pending; a chunk that is already ready is
                        // taken straight away.
                        if(readedH == 0)
                            LOCK.wait();

                        if(readedH == -1)
                            break;

                        data = bytesH;
                        received = readedH;
                        // Marks the slot empty and wakes the reader, which can only continue once
                        // this thread waits again; readM gives a new array each time, so data is
                        // not overwritten while it is written.
                        readedH = 0;
                        LOCK.notify();

                        totalRecived += received;

                        fileOut.write(data, 0, received);
                    }
                } //End of sync

                fileOut.flush();
            }

            pm("- " + file.getName() + " transfer file complete " + totalRecived + "/" + fileSize);

            // A file cut short by a cancel or a stream error is deleted, but the announced size is
            // still returned.
            if (totalRecived != fileSize) {
                pm("Removing incomplete file " + file);
                boolean delete = file.delete();
                pm("Removed status: " + delete);
            }

        }catch (IOException | InterruptedException e) { e.printStackTrace(); }

        // Returns the announced size even for skipped files; if an exception comes before the size
        // is parsed, the result is 0.
        return fileSize;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/input from matching the folder
        // /data/in.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private boolean msgGood(String name) {
        switch (name){
            case "FILE_ERROR":
                return false;
        }

        return true;
    }

    /**
     * Both loops stop at their next check; a read already blocked in readM waits for data or the
     * end of the stream.
     */
    void closeFileSend(){
        shouldSend = false;
    }
}
