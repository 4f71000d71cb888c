package com.renrovan.media.tools;

/**
 * A radio station: its name and the country it belongs to (null until set).
 */
public class RadioInfo {

    private String name = "";
    private CountryItem country;

    public RadioInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CountryItem getCountry() {
        return country;
    }

    public void setCountry(CountryItem country) {
        this.country = country;
    }
}
