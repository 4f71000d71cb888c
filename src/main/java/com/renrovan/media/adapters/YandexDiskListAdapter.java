/*
 * Lists the folders and files of a Yandex Disk directory and uses that list to drive MusicService.
 * getView binds each row as a folder or a file. Audio files get a play button, and other files get
 * a preview image fetched in the background. play, playNext and playPrevious share the selected
 * item and the paused flag: they send start, play or pause intents to the service, and in some
 * paths they hand the chosen row back through OnItemClickListener instead of starting it. pause
 * and setPlayStatus only flip the paused flag and redraw, so the row highlight follows whatever
 * playback state callers report.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tasks.yandex.GetYandexThumbPreviewTask;
import com.renrovan.media.tools.LocalTrack;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.YandexDiskItem;
import com.renrovan.media.tools.yandex.Credentials;

import java.io.File;
import java.util.List;
import java.util.Random;

public class YandexDiskListAdapter extends ArrayAdapter<YandexDiskItem> {
		private final Credentials mCredentials;
		private final AQuery aq;
		/**
		 * Receives row taps and long taps, and also the rows picked by playNext and playPrevious.
		 * It may be null, in which case those callbacks are skipped.
		 */
		protected OnItemClickListener mItemClickListener;		
		private final int mLayoutResourceId;
		/**
		 * Counts consecutive folders that play() has stepped over. When it reaches getCount() the
		 * skipping stops and the selection is cleared, and starting any file resets it to 0.
		 */
		private int folderCount;
		/**
		 * Matched to rows through getPosition, which returns -1 for an item not in the list, so
		 * after setData replaces the contents an old selection highlights no row.
		 */
		private YandexDiskItem mSelectedTrack;
		private boolean mIsPaused;
		
		/**
		 * Both callbacks get the position that getPosition finds at click time, not the position
		 * the row was bound with.
		 */
		public interface OnItemClickListener {
			void onItemClick(int position, YandexDiskItem item );
			void onItemLongClick(int position);
		}
		
		public void setOnItemClickListener(OnItemClickListener listener) {
			mItemClickListener = listener;
		}
		
		public YandexDiskListAdapter(Context context, int layoutResourceId, Credentials credentials) {
			super(context, layoutResourceId);
			mCredentials = credentials;
			aq = new AQuery(context);			
			mLayoutResourceId = layoutResourceId;	
			folderCount=0;
		}

		/**
		 * When convertView is reused, its ViewHolder comes from the tag, so every bind sets each
		 * view's visibility explicitly; otherwise state left by the previous item would show
		 * through.
		 */
		@Override
		public View getView(final int position, View convertView, final  ViewGroup parent) {
			View row = convertView;
			
			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);  
				holder = new ViewHolder();
				if (row != null) {
					holder.ivFolder = (ImageView) row.findViewById(R.id.ivFolder);
					holder.folderName = (TextView) row.findViewById(R.id.fName);
					holder.play = (Button) row.findViewById(R.id.play);
					holder.title = (TextView) row.findViewById(R.id.title);
					holder.artist = (TextView) row.findViewById(R.id.artist);
					holder.rlTrackDetails = (RelativeLayout) row.findViewById(R.id.trackDetails);
					holder.duration = (TextView) row.findViewById(R.id.duration);
					holder.videoThumb = (ImageView) row.findViewById(R.id.videoThumb);
					row.setTag(holder);
				}    
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			final YandexDiskItem item = getItem(position);
			// Stores the item on the title view so the click handlers and the thumbnail callback
			// can tell which item the row holds now, since a recycled row may be rebound before
			// they run.
			holder.title.setTag(item);
			final AQuery itemAq = aq.recycle(row);
			
			// Folder rows show only the icon and name; the play button and duration are INVISIBLE
			// rather than GONE, so they still take up space.
			if (item.isDir()) {
				holder.folderName.setText(item.getName());
				holder.folderName.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.GONE);
				holder.ivFolder.setVisibility(View.VISIBLE);					
				itemAq.id(holder.ivFolder).image(R.drawable.ic_folder);
				holder.play.setVisibility(View.INVISIBLE);
				holder.rlTrackDetails.setVisibility(View.GONE);				
				holder.artist.setVisibility(View.GONE);	
				holder.duration.setVisibility(View.INVISIBLE);	
				holder.videoThumb.setVisibility(View.GONE);
			}
			else {				
				holder.title.setVisibility(View.VISIBLE);
				holder.folderName.setVisibility(View.GONE);
				holder.ivFolder.setVisibility(View.GONE);			
				holder.artist.setVisibility(View.VISIBLE);	
				holder.rlTrackDetails.setVisibility(View.VISIBLE);	
				holder.duration.setVisibility(View.VISIBLE);	
				holder.title.setText(item.getName());				
				holder.duration.setTag(position);
				// Audio files get the play button, and any other file gets the thumbnail slot
				// instead.
				if (item.isAudio()) {
					holder.play.setVisibility(View.VISIBLE);
					holder.videoThumb.setVisibility(View.GONE);					
				} else {
					holder.play.setVisibility(View.GONE);
					if (!item.isDir()) {
						holder.videoThumb.setVisibility(View.VISIBLE);
						// Cleared first so a recycled row does not show the previous item's
						// preview while the new one loads.
						holder.videoThumb.setImageDrawable(null);
						if ((item.getPreview()) != null) {
						// A new task starts on every bind of such a row, including rebinds while
						// scrolling.
						GetYandexThumbPreviewTask task = new GetYandexThumbPreviewTask(mCredentials, getContext());
						final YandexDiskListAdapter.ViewHolder thumbHolder = holder;
						task.setOnResultListener(new GetYandexThumbPreviewTask.OnResultListener(){
							
							@Override
							public void onComplete(String result) {
								// The result is applied only if the title tag still holds this
								// same item, so an image that arrives after the row was rebound is
								// dropped. The result is used as a local file path, and that file
								// is marked for deletion when the VM exits.
								if (result!=null && thumbHolder.title.getTag() == item) {
									itemAq.id(thumbHolder.videoThumb).image(result);
									File f = new File(result);
									f.deleteOnExit();
								}
							}					
						});
						
						task.execute(new YandexDiskItem[] {item});
					}
					}				
				}
			}
			
			if (row!=null) {				
				// Forwards a tap on the button to its parent view's click handling, so pressing
				// play acts like tapping the view that contains it.
				holder.play.setOnClickListener(new View.OnClickListener() {
									
					@Override
					public void onClick(View v) {
						if (v.getParent()!= null) {
							((View) v.getParent()).performClick();
						}						
					}
				});				
				
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the item back from the tag instead of a captured variable, so the
						// handler uses the row's latest binding.
						ViewHolder holder = (ViewHolder) v.getTag();
						YandexDiskItem item = (YandexDiskItem) holder.title.getTag();
						if (mItemClickListener != null)
							mItemClickListener.onItemClick(getPosition(item),item);
					}
				});
				
				row.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						YandexDiskItem item = (YandexDiskItem) holder.title.getTag();
						if (mItemClickListener != null)
							mItemClickListener.onItemLongClick(getPosition(item));
						return true;
					}
				});					
				
				// The highlight is recomputed on every bind, and other rows get the selector back,
				// because recycled rows would otherwise keep an old highlight.
				if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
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
		
		/**
		 * Tapping the item at the selected position toggles playback: if paused, it sends PLAY,
		 * otherwise PAUSE, and nothing new starts. Any other item, or no selection, goes on to
		 * start playback.
		 */
		public void play(YandexDiskItem item) {
			boolean startPlay=true;
			
			if (mSelectedTrack != null) {
				int selectedPosition = getPosition(mSelectedTrack);
				int currentPosition=getPosition(item);				
				
				if (mIsPaused) {
					if (selectedPosition==currentPosition) {						
						Intent i = new Intent(getContext(), MusicService.class);
						i.setAction("com.renrovan.media.player.action.PLAY");
						getContext().startService(i);
						startPlay=false;
					}				
				} else if (selectedPosition==currentPosition)
				{					
					Intent i = new Intent(getContext(), MusicService.class);
					i.setAction("com.renrovan.media.player.action.PAUSE");
					getContext().startService(i);
					startPlay=false;
				}
			}
			
			if (startPlay) {
				// A folder cannot be played, so it only becomes the selection that playNext
				// continues from. For example, with 4 items and a folder at index 1, folderCount
				// becomes 1 and playNext looks from index 2; once folderCount reaches 4, the
				// selection is cleared.
				if (item.isDir()) {	
					mSelectedTrack = item;
					folderCount++;
					if (folderCount<getCount()) {
						playNext();
					} else {
						folderCount=0;
						mSelectedTrack = null;
					}			
				}
				else {
					folderCount = 0;
					// The preview value is both the playback URI and the string LocalTrack reads
					// the title and artist from. Without it nothing starts, and the previous
					// selection stays.
					if (item!=null && (item.getPreview()) != null) {
						LocalTrack track = new LocalTrack(item.getPreview());
						Intent i = new Intent(getContext(), MusicService.class);
						i.setAction("com.renrovan.media.player.action.START");
						i.setData(Uri.parse(item.getPreview()));
						i.putExtra("track_name", track.getTitle());
						i.putExtra("track_artist", track.getArtist());
						getContext().startService(i);
						mSelectedTrack = item;
					}		
				}
			}
			
			// Every call ends unpaused and redrawn, including after sending PAUSE; only pause()
			// sets the paused highlight.
			mIsPaused = false;
			notifyDataSetChanged();
		}
		
		/**
		 * With no selection, the first item goes straight to play(). Otherwise the next index
		 * wraps around: with 5 items and index 4 selected, it is 0. If the selection is no longer
		 * in the list, getPosition gives -1 and the next index is 0.
		 */
		public void playNext() {
			if (mSelectedTrack == null) {
				if (getCount() > 0) {
					play(getItem(0));
				}
			} else {
					int currentPosition = getPosition(mSelectedTrack);
					
					int position = getCount() > currentPosition + 1 ? currentPosition + 1 : 0;
					
					if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
						// Clearing the selection first makes play() start the current item again
						// instead of toggling its pause state. If the item is gone, the code falls
						// through with the position computed above.
						mSelectedTrack = null;
						if (currentPosition > -1 && getCount() > currentPosition ) {
							play(getItem(currentPosition));
							return;
						}
					} 
					if (SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0) {
							// Picks any index uniformly, which can be the current item or a
							// folder.
							position = new Random().nextInt(getCount());
							play(getItem(position));
					} else if (getCount() > 0) {
						// Steps forward and wraps at the end. For example, with 5 items starting
						// from index 4, it checks 0 and then 1. After a lap without an audio item
						// nothing plays.
						int count = 0;
						while (!getItem(position).isAudio()) {
							position = position+1;
							if (getCount() == position)
								position = 0;						
							if (count++ > getCount())
								return;
						}
						
						if (mItemClickListener != null)
							mItemClickListener.onItemClick(position, getItem(position));						
					}			
				}							
		}
		
		/**
		 * Steps back one with wrap-around: with 5 items and index 0 selected, it goes to 4. The
		 * loop skips non-audio items backwards, wrapping from 0 to the last index, and gives up
		 * after just over one lap. Whatever position it reached is then reported to the listener.
		 * With no selection, the last item goes straight to play().
		 */
		public void playPrevious() {
			int position = getCount() == 0 ? 0 : getCount()-1;
			if (mSelectedTrack != null) {
				int currentPosition = getPosition(mSelectedTrack);
				position = currentPosition-1 < 0 ? position : currentPosition-1;
				int count = 0;
				while (!getItem(position).isAudio()) {
					position = position == 0 ? getCount()-1 : position-1;
					if (count > getCount())
						break;
					count++;
				}
				
				if (mItemClickListener != null)
				mItemClickListener.onItemClick(position, getItem(position));
			} else if (getCount() > 0) {
				play(getItem(getCount()-1));
			}
		}
		
		/**
		 * Clears only the paused flag and keeps the selection; pause() is its counterpart.
		 */
		public void setPlayStatus()
		{
			mIsPaused = false;
			notifyDataSetChanged();
		}
		
		public YandexDiskItem getSelectedTrack()
		{
			return mSelectedTrack;
		}
		
		public void pause() {
			mIsPaused = true;
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces the contents, and null gives an empty list. The selection and folderCount are
		 * left as they were.
		 */
		public void setData(List<YandexDiskItem> data) {
			clear();
			if (data != null) {
				for (YandexDiskItem item : data) {
					add(item);
				}
			}
		}
		
		/**
		 * Caches the views of one row as the row's tag; it holds fields for both layouts because a
		 * row can be rebound as a folder or as a file.
		 */
		static class ViewHolder {
			ImageView ivFolder;
			TextView folderName;
			TextView title;
			TextView artist;
			TextView duration;
			Button play;
			RelativeLayout rlTrackDetails;
			ImageView videoThumb;
		}		
	}
