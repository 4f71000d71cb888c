// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** One audio item of the VK API. The tag is free for the app (e.g. a cover image URL). */
public class VKApiAudio {

    public int id;
    public int owner_id;
    public String artist;
    public String title;
    /** Length in seconds. */
    public int duration;
    /** Stream URL, or null if VK gave none. */
    public String url;
    private Object mTag;

    public VKApiAudio parse(JSONObject source) {
        id = source.optInt("id");
        owner_id = source.optInt("owner_id");
        artist = source.optString("artist");
        title = source.optString("title");
        duration = source.optInt("duration");
        url = source.optString("url", null);
        return this;
    }

    public int getId() {
        return id;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
