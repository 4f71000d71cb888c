// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** One video item of the VK API. */
public class VKApiVideo {

    public int id;
    public int owner_id;
    public String title;
    /** The address of VK's page that plays the video. */
    public String player;

    public VKApiVideo parse(JSONObject source) {
        id = source.optInt("id");
        owner_id = source.optInt("owner_id");
        title = source.optString("title");
        player = source.optString("player", null);
        return this;
    }
}
