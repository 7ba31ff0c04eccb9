package me.kacper.barszczewski.pcac;

/**
 * Holds a root's display name together with its letter.
 */
class RootDisk{
    private String name;
    private String letter;

    RootDisk(String name,String letter){
        this.name=name;
        this.letter=letter;
    }

    String getName() {
        return name;
    }

    String getLetter() {
        return letter;
    }
}
