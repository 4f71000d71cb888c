/*
 * Binds Track items to list rows that show "name - artist", artwork (a playlist drawable when
 * there is no large image URL), a loading spinner, a checked overlay and playing or paused
 * styling. Row clicks, long clicks and overlay clicks report the item and its index to an
 * OnItemClickListener, and the play button passes its click on to its parent. play() sends PLAY,
 * PAUSE or URL action intents to MusicService and records the selected track. The other state
 * setters only change fields and call notifyDataSetChanged so getView redraws. getNextTrack and
 * getPreviousTrack choose neighbouring tracks, with repeat and random read from SettingsManager.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Track;

import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public class TopTrackListAdapter extends ArrayAdapter<Track> implements PlayerStateAdapter {

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        Button play;
        TextView title;
        ImageView image;
        View selection;
        ImageView checkbox;
        ProgressBar trackProgress;
    }

    private final AQuery aq;
    private final int mLayoutResourceId;

    /**
     * Index of the row that shows the progress bar; -1 means no row shows it.
     */
    private int mLoadingPosition = -1;
    /**
     * Starting point for getNextTrack. clearProgressBar leaves it unchanged, so the next track is
     * still known after loading ends.
     */
    private int mPreviousLoadingPosition = -1;

    /**
     * Together with mIsPaused, decides how the selected row is styled and whether play() toggles
     * the track or starts a new URL.
     */
    private Track mSelectedTrack;
    private boolean mIsPaused;

    /**
     * Keyed by list index rather than by track, so entries refer to whatever item is at that
     * index.
     */
    private SparseBooleanArray mCheckedItemPositions;

    protected OnItemClickListener mItemClickListener;

    public TopTrackListAdapter(Context context, int layoutResourceId, Collection<Track> data) {
        // The cast needs the collection to really be a List; any other Collection throws
        // ClassCastException here.
        super(context, layoutResourceId, (List<Track>) data);
        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        mCheckedItemPositions = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        ViewHolder holder = null;

        if (row == null) {
            // The adapter's context must be an Activity for this cast to work.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();

            if (row != null) {

                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.text);
                holder.image = (ImageView) row.findViewById(R.id.image);
                holder.checkbox = (ImageView) row.findViewById(R.id.checkbox);
                holder.selection = (View) row.findViewById(R.id.selection);
                holder.trackProgress = (ProgressBar) row.findViewById(R.id.trackProgress);

                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Track item = getItem(position);

        holder.title.setText(item.getName() + " - " + item.getArtist());
        // The title's tag carries the track, so getCellTrack can read the current item back from a
        // recycled row.
        holder.title.setTag(item);

        AQuery itemAq = aq.recycle(row);

        final String imageURL = item.getImageURL(ImageSize.LARGE);
        // A null or empty large-image URL falls back to the bundled playlist drawable.
        if (imageURL == null || imageURL.length() == 0) {
            itemAq.id(holder.image).image(R.drawable.ic_playlist);
        } else {
            itemAq.id(holder.image).image(imageURL);
        }

        // ProgressBar
        if (mLoadingPosition != -1) {
            // Every row other than the loading one hides its spinner explicitly, because a
            // recycled row may still show one from an earlier position.
            if (position == mLoadingPosition)
                holder.trackProgress.setVisibility(View.VISIBLE);
            else
                holder.trackProgress.setVisibility(View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }

        if (row != null) {

            // The button would otherwise take the tap, so it calls performClick on its parent row
            // and the row listener handles it.
            holder.play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pass the event to the parent
                    if (v.getParent() != null) {
                        ((View) v.getParent()).performClick();
                    }
                }
            });

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Track item = getCellTrack(v);

                    if (mItemClickListener != null) {
                        // getPosition finds the track's index by equality in the adapter's list.
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    if (mItemClickListener != null) {
                        Track item = getCellTrack(v);
                        mItemClickListener.onItemLongClick(getPosition(item), item);
                    }
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });

            // Selection & Checkbox
            boolean checked = mCheckedItemPositions.get(position, false);
            // The overlay gets its own tag with the track, because its click handler reads the
            // item directly from it.
            holder.selection.setTag(item);
            holder.selection.setVisibility(checked ? View.VISIBLE : View.GONE);
            holder.checkbox.setVisibility(checked ? View.VISIBLE : View.GONE);

            holder.selection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Track item = (Track) v.getTag();

                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            // Play, Pause or Default style
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
                // A paused selected row gets the paused colour. A playing selected row shows the
                // play button on a transparent background. Every other row hides the button and
                // uses the selector drawable.
                if (mIsPaused) {
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                } else {
                    holder.play.setVisibility(View.VISIBLE);
                    row.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                }
            } else {
                holder.play.setVisibility(View.GONE);
                row.setBackgroundResource(R.drawable.item_selector);
            }
        }

        return row;
    }

    /**
     * Example: if the track at index 3 is selected and playing, play(it) sends PAUSE; if it is
     * paused, it sends PLAY to resume. A different track, or no selection, sends URL with name,
     * artist and extra-large image extras and becomes the selection. mIsPaused is cleared on every
     * path.
     */
    public void play(Track item) {

        boolean startPlay = true;

        // Handle pause status
        if (mSelectedTrack != null) {

            int lastPosition = getPosition(mSelectedTrack);
            int position = getPosition(item);

            // This is set only when some track was already selected.
            mPreviousLoadingPosition = position;

            if (mIsPaused) {
                if (lastPosition == position) {
                    Intent musicServiceIntent = new Intent(getContext(), MusicService.class);
                    musicServiceIntent.setAction("com.renrovan.media.player.action.PLAY");
                    getContext().startService(musicServiceIntent);
                    startPlay = false;
                }
            } else if (lastPosition == position) {
                Intent musicServiceIntent = new Intent(getContext(), MusicService.class);
                musicServiceIntent.setAction("com.renrovan.media.player.action.PAUSE");
                getContext().startService(musicServiceIntent);
                startPlay = false;
            }
        }

        if (startPlay) {

            String link = item.getURL();

            // With a null link, no intent is sent and the selection stays as it was, but the pause
            // flag is still cleared and the list redraws.
            if (link != null) {
                Intent musicServiceIntent = new Intent(getContext(), MusicService.class);
                musicServiceIntent.setAction("com.renrovan.media.player.action.URL");
                musicServiceIntent.setData(Uri.parse(link));
                musicServiceIntent.putExtra("track_name", item.getName());
                musicServiceIntent.putExtra("track_artist", item.getArtist());
                musicServiceIntent.putExtra("track_image",
                        item.getImageURL(ImageSize.EXTRALARGE));

                getContext().startService(musicServiceIntent);

                mSelectedTrack = item;
            }
        }
        mIsPaused = false;
        notifyDataSetChanged();
    }

    public void setProgressBar(int position) {
        mLoadingPosition = position;
        // Both fields are set, so getNextTrack keeps this index after clearProgressBar resets
        // mLoadingPosition to -1.
        mPreviousLoadingPosition = position;
        notifyDataSetChanged();
    }

    public void clearProgressBar() {
        mLoadingPosition = -1;
        notifyDataSetChanged();
    }

    public void setPlayStatus() {
        mIsPaused = false;
        notifyDataSetChanged();
    }

    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public Track getSelectedTrack() {
        return mSelectedTrack;
    }

    public void clearSelectedTrack() {
        mSelectedTrack = null;
        notifyDataSetChanged();
    }

    /**
     * Goes through the listener, so the next track is handled the same way as a tap on its row.
     */
    public void playNext() {
        if (mItemClickListener != null) {
            Track item = getNextTrack();
            mItemClickListener.onItemClick(getPosition(item), item);
        }
    }

    public void playPrevious() {
        if (mItemClickListener != null) {
            Track item = getPreviousTrack();
            mItemClickListener.onItemClick(getPosition(item), item);
        }
    }

    /**
     * Example with 5 items: if mPreviousLoadingPosition is 4, then 5 is not below the count and
     * the result wraps to 0. If it is -1, the result starts at 0. Repeat returns the same index
     * and clears mSelectedTrack, so a following play() starts the URL again instead of pausing it.
     * Random overrides both and throws on an empty list, because nextInt(0) is illegal.
     */
    public Track getNextTrack() {

        int nextPosition = mPreviousLoadingPosition + 1;
        int position = 0;

        if (this.getCount() > nextPosition) {
            position = nextPosition;
        }

        if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
            position = mPreviousLoadingPosition;
            mSelectedTrack = null;
        }

        if (SettingsManager.isValue(getContext(), "media_player_random", false)) {
            Random random = new Random();
            position = random.nextInt(this.getCount());
        }

        // An out-of-range index, such as repeat with -1, falls back to the first item.
        return (this.getCount() > position && position > -1) 
                ? this.getItem(position) 
                : this.getItem(0);
    }

    /**
     * With no selection, this returns the last item, or null when the list is empty. Otherwise it
     * returns the item before the selection. Example with 5 items: a selection at 0 wraps to 4. A
     * selection no longer in the list gives -1 and also wraps to the last item.
     */
    public Track getPreviousTrack() {

        Track item = null;

        int lastPosition = (this.getCount() == 0) ? 0 : this.getCount() - 1;

        if (mSelectedTrack == null) {
            item = (this.getCount() > 0) ? this.getItem(lastPosition) : null;
        } else {
            int position = getPosition(mSelectedTrack);
            position = (position - 1) < 0 ? lastPosition : position - 1;
            item = this.getItem(position);
        }

        return item;
    }

    private Track getCellTrack(View v) {
        // v must be a row whose tag is a ViewHolder, which is how getView sets up rows.
        ViewHolder holder = (ViewHolder) v.getTag();
        return (Track) holder.title.getTag();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        // Returns the adapter's own array, so a caller's changes affect the overlays on the next
        // redraw.
        return mCheckedItemPositions;
    }

    public void setItemChecked(int position, boolean isChecked) {
        // Neither this nor deleteCheckedItem calls notifyDataSetChanged, so the caller must
        // trigger the redraw.
        mCheckedItemPositions.put(position, isChecked);
    }

    public void deleteCheckedItem(int position) {
        mCheckedItemPositions.delete(position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position, Track track);

        public void onItemLongClick(int position, Track track);
    }
}
