/*
 * Public class with only a package-private, no-argument constructor.
 */
package me.kacper.barszczewski.pcac;

public class FilesTransfer {

    FilesTransfer(){}

}
