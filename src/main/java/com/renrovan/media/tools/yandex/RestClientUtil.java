package com.renrovan.media.tools.yandex;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.yandex.disk.rest.CustomHeader;
import com.yandex.disk.rest.OkHttpClientFactory;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.json.Link;
import com.yandex.disk.rest.retrofit.ErrorHandlerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * The Yandex.Disk REST client for the signed-in user, and the two requests the SDK does not make:
 * an item's preview image and an audio file's download link.
 */
public class RestClientUtil {

    public static final String SERVER_URL = "https://cloud-api.yandex.net";

    private static RestClient sClient;
    private static String sToken;
    private static OkHttpClient sHttp;

    /**
     * One client per token: a new sign-in gets a new client.
     */
    public static synchronized RestClient getInstance(Credentials credentials) {
        if (sClient == null || !credentials.getToken().equals(sToken)) {
            sClient = new RestClient(credentials, http(), SERVER_URL);
            sToken = credentials.getToken();
        }
        return sClient;
    }

    private static synchronized OkHttpClient http() {
        if (sHttp == null)
            sHttp = OkHttpClientFactory.makeClient();
        return sHttp;
    }

    /**
     * GETs the preview image URL with the user's token into saveTo.
     */
    public static void downloadFilePreview(Credentials credentials, String url, File saveTo)
            throws IOException, ServerException {
        Response response = get(credentials, url);
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(saveTo);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * The link a file is read from (GET /v1/disk/resources/download); audio plays from it.
     */
    public static String getDownloadLink(Credentials credentials, String path)
            throws IOException, ServerException {
        Response response = get(credentials, SERVER_URL + "/v1/disk/resources/download?path="
                + URLEncoder.encode(path, "UTF-8"));
        return new Gson().fromJson(response.body().charStream(), Link.class).getHref();
    }

    private static Response get(Credentials credentials, String url) throws IOException, ServerException {
        Request.Builder request = new Request.Builder().url(url);
        for (CustomHeader header : credentials.getHeaders())
            request.addHeader(header.getName(), header.getValue());
        Response response = http().newCall(request.build()).execute();
        if (!response.isSuccessful())
            throw ErrorHandlerImpl.createHttpCodeException(response.code(), response.body().byteStream());
        return response;
    }
}
