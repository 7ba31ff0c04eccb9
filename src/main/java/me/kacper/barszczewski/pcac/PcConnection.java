/*
 * Holds one PC's host name, address and port, plus an active flag that starts true. The name-only
 * constructor leaves the address null and the port 0, as in PcListBasicAdapter's placeholder row.
 */
package me.kacper.barszczewski.pcac;

import java.net.InetAddress;

class PcConnection {
    private String hostName;
    private InetAddress inetAddress;
    private int port;
    private boolean active =true;

    PcConnection(InetAddress inetAddress,int port,String hostName){
        this.inetAddress=inetAddress;
        this.port=port;
        this.hostName=hostName;
    }
    PcConnection(String hostName){
        this.hostName=hostName;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    InetAddress getInetAddress() {
        return inetAddress;
    }

    int getPort() {
        return port;
    }

    String getHostname(){
        return hostName;
    }

    @Override
    public String toString() {
        // A name-only connection renders as the name followed by " null:0".
        return hostName+" "+inetAddress+":"+port;
    }
}
