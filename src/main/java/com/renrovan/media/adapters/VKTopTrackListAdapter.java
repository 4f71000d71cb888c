/*
 * Shows VK top tracks as cells with title and artist text, a thumbnail taken from the track's tag
 * URL, a check overlay per position and a loading spinner on one position, and controls playback
 * through MusicService intents. play() toggles pause and resume for the selected track and streams
 * any other track, passing the thumbnail URL along. playNext and playPrevious do not play anything
 * themselves: they choose a track and pass it to the listener's onItemClick, the same path a tap
 * takes. The next choice steps from mPreviousLoadingPosition, which play() and setProgressBar()
 * update. The previous choice steps from the selected track.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MusicApp;
import com.vk.sdk.api.model.VKApiAudio;

import java.io.File;
import java.util.Random;

public class VKTopTrackListAdapter extends ArrayAdapter<VKApiAudio> implements PlayerStateAdapter {

	private final AQuery aq;
	private final int mLayoutResourceId;
	private boolean mIsPaused;
	private VKApiAudio mSelectedTrack;
	/**
	 * -1 means no spinner; any other value is the only position whose progress bar is shown.
	 */
	private int mLoadingPosition = -1;
	/**
	 * Anchor for getNextTrack. play() and setProgressBar() update it, but clearProgressBar()
	 * leaves it alone, so the next track can still be found after loading ends.
	 */
	private int mPreviousLoadingPosition = -1;
    private MusicApp mApp;
    /**
     * Checked state keyed by list position; a position with no entry reads as unchecked.
     */
    private SparseBooleanArray mCheckedItemPositions;

    static class ViewHolder {
		Button play;
		TextView title;
		ImageView image;
        ImageView checkbox;
        View selection;
		ProgressBar trackProgress;
	}


	public interface OnItemClickListener{
		void onItemClick(int position, VKApiAudio track);
		void onItemLongClick(int position, VKApiAudio track);
	}

	protected OnItemClickListener mItemClickListener;
	
	public VKTopTrackListAdapter(Context context, int resource) {
		super(context, resource);
		aq = new AQuery(context);
        mApp = (MusicApp)context.getApplicationContext();
		mLayoutResourceId = resource;
        mCheckedItemPositions = new SparseBooleanArray();
	}


	@Override
	public View getView(final int position, View cell, ViewGroup parent) {
		ViewHolder holder;			
		if (cell == null) {
			LayoutInflater inflater = ((Activity) getContext ()).getLayoutInflater();
			cell = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();

            if (cell != null) {
                holder.play = (Button)cell.findViewById(R.id.play);
                holder.title = (TextView)cell.findViewById(R.id.text);
                holder.image = (ImageView)cell.findViewById(R.id.image);
                holder.checkbox = (ImageView)cell.findViewById(R.id.checkbox);
                holder.selection = cell.findViewById(R.id.selection);
                holder.trackProgress = (ProgressBar)cell.findViewById(R.id.trackProgress);
                cell.setTag(holder);
            }
		}
		else{
			holder = (ViewHolder)cell.getTag();
		}

		VKApiAudio item = getItem(position);
		holder.title.setText(item.title + " - " + item.artist);
        holder.title.setTag(item);


		// Binds AQuery to this cell, so image loads target the recycled view.
		AQuery itemAq = aq.recycle(cell);

		// The track's tag holds the thumbnail URL, and a null or empty value shows the ic_playlist
		// placeholder. The same value is sent as the track_image extra in play().
		String imageURL = (String)item.getTag();
		if (imageURL == null || imageURL.length() == 0){
			itemAq.id(holder.image).image(R.drawable.ic_playlist);	
		}	
		else{
			itemAq.id(holder.image).image(imageURL);


            // rename cached file
            try{
                // On each bind, AQuery's cached file for the URL is moved within the cache
                // directory to a name built from id and owner_id; for example, id 10 and owner 5
                // give 10_5. A failed rename or any exception is only logged.
                File file = aq.getCachedFile(imageURL);
                String newCachePath = AQUtility.getCacheDir(mApp).getAbsolutePath() + File.separatorChar + item.getId() + "_" + item.owner_id;
                File fileNewCache = new File(newCachePath);
                if (file.renameTo(fileNewCache)){
                    Logger.debug(getContext(), "rename cached file is ok");
                }
                else{
                    Logger.debug(getContext(), "cached file was not renamed");
                }
            }
            catch (Exception ex){
                Logger.debug(getContext(), ex);
            }

		}

        // Only the cell at mLoadingPosition shows the spinner. Every other cell hides it when
        // bound, which also clears spinners left on recycled cells.
        if (mLoadingPosition != -1){
            holder.trackProgress.setVisibility(position == mLoadingPosition ? View.VISIBLE : View.GONE);
        }
		else{
			holder.trackProgress.setVisibility(View.GONE);
		}
						
		if (cell != null) {
			// Passes the play button's click to the parent cell, so the cell's listener handles
			// it.
			holder.play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getParent() != null){
						((View)v.getParent()).performClick();
					}
				}
			});							

			cell.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {					
                    VKApiAudio track = getCellTrack(v);
					if (VKTopTrackListAdapter.this.mItemClickListener != null) {
						VKTopTrackListAdapter.this.mItemClickListener.onItemClick(getPosition(track), track);
					}
				}
			});
			
			cell.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					if (VKTopTrackListAdapter.this.mItemClickListener != null) {						
						VKApiAudio track = getCellTrack(v);
                        VKTopTrackListAdapter.this.mItemClickListener.onItemLongClick(getPosition(track), track);
					}
					
					return true;
				}
			});

            // The overlay and checkbox appear only for checked positions. Tapping the overlay
            // reports its track the same way a cell tap does.
            boolean check = mCheckedItemPositions.get(position, false);
            holder.selection.setTag(item);
            holder.selection.setVisibility(check ? View.VISIBLE : View.GONE );
            holder.checkbox.setVisibility(check ? View.VISIBLE : View.GONE);
            holder.selection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    VKApiAudio track = (VKApiAudio)v.getTag();
                    if (VKTopTrackListAdapter.this.mItemClickListener != null) {
                        VKTopTrackListAdapter.this.mItemClickListener.onItemClick(getPosition(track), track);
                    }
                }
            });

			// The selected, playing cell shows the play button on a transparent background, and
			// the selected, paused cell gets the paused tint. Other cells hide the button and get
			// the selector back.
			if (mSelectedTrack != null && getPosition(mSelectedTrack) == position){
				if (mIsPaused){
					cell.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
				}
				else{
					holder.play.setVisibility(View.VISIBLE);
					cell.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
				}		
			}				
			else{	
				holder.play.setVisibility(View.GONE);
				cell.setBackgroundResource(R.drawable.item_selector);
			}
		}

		return cell;
	}

    /**
     * Uses the same toggle rule as the search adapter: the selected track gets PLAY when paused or
     * PAUSE when playing, and any other track is streamed from its url. mPreviousLoadingPosition
     * moves to the track's position whenever there is a selection or a new start, so getNextTrack
     * steps from it. A null url starts nothing.
     */
    public void play(VKApiAudio track) {
        boolean startPlay = true;
        if (mSelectedTrack != null){
            int currentPosition = getPosition(track);
            mPreviousLoadingPosition = currentPosition;

            int selectedPosition = getPosition(mSelectedTrack);
            if (mIsPaused){
                if (selectedPosition == currentPosition){
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.media.player.action.PLAY");
                    getContext().startService(serviceIntent);

                    startPlay = false;
                }
            }
            else{
                if (selectedPosition == currentPosition){
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.media.player.action.PAUSE");
                    getContext().startService(serviceIntent);
                    startPlay = false;
                }
            }
        }

        if(startPlay){
            mPreviousLoadingPosition = getPosition(track);
            String link = track.url;
            if (link != null){
                Intent serviceIntent = new Intent(getContext(), MusicService.class);
                serviceIntent.setAction("com.renrovan.media.player.action.URL");
                serviceIntent.setData(Uri.parse(link));
                serviceIntent.putExtra("track_name", track.title);
                serviceIntent.putExtra("track_artist", track.artist);
                serviceIntent.putExtra("track_image", (String)track.getTag());
                getContext().startService(serviceIntent);
                mSelectedTrack = track;

            }
        }

        mIsPaused = false;

        notifyDataSetChanged();
    }

    /**
     * Sets both the spinner position and the anchor for the next track.
     */
    public void setProgressBar(int position){
		mLoadingPosition = position;
		mPreviousLoadingPosition = position;
		notifyDataSetChanged();
	}
	
	public void clearProgressBar(){
		mLoadingPosition = -1;
		notifyDataSetChanged();
	}
	
	public void setPlayStatus(){
		mIsPaused = false;
		notifyDataSetChanged();
	}
	
	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}
	
	public VKApiAudio getSelectedTrack(){
		return mSelectedTrack;
	}
	
	/**
	 * Dropping the selection means the next play() of that track starts it again rather than
	 * toggling pause.
	 */
	public void clearSelectedTrack(){
		mSelectedTrack = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Acts only when a listener is set; the chosen track goes through onItemClick with its
	 * looked-up position.
	 */
	public void playNext() {
        if (mItemClickListener != null){
            VKApiAudio track = getNextTrack();
            mItemClickListener.onItemClick(getPosition(track), track);
        }
	}
	
	public void playPrevious() {
        if (mItemClickListener != null){
            VKApiAudio track = getPreviousTrack();
            mItemClickListener.onItemClick(getPosition(track), track);
        }
    }

	/**
	 * Steps one past the anchor and wraps to 0, so anchor 4 of 5 items gives 0 and the starting -1
	 * gives 0. Repeat returns the anchor itself and clears the selection so that track restarts;
	 * random then replaces the position with any index. A result out of range, such as repeat with
	 * anchor -1, falls back to item 0.
	 */
	public VKApiAudio getNextTrack(){
		int position = 0;
		if (getCount() > mPreviousLoadingPosition + 1){
            position = mPreviousLoadingPosition + 1;
		}

        if (SettingsManager.isValue(getContext(), "media_player_repeat", false)){
            position = mPreviousLoadingPosition;
            clearSelectedTrack();
        }

		if (SettingsManager.isValue(getContext(), "media_player_random", false)){
			Random random = new Random();
			position = random.nextInt(getCount());
		}

        return getCount() > position && position > -1 ? getItem(position) : getItem(0);

	}

	/**
	 * Steps back from the selected track's position and wraps 0 to the last, so 0 of 5 gives 4.
	 * With no selection it returns the last item, or null when the list is empty.
	 */
	public VKApiAudio getPreviousTrack(){
		int lastPosition = getCount() == 0 ? 0 : getCount() - 1;
		VKApiAudio track = null;
		if (mSelectedTrack == null){
            if (getCount() > 0){
                track = getItem(lastPosition);
            }
		}
		else{
			int currentPosition = getPosition(mSelectedTrack);
			int position = currentPosition - 1 < 0 ? lastPosition : currentPosition - 1;
            track = getItem(position);
		}

        return track;
	}

    private VKApiAudio getCellTrack(View cell) {
		ViewHolder holder = (ViewHolder)cell.getTag();

		return (VKApiAudio)holder.title.getTag();
	}


    /**
     * Returns the field itself, so changes the caller makes affect what getView shows at the next
     * redraw.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckedItemPositions;
    }

    /**
     * No redraw is triggered here, so the overlay keeps its old state until the list is next
     * redrawn.
     */
    public void setItemChecked(int position, boolean value) {
        mCheckedItemPositions.put(position, value);
    }

    public void deleteCheckedItem(int position) {
        mCheckedItemPositions.delete(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

}
