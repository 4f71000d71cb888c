package com.renrovan.media.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HttpURLConnection helpers.
 */
public class HttpTools {

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_REDIRECTS = 5;

    /**
     * GET and return the body read as UTF-8, following redirects (also between http and https).
     * An error status still returns the body the server sent with it. Any failure gives "".
     */
    public static String getContent(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(new URL(url), "GET");
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null)
                return "";
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException ex) {
            Logger.debug(HttpTools.class.getSimpleName(), ex);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * The size in bytes from a HEAD request's Content-Length; a server that refuses HEAD is asked
     * with a GET whose body is not read. -1 when the size is unknown or the request fails.
     */
    public static long tryGetFileSize(URL url) {
        long size = contentLength(url, "HEAD");
        if (size < 0)
            size = contentLength(url, "GET");
        return size;
    }

    private static long contentLength(URL url, String method) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, method);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                return -1;
            String length = conn.getHeaderField("Content-Length");
            return length != null ? Long.parseLong(length.trim()) : -1;
        } catch (IOException | RuntimeException ex) {
            Logger.debug(HttpTools.class.getSimpleName(), ex);
            return -1;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * URL-encodes text for a query parameter: "a b&c" gives "a+b%26c". Null gives "".
     */
    public static String encodeForUTF8(String s) {
        if (s == null)
            return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }

    /**
     * Connects and follows up to MAX_REDIRECTS redirects itself, because HttpURLConnection does
     * not follow one that changes the protocol.
     */
    private static HttpURLConnection open(URL url, String method) throws IOException {
        for (int i = 0; ; i++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
            if (!redirect || location == null)
                return conn;
            conn.disconnect();
            if (i >= MAX_REDIRECTS)
                throw new IOException("Too many redirects: " + url);
            url = new URL(url, location);
        }
    }
}
