package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;

import de.umass.lastfm.Authenticator;
import de.umass.lastfm.Session;

/**
 * Gets a Last.fm mobile session for a user name and password (auth.getMobileSession). Exactly
 * one listener callback runs for every outcome; a refused login gives a null session.
 */
public class LastFMAuthTask extends AsyncTask<String, Void, Session> {

    private LastFMLoginEvent mListener;
    private Exception mException;

    public void setOnLoginEventListener(LastFMLoginEvent listener) {
        mListener = listener;
    }

    @Override
    protected Session doInBackground(String... credentials) {
        try {
            return Authenticator.getMobileSession(credentials[0], credentials[1],
                    Const.LASTFM_API_KEY, Const.LASTFM_API_SECRET);
        } catch (Exception ex) {
            mException = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Session session) {
        if (mListener != null) {
            if (mException != null) {
                mListener.onLoginFail(mException);
            } else {
                mListener.onLoginSuccess(session);
            }
        }
    }

    public interface LastFMLoginEvent {
        void onLoginSuccess(Session session);

        void onLoginFail(Exception ex);
    }
}
