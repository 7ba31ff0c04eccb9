package me.kacper.barszczewski.pcac;

/**
 * Holds a root's display name together with its latter.
 */
class RootDisk{
    private String name;
    private String latter;

    RootDisk(String name,String latter){
        this.name=name;
        this.latter=latter;
    }

    String getName() {
        return name;
    }

    String getLatter() {
        return latter;
    }
}
