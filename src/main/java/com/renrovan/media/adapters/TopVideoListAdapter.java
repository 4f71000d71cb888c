/*
 * Binds VideoEntry items to rows with a title and a YouTube thumbnail. The entry's own thumbnail
 * URL is loaded through AQuery when present. Otherwise the row's YouTubeThumbnailView is
 * initialized once, and ThumbnailListener stores its loader per view and loads the video id kept
 * in the view's tag. Clicks and long clicks report to an OnItemClickListener, and playNext and
 * playPrevious send neighbouring videos through it with wraparound. select, clearSelect and pause
 * only change state and redraw, and releaseLoaders releases every loader collected in the map.
 */
package com.renrovan.media.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.renrovan.media.R;
import com.renrovan.media.tools.VideoEntry;
import com.renrovan.media.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class TopVideoListAdapter extends ArrayAdapter<VideoEntry> {

    static class ViewHolder {
        TextView title;
        YouTubeThumbnailView thumb;
    }

    private final AQuery aq;
    /**
     * Toggled by setLabelVisibility; when false, the titles are hidden.
     */
    private boolean mIsLabelsVisible;
    private boolean mIsPaused;
    private final int mLayoutResourceId;

    private VideoEntry mSelectedVideo;
    /**
     * Filled only when initialization succeeds, so a view with no entry is either uninitialized or
     * still waiting for its callback.
     */
    private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
    private final ThumbnailListener thumbnailListener;

    protected OnItemClickListener mItemClickListener;

    public TopVideoListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        aq = new AQuery(context);
        mIsLabelsVisible = true;
        mLayoutResourceId = layoutResourceId;
        thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
        thumbnailListener = new ThumbnailListener();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        ViewHolder holder = null;

        if (row == null) {
            // The adapter's context must be a BaseActivity for this cast to work.
            LayoutInflater inflater = ((BaseActivity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();

            if (row != null) {
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.thumb = (YouTubeThumbnailView) row.findViewById(R.id.videoThumb);

                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final VideoEntry item = getItem(position);

        // The title's tag carries the entry for the click handlers. The thumbnail's tag carries
        // the video id that onInitializationSuccess reads.
        holder.title.setTag(item);
        holder.thumb.setTag(item.getId());

        AQuery itemAq = aq.recycle(row);

        holder.title.setVisibility(View.VISIBLE);
        holder.title.setText(item.getTitle());
        // Only this final visibility takes effect.
        holder.title.setVisibility((mIsLabelsVisible) ? View.VISIBLE : View.GONE);

        String imageUrl = item.getThumbUrl();

        if (imageUrl == null || imageUrl.length() <= 0) {

            YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(holder.thumb);

            // No loader yet for this view means initialization starts or is pending, and its
            // callback loads the id kept in the tag.
            if (loader == null) {
                holder.thumb.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);
                holder.thumb.setTag(item.getId());
            } else {
                // The placeholder is shown first so a recycled view does not keep the previous
                // video's thumbnail while the new one loads.
                holder.thumb.setImageResource(R.drawable.loading_thumbnail);
                loader.setVideo(item.getId());
            }
        } else {
            // A non-empty thumbnail URL skips the YouTube loader entirely.
            itemAq.id(holder.thumb).image(imageUrl);
        }

        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ViewHolder holder = (ViewHolder) v.getTag();
                    // The entry is read from the tag set in getView, which matches the item
                    // currently bound to this row.
                    VideoEntry item = (VideoEntry) holder.title.getTag();

                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VideoEntry item = (VideoEntry) holder.title.getTag();

                    if (mItemClickListener != null) {
                        // Long clicks report only the index, not the entry.
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    return true;
                }

            });

            // A paused selected row gets the paused colour, a playing selected row the dark
            // pressed colour, and every other row the selector drawable.
            if (mSelectedVideo != null && getPosition(mSelectedVideo) == position) {
                if (mIsPaused) {
                    row.setBackgroundColor(getContext().getResources().getColor(
                            R.color.pressed_holo_paused));
                } else {
                    row.setBackgroundColor(getContext().getResources().getColor(
                            R.color.pressed_holo_dark));
                }
            } else {
                row.setBackgroundResource(R.drawable.item_selector);
            }
        }

        return row;
    }

    public void setLabelVisibility(boolean visible) {
        mIsLabelsVisible = visible;
        notifyDataSetChanged();
    }

    /**
     * With no selection, the first item is sent, and nothing is sent when the list is empty.
     * Otherwise the next index is sent, wrapping to 0. Example with 5 items: a selection at 4
     * gives 0. A selection missing from the list gives -1 + 1, which is 0.
     */
    public void playNext() {

        int position = 0;

        if (mSelectedVideo == null) {
            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(0, getItem(0));
            }
        } else {

            int lastPosition = getPosition(mSelectedVideo);
            position = (getCount() > lastPosition + 1) ? lastPosition + 1 : 0;

            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));

            }
        }
    }

    /**
     * With no selection, the last item is sent. Otherwise the previous index is sent, wrapping to
     * the last. Example with 5 items: a selection at 0 gives 4.
     */
    public void playPrevious() {

        int position = (getCount() == 0) ? 0 : getCount() - 1;

        if (mSelectedVideo == null) {
            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));
            }
        } else {
            int lastPosition = getPosition(mSelectedVideo);
            position = (lastPosition - 1) < 0 ? position : lastPosition - 1;

            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));
            }
        }
    }

    /**
     * Starts no playback; it only marks the row and clears the paused style.
     */
    public void select(VideoEntry item) {
        mIsPaused = false;
        mSelectedVideo = item;
        notifyDataSetChanged();
    }

    public void clearSelect() {
        mIsPaused = false;
        mSelectedVideo = null;
        notifyDataSetChanged();
    }

    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public VideoEntry getSelectedVideo() {
        return mSelectedVideo;
    }

    public boolean getIsVideoPaused() {
        return mIsPaused;
    }

    public void releaseLoaders() {
        for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
            loader.release();
        }
    }

    private final class ThumbnailListener implements
            YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
            // Registering the listener routes load results here. Storing the loader lets later
            // getView calls reuse it through setVideo instead of initializing the view again.
            loader.setOnThumbnailLoadedListener(this);
            thumbnailViewToLoaderMap.put(view, loader);
            view.setImageResource(R.drawable.loading_thumbnail);
            // The tag holds the id of the item most recently bound to this view, so a view
            // recycled while it was initializing loads its latest item.
            String videoId = (String) view.getTag();
            loader.setVideo(videoId);
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView view,
                YouTubeInitializationResult result) {
            // A failed initialization leaves no map entry and shows the no-thumbnail image.
            view.setImageResource(R.drawable.no_thumbnail);
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
            // Replaces the id in the tag with true. The next getView for this view writes an id
            // there again.
            view.setTag(true);
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
            // A failed load shows the no-thumbnail image in place of the loading placeholder.
            view.setImageResource(R.drawable.no_thumbnail);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position, VideoEntry video);

        public void onItemLongClick(int position);
    }
}
