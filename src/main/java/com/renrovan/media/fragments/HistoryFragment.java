/*
 * Shows the app's play history in a SectionListView with a pinned section header. onCreateView
 * builds the list and its empty text in code with the ids ListFragment looks for, and refresh
 * rereads mApp.getHistory and passes it through show, which sets a new HistoryAdapter. show is
 * protected and takes any list of HistoryItem.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.adapters.HistoryAdapter;
import com.renrovan.media.adapters.SectionListView;
import com.renrovan.media.tools.HistoryItem;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import java.util.ArrayList;

/**
 * The tracks played on this device by day (today, yesterday, last week, last month), newest
 * first; a row opens Search for the track.
 */
public class HistoryFragment extends BaseListFragment {

    protected MusicApp mApp;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_HISTORY);
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SectionListView list = new SectionListView(getActivity());
        // ListFragment finds its list and empty view by android.R.id.list and android.R.id.empty;
        // without these ids it cannot use this hand-built layout.
        list.setId(android.R.id.list);
        TextView header = new TextView(getActivity());
        // These padding values are raw pixels, not dp.
        header.setPadding(12, 4, 12, 4);
        list.setPinnedHeaderView(header);
        TextView empty = new TextView(getActivity());
        empty.setId(android.R.id.empty);
        empty.setText(R.string.no_history);
        FrameLayout root = new FrameLayout(getActivity());
        root.addView(list);
        // ListFragment makes this view the list's empty view, so it shows in place of the list
        // while the adapter has no rows.
        root.addView(empty);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    @Override
    public void refresh() {
        // The history is reread from the app on every refresh, so new plays appear.
        show(mApp.getHistory());
    }

    protected void show(ArrayList<HistoryItem> history) {
        setListAdapter(new HistoryAdapter(getActivity(), R.layout.row_history, history));
    }
}
