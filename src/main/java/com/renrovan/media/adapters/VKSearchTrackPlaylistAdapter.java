/*
 * Shows VK search results as rows of title, artist, duration and an optional bitrate, and controls
 * playback by sending intents to MusicService. The adapter keeps the current track and a pause
 * flag. play() toggles pause and resume when given the selected track and streams any other track
 * from its URL. getView tints that track's row from the same state. playNext and playPrevious pick
 * a neighbouring position with wrap-around, follow the repeat and random settings, then call play.
 * Starting a track also sends the VK audio broadcast request when the app allows it, and pushes
 * the track to the activity's action list for fifteen seconds.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tasks.VKTrackDetailsTask;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.ui.BaseActivity;
import com.renrovan.media.ui.MusicApp;
import com.vk.ex.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.util.Random;

public class VKSearchTrackPlaylistAdapter extends ArrayAdapter<VKApiAudio> {

	private final int mLayoutResourceId;
	/**
	 * Set by pause() and cleared by play() and setPlayStatus(). It is only read together with
	 * mSelectedTrack, to choose resume versus pause and to pick the row tint.
	 */
	private boolean mIsPaused;
	/**
	 * Last track whose URL was sent to the service, or null before the first start. It is compared
	 * by list position, so a track no longer in the list gives -1.
	 */
	private VKApiAudio mSelectedTrack;
    /**
     * Timer that later clears the activity's action list. Only one is kept, because each new start
     * cancels the previous one.
     */
    private CountDownTimer mTimer;

    static class ViewHolder {
		Button play;
		TextView title;
		TextView artist;
        TextView duration;
        TextView bitrate;
	}


	public interface OnItemClickListener{		
		void onItemClick(int position, VKApiAudio track);
        void onItemLongClick(int position);
	}

	/**
	 * Optional listener; every click path checks it for null before calling it.
	 */
	protected OnItemClickListener mItemClickListener;
	
	public VKSearchTrackPlaylistAdapter(Context context, int resource) {
		super(context, resource);
		mLayoutResourceId = resource;
	}


	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		final ViewHolder holder;			
		if (row == null) {
			LayoutInflater inflater = ((Activity) getContext ()).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();

            if (row != null) {
                holder.play = (Button)row.findViewById(R.id.play);
                holder.title = (TextView)row.findViewById(R.id.title);
                holder.artist = (TextView)row.findViewById(R.id.artist);
                holder.duration = (TextView)row.findViewById(R.id.duration);
                holder.bitrate = (TextView)row.findViewById(R.id.bitrate);
                row.setTag(holder);
            }
		}
		else{
			holder = (ViewHolder)row.getTag();
		}

		VKApiAudio item = getItem(position);
		holder.title.setText(item.title.trim());
        holder.title.setTag(item);
		holder.artist.setText(item.artist.trim());	
		holder.duration.setText(Tools.toHumanStringDuration(item.duration));
        checkVKBitrate(holder, item);

		if (row != null) {

			row.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					VKApiAudio track = getTrack(v);
					play(track);
                    updateActions(track);
				}
			});

			holder.play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The play button passes its click to the parent row, so both targets run the
					// row's click listener.
					if (v.getParent() != null){
						((View)v.getParent()).performClick();
					}
				}
			});			

			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {					
					ViewHolder holder = (ViewHolder)v.getTag();
					VKApiAudio item = (VKApiAudio)holder.title.getTag();

					// The position is looked up again from the item, because the row may have been
					// rebound to another position since this listener was attached.
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(item), item);
					}
				}
			});

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    VKApiAudio item = (VKApiAudio)holder.title.getTag();

                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }

                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
			
			// Only the selected track's row gets a solid tint, using the paused or the playing
			// colour. Every other row gets the selector drawable back, which matters because a
			// recycled row keeps its previous background.
			if (mSelectedTrack != null && getPosition(mSelectedTrack) == position){
				if (mIsPaused){
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
				}
				else{
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
				}				
			}				
			else{				
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}

		return row;
	}

    /**
     * Shows or hides the bitrate column by the show_bitrate_in_vk setting, which defaults to off.
     * When shown, each lookup is tied to the track object set as the view's tag, and that tag is
     * compared by identity.
     */
    private void checkVKBitrate(final ViewHolder holder, VKApiAudio item) {
        if (SettingsManager.isValue(getContext(), "show_bitrate_in_vk", false)){
            holder.bitrate.setVisibility(View.VISIBLE);
            // Text already on the view for this track is kept and no lookup starts. A lookup only
            // runs while the bitrate text is empty or the recycled row showed another track.
            CharSequence previousFoundedBitrate = holder.bitrate.getTag() == item ? holder.bitrate.getText() : null;
            holder.bitrate.setTag(item);
            if (previousFoundedBitrate != null && previousFoundedBitrate.length() > 0){
                holder.bitrate.setText(previousFoundedBitrate);
            }
            else{
                holder.bitrate.setText("");
                // The task gets the track's duration when constructed and the track itself on
                // execute. Its result comes back through onComplete, where a non-empty value gets
                // the Kb suffix, so a result of 320 shows as 320Kb.
                VKTrackDetailsTask task = new VKTrackDetailsTask(item.duration);
                task.setOnResultListener(new VKTrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(String result) {
                        // An empty result leaves the text empty, so the next bind of this row
                        // starts a new lookup. A row bound to another track meanwhile is left.
                        if (holder.bitrate.getTag() != item)
                            return;
                        if (result.length() > 0){
                            holder.bitrate.setText(result + "Kb");
                        }
                        else{
                            holder.bitrate.setText("");
                        }
                    }
                });
                task.execute(item);
            }
        }
        else{
            holder.bitrate.setVisibility(View.GONE);
        }
    }

    /**
     * Pushes the track to the host's action list, then resets the list to null after 15000 ms; the
     * ticks every 1000 ms do nothing. Nothing happens when the context is not a BaseActivity.
     */
    private void updateActions(VKApiAudio track) {
        if (getContext() instanceof BaseActivity){
            BaseActivity activity = (BaseActivity)getContext();
            activity.updateActionList(track);

            // Cancelling first means a second start within 15 s restarts the countdown, so the
            // older timer cannot clear the newer track.
            if (mTimer != null){
                mTimer.cancel();
            }
            mTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    ((BaseActivity)getContext()).updateActionList(null);
                }
            }.start();
        }
    }

    private VKApiAudio getTrack(View row) {
        ViewHolder holder = (ViewHolder)row.getTag();
        return (VKApiAudio)holder.title.getTag();
    }

    /**
     * Chooses by list position. If the track is the selected one, a paused player gets the PLAY
     * action and a playing one gets PAUSE. Any other track, or any track when nothing is selected
     * yet, is streamed from its url with title and artist extras and an empty image. A null url
     * sends nothing and leaves the selection unchanged. The list is redrawn in every case.
     */
    public void play(VKApiAudio track) {	
		boolean startPlay = true;
		if (mSelectedTrack != null){
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);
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
			String link = track.url;
			if (link != null){
				Intent serviceIntent = new Intent(getContext(), MusicService.class);
				serviceIntent.setAction("com.renrovan.media.player.action.URL");
				serviceIntent.setData(Uri.parse(link));
				serviceIntent.putExtra("track_name", track.title);
				serviceIntent.putExtra("track_artist", track.artist);
				serviceIntent.putExtra("track_image", "");
				getContext().startService(serviceIntent);	

                sendVKBroadcast(track);
			
				mSelectedTrack = track;
                updateActions(track);
			}		
		}	
		
		mIsPaused = false;
		
		notifyDataSetChanged();
	}

    private void sendVKBroadcast(VKApiAudio track){
        try{
            MusicApp app = (MusicApp)getContext().getApplicationContext();
            // Runs only when both VK sync and broadcast sending are switched on in the app.
            if (app.isSyncVK() && app.isSendBroadcastToVK()){
                // The audio is identified as owner_id and id joined by an underscore; for example,
                // owner 5 and id 10 give 5_10.
                VKParameters params = VKUtil.paramsFrom("audio", track.owner_id + "_" + track.id);
                VKRequest request = VKApi.audios().setBroadcast(params);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                    }
                });
            }
        }
        catch (Exception ex){
            // Any failure, including the cast when the application is not a MusicApp, is only
            // logged, so a broadcast error does not interrupt playback.
            Logger.debug(this, ex);
        }
    }

	/**
	 * With no selection, starts item 0 if the list is not empty. Otherwise it takes the next
	 * position and wraps, so the selection at 4 of 5 items gives 0.
	 */
	public void playNext() {
		if (mSelectedTrack == null){
			if (getCount() > 0){
				play(getItem(0));
			}
		}
		else{
			int currentPosition = getPosition(mSelectedTrack);
			int position = 0;
			if (getCount() > currentPosition + 1){
				position = currentPosition + 1;
			}
			
			if (SettingsManager.isValue(getContext(), "media_player_repeat", false)){
				// Clearing the selection makes play() start the same track from its URL instead of
				// treating the call as a pause toggle.
				mSelectedTrack = null;
				// A selected track that is not in the list (position -1) falls through to the
				// normal next or random choice.
				if (currentPosition > -1 && getCount() > currentPosition){
					play(getItem(currentPosition));
					return;
				}				
			}
			
			// Random replaces the computed next position and can pick the current track again.
			if (SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0){
				Random random = new Random();
				position = random.nextInt(getCount());				
				play(getItem(position));
			}
			else{	
				play(getItem(position));
			}
						
		}		
	}
	
	/**
	 * With no selection, starts the last item; otherwise steps back one and wraps from 0 to the
	 * last, so 0 of 5 gives 4. A selection not in the list has position -1, which also wraps to
	 * the last.
	 */
	public void playPrevious() {
		int lastPosition = getCount() == 0 ? 0 : getCount() - 1;
		
		if (mSelectedTrack == null){
			if (getCount() > 0){
				play(getItem(lastPosition));
			}
		}
		else{
			int currentPosition = getPosition(mSelectedTrack);		
			int position = currentPosition - 1 < 0 ? lastPosition : currentPosition - 1;
			
			if (getCount() > 0){
				play(getItem(position));
			}			
		}	
	}

	public void pause() {
		mIsPaused = true;		
		notifyDataSetChanged();
	}
	
	public VKApiAudio getSelectedTrack(){
		return mSelectedTrack;
	}
	
	/**
	 * Clears the pause flag without sending any intent, so only the row tint changes.
	 */
	public void setPlayStatus(){
		mIsPaused = false;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

}
