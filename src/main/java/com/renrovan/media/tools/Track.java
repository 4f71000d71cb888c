package com.renrovan.media.tools;

import de.umass.lastfm.ImageSize;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * A track as the lists show it: names and Last.fm details, plus the stream URL once one is
 * found. It can be downloaded or played only when that URL is known.
 */
public class Track {

    private final String artist;
    private final String name;
    private int duration;
    private int listeners;
    private Date playedWhen;
    private final Map<ImageSize, String> imageUrls = new EnumMap<ImageSize, String>(ImageSize.class);
    private String url;
    private String size;
    private String bitrate;

    public Track(String artist, String name) {
        this.artist = artist;
        this.name = name;
    }

    /**
     * Copies what the lists need from a Last.fm track; the URL stays unknown.
     */
    public Track(de.umass.lastfm.Track source) {
        this(source.getArtist(), source.getName());
        this.duration = source.getDuration();
        this.listeners = source.getListeners();
        this.playedWhen = source.getPlayedWhen();
        for (ImageSize imageSize : ImageSize.values()) {
            String imageUrl = source.getImageURL(imageSize);
            if (imageUrl != null && imageUrl.length() > 0)
                imageUrls.put(imageSize, imageUrl);
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getName() {
        return name;
    }

    /**
     * In seconds; 0 when unknown.
     */
    public int getDuration() {
        return duration;
    }

    public int getListeners() {
        return listeners;
    }

    /**
     * When the user played it (Last.fm recent or loved tracks); null otherwise.
     */
    public Date getPlayedWhen() {
        return playedWhen;
    }

    /**
     * Null when Last.fm has no image of that size.
     */
    public String getImageURL(ImageSize imageSize) {
        return imageUrls.get(imageSize);
    }

    /**
     * The LARGE image, or else the nearest size there is (bigger first); null without images.
     */
    public String getLargeImageURL() {
        ImageSize[] order = {ImageSize.LARGE, ImageSize.EXTRALARGE, ImageSize.MEGA,
                ImageSize.MEDIUM, ImageSize.SMALL};
        for (ImageSize imageSize : order) {
            String imageUrl = imageUrls.get(imageSize);
            if (imageUrl != null)
                return imageUrl;
        }
        return null;
    }

    /**
     * The stream or download link; null until found.
     */
    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public boolean isDownloadAvailable() {
        return url != null && url.length() > 0;
    }

    /**
     * The file size as shown, e.g. "7.2 MB".
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Null until TrackDetailsTask found it.
     */
    public String getSize() {
        return size;
    }

    public String getBitrate() {
        return bitrate;
    }

    /**
     * In kbps as shown, e.g. "320".
     */
    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }
}
