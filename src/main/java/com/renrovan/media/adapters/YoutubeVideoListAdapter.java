/*
 * Shows YouTube video entries in a list with a title, description and thumbnail, and tracks which
 * entry is selected and whether it is paused. A thumbnail comes from the entry's URL through
 * AQuery when one is set; otherwise a YouTubeThumbnailView fetches it with a loader that is
 * created on first use and cached per view. select, clearSelect and pause set the highlight state.
 * playNext and playPrevious only choose a neighbouring position and report it to
 * OnItemClickListener, leaving the selection to the caller.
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

public class YoutubeVideoListAdapter  extends ArrayAdapter<VideoEntry>  {
		
		private final AQuery aq;
		protected OnItemClickListener mItemClickListener;		
		private final int mLayoutResourceId;
		private VideoEntry mSelectedVideo;
		private boolean mIsPaused;
		/**
		 * Filled only by ThumbnailListener after a successful initialization, so a recycled view
		 * reuses its loader instead of initializing again; nothing here removes entries.
		 */
		private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
		private final ThumbnailListener thumbnailListener;
		/**
		 * Applied to both title and description on each bind, which is why setLabelVisibility
		 * redraws the list.
		 */
		private boolean mIsLabelsVisible;
		
		public interface OnItemClickListener {
			void onItemClick(int position, VideoEntry video );
			void onItemLongClick(int position);
		}		
		
		public YoutubeVideoListAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			aq = new AQuery(context);
			mIsLabelsVisible = true;
			mLayoutResourceId = layoutResourceId;	
			thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
			thumbnailListener = new ThumbnailListener();
		}
		
		/**
		 * A reused convertView brings its ViewHolder in the tag, and every view's state is set
		 * again for the new entry.
		 */
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View row = convertView;
			
			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = ((BaseActivity) getContext()).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);  
				holder = new ViewHolder();
				if (row != null) {					
					holder.title = (TextView) row.findViewById(R.id.title);
					holder.thumb = (YouTubeThumbnailView) row.findViewById(R.id.videoThumb);
					holder.description = (TextView) row.findViewById(R.id.description);
					row.setTag(holder);
				}    
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			final VideoEntry item = getItem(position);
			holder.title.setTag(item);
			// ThumbnailListener reads this video id tag when an asynchronous initialization
			// completes.
			holder.thumb.setTag(item.getId());
			final AQuery itemAq = aq.recycle(row);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(item.getTitle());
			holder.title.setVisibility(mIsLabelsVisible ? View.VISIBLE : View.GONE);
			holder.description.setVisibility(mIsLabelsVisible ? View.VISIBLE : View.GONE);
			String imageUrl = item.getThumbUrl();
			// A non-empty URL takes priority; the YouTube loader is used only for entries without
			// one.
			if (imageUrl!=null && imageUrl.length()>0) {
				itemAq.id(holder.thumb).image(imageUrl);
			} else {
				YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(holder.thumb);
				if (loader == null) {
					// Initialization is asynchronous and the loader arrives in
					// onInitializationSuccess. Re-tagging the id makes that callback load the
					// entry bound most recently.
					holder.thumb.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);
					holder.thumb.setTag(item.getId());
				} else {
					// Shows a placeholder while the cached loader fetches this entry's thumbnail.
					holder.thumb.setImageResource(R.drawable.loading_thumbnail);
					loader.setVideo(item.getId());
				}
			}
			
			if (row!=null) {				
				// Passes a tap on the thumbnail to the view two levels up, so it acts like tapping
				// the containing view.
				holder.thumb.setOnClickListener(new View.OnClickListener() {
									
					@Override
					public void onClick(View v) {
						if (v.getParent()!= null) {
							((View) v.getParent().getParent()).performClick();
						}						
					}
				});				
				
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						VideoEntry item = (VideoEntry) holder.title.getTag();
						if (mItemClickListener != null)
							mItemClickListener.onItemClick(getPosition(item),item);
					}
				});
				
				row.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						VideoEntry item = (VideoEntry) holder.title.getTag();
						if (mItemClickListener != null)
							mItemClickListener.onItemLongClick(getPosition(item));
						return true;
					}
				});					
				
				// Recomputed on every bind, and other rows get the selector back, so recycled rows
				// don't keep an old highlight.
				if (mSelectedVideo != null && getPosition(mSelectedVideo) == position) {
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
		
		public void setLabelVisibility(boolean visible) {
			mIsLabelsVisible = visible;
			notifyDataSetChanged();
		}
		
		/**
		 * Reports a position and never changes the selection itself. With no selection it reports
		 * 0. Otherwise the next index wraps around: with 3 entries and index 2 selected, it
		 * reports 0; a selection no longer in the list gives -1 and so 0.
		 */
		public void playNext() {
			if (mSelectedVideo == null) {
				if (getCount() > 0) {
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(0, getItem(0));
					}
				}
			} else {
					int currentPosition = getPosition(mSelectedVideo);
					
					int position = getCount() > currentPosition + 1 ? currentPosition + 1 : 0;				
					if (mItemClickListener != null)
					mItemClickListener.onItemClick(position, getItem(position));				
				}							
		}
		
		/**
		 * Reports the previous position with wrap-around: with 4 entries and index 0 selected, it
		 * reports 3. With no selection it also reports the last entry, and nothing is reported for
		 * an empty list.
		 */
		public void playPrevious() {
			int position = getCount() == 0 ? 0 : getCount()-1;
			if (mSelectedVideo != null) {
				int currentPosition = getPosition(mSelectedVideo);
				position = currentPosition-1 < 0 ? position : currentPosition-1;
				
				if (getCount() > 0 && mItemClickListener != null)				
					mItemClickListener.onItemClick(position, getItem(position));
				
			} else if (getCount() > 0 && mItemClickListener != null) {
				mItemClickListener.onItemClick(position, getItem(position));
			}
		}			
		
		public void select(VideoEntry video) {
			mIsPaused=false;
			mSelectedVideo = video;
			notifyDataSetChanged();
		}
		
		public void clearSelect() {
			mIsPaused=false;
			mSelectedVideo = null;
			notifyDataSetChanged();
		}
		
		public void pause() {
			mIsPaused=true;
			notifyDataSetChanged();
		}
		
		public VideoEntry getSelectedVideo() {
			return mSelectedVideo;
		}
		
		public boolean getIsVideoPaused() {
			return mIsPaused;
		}
		
		/**
		 * Releases every loader created by thumbnail initialization so far.
		 */
		public void releaseLoaders() {
			for(YouTubeThumbnailLoader loader: thumbnailViewToLoaderMap.values()) {
				loader.release();
			}
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mItemClickListener = listener;
		}
		
		static class ViewHolder {			
			TextView title;
			TextView description;
			YouTubeThumbnailView thumb;
		}	
		
		/**
		 * One instance serves all thumbnail views, and the view passed to each callback tells
		 * which row it is for.
		 */
		private final class ThumbnailListener implements
			YouTubeThumbnailView.OnInitializedListener,
			YouTubeThumbnailLoader.OnThumbnailLoadedListener {
		
			/**
			 * Caches the loader for the view, shows a placeholder and loads whichever video id is
			 * tagged on the view at this moment. Registering this listener first lets load errors
			 * show the fallback image.
			 */
			@Override
			public void onInitializationSuccess(
					YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
				loader.setOnThumbnailLoadedListener(this);
				thumbnailViewToLoaderMap.put(view, loader);
				view.setImageResource(R.drawable.loading_thumbnail);
				String videoId = (String) view.getTag();
				loader.setVideo(videoId);
			}
		
				
			/**
			 * No loader is cached after a failure, so the next bind of this view tries to
			 * initialize again.
			 */
			public void onInitializationFailure(
					YouTubeThumbnailView view, YouTubeInitializationResult result) {
				view.setImageResource(R.drawable.no_thumbnail);
			}
				
			@Override
			public void onThumbnailLoaded(YouTubeThumbnailView view,
					String videoId) {
				// Replaces the video id tag with true once the image is shown; getView tags the id
				// again on the next bind.
				view.setTag(true);
			}
			
			@Override
			public void onThumbnailError(YouTubeThumbnailView view,
					com.google.android.youtube.player.YouTubeThumbnailLoader.ErrorReason errorReason) {
				view.setImageResource(R.drawable.no_thumbnail);
			}		
}
}
