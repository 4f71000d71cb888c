package com.renrovan.media.tools;

import com.yandex.disk.rest.json.Resource;

/**
 * A file or folder on Yandex.Disk, read from the REST SDK's Resource. Two items are equal when
 * they have the same disk path, so a reloaded folder keeps its selection.
 */
public class YandexDiskItem {

    private final Resource resource;
    private String streamLink;

    public YandexDiskItem(Resource resource) {
        this.resource = resource;
    }

    /**
     * The disk path without the "disk:" prefix, e.g. "/Music/a.mp3"; null if the resource has none.
     */
    public String getPath() {
        return resource.getPath() != null ? resource.getPath().getPath() : null;
    }

    public String getName() {
        return resource.getName();
    }

    /**
     * The link the row uses: for audio the stream (download) link, which plays; for other files
     * the preview image URL, which is shown as the thumbnail. Null when there is none.
     */
    public String getPreview() {
        return isAudio() ? streamLink : resource.getPreview();
    }

    /**
     * The download link of an audio file, asked for while its folder is listed.
     */
    public void setStreamLink(String link) {
        this.streamLink = link;
    }

    /**
     * Size in bytes (0 for folders).
     */
    public long getContentLength() {
        return resource.getSize();
    }

    public boolean isDir() {
        return resource.isDir();
    }

    public boolean isAudio() {
        return "audio".equals(resource.getMediaType());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YandexDiskItem && getPath() != null
                && getPath().equals(((YandexDiskItem) o).getPath());
    }

    @Override
    public int hashCode() {
        return getPath() == null ? 0 : getPath().hashCode();
    }
}
