/*
 * Callbacks for search start, search end and each PC connection found.
 */
package me.kacper.barszczewski.pcac;

interface FindConnectionInterface {
    void onSearchStart();
    void onSearchEnd();
    void newConnection(PcConnection pcConnection);
}
