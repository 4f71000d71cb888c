// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.api;

import java.util.HashMap;

/** Parameters of an API method call; values are sent as String.valueOf(value). */
public class VKParameters extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
