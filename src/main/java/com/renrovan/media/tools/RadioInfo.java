package com.renrovan.media.tools;

/**
 * A radio station: its name, the country it belongs to (null until set) and its stream URL (null
 * until the station list gives it; RadioService plays it).
 */
public class RadioInfo {

    private String name = "";
    private CountryItem country;
    private String url;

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

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
