package com.renrovan.media.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.adapters.PlayerStateAdapter;
import com.renrovan.media.adapters.SearchAlbumListAdapter;
import com.renrovan.media.adapters.SearchArtistListAdapter;
import com.renrovan.media.adapters.SearchTrackListAdapter;
import com.renrovan.media.fragments.BaseFragment;
import com.renrovan.media.fragments.PopularFragment;
import com.renrovan.media.tasks.FindTrackUrlTask;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Track;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen: Last.fm tracks, albums or artists for the query (the "query" extra, the
 * action bar's search view or shared text), the kind chosen in the action bar's list. A track
 * plays once its stream is found, an artist opens ArtistInfo and an album lists its tracks. It
 * holds its track list itself, so the player's state comes to onPlayerState here.
 */
public class Search extends BaseSearchActivity {

    public static final int TYPE_TRACKS = 0;
    public static final int TYPE_ALBUMS = 1;
    public static final int TYPE_ARTISTS = 2;

    private ListView mListView;
    private View mProgressBar;
    private TextView mNotFound;
    private SearchTrackListAdapter mTrackAdapter;
    private SearchTask mSearchTask;
    private Track mSelectedTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The search runs below, once the layout is set.
        isRunSearchOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mListView = (ListView) findViewById(R.id.list);
        mProgressBar = findViewById(R.id.progressBar);
        mNotFound = (TextView) findViewById(R.id.tvNotFound);
        initSearchTypeSpinner();
        if (savedInstanceState == null) {
            onSearch();
        }
    }

    /**
     * The action bar's list of search kinds; a pick is kept in the settings and searches again.
     */
    private void initSearchTypeSpinner() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.search_types, R.layout.subtitled_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int position, long id) {
                if (position == mApp.getSearchTypePosition()) {
                    return false;
                }
                mApp.setSearchTypePosition(position);
                onSearch();
                return true;
            }
        });
        actionBar.setSelectedNavigationItem(mApp.getSearchTypePosition());
    }

    @Override
    protected void onSearch() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mQuery);
        }
        if (mQuery != null) {
            startSearch(mApp.getSearchTypePosition(), mQuery, null);
        }
    }

    /**
     * Looks the query up; for TYPE_ALBUMS with an artist given, the query is that artist's album
     * and the result is its tracks.
     */
    private void startSearch(int type, String query, String artist) {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
        mSearchTask = new SearchTask(type, query, artist);
        mSearchTask.execute();
    }

    private class SearchTask extends AsyncTask<Void, Void, List<?>> {
        private final int mType;
        private final String mQuery;
        private final String mArtist;

        SearchTask(int type, String query, String artist) {
            mType = type;
            mQuery = query;
            mArtist = artist;
        }

        @Override
        protected void onPreExecute() {
            mNotFound.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<?> doInBackground(Void... params) {
            try {
                if (mType == TYPE_ALBUMS && mArtist != null) {
                    return toTracks(Album.getInfo(mArtist, mQuery, Const.LASTFM_API_KEY).getTracks());
                } else if (mType == TYPE_ALBUMS) {
                    return new ArrayList<>(Album.search(mQuery, Const.LASTFM_API_KEY));
                } else if (mType == TYPE_ARTISTS) {
                    return new ArrayList<>(Artist.search(mQuery, Const.LASTFM_API_KEY));
                }
                return toTracks(de.umass.lastfm.Track.search(mQuery, Const.LASTFM_API_KEY));
            } catch (Exception ex) {
                Logger.debug(Search.this, ex);
                return new ArrayList<>();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(List<?> result) {
            mProgressBar.setVisibility(View.GONE);
            mNotFound.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
            mTrackAdapter = null;
            if (mType == TYPE_ALBUMS && mArtist == null) {
                SearchAlbumListAdapter adapter = new SearchAlbumListAdapter(Search.this,
                        R.layout.row_album, (List<Album>) result);
                adapter.setOnItemClickListener(new SearchAlbumListAdapter.OnItemClickListener() {
                    public void onItemClick(int pos, Album item) {
                        startSearch(TYPE_ALBUMS, item.getName(), item.getArtist());
                    }

                    public void onItemLongClick(int pos) {
                    }
                });
                mListView.setAdapter(adapter);
            } else if (mType == TYPE_ARTISTS) {
                mListView.setAdapter(new SearchArtistListAdapter(Search.this,
                        R.layout.row_search_artist, (List<Artist>) result));
            } else {
                mTrackAdapter = new SearchTrackListAdapter(Search.this,
                        R.layout.row_search_track, (List<Track>) result);
                mTrackAdapter.setOnItemClickListener(new SearchTrackListAdapter.OnItemClickListener() {
                    public void onItemClick(int pos, Track item) {
                        playTrack(pos, item);
                    }

                    public void onItemLongClick(int pos, Track item) {
                    }
                });
                mListView.setAdapter(mTrackAdapter);
            }
        }
    }

    private static List<Track> toTracks(java.util.Collection<de.umass.lastfm.Track> tracks) {
        List<Track> result = new ArrayList<>();
        for (de.umass.lastfm.Track track : tracks) {
            result.add(new Track(track));
        }
        return result;
    }

    /**
     * A track with a known stream goes to the adapter (which also pauses and resumes the selected
     * one); otherwise its stream is looked for first, with the row's spinner shown meanwhile.
     */
    private void playTrack(final int position, final Track track) {
        final SearchTrackListAdapter adapter = mTrackAdapter;
        // The player's state now belongs to this screen, not to a section of the main screen.
        mApp.setCurrentPlayFragment((BaseFragment) null);
        if (track.getURL() != null) {
            adapter.play(track);
            return;
        }
        adapter.setProgressBar(position);
        FindTrackUrlTask task = new FindTrackUrlTask(mApp);
        task.setOnResultListener(new FindTrackUrlTask.OnResultListener() {
            public void onComplete(String url) {
                adapter.clearProgressBar();
                if (url != null) {
                    adapter.play(track);
                } else {
                    PopularFragment.showTrackNotFound(mApp, track);
                }
            }
        });
        task.execute(track);
    }

    @Override
    protected void onPlayerState(int status) {
        SearchTrackListAdapter adapter = mTrackAdapter;
        if (adapter == null || adapter.getSelectedTrack() == null) {
            return;
        }
        PlayerStateAdapter.onPlayerState(adapter, adapter.getPosition(adapter.getSelectedTrack()), status);
    }

    /**
     * The track the action bar's lyrics and comments are for; null hides them.
     */
    public void updateActionList(Track track) {
        mSelectedTrack = track;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        restoreActionBarSearch(menu);
        addTrackInfoItems(menu, mSelectedTrack);
        return true;
    }
}
