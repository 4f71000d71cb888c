package com.renrovan.media.tools;

import java.io.File;

/**
 * One row of a local folder listing: either a folder or a track (getTrack() is null for folders).
 */
public class FolderItem {

    private final File file;
    private final LocalTrack track;
    private final boolean isParent;

    public FolderItem(File dir) {
        this.file = dir;
        this.track = null;
        this.isParent = false;
    }

    public FolderItem(LocalTrack track) {
        this.file = track.getPath() != null ? new File(track.getPath()) : null;
        this.track = track;
        this.isParent = false;
    }

    public File get() {
        return file;
    }

    public LocalTrack getTrack() {
        return track;
    }

    /**
     * True for the entry that leads one level up.
     */
    public boolean getIsParent() {
        return isParent;
    }
}
