/*
 * Lists every genre the app knows by pairing the app's genre codes with the names in
 * R.array.all_genres_array by index. A row's info button opens GenreInfo with the genre's Last.fm
 * page url, code and name; the favourite choices are kept by the app and saved each time this
 * fragment pauses.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.adapters.GenreListAdapter;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.LastFMTag;
import com.renrovan.media.ui.GenreInfo;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

/**
 * Every genre with a favourite checkbox; the favourites are saved when the screen is left. The
 * info button opens the genre's description.
 */
public class GenreListFragment extends BaseListFragment {

    private MusicApp mApp;

    public static GenreListFragment newInstance() {
        return new GenreListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_GENRE_LIST);
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GenreListAdapter adapter = new GenreListAdapter(getActivity(), R.layout.row_genre);
        String[] codes = mApp.getAllGenreCodes();
        String[] names = getResources().getStringArray(R.array.all_genres_array);
        // Codes and names are paired by index and the loop stops at the shorter array; 40 codes
        // and 38 names give 38 rows, so both arrays must list the genres in the same order.
        for (int i = 0; i < codes.length && i < names.length; i++) {
            adapter.add(new LastFMTag(codes[i], names[i]));
        }
        adapter.setOnGenreSelectedListener(new GenreListAdapter.OnGenreSelectedListener() {
            @Override
            public void onGenreSelected(LastFMTag tag) {
                Intent intent = new Intent(getActivity(), GenreInfo.class);
                // The code is URL-encoded as UTF-8 before it goes into the LASTFM_TAG_URL format,
                // so codes with spaces or non-ASCII letters still give a valid link.
                intent.putExtra("url", String.format(Const.LASTFM_TAG_URL, HttpTools.encodeForUTF8(tag.getCode())));
                intent.putExtra("code", tag.getCode());
                intent.putExtra("name", tag.getName());
                startActivity(intent);
            }
        });
        setListAdapter(adapter);
    }

    @Override
    public void onPause() {
        // Saved on every pause, so the choices persist whether the user navigates away or the app
        // goes to the background.
        mApp.saveFavoriteGenreList();
        super.onPause();
    }
}
