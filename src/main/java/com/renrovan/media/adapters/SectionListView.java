/*
 * Draws a header over the top of the list and has the list's SectionAdapter fill it for the first
 * visible row. setPinnedHeaderView stores the header; onMeasure and onLayout size and place it
 * along with the rows, and dispatchDraw paints it after them only while mIsHeaderVisible holds.
 * configureHeader sets that flag and refreshes the header's content on each layout and each
 * scroll.
 */
package com.renrovan.media.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView for a SectionAdapter that keeps the top row's section title pinned above the rows.
 */
public class SectionListView extends ListView implements AbsListView.OnScrollListener {

    private View mHeader;
    private boolean mIsHeaderVisible;

    public SectionListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    /**
     * The header is never added as a child, so this list measures, lays out and draws it itself;
     * it needs layout params for measureChild and a new layout pass to take effect.
     */
    public void setPinnedHeaderView(View header) {
        mHeader = header;
        if (header.getLayoutParams() == null)
            header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeader != null)
            measureChild(mHeader, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeader != null) {
            // Placed at the top edge across the full width, then configured because a layout, such
            // as one after a new adapter, can change the first row without any scroll.
            mHeader.layout(0, 0, getWidth(), mHeader.getMeasuredHeight());
            configureHeader(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the rows so that it covers them.
        if (mIsHeaderVisible)
            drawChild(canvas, mHeader, getDrawingTime());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeader(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void configureHeader(int position) {
        SectionAdapter adapter = getAdapter() instanceof SectionAdapter ? (SectionAdapter) getAdapter() : null;
        // Hidden when there is no header, when the adapter is not a SectionAdapter, or when the
        // position is outside the rows, for example -1 or any position in an empty list; when
        // shown, its alpha is 255.
        mIsHeaderVisible = mHeader != null && adapter != null && position >= 0 && position < adapter.getCount();
        if (mIsHeaderVisible)
            adapter.configurePinnedHeader(mHeader, position, 255);
    }
}
