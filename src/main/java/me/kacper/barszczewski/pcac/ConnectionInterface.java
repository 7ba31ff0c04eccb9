/*
 * Callback contract for reacting to a server disconnect or a connection error.
 */
package me.kacper.barszczewski.pcac;

interface ConnectionInterface {
     void disconnectFromServer();
     void connectionError();
}
