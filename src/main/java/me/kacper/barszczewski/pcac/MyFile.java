/*
 * A File that also carries a fallback directory flag and display names, for entries that exist
 * only on the remote PC. isDirectory asks the real file system when the path exists locally and
 * otherwise returns the flag. getDisplayName prefers abstrName over the file name, and
 * getAbsolutePath drops the first character.
 */
package me.kacper.barszczewski.pcac;

import android.support.annotation.NonNull;

import java.io.File;

class MyFile extends File {

    private boolean isDirectory = false;

    //Only for PC explorer
    private String abstrPath = "";
    private String abstrName = "";

    MyFile(@NonNull String pathname) {
        super(pathname);
    }

    MyFile(String pathname, boolean isDirectory){
        super(pathname);
        this.isDirectory = isDirectory;
    }

    @Override
    public boolean isDirectory() {
        //Workaround when file doesn't exists it's not directory
        if (this.exists()){
            return super.isDirectory();
        } else {
            return isDirectory;
        }
    }

    void setDirectory(boolean isDir){
        isDirectory = isDir;
    }

    MyFile[] listMyFiles() {
        final File[] files = this.listFiles();
        if (files == null) return null;

        final MyFile[] myFiles = new MyFile[files.length];

        for (int i = 0; i < myFiles.length; i++) {
            // Children are wrapped with default flags and empty display names.
            myFiles[i] = new MyFile(files[i].getAbsolutePath());
        }

        return myFiles;
    }

    void setAbstrPath(String path){
        // Adds one segment per call: "a" then "b" gives "/a/b", and getAbstrPath then returns
        // "/a/b/".
        this.abstrPath += "/" + path;
    }

    String getAbstrPath(){
        return this.abstrPath + "/";
    }

    String getAbstrPathFull(){
        return this.abstrPath + "/" + getName();
    }

    void setAbstrName(String name){
        this.abstrName = name;
    }

    public String getAbstrName() {
        return abstrName;
    }

    String getDisplayName(){
        return abstrName.length() > 0 ? abstrName : getName();
    }

    /*
        Absolute path without its leading separator
    */
    @Override
    @NonNull
    public String getAbsolutePath(){
        // Drops the first character, so "/sdcard/x" becomes "sdcard/x".
        return super.getAbsolutePath().substring(1);
    }
}
