/*
 * Shows a list of Track rows and drives their playback by sending action intents to MusicService.
 * getView draws each row from a small set of adapter state: the selected track, the paused flag
 * and the loading position. play, pause, setPlayStatus, setProgressBar and clearProgressBar change
 * that state and call notifyDataSetChanged so the rows redraw. Row taps, playNext and playPrevious
 * all report a track and its position to the registered OnItemClickListener.
 * mPreviousLoadingPosition is the base from which getNextTrack picks the next track.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.Track;

import java.util.Random;

public class FavoriteTrackListAdapter extends ArrayAdapter<Track> implements PlayerStateAdapter {

	public interface OnItemClickListener {
        public void onItemClick(int position, Track track);

        public void onItemLongClick(int position);
    }
    /**
     * Bound to the construction context; getView calls recycle on it for each row so image loads
     * target that row's views.
     */
    private final AQuery aq;
    private final int mLayoutResourceId;
    /**
     * Index of the row whose progress bar is shown, or -1 for none; set by setProgressBar and
     * reset by clearProgressBar.
     */
    private int mLoadingPosition = -1;
    /**
     * Base index for getNextTrack; set by setProgressBar, and by play when a track was already
     * selected; clearProgressBar leaves it alone.
     */
    private int mPreviousLoadingPosition = -1;
    /**
     * True only between pause() and the next play() or setPlayStatus(); with mSelectedTrack it
     * picks the row highlight and whether play toggles or starts a stream.
     */
    private boolean mIsPaused;
    private Track mSelectedTrack;
	protected OnItemClickListener mItemClickListener;

    public FavoriteTrackListAdapter(Context context, int resource) {
        super(context, resource);
        aq = new AQuery(context);
        mLayoutResourceId = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        View row = convertView;
        ViewHolder holder;
        
        // A new row is inflated and its child views cached in a ViewHolder kept as the row tag, so
        // recycled rows skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
            holder.logo = (ImageView) row.findViewById(R.id.image);
            holder.play = (ImageView) row.findViewById(R.id.playFavorite);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.artist = (TextView) row.findViewById(R.id.artist);
            holder.date =  (TextView) row.findViewById(R.id.date);
            holder.trackProgress = (ProgressBar) row.findViewById(R.id.trackProgress);
            
            row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Track item = getItem(position);
        holder.title.setText(item.getName());
        // The Track rides on the title view so the click listeners, which only receive the row,
        // can recover it through getTrack.
        holder.title.setTag(item);
        holder.artist.setText(item.getArtist());
        holder.date.setText(Tools.toHumanSimpleDate(item.getPlayedWhen()));
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getLargeImageURL();
        // A null or empty URL shows the placeholder drawable instead.
        if ( imageURL != null && imageURL.length() != 0) {
            itemAq.id(holder.logo).image(imageURL);
        }else{
        	itemAq.id(holder.logo).image(R.drawable.ic_playlist);
        }
        holder.play.setBackgroundResource( item.isDownloadAvailable() ? R.drawable.ic_play_state : R.drawable.ic_play_state_disabled );
        // Only the row at mLoadingPosition shows the spinner; every other row, recycled ones
        // included, has it hidden explicitly.
        if ( mLoadingPosition != -1 ){
            holder.trackProgress.setVisibility( position == mLoadingPosition ? View.VISIBLE : View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }
        
        if ( row != null ) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Track track = getTrack(v);
                    if (mItemClickListener != null) {
                        // The position is looked up from the track, not taken from the captured
                        // position argument.
                        mItemClickListener.onItemClick(getPosition(track), track);
                    }
                }

            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Track track = getTrack(v);
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(track));
                    }
                    // Returning true consumes the long press, so a normal click is not also
                    // delivered.
                    return true;
                }
            });
            // The selected row is matched by adapter position; paused gets one background colour,
            // playing gets another plus the play icon; other rows go back to the selector and hide
            // the icon.
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position ){
                if ( mIsPaused ) {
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

    /**
     * Reads the ViewHolder from the row tag, then the Track from the title tag, as stored in
     * getView.
     */
    private Track getTrack( View row ){
        ViewHolder h = (ViewHolder) row.getTag();
        return (Track) h.title.getTag();
    }
    /**
     * If the tapped track sits at the selected track's position, sends PLAY when paused or PAUSE
     * when playing and keeps the selection; otherwise starts a new stream. Example: track 2
     * playing, tap 2 sends PAUSE; tap 3 sends URL for track 3, which becomes selected.
     */
    public void play(Track track) {
    	boolean startPlay = true;
        if ( mSelectedTrack != null ){
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);
            mPreviousLoadingPosition = currentPosition;
            if ( mIsPaused ) {
                if ( selectedPosition == currentPosition ){
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.media.player.action.PLAY");
                    getContext().startService(serviceIntent);
                    startPlay = false;
                }
            } else {
                if ( selectedPosition == currentPosition ) {
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.media.player.action.PAUSE");
                    getContext().startService(serviceIntent);
                    startPlay = false;
                }
            }
        }
        if (startPlay){
            String link = track.getURL();
            // With a null URL no intent is sent and the selection stays, yet mIsPaused is still
            // cleared and the list redrawn below.
            if ( link != null ){
                Intent serviceIntent = new Intent(getContext(), MusicService.class);
                serviceIntent.setAction("com.renrovan.media.player.action.URL");
                // The stream link goes as intent data, and title and artist as extras for the
                // service; the image extra is sent empty.
                serviceIntent.setData(Uri.parse(link));
                serviceIntent.putExtra("track_name", track.getName());
                serviceIntent.putExtra("track_artist", track.getArtist());
                serviceIntent.putExtra("track_image", "");

                getContext().startService(serviceIntent);
                mSelectedTrack = track;
            }
        }
        mIsPaused = false;
        notifyDataSetChanged();
    }
    /**
     * Goes through the listener so the next track is handled like a tap; without a listener
     * nothing happens.
     */
    public void playNext(){
        if (mItemClickListener != null) {
            Track track = getNextTrack();
            mItemClickListener.onItemClick(getPosition(track), track);
        }
    }
    public void playPrevious(){
        if (mItemClickListener != null) {
            Track track = getPreviousTrack();
            mItemClickListener.onItemClick(getPosition(track), track);
        }
    }

    public Track getNextTrack(){
        int position = mPreviousLoadingPosition + 1;
        // Past the end it wraps: with 5 items and base 4, position 5 is not below 5, so it becomes
        // 0.
        if (  getCount() > position ){
        } else {
            position = 0;
        }
        // Repeat keeps the base position and clears the selection, so play() finds no selected
        // track and restarts it by URL instead of toggling pause.
        if ( SettingsManager.isValue(getContext(), "media_player_repeat", false) ) {
            position = mPreviousLoadingPosition;
            mSelectedTrack = null;
        }
        // Random overrides both the wrap and repeat results.
        if ( SettingsManager.isValue(getContext(), "media_player_random", false) ){
            position = new Random().nextInt(getCount());
        }
        // Catches position -1, such as repeat before any base was set, by falling back to the
        // first item.
        if ( getCount() > position && position > -1 ) {
            return getItem(position);
        } else {
            return getItem(0);
        }

    }
    /**
     * With no selection returns the last item, or null for an empty list; otherwise the item
     * before the selected one, wrapping from 0 to last, e.g. selected 0 of 5 gives 4.
     */
    public Track getPreviousTrack(){
        Track previousTrack = null;
    	int lastPosition = getCount() == 0 ? 0 : getCount() - 1;

        if ( mSelectedTrack == null ) {
        	if ( getCount() > 0 ){
        		previousTrack = getItem(lastPosition);
        	}
        }else {
            int currentPosition = getPosition(mSelectedTrack);
            previousTrack = getItem( currentPosition - 1 < 0 ? lastPosition : currentPosition - 1);
        }
        return previousTrack;
    }

    /**
     * Also records the position as the base for getNextTrack, so the next track follows the one
     * being loaded.
     */
    public void setProgressBar(int position) {
        mLoadingPosition = position;
        mPreviousLoadingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Only hides the spinner; the next-track base is kept.
     */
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
    public Track getSelectedTrack(){
    	return mSelectedTrack;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mItemClickListener = listener;
    }
    static class ViewHolder {
        TextView title;
        TextView artist;
        TextView date;
        ImageView play;
        ProgressBar trackProgress;
        ImageView logo;
    }
}
