/*
 * Track playlist adapter that runs playback itself, sending play, pause and URL intents to
 * MusicService and tracking the selected track and paused state for row highlighting. The
 * constructor passes no items, so the list is filled through ArrayAdapter's add methods. getView
 * binds the trimmed title and artist, makes the row's play button act as a row tap, and colours
 * the selected row. play() toggles or starts tracks and, in a BaseActivity, shows the track's
 * actions for 15 seconds. playNext and playPrevious choose a neighbour with the repeat and random
 * settings and call play() directly.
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
import android.widget.Button;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.BaseActivity;

import java.util.Random;

public class SpacesSearchTrackPlaylistAdapter extends ArrayAdapter<Track> {

	private final int mLayoutResourceId;

	private Track mSelectedTrack;
	protected OnItemClickListener mItemClickListener;
	private boolean mIsPaused;
	private CountDownTimer mTimer;

	public SpacesSearchTrackPlaylistAdapter(Context context, int layoutResourceId) {
		// No backing list is supplied, so items must be added after construction.
		super(context, layoutResourceId);

		mLayoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.play = (Button)row.findViewById(R.id.play);
				holder.title = (TextView)row.findViewById(R.id.title);
				holder.artist = (TextView)row.findViewById(R.id.artist);

				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder)row.getTag();
		}

		Track track = getItem(position);
		// The text is trimmed before display; a null name or artist throws here.
		holder.title.setText(track.getName().trim());
		holder.title.setTag(track);
		holder.artist.setText(track.getArtist().trim());

		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Track track = getTrack(v);
					play(track);
					
					updateActions(track);
				}
			});

			// The button forwards to its direct parent's performClick, so tapping it behaves like
			// tapping the row only while the button is a direct child of the row.
			holder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getParent() != null) {
						((View)v.getParent()).performClick();
					}
				}
			});

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					Track track = (Track)holder.title.getTag();

					// Taps reach the listener with the position from getPosition; nothing happens
					// without one.
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(track), track);
					}
				}

			});

			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					Track track = (Track)holder.title.getTag();

					if (mItemClickListener != null) {
						mItemClickListener.onItemLongClick(getPosition(track));
					}

					// Returning true consumes the long press so no tap follows it.
					return true;
				}

			});

			// The selected row gets a paused or playing colour; all other rows get the selector
			// back, which clears highlights left on recycled rows.
			if ((mSelectedTrack != null) && (getPosition(mSelectedTrack) == position)) {
				if (mIsPaused) {
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
				} else {
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
				}
			} else {
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}

		return row;
	}

	private void updateActions(final Track track) {
		// In other contexts play() still starts tracks but leaves the action list alone.
		if (getContext() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity)getContext();
			activity.updateActionList(track);

			if (mTimer != null) {
				mTimer.cancel();    			
			}
			// Clear the action list again after 15 seconds
			mTimer = new CountDownTimer(15000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// The cast holds because the timer is only created after the instanceof check
					// above.
					BaseActivity activity = (BaseActivity)getContext();
					activity.updateActionList(null);
				}
			}.start();
		}
	}

	static class ViewHolder {
		TextView title;
		TextView artist;
		Button play;
	}

	private Track getTrack(View row) {
		ViewHolder holder = (ViewHolder)row.getTag();
		return (Track)holder.title.getTag();
	}

	/**
	 * Uses the same toggle rule as the search adapter: the same track pauses or resumes, a
	 * different track starts its URL. No position is recorded here, because playNext works from
	 * mSelectedTrack.
	 */
	public void play(Track track) {
		boolean startPlay = true;
		if (mSelectedTrack != null) {
			int selectedPosition = getPosition(mSelectedTrack);
			int currentPosition = getPosition(track);
			if (mIsPaused) {
				if (selectedPosition == currentPosition) {
					Intent musicServiceIntent = new Intent(getContext(), MusicService.class);
					musicServiceIntent.setAction("com.renrovan.media.player.action.PLAY");
					getContext().startService(musicServiceIntent);
					startPlay = false;
				}
			} else {
				if (selectedPosition == currentPosition) {
					Intent musicServiceIntent = new Intent(getContext(), MusicService.class);
					musicServiceIntent.setAction("com.renrovan.media.player.action.PAUSE");
					getContext().startService(musicServiceIntent);
					startPlay = false;
				}
			}
		}

		if (startPlay) {
			String link = track.getURL();
			if (link != null) {
				Intent musicServiceIntent = new Intent(getContext(), MusicService.class);
				musicServiceIntent.setAction("com.renrovan.media.player.action.URL");

				musicServiceIntent.setData(Uri.parse(link));
				musicServiceIntent.putExtra("track_name", track.getName());
				musicServiceIntent.putExtra("track_artist", track.getArtist());
				musicServiceIntent.putExtra("track_image", "");

				getContext().startService(musicServiceIntent);

				mSelectedTrack = track;
				updateActions(track);
			}
		}

		mIsPaused = false;
		notifyDataSetChanged();
	}

	/**
	 * With no selection it plays item 0. Otherwise it advances from the selected track and wraps
	 * at the end. Repeat clears the selection and replays the current item, so play() restarts it
	 * instead of pausing it. Random picks any index. Example: with 3 items and item 2 selected,
	 * position becomes 0.
	 */
	public void playNext() {
		if (mSelectedTrack == null) {
			if (getCount() > 0) {
				Track track = getItem(0);
				play(track);
			}
		} else {
			int currentPosition = getPosition(mSelectedTrack);
			int position;
			if (getCount() > currentPosition + 1) {
				position = currentPosition + 1;
			} else {
				position = 0;
			}

			Track track;

			if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
				mSelectedTrack = null;
				// If the selected track is no longer in the list (position -1), repeat falls
				// through to the random or sequential choice with the selection already cleared.
				if (currentPosition > -1 && getCount() > currentPosition) {
					track = getItem(currentPosition);
					play(track);
					return;
				}
			}

			if ((SettingsManager.isValue(getContext(), "media_player_random", false)) && (getCount() > 0)) {
				Random rand = new Random();
				position = rand.nextInt(getCount());
				track = getItem(position);
				play(track);
			} else if (getCount() > 0) {
				track = getItem(position);
				play(track);
			}
		}
	}

	/**
	 * With no selection it plays the last item; otherwise it steps back one, wrapping from 0 to
	 * the last item. An empty list plays nothing. Example: with 4 items and item 0 selected, it
	 * plays item 3.
	 */
	public void playPrevious() {
		int last;
		int itemCount = getCount();
		if (itemCount == 0) {
			last = 0;
		} else {
			last = getCount() - 1;
		}

		if (mSelectedTrack == null) {
			Track track;
			if (getCount() > 0) {
				track = getItem(last);
				play(track);
			}
		} else {
			int currentPosition = getPosition(mSelectedTrack);
			int position;
			if (currentPosition - 1 < 0) {
				position = last;
			} else {
				position = currentPosition - 1;
			}

			Track track;
			if (getCount() > 0) {
				track = getItem(position);
				play(track);
			}
		}
	}
	
	/**
	 * Only flags the paused state for the highlight and rebinds rows; no intent is sent.
	 */
	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}

	public Track getSelectedTrack() {
		return mSelectedTrack;
	}

	public void setPlayStatus() {
		mIsPaused = false;
		notifyDataSetChanged();
	}

	public interface OnItemClickListener {
		void onItemClick(int pos, Track item);
		void onItemLongClick(int pos);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

}
