package com.renrovan.media.tools;

/**
 * One downloadable quality of a video: its link, its container type (e.g. "mp4") and the quality
 * label the service gives it (e.g. "video 640×360").
 */
public class Video {

    private final String title;
    private final String url;
    private final String type;
    private final String description;

    public Video(String title, String url, String type, String description) {
        this.title = title;
        this.url = url;
        this.type = type;
        this.description = description;
    }

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The title with characters that file systems reject replaced by "_", plus the type as
     * extension: "a/b: c" with type "mp4" gives "a_b_ c.mp4".
     */
    public String getFileName() {
        String name = title == null || title.trim().length() == 0 ? "video" : title.trim();
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return type == null || type.length() == 0 ? name : name + "." + type;
    }
}
