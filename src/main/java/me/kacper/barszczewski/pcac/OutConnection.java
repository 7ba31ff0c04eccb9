/*
 * Writes length-prefixed frames to one OutputStream and uploads a file over it through a short
 * handshake. writeFile sends the file's full abstract path and its size as framed text, then reads
 * the peer's reply through TransferConnection. It settles any overwrite question and then streams
 * the content in framed chunks. closeFileSend may be called from another thread to stop the stream
 * before the next chunk.
 */
package me.kacper.barszczewski.pcac;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

class OutConnection {
    private OutputStream out;
    private TransferConnection transferConnection;
    /**
     * Volatile because closeFileSend writes it from another thread while writeFile's loop reads
     * it.
     */
    private volatile boolean shouldSend = true;
    /**
     * Multiplier for the chunk size in writeFile: 16 * 4 * 256 gives 16384-byte buffers.
     */
    private int byteBuffer=4;

    OutConnection(OutputStream outStream, TransferConnection transferConnection){
        this.transferConnection=transferConnection;
        this.out =outStream;
    }

    /**
     * Sends only the first len bytes of b, each frame beginning with a 4-byte little-endian
     * length; 1000 goes out as E8 03 00 00.
     */
    void writeB(byte[] b,int len) throws IOException {
        byte[] requestSize =new byte[4];
        requestSize[0]=(byte) (len & 0xff);
        requestSize[1]=(byte) ((len >> 8) & 0xff);
        requestSize[2]=(byte) ((len >> 16) & 0xff);
        requestSize[3]=(byte) ((len >> 24) & 0xff);
        out.write(requestSize);
        out.write(b,0,len);
    }
    /**
     * Frames the whole array; a 5-byte array goes out as 05 00 00 00 followed by the bytes.
     */
    void writeB(byte[] b) throws IOException {
        byte[] requestSize =new byte[4];
        int length = b.length;
        requestSize[0]=(byte) (length & 0xff);
        requestSize[1]=(byte) ((length >> 8) & 0xff);
        requestSize[2]=(byte) ((length >> 16) & 0xff);
        requestSize[3]=(byte) ((length >> 24) & 0xff);
        out.write(requestSize);
        out.write(b);
    }

    void writeS(String s) throws IOException {
        // Encodes as UTF-8, so the prefix counts encoded bytes rather than characters: "é" counts
        // as 2.
        writeB(s.getBytes("UTF-8"));
    }

    void flush() throws IOException { out.flush();}

    /**
     * Uses the same framing as writeB.
     */
    void writeCRoot(byte[] b) throws IOException {
        writeB(b);
    }

    void writeCRoot(String s) throws IOException{
        // Encodes with the platform's default charset, unlike writeS.
        writeCRoot(s.getBytes());
    }

    void close() throws IOException{
        out.close();
    }

    boolean writeFile(MyFile file){
        byte[] buf = new byte[16*byteBuffer*256];
        int len;
        long size;
        // Reset on every call, so a closeFileSend issued before a transfer starts has no effect on
        // it.
        shouldSend = true;
        if(!file.exists()) return true;
        try {
            pm("Starting sending file: "+file.getAbstrPathFull());
            writeS(file.getAbstrPathFull());

            pm("File : '"+ file.getPath() +"'");
            // The size travels as decimal text: a 2048-byte file sends the frame "2048".
            writeS(String.valueOf(file.length()));
            size=file.length();
            pm("Size: '"+ size +"'");

            // FILE_EXIST starts the overwrite question, and FILE_START goes straight to streaming;
            // any other reply abandons this file but still returns true.
            String s = transferConnection.readM();
            if(s.equals("FILE_EXIST")){
                transferConnection.askForOverrideW(file.getName());
                synchronized (this){
                    try {
                        // Blocks on this object's monitor until some thread calls notify on this
                        // OutConnection; transferConnection's answer is read only after that.
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // When no further asking is wanted, the reply is FILE_OVERRIDE_ALL; otherwise
                    // the per-file choice sends FILE_OVERRIDE or FILE_SKIP, and a skip ends the
                    // call with true.
                    if(transferConnection.shouldAskForOverride()){
                        if(transferConnection.shouldOverride()) writeS("FILE_OVERRIDE");
                        else {
                            writeS("FILE_SKIP");
                            return true;
                        }
                    }else writeS("FILE_OVERRIDE_ALL");
                }
            }else if(!s.equals("FILE_START")){
                pm("File error from server");
                return true;
            }

            try (FileInputStream fileIS = new FileInputStream(file)) {
                long bytesSent=0;

                pm("Start transferring file");
                // Stops once the announced size has been sent or shouldSend turns false; each
                // chunk is its own frame, so a 40000-byte file goes out as 16384, 16384 and 7232.
                while (size>bytesSent&&shouldSend) {
                    len=fileIS.read(buf,0,buf.length);
                    // A file that got shorter than its announced size is a read error.
                    if (len<0) throw new IOException("File is shorter than its size");
                    bytesSent+=len;
                    writeB(buf,len);
                }
            }
        } catch (IOException e) {
            // Only an IOException makes this method return false; every other early exit returns
            // true.
            pm("SENDING ERROR: "+e.getCause());
            pm("FILE: "+file.getAbsoluteFile());
            e.printStackTrace();
            return false;
        }
        pm("File has been written");
        return true;
    }

    private void pm(String message){
        System.out.println(OutConnection.class.getName()+" >>> "+message);
    }

    void closeFileSend(){
        shouldSend=false;
        pm("Should send = false");
    }
}
