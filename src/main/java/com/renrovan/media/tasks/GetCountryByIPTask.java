package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Asks IPInfoDB (the key is the task's argument) for the country of this device's IP address.
 * The listener gets the lower-case country code, or "" when it is unknown.
 */
public class GetCountryByIPTask extends AsyncTask<String, Void, String> {

    private static final String URL = "http://api.ipinfodb.com/v3/ip-country/?key=%s&format=json";

    private OnResultListener mListener;

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... keys) {
        try {
            JSONObject json = new JSONObject(HttpTools.getContent(String.format(URL, keys[0])));
            return json.optString("countryCode").toLowerCase(Locale.US);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String countryCode) {
        if (mListener != null) {
            mListener.onComplete(countryCode);
        }
    }

    public interface OnResultListener {
        void onComplete(String countryCode);
    }
}
