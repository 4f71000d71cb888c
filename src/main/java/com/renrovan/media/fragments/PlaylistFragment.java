/*
 * Swaps two adapters in one list. mPlaylists holds the playlist names and mTracks holds one
 * playlist's tracks. refresh rebuilds mFiles and the names in the same order, so a clicked row
 * index maps straight to its file. openPlaylist loads a file in the background and then shows
 * mTracks, whose first entry leads back: clicking it calls refresh, while clicking a track plays
 * it through mTracks. Player states go to LocalTrackListFragment's shared handler.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.adapters.LocalTrackListAdapter;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.FolderItem;
import com.renrovan.media.tools.LocalTrack;
import com.renrovan.media.tools.StoreList;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlists in the app's playlist folder, the downloads playlist first. A playlist is a
 * StoreList file, one track's path a line. Opening one lists its tracks, which play; its "..."
 * entry leads back to the playlists.
 */
public class PlaylistFragment extends BaseListFragment implements LocalTrackListAdapter.OnItemClickListener {

    private MusicApp mApp;
    private LocalTrackListAdapter mTracks;
    private ArrayAdapter<String> mPlaylists;
    /**
     * Parallel to the names in mPlaylists, with index i being the file of row i.
     */
    private final List<File> mFiles = new ArrayList<File>();
    private TextView mHeader;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_PLAYLIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_list, container, false);
        mHeader = (TextView) view.findViewById(R.id.folder_header);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mApp = (MusicApp) getActivity().getApplication();
        mTracks = new LocalTrackListAdapter(getActivity(), R.layout.folder_list_item);
        mTracks.setOnItemClickListener(this);
        // refresh reads mApp's paths and writes mHeader, so it comes last.
        refresh();
    }

    /**
     * Lists the playlists again.
     */
    @Override
    public void refresh() {
        mFiles.clear();
        File downloads = new File(mApp.getDownloadsPlaylistPath());
        // The downloads playlist is always row 0, even when its file does not exist yet.
        mFiles.add(downloads);
        // listFiles returns null when the folder is missing or unreadable, and then only the
        // downloads row is shown.
        File[] files = new File(mApp.getPlaylistHome()).listFiles();
        if (files != null) {
            // File ordering compares path names, so the playlists appear alphabetically by file
            // name within the folder.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are skipped, and so is the downloads file, which is already row 0 and
                // would otherwise be listed twice.
                if (file.isFile() && !file.equals(downloads))
                    mFiles.add(file);
            }
        }
        List<String> names = new ArrayList<String>();
        for (File file : mFiles)
            names.add(getName(file));
        mPlaylists = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names);
        mHeader.setText(mApp.getPlaylistHome());
        setListAdapter(mPlaylists);
    }

    private static String getName(File playlist) {
        String name = playlist.getName();
        // Only the last extension is dropped, and only when the dot is not the first character.
        // For example, "rock.txt" gives "rock", "a.b.m3u" gives "a.b", and ".hidden" stays whole.
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only the playlist list opens a file; with mTracks shown, a row click here does nothing.
        if (getListAdapter() == mPlaylists)
            openPlaylist(mFiles.get(position));
    }

    private void openPlaylist(final File playlist) {
        new AsyncTask<Void, Void, List<FolderItem>>() {
            @Override
            protected List<FolderItem> doInBackground(Void... params) {
                List<FolderItem> items = new ArrayList<FolderItem>();
                // The playlist's folder comes first as the back entry, and onItemClick treats any
                // item without a track as back.
                items.add(new FolderItem(playlist.getParentFile(), true));
                for (String path : new StoreList().load(playlist.getPath()))
                    items.add(new FolderItem(new LocalTrack(path)));
                return items;
            }

            @Override
            protected void onPostExecute(List<FolderItem> items) {
                // The load can outlive the fragment, and then its result is dropped.
                if (!isAdded())
                    return;
                mTracks.clear();
                for (FolderItem item : items)
                    mTracks.add(item);
                mHeader.setText(getName(playlist));
                // Switching the list's adapter is what turns the screen into the track view.
                setListAdapter(mTracks);
            }
        }.execute();
    }

    @Override
    public void onItemClick(int position, FolderItem folderItem) {
        if (folderItem.getTrack() == null) {
            // Going back rebuilds the playlist list from disk, so files added meanwhile appear.
            refresh();
        } else {
            mApp.setCurrentPlayFragment(this);
            mTracks.play(folderItem);
        }
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void onPlayerState(int status) {
        LocalTrackListFragment.onPlayerState(mTracks, status);
    }
}
