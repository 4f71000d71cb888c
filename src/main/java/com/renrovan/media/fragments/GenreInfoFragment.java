/*
 * Fetches the Last.fm wiki text for the genre code in the arguments in the background and shows it
 * as HTML with working links, followed by a link to the passed url when there is one. The TextView
 * is built in onCreateView and captured by the task, which writes to it in onPostExecute.
 */
package com.renrovan.media.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Tag;

/**
 * A genre's description: its Last.fm tag wiki (tag.getInfo), then a link to its Last.fm page.
 */
public class GenreInfoFragment extends BaseFragment {

    public static GenreInfoFragment newInstance(String url, String name, String code) {
        GenreInfoFragment fragment = new GenreInfoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("name", name);
        args.putString("code", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_genre_info, container, false);
        final TextView wiki = (TextView) view.findViewById(R.id.wiki);
        // Lets taps on the HTML links open them; without it the links are drawn but do nothing.
        wiki.setMovementMethod(LinkMovementMethod.getInstance());
        final String code = getArguments().getString("code");
        final String url = getArguments().getString("url");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String text = Tag.getInfo(code, Const.LASTFM_API_KEY).getWikiText();
                    // A missing wiki and any failure both give "", so onPostExecute can call
                    // replace without a null check and then shows only the link.
                    return text != null ? text : "";
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String text) {
                // Newlines become br tags because HTML ignores them; text "a\nb" with url u gives
                // "a<br>b<br><br>" and then an anchor to u whose text is u.
                wiki.setText(Html.fromHtml(text.replace("\n", "<br>")
                        + (url != null ? "<br><br><a href=\"" + url + "\">" + url + "</a>" : "")));
            }
        }.execute();
        return view;
    }
}
