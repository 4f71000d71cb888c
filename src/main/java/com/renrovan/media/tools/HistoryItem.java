package com.renrovan.media.tools;

import java.util.Date;

/**
 * One played track in the local history.
 */
public class HistoryItem {

    /**
     * When the track was played; never null. Without a stored date it is the epoch, so such an
     * entry sorts as the oldest.
     */
    public Date CreationDate;

    private String artist = "";
    private String name = "";
    private int duration;

    public HistoryItem() {
        CreationDate = new Date(0);
    }

    public HistoryItem(Date date) {
        CreationDate = date != null ? date : new Date(0);
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * In seconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Takes epoch milliseconds as text, e.g. "1700000000000". Text that is not a number leaves the
     * date as it was.
     */
    public void setDate(String epochMillis) {
        try {
            CreationDate = new Date(Long.parseLong(epochMillis.trim()));
        } catch (RuntimeException ex) {
            Logger.debug(this, ex);
        }
    }
}
