/*
 * Builds a search suggestions cursor for the text given by setSuggestion. Each start runs a new
 * load, which performs up to three Last.fm searches on a background thread as MusicApp's
 * suggestion settings allow. The results merge into one ordered set, so each text appears once.
 * The cursor has the _ID and SUGGEST_COLUMN_TEXT_1 columns a suggestions adapter reads.
 */
package com.renrovan.media.loaders;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.content.AsyncTaskLoader;

import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.ui.MusicApp;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;
import de.umass.lastfm.Track;

import java.util.LinkedHashSet;

/**
 * Looks the typed text up on Last.fm by artist, album and track, as the suggestion settings
 * choose, and returns the distinct names as search suggestions.
 */
public class LastFMSuggestionLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Read in loadInBackground, so setSuggestion must come before the load starts.
     */
    private String mSuggestion;

    public LastFMSuggestionLoader(Context context) {
        super(context);
    }

    public void setSuggestion(String suggestion) {
        mSuggestion = suggestion;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached; every start queries Last.fm again with the current text.
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        MusicApp app = (MusicApp) getContext().getApplicationContext();
        // Keeps insertion order and drops repeats: artists first, then "artist album", then
        // "artist track".
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try {
            if (app.getSuggestionByArtist()) {
                for (Artist artist : Artist.search(mSuggestion, Const.LASTFM_API_KEY)) {
                    names.add(artist.getName());
                }
            }
            if (app.getSuggestionByAlbum()) {
                for (Album album : Album.search(mSuggestion, Const.LASTFM_API_KEY)) {
                    names.add(album.getArtist() + " " + album.getName());
                }
            }
            if (app.getSuggestionByTrack()) {
                for (Track track : Track.search(mSuggestion, Const.LASTFM_API_KEY)) {
                    names.add(track.getArtist() + " " + track.getName());
                }
            }
        } catch (Exception ex) {
            // The first failure ends the searches but keeps the names found so far, so the cursor
            // may be partial or empty.
            Logger.debug(this, ex);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
        // Row ids count up in set order; three names get ids 0, 1 and 2.
        int id = 0;
        for (String name : names) {
            cursor.addRow(new Object[]{id++, name});
        }
        return cursor;
    }
}
