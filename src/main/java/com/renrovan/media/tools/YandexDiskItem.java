package com.renrovan.media.tools;

import com.yandex.disk.rest.json.Resource;

/**
 * A file or folder on Yandex.Disk, read from the REST SDK's Resource.
 */
public class YandexDiskItem {

    private final Resource resource;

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
     * The preview image URL; null when the disk has no preview for the item.
     */
    public String getPreview() {
        return resource.getPreview();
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
}
