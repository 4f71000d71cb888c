/*
 * Binds a list of Last.fm albums to list rows, showing each album's name and artist and loading
 * its large cover through AQuery, with a drawable used when the album has no image URL. getView
 * reuses recycled rows through a ViewHolder kept in the row tag. It also keeps the Album itself in
 * the title view's tag, so the click handlers can read it back. Taps and long presses go to an
 * optional OnItemClickListener, with the position found through getPosition.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;

public class SearchAlbumListAdapter extends ArrayAdapter<Album> {

	private final int mLayoutResourceId;
	private final AQuery aq;
	protected OnItemClickListener mItemClickListener;

	public SearchAlbumListAdapter(Context context, int layoutResourceId, Collection<Album> albumList) {
		// The cast means callers must pass a List; any other Collection throws ClassCastException
		// here.
		super(context, layoutResourceId, ((List<Album>) albumList));

		// One AQuery is shared by all rows; getView derives a per-row instance from it with
		// recycle(row).
		aq = new AQuery(context);
		mLayoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			// Inflation needs the adapter's context to be an Activity; any other Context throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.title = (TextView)row.findViewById(R.id.text);
				holder.artist = (TextView)row.findViewById(R.id.artist);
				holder.image = (ImageView)row.findViewById(R.id.image);

				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder)row.getTag();
		}

		Album album = getItem(position);
		holder.title.setText(album.getName());
		// The handlers receive only the row, so they read the album from this tag. A recycled row
		// therefore reports the album it currently shows, not the one it was created for.
		holder.title.setTag(album);
		holder.artist.setText(album.getArtist());
		
		AQuery itemAq = this.aq.recycle(row);
		String imageURL = album.getImageURL(ImageSize.LARGE);
		// Both a null and an empty URL fall back to the placeholder drawable.
		if ((imageURL != null) && (imageURL.length() != 0)) {
			itemAq.id(holder.image).image(imageURL);
		} else {
			itemAq.id(holder.image).image(R.drawable.ic_playlist);			
		}

		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					Album item = (Album)holder.title.getTag();

					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(item), item);
					}
				}


			});

			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					Album item = (Album)holder.title.getTag();

					if (mItemClickListener != null) {
						mItemClickListener.onItemLongClick(getPosition(item));
					}

					// Returning true consumes the long press, so the plain click handler does not
					// also fire.
					return true;
				}

			});
		}

		return row;
	}

	static class ViewHolder {
		TextView title;
		TextView artist;
		ImageView image;
	}

	/**
	 * Taps pass the position and the album; long presses pass only the position.
	 */
	public interface OnItemClickListener {
		void onItemClick(int pos, Album item);
		void onItemLongClick(int pos);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}
}
