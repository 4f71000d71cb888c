package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Track;
import com.renrovan.media.tools.ZException;
import com.renrovan.media.ui.MusicApp;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a stream for a Last.fm track in the music source that is signed in (MusicApp.isSyncOn):
 * VK's audio search when VK sync is on, else Zaycev's search with the token of runZaycevAuth
 * (waiting for a sign-in still running), and its play link. The listener gets the URL, or null when nothing was found; a found URL is also set
 * on the track.
 */
public class FindTrackUrlTask extends AsyncTask<Track, Void, String> {

    private static final long TOKEN_WAIT_MILLIS = 15000;

    private final MusicApp mApp;
    private OnResultListener mListener;
    private Track mTrack;

    public FindTrackUrlTask(MusicApp app) {
        mApp = app;
    }

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // A screen opened before the Zaycev sign-in finished (or without it) signs in now.
        if (!mApp.isSyncOn()) {
            mApp.runZaycevAuth();
        }
    }

    @Override
    protected String doInBackground(Track... tracks) {
        mTrack = tracks[0];
        try {
            return mApp.isSyncVK() ? findOnVK(mTrack) : findOnZaycev(mTrack);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            return null;
        }
    }

    /** The same artist and title first, else the best hit. The request answers before it returns. */
    private String findOnVK(final Track track) {
        final String[] url = new String[1];
        new VKRequest("audio.search", VKUtil.paramsFrom("q", track.getArtist() + " " + track.getName(), "count", 10))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                        for (int i = 0; i < items.length() && url[0] == null; i++) {
                            VKApiAudio audio = new VKApiAudio().parse(items.optJSONObject(i));
                            if (track.getArtist().equalsIgnoreCase(audio.artist) && track.getName().equalsIgnoreCase(audio.title))
                                url[0] = audio.url;
                        }
                        if (url[0] == null && items.length() > 0)
                            url[0] = new VKApiAudio().parse(items.optJSONObject(0)).url;
                    }
                });
        return url[0];
    }

    private String findOnZaycev(Track track) throws Exception {
        String token = mApp.getZaycevToken();
        for (long waited = 0; token == null && waited < TOKEN_WAIT_MILLIS; waited += 100) {
            Thread.sleep(100);
            token = mApp.getZaycevToken();
        }
        if (token == null)
            return null;
        String query = HttpTools.encodeForUTF8(track.getArtist() + " " + track.getName());
        String content = HttpTools.getContent(String.format(Const.ZAYCEV_SEARCH_URL, query, token));
        ZException.check(content);
        JSONArray found = new JSONObject(content).optJSONArray("tracks");
        if (found == null || found.length() == 0)
            return null;
        // The same artist and title first, else the best hit.
        JSONObject best = found.getJSONObject(0);
        for (int i = 0; i < found.length(); i++) {
            JSONObject item = found.getJSONObject(i);
            if (track.getArtist().equalsIgnoreCase(item.optString("artistName"))
                    && track.getName().equalsIgnoreCase(item.optString("track"))) {
                best = item;
                break;
            }
        }
        content = HttpTools.getContent(String.format(Const.ZAYCEV_PLAY_URL, best.getInt("id"), token));
        ZException.check(content);
        String url = new JSONObject(content).optString("url");
        return url.length() > 0 ? url : null;
    }

    @Override
    protected void onPostExecute(String url) {
        if (url != null)
            mTrack.setURL(url);
        if (mListener != null)
            mListener.onComplete(url);
    }

    public interface OnResultListener {
        void onComplete(String url);
    }
}
