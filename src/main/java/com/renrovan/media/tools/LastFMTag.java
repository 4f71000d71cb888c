package com.renrovan.media.tools;

/**
 * A genre tag: the Last.fm code (e.g. "hip-hop") and the name shown for it.
 */
public class LastFMTag {

    private final String code;
    private final String name;
    private int index;

    public LastFMTag(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Position of the tag in the list it was picked from.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The display name, so an ArrayAdapter shows it as is.
     */
    @Override
    public String toString() {
        return name;
    }
}
