/*
 * Browses the device's folders as a list. onViewCreated builds the adapter and opens the folder
 * stored in MusicApp. openFolder is the single way to change folders: it stops any running
 * LoadFolderTask, clears the list, adds the parent entry and starts a new task for the path. The
 * task hands each found item to onProgress, which appends it, and hands a summary to onComplete,
 * which replaces the plain path in the header. Folder clicks call openFolder again, and track
 * clicks play through the adapter. PlaylistFragment reuses the static onPlayerState for its own
 * list.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.adapters.LocalTrackListAdapter;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tasks.LoadFolderTask;
import com.renrovan.media.tools.FolderItem;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import java.io.File;

/**
 * The device's folders and their music and video files, from the folder the user was last in. A
 * "..." entry leads up, a folder opens, a file plays.
 */
public class LocalTrackListFragment extends BaseListFragment
        implements LocalTrackListAdapter.OnItemClickListener, LoadFolderTask.OnLoadFolderListener {

    private MusicApp mApp;
    private LocalTrackListAdapter mAdapter;
    /**
     * The folder load in flight, if any. It is kept so that opening another folder, or losing the
     * view, can cancel it.
     */
    private LoadFolderTask mTask;
    private TextView mHeader;
    /**
     * The folder on screen. refresh reopens it, and onComplete names it in the summary.
     */
    private String mPath;

    public static LocalTrackListFragment newInstance() {
        return new LocalTrackListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_LOCAL_TRACKS);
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
        // This is set here, not in onAttach, because openFolder below needs both mApp and the
        // adapter.
        mApp = (MusicApp) getActivity().getApplication();
        mAdapter = new LocalTrackListAdapter(getActivity(), R.layout.folder_list_item);
        mAdapter.setOnItemClickListener(this);
        setListAdapter(mAdapter);
        // This must come after setListAdapter, since openFolder clears and fills mAdapter and
        // writes to mHeader.
        openFolder(mApp.getLastLocalPath());
    }

    @Override
    public void onDestroyView() {
        // The load is asked to stop once its list view is going away.
        if (mTask != null)
            mTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Lists the folder and remembers it as the last local path.
     */
    private void openFolder(String path) {
        // The previous load is cancelled first so that its remaining items are not appended to the
        // new folder's list.
        if (mTask != null)
            mTask.cancel(true);
        mPath = path;
        mApp.setLastLocalPath(path);
        mAdapter.clear();
        // getParentFile is null at the root, so "/" gets no up entry. Any other path gets its
        // parent as the first row, ahead of every item the task adds.
        File parent = new File(path).getParentFile();
        if (parent != null)
            mAdapter.add(new FolderItem(parent, true));
        // The header shows the bare path until onComplete swaps in the summary.
        mHeader.setText(path);
        mTask = new LoadFolderTask(true, true);
        mTask.setLoadFolderListener(this);
        mTask.execute(path);
    }

    @Override
    public void refresh() {
        openFolder(mPath);
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onProgress(FolderItem item) {
        mAdapter.add(item);
    }

    @Override
    public void onComplete(int itemsCount, float allSize, long duration) {
        // The task can finish after the fragment has left its activity, and getString needs it
        // attached, so the summary is skipped then. Dividing by 1000 truncates, e.g. 185999
        // becomes 185 before formatting.
        if (isAdded())
            mHeader.setText(getString(R.string.local_summary, mPath, itemsCount, allSize,
                    Tools.toHumanStringDuration((int) (duration / 1000))));
    }

    @Override
    public void onItemClick(int position, FolderItem folderItem) {
        // An item without a track is a folder or the up entry, and its file is opened. An item
        // with neither a track nor a file does nothing.
        if (folderItem.getTrack() == null) {
            if (folderItem.get() != null)
                openFolder(folderItem.get().getAbsolutePath());
        } else {
            // The fragment is registered with MusicApp before playback starts.
            mApp.setCurrentPlayFragment(this);
            mAdapter.play(folderItem);
        }
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void onPlayerState(int status) {
        onPlayerState(mAdapter, status);
    }

    /**
     * Passes the player's state to a folder list's adapter. A track that ends moves on only while
     * it is still in the list shown.
     */
    static void onPlayerState(LocalTrackListAdapter adapter, int status) {
        // The adapter is null while no view has been created yet, so such a state is dropped.
        if (adapter == null)
            return;
        if (status == MusicService.STATUS_PLAYING) {
            adapter.setPlayStatus();
        } else if (status == MusicService.STATUS_PAUSED) {
            adapter.pause();
        } else if (status == MusicService.STATUS_COMPLETED && adapter.getSelectedTrack() != null
                && adapter.getPosition(new FolderItem(adapter.getSelectedTrack())) >= 0) {
            adapter.playNext();
        }
    }
}
