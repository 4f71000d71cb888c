// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.util;

import com.vk.sdk.api.VKParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VKUtil {

    /** Builds parameters from key, value, key, value, ... */
    public static VKParameters paramsFrom(Object... args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("paramsFrom needs key/value pairs");
        }
        VKParameters params = new VKParameters();
        for (int i = 0; i < args.length; i += 2) {
            params.put(String.valueOf(args[i]), args[i + 1]);
        }
        return params;
    }

    /**
     * Fetches url with GET and returns the body as UTF-8. The body of an HTTP error status is
     * returned too, because VK sends its JSON errors with one.
     */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = stream) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
