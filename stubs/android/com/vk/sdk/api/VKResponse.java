// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.api;

import org.json.JSONObject;

/** A successful API answer: the whole JSON object, with the result under "response". */
public class VKResponse {

    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
