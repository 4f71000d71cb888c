package com.renrovan.media.tools;

import java.io.File;

/**
 * One row of a local folder listing: either a folder or a track (getTrack() is null for folders).
 * Two rows are equal when they show the same file, so a reloaded list keeps its selection.
 */
public class FolderItem {

    private final File file;
    private final LocalTrack track;
    private final boolean isParent;

    public FolderItem(File dir) {
        this(dir, false);
    }

    /**
     * With isParent, the entry that leads up to dir, the parent of the folder shown.
     */
    public FolderItem(File dir, boolean isParent) {
        this.file = dir;
        this.track = null;
        this.isParent = isParent;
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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FolderItem))
            return false;
        FolderItem other = (FolderItem) o;
        return isParent == other.isParent && (track == null) == (other.track == null)
                && (file == null ? other.file == null : file.equals(other.file));
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }
}
