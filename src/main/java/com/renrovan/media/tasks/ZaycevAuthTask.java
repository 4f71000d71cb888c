/*
 * Obtains an access token from the service in two requests. The first returns a code, and the MD5
 * of that code with a fixed suffix is sent back with the code to get the real token. Each response
 * goes through ZException.check, and JSON errors are wrapped as ZException code 0. Any ZException
 * travels through publishProgress, is kept in mZException by onProgressUpdate and is reported by
 * onPostExecute as onLoginFail, while a non-empty token goes to onLoginSuccess. onPreExecute shows
 * a toast and cancels the task when the device is offline.
 */
package com.renrovan.media.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.ZException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaycevAuthTask extends AsyncTask<Void, Object, String> {
    protected ZaycevLoginEvent mZaycevLoginListener;
    private final static String BASE_TOKEN_URL = "http://zaycev.net/external/hello";
    private final static String REAL_TOKEN_URL = "http://zaycev.net/external/auth?code=%s&hash=%s";

    private final static String TAG_TOKEN = "token";

    private ZException mZException;

    private Context mContext;

    public ZaycevAuthTask(Context context) {mContext = context;}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mContext != null && !Tools.isOnline(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_LONG)
                .show();
            // Cancelling here does not stop android.os.AsyncTask from running doInBackground,
            // hence its isCancelled check. onPostExecute is then skipped, so no login callback
            // fires.
            this.cancel(true);
        }
    }

    @Override
    protected String doInBackground(Void... data) {
        String result = "";

        if (isCancelled()) {
            return result;
        }

        try {
            String jsToken = HttpTools.getContent(BASE_TOKEN_URL);

            // проверяем код завершения
            ZException.check(jsToken);

            String code = "";
            String hash = "";

            try {
                JSONObject jsonObject = new JSONObject(jsToken);
                code = (String) jsonObject.get(TAG_TOKEN);

                // The hash sent with the code is the MD5 of the code with this suffix appended.
                String token = code + "YOUR_ZAYCEV_API_SALT";
                hash = Tools.md5(token);
            } catch (JSONException e) {
                Logger.error(this, "JSON parser error parsing data " + e.toString());
                // Wrapping parse errors in ZException routes them through the same publishProgress
                // path as server errors.
                throw new ZException(0, e.toString());
            }

            // получаем реальный токен
            String realTokenUrl = String.format(REAL_TOKEN_URL, code, hash);
            String jsRealToken = HttpTools.getContent(realTokenUrl);

            ZException.check(jsRealToken);

            try {
                JSONObject jsonObject = new JSONObject(jsRealToken);
                result = (String) jsonObject.get(TAG_TOKEN);
            } catch (JSONException e) {
                Logger.error(this, "JSON parser error parsing data " + e.toString());
                throw new ZException(0, e.toString());
            }
        } catch (ZException zex) {
            // publishProgress posts its update before the result is posted to the same main-thread
            // handler, so mZException is already set when onPostExecute reads it.
            publishProgress(zex);
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (values[0] instanceof ZException) {
            mZException = (ZException) values[0];

            switch (mZException.getErrorCode()) {
                // For NO_DATA, a country lookup runs. If the device is still online and the
                // country code is "us", a toast explains the server error; other codes are only
                // logged.
                case ZException.NO_DATA:
                    Logger.warning(this, mZException.getMessage());
                    GetCountryByIPTask task = new GetCountryByIPTask();
                    task.setOnResultListener(
                            new GetCountryByIPTask.OnResultListener() {
                                @Override
                                public void onComplete(String countryCode) {
                                    if (Tools.isOnline(mContext) && countryCode.compareTo("us") == 0) {
                                        Toast.makeText(
                                            mContext,
                                                mContext.getString(R.string.us_server_io_error),
                                            Toast.LENGTH_LONG
                                        )
                                            .show();
                                    }
                                }
                            }
                    );
                    task.execute(mContext.getString(R.string.infodb_id));
                    break;
                default:
                    Logger.debug(this, mZException);
            }
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String token) {
        // An empty token without a stored ZException, for example an empty "token" value in the
        // reply, reaches neither listener method.
        if (token.length() > 0) {
            if (mZaycevLoginListener != null) {
                mZaycevLoginListener.onLoginSuccess(token);
            }
        } else if (mZException != null && mZaycevLoginListener != null) {
            mZaycevLoginListener.onLoginFail(mZException);
        }

        super.onPostExecute(token);
    }

    public void setOnLoginEventListener(ZaycevLoginEvent eventListener) {
        mZaycevLoginListener = eventListener;
    }

    public interface ZaycevLoginEvent {
        void onLoginFail(ZException ex);

        void onLoginSuccess(String token);
    }
}
