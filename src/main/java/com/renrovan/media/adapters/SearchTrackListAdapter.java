/*
 * Lists searched tracks, sends playback commands for them to MusicService, and keeps row
 * appearance in step with player state. getView fills title, artist, formatted listener count and
 * image. It shows a progress bar on the row at mLoadingPosition and colours the selected track's
 * row for the paused or playing state. Row taps go to an OnItemClickListener; play() then either
 * toggles pause and resume for the selected track or starts a new track's URL. playNext and
 * playPrevious choose a neighbour, applying the repeat and random settings, and hand it back to
 * the listener. Each state change calls notifyDataSetChanged so the visible rows are rebound.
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
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.Search;

import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public class SearchTrackListAdapter extends ArrayAdapter<Track> implements PlayerStateAdapter {

	private final AQuery aq;
	private final int mLayoutResourceId;

	/**
	 * -1 means no row shows the loading spinner; set by setProgressBar and reset by
	 * clearProgressBar.
	 */
	private int mLoadingPosition = -1;
	/**
	 * The playing or paused track. It drives both the row highlight and play()'s toggle choice,
	 * and is matched by getPosition, so it must be an item of this adapter to be found.
	 */
	private Track mSelectedTrack;
	protected OnItemClickListener mItemClickListener;
	private boolean mIsPaused;
	/**
	 * Base index for getNextTrack; updated by setProgressBar and, while a track is selected, by
	 * every play() call.
	 */
	private int mPreviousLoadingPosition = -1;
	/**
	 * Timer that clears the Search activity's action list; a newer updateActions cancels and
	 * replaces it.
	 */
	private CountDownTimer mTimer;

	public SearchTrackListAdapter(Context context, int layoutResourceId, Collection<Track> data) {
		// The cast requires a List; any other Collection throws ClassCastException.
		super(context, layoutResourceId, ((List<Track>) data));

		aq = new AQuery(context);
		mLayoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			// Requires an Activity context; the cast throws otherwise.
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.logo = (ImageView)row.findViewById(R.id.image);
				holder.play = (ImageView)row.findViewById(R.id.play);
				holder.title = (TextView)row.findViewById(R.id.title);
				holder.artist = (TextView)row.findViewById(R.id.artist);
				holder.listeners = (TextView)row.findViewById(R.id.listeners);
				holder.trackProgress = (ProgressBar)row.findViewById(R.id.trackProgress);

				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder)row.getTag();
		}

		Track item = getItem(position);
		holder.title.setText(item.getName());
		holder.title.setTag(item);
		holder.artist.setText(item.getArtist());
		int listeners = item.getListeners();
		// If formatting fails, the error is logged and setText is skipped, so a recycled row keeps
		// its previous count text.
		try {
			holder.listeners.setText(Tools.toHumanBigInteger(listeners));
		} catch (Exception e) {
			Logger.error(getContext(), e);
		}

		AQuery itemAq = this.aq.recycle(row);
		String imageURL = item.getImageURL(ImageSize.LARGE);
		if ((imageURL != null) && (imageURL.length() != 0)) {
			itemAq.id(holder.logo).image(imageURL);
		} else {
			itemAq.id(holder.logo).image(R.drawable.ic_playlist);			
		}

		// Tracks without an available download get the disabled play icon; the icon is only made
		// visible on the selected row further below.
		holder.play.setBackgroundResource((item.isDownloadAvailable() ? R.drawable.ic_play_state : R.drawable.ic_play_state_disabled));

		// Every row other than mLoadingPosition hides its spinner, which also clears spinners left
		// on recycled rows.
		if (mLoadingPosition != -1) {
			holder.trackProgress.setVisibility((position == mLoadingPosition ? View.VISIBLE : View.GONE));
		} else {
			holder.trackProgress.setVisibility(View.GONE);
		}

		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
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

					return true;
				}
			});

			// getPosition searches the list, so each bound row costs a scan. The selected row
			// shows its play icon on a paused or playing colour; every other row gets the selector
			// back so a recycled row loses any old highlight.
			if ((mSelectedTrack != null) && (getPosition(mSelectedTrack) == position)) {
				holder.play.setVisibility(View.VISIBLE);
				if (mIsPaused) {
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
				} else {
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
				}
			} else {
				holder.play.setVisibility(View.GONE);
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}

		return row;
	}

	public Track getSelectedTrack() {
		return mSelectedTrack;
	}

	private void updateActions(Track track) {
		// Requires the context to be a Search activity; the cast throws for any other context.
		Search activity = (Search)getContext();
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
				Search activity = (Search)getContext();
				activity.updateActionList(null);
			}
		}.start();
	}

	static class ViewHolder {
		TextView title;
		TextView listeners;
		TextView artist;
		ImageView logo;
		ImageView play;
		ProgressBar trackProgress;
	}

	private Track getTrack(View row) {
		ViewHolder h = (ViewHolder)row.getTag();
		return (Track)h.title.getTag();
	}

	/**
	 * If a track is selected and the given track sits at the same position, this sends PLAY when
	 * paused or PAUSE when playing. Otherwise it starts the track's URL, selects the track and
	 * posts it to the action list. Example: with item 2 selected and playing, play(item 2) sends
	 * PAUSE, while play(item 4) starts item 4's URL.
	 */
	public void play(Track track) {
		boolean startPlay = true;
		if (mSelectedTrack != null) {
			int selectedPosition = getPosition(mSelectedTrack);
			int currentPosition = getPosition(track);
			// The requested position is recorded for getNextTrack even when the call only toggles
			// pause.
			mPreviousLoadingPosition = currentPosition;
			if (mIsPaused) {
				if (selectedPosition == currentPosition) {
					Intent serviceIntent = new Intent(getContext(), MusicService.class);
					serviceIntent.setAction("com.renrovan.media.player.action.PLAY");
					getContext().startService(serviceIntent);
					startPlay = false;
				}
			} else {
				if (selectedPosition == currentPosition) {
					Intent serviceIntent = new Intent(getContext(), MusicService.class);
					serviceIntent.setAction("com.renrovan.media.player.action.PAUSE");
					getContext().startService(serviceIntent);
					startPlay = false;
				}
			}
		}

		if (startPlay) {
			String link = track.getURL();
			// A track without a URL leaves the selection and the player untouched.
			if (link != null) {
				Intent serviceIntent = new Intent(getContext(), MusicService.class);
				serviceIntent.setAction("com.renrovan.media.player.action.URL");

				serviceIntent.setData(Uri.parse(link));
				serviceIntent.putExtra("track_name", track.getName());
				serviceIntent.putExtra("track_artist", track.getArtist());
				// The image extra is always sent as an empty string.
				serviceIntent.putExtra("track_image", "");

				getContext().startService(serviceIntent);

				mSelectedTrack = track;
				updateActions(track);
			}
		}

		// This is cleared even on the PAUSE branch, so the row shows the playing colour until
		// pause() is called.
		mIsPaused = false;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing without a listener; the chosen track goes through the listener rather than
	 * straight to play().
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
	 * Advances from mPreviousLoadingPosition and wraps to 0 past the end. Repeat replaces this
	 * with the previous position and clears mSelectedTrack, so play() restarts the track rather
	 * than pausing it. Random then overrides both with any index. Example: with 5 items and
	 * previous 4, next is 5, which is not below 5, so position 0.
	 */
	public Track getNextTrack() {
		int position;
		int next = mPreviousLoadingPosition + 1;
		if (getCount() > next) {
			position = next;
		} else {
			position = 0;
		}

		if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
			position = mPreviousLoadingPosition;
			mSelectedTrack = null;
		}

		if (SettingsManager.isValue(getContext(), "media_player_random", false)) {
			Random rand = new Random();
			position = rand.nextInt(getCount());
		}

		// Maps a repeat position of -1 (nothing loaded yet) to 0. With an empty list, getItem(0)
		// throws, and the random branch already throws from nextInt(0).
		if (!((getCount() > position) && (position > -1))) {
			position = 0;
		}

		return getItem(position);
	}

	/**
	 * Steps back one from the selected track and wraps from 0 to the last item. With no selection
	 * it returns the last item; on an empty list it returns null. Example: with 5 items and item 0
	 * selected, it returns item 4.
	 */
	public Track getPreviousTrack() {
		Track result = null;

		int last;
		int itemCount = getCount();
		if (itemCount == 0) {
			last = 0;
		} else {
			last = getCount() - 1;
		}

		if (mSelectedTrack == null) {
			if (getCount() > 0) {
				result = getItem(last);
			}
		} else {
			int currentPosition = getPosition(mSelectedTrack);
			if (currentPosition - 1 < 0) {
				result = getItem(last);
			} else {
				result = getItem(currentPosition - 1);
			}
		}

		return result;
	}

	/**
	 * Sets the spinner row and also makes it the base for the next-track calculation.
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

	/**
	 * Only records the paused state and rebinds rows; no intent is sent.
	 */
	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}

	/**
	 * Unlike the album adapter, long presses here also receive the track.
	 */
	public interface OnItemClickListener {
		void onItemClick(int pos, Track item);
		void onItemLongClick(int pos, Track item);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

}
