package com.renrovan.media.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * A list in sections for SectionListView. Each row comes from getAmazingView; bindSectionHeader
 * then tells it whether it is the first row of its section, which shows the section's title. The
 * list's pinned header shows the section of the top row through configurePinnedHeader.
 */
public abstract class SectionAdapter extends BaseAdapter implements SectionIndexer {

    private final Context mContext;

    /**
     * The second argument is not used.
     */
    public SectionAdapter(Context context, int resource) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(row, position, section >= 0 && getPositionForSection(section) == position);
        return row;
    }

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * For adapters that load their rows page by page; the list does not ask for pages.
     */
    protected abstract void onNextPageRequested(int page);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /**
     * Shows the section of the row at position in the pinned header, with alpha 0-255.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
