package com.renrovan.media.tools;

/**
 * A country by its short name, e.g. "ua".
 */
public class CountryItem {

    private final String shortName;

    public CountryItem(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }
}
