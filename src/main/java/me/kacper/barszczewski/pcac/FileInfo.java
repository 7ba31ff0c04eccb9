/*
 * Keeps a running total of bytes and file count; both inc overloads add to the two totals, taking
 * either raw values or another FileInfo.
 */
package me.kacper.barszczewski.pcac;

class FileInfo {
    private long size = 0;
    private int n = 0;

    void inc(long sizeVar, int nVar) {
        size += sizeVar;
        n += nVar;
    }

    int getNumberOfFiles() {
        return n;
    }

    long getFilesSize() {
        return size;
    }

    void inc(FileInfo info) {
        this.size += info.getFilesSize();
        this.n += info.getNumberOfFiles();
    }
}
