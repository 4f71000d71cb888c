// Stand-in for the app's com.vk.ex extension of the VK SDK, written for this project; not the original code.
package com.vk.ex;

/** Error codes of the direct (login and password) authorization, apart from the SDK's own. */
public class VKApiConstEx {

    public static final int ERROR_DIRECT_AUTH = -201;
    public static final int ERROR_DIRECT_TOKEN_EXPIRED = -202;
}
