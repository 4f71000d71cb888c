// Stand-in for the app's com.vk.ex extension of the VK SDK, written for this project; not the original code.
package com.vk.ex;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/** Request factories for the VK API methods the app calls. */
public class VKApi {

    public static Audios audios() {
        return new Audios();
    }

    public static Videos videos() {
        return new Videos();
    }

    public static class Videos {

        private Videos() {
        }

        public VKRequest add(VKParameters params) {
            return new VKRequest("video.add", params);
        }
    }

    public static class Audios {

        private Audios() {
        }

        public VKRequest add(VKParameters params) {
            return new VKRequest("audio.add", params);
        }

        public VKRequest setBroadcast(VKParameters params) {
            return new VKRequest("audio.setBroadcast", params);
        }
    }
}
