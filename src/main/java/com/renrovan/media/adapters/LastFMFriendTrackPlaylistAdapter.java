/*
 * Shows a list of remote tracks with cover art, a loading spinner on one row and a highlight on
 * the selected track, and drives MusicService through action intents. Row taps go to an
 * OnItemClickListener together with the track's position, and play(), playNext() and
 * playPrevious() carry out the playback choice. mSelectedTrack, mIsPaused and mLoadingPosition are
 * shared by the playback methods and getView, so each change to them is followed by
 * notifyDataSetChanged to redraw the rows. The context must be an Activity for inflation, and
 * updateActions also casts it to LastFMFriendMusic.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.LastFMFriendMusic;

import de.umass.lastfm.ImageSize;

import java.util.Random;

public class LastFMFriendTrackPlaylistAdapter extends ArrayAdapter<Track> implements PlayerStateAdapter {
    protected OnItemClickListener mItemClickListener;
    private final int mLayoutResourceId;
    private final AQuery aq;

    private boolean mIsPaused;
    private Track mSelectedTrack;

    /**
     * Index of the row whose progress bar is shown; -1 hides every bar.
     */
    private int mLoadingPosition = -1;
    /**
     * Index that getNextTrack steps from. setProgressBar sets it, and play() sets it to the tapped
     * row when a track is already selected; clearProgressBar leaves it alone, so the next-track
     * order survives hiding the bar.
     */
    private int mPreviousLoadingPosition = -1;

    public LastFMFriendTrackPlaylistAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);

        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
    }


    /**
     * Inflates a row only when no recycled view is given and caches its child views in a
     * ViewHolder tag; the title view's tag holds the row's Track, so listeners and getTrack find
     * the item a reused row currently shows.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();

            if (row != null) {
                holder.logo = (ImageView) row.findViewById(R.id.image);
                holder.play = (ImageView) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.trackProgress = (ProgressBar) row.findViewById(R.id.trackProgress);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Track item = getItem(position);
        holder.title.setText(item.getName());
        holder.title.setTag(item);
        holder.artist.setText(item.getArtist());

        // recycle binds AQuery to this row so the image load targets the reused view; a null or
        // empty URL falls back to the playlist drawable.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        if(imageURL != null && imageURL.length() != 0) {
            itemAq.id(holder.logo).image(imageURL);
        } else {
            itemAq.id(holder.logo).image(R.drawable.ic_playlist);
        }

        holder.play.setBackgroundResource(item.isDownloadAvailable() ? R.drawable.ic_play_state : R.drawable.ic_play_state_disabled);

        // Only the row equal to mLoadingPosition shows its spinner; every other row hides it,
        // which also clears spinners left on recycled views.
        if (mLoadingPosition != -1) {
            holder.trackProgress.setVisibility((position == mLoadingPosition) ? View.VISIBLE : View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }

        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is looked up from the Track rather than from the captured
                    // position argument, so it matches the item even if the list changed after
                    // binding.
                    Track track = getTrack(v);
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(track), track);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mItemClickListener != null) {
                        Track track = getTrack(v);
                        mItemClickListener.onItemLongClick(getPosition(track), track);
                    }
                    // Returning true consumes the long press so no normal click follows it.
                    return true;
                }
            });

            // The selected row gets a highlight colour; the play icon is made visible only while
            // playing, and the paused branch changes just the background.
            if (  mSelectedTrack != null &&
                    getPosition(mSelectedTrack) == position) {
                if(mIsPaused) {
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                } else {
                    holder.play.setVisibility(View.VISIBLE);
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
                }
            } else {
                holder.play.setVisibility(View.GONE);
                row.setBackgroundResource(R.drawable.item_selector);
            }
        }

        return row;
    }

    private CountDownTimer mTimer;
    /**
     * Pushes the track to the activity's action list and schedules clearing it. Cancelling the old
     * timer first means only the latest track's 15-second window runs, so an earlier timer cannot
     * clear the list for a newer track.
     */
    private void updateActions(Track track) {
        LastFMFriendMusic activity = (LastFMFriendMusic)getContext();

        activity.updateActionList(track);
        if(mTimer != null) {
            mTimer.cancel();
        }

        // Clear the action list after 15 seconds
        mTimer = new CountDownTimer(15000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ((LastFMFriendMusic)getContext()).updateActionList(null);
            }
        }.start();
    }

    /**
     * Reads the Track stored on the title view of the row's ViewHolder; v must be a row built by
     * getView.
     */
    private Track getTrack(View v) {
        ViewHolder h = (ViewHolder) v.getTag();
        return (Track)h.title.getTag();
    }

    /**
     * A tap on the track already selected toggles the service: PLAY when paused, PAUSE when
     * playing. Any other track, or no selection, starts streaming its URL and becomes the
     * selection; a null URL starts nothing but still clears the paused flag.
     */
    public void play(Track track) {
        boolean startPlay = true;
        if(mSelectedTrack != null) {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);

            mPreviousLoadingPosition = currentPosition;

            if(mIsPaused) {
                if(selectedPosition == currentPosition) {
                    Intent i = new Intent(getContext(), MusicService.class);
                    i.setAction("com.renrovan.media.player.action.PLAY");
                    getContext().startService(i);
                    startPlay = false;
                }
            } else {
                if(selectedPosition == currentPosition) {
                    Intent i = new Intent(getContext(), MusicService.class);
                    i.setAction("com.renrovan.media.player.action.PAUSE");
                    getContext().startService(i);
                    startPlay = false;
                }
            }
        }

        if(startPlay) {
            String link = track.getURL();
            if (link != null) {
                Intent i = new Intent(getContext(), MusicService.class);
                i.setAction("com.renrovan.media.player.action.URL");
                i.setData(Uri.parse(link));
                i.putExtra("track_name", track.getName());
                i.putExtra("track_artist", track.getArtist());
                i.putExtra("track_image", "");
                getContext().startService(i);
                mSelectedTrack = track;
                updateActions(track);
            }
        }

        // Runs on every path, including after sending PAUSE, and then the rows are redrawn.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Both go through the listener rather than calling play() directly, so nothing happens while
     * no listener is set.
     */
    public void playNext() {
        if (mItemClickListener != null) {
            Track track = getNextTrack();
            mItemClickListener.onItemClick(getPosition(track), track);
        }
    }

    public void playPrevious() {
        if (mItemClickListener != null) {
            Track track = getPreviousTrack();
            mItemClickListener.onItemClick(getPosition(track), track);
        }
    }

    /**
     * Example: 5 tracks and mPreviousLoadingPosition 4 give 5, which wraps to 0; the starting
     * value -1 gives 0.
     */
    public Track getNextTrack() {
        int position = mPreviousLoadingPosition+1;
        position = (getCount() > position) ? position : 0;

        // Repeat reuses the last index and clears the selection, so play() treats the same track
        // as new and restarts it instead of toggling pause.
        if(SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
            position = mPreviousLoadingPosition;
            mSelectedTrack = null;
        }

        // Random overrides both choices above; nextInt needs a count above zero and throws on an
        // empty list.
        if(SettingsManager.isValue(getContext(), "media_player_random", false)) {
            Random ran = new Random();
            position = ran.nextInt(getCount());
        }

        // Out-of-range indices, such as -1 under repeat before anything was loaded, fall back to
        // the first item.
        return (getCount() > position && position > -1) ? getItem(position) : getItem(0);
    }

    /**
     * Steps back from the selected track, wrapping from 0 to the last item; with no selection it
     * returns the last item, or null for an empty list. Example: 5 tracks with the selection at 0
     * give 4.
     */
    public Track getPreviousTrack() {
        int lastPosition = (getCount() == 0) ? 0 : getCount()-1;

        if(mSelectedTrack == null) {
            return getCount() > 0 ? getItem(lastPosition) : null;
        }

        // getPosition gives -1 when the selection is no longer in the list, which also wraps to
        // the last item.
        int currentPosition  = getPosition(mSelectedTrack);
        int position = 0;
        if(currentPosition-1 < 0) {
            position = lastPosition;
        } else {
            position = currentPosition-1;
        }

        return getItem(position);
    }

    /**
     * Also resets the index getNextTrack counts from, so next and previous continue from the
     * loading row.
     */
    public void setProgressBar(int position) {
        mLoadingPosition = position;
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

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Track track);
        void onItemLongClick(int position, Track track);
    }

    static class ViewHolder {
        ImageView logo;
        TextView title;
        TextView artist;
        ImageView play;
        ProgressBar trackProgress;
    }
}
