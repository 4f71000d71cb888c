package com.renrovan.media.tools;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * A track (or video) file on the device, or a remote file known only by its URL.
 */
public class LocalTrack {

    private String path;
    private String title = "";
    private String artist = "";
    private long durationMillis;
    private boolean isVideo;
    private Bitmap thumb;
    private String sizeHumanString = "";

    public LocalTrack() {
    }

    /**
     * For a local path the title, artist and duration are read from the file's tags. Missing tags,
     * and every http(s) URL (read on the caller's thread, so never fetched), fall back to the file
     * name: "Artist - Title.mp3" gives artist "Artist" and title "Title", "song.mp3" gives title
     * "song".
     */
    public LocalTrack(String path) {
        this.path = path;
        if (path == null)
            return;
        if (!path.startsWith("http://") && !path.startsWith("https://"))
            readTags(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        if (title.length() == 0 || artist.length() == 0)
            fillFromFileName();
    }

    private void readTags(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            title = nonNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            artist = nonNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null)
                durationMillis = Long.parseLong(duration.trim());
        } catch (Exception ex) {
            Logger.debug(this, ex);
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
        }
    }

    private void fillFromFileName() {
        String name = Uri.decode(path);
        int query = name.indexOf('?');
        if (query >= 0 && (name.startsWith("http://") || name.startsWith("https://")))
            name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        String[] parts = name.split(" - ", 2);
        if (parts.length == 2) {
            if (artist.length() == 0)
                artist = parts[0].trim();
            if (title.length() == 0)
                title = parts[1].trim();
        } else if (title.length() == 0) {
            title = name.trim();
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s.trim();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * For display, e.g. "3:05"; "" when unknown.
     */
    public String getDuration() {
        return durationMillis > 0 ? Tools.toHumanStringDuration((int) (durationMillis / 1000)) : "";
    }

    /**
     * In milliseconds; 0 when unknown.
     */
    public long getDurationLong() {
        return durationMillis;
    }

    public boolean getIsVideo() {
        return isVideo;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    /**
     * The file size as shown, e.g. "3.52" (MB).
     */
    public void setSizeHumanString(String size) {
        this.sizeHumanString = size;
    }
}
