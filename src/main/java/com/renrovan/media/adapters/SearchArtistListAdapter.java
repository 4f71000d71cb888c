/*
 * Shows Last.fm artists in a list, each row holding the artist's name and large image, which is
 * loaded through AQuery or replaced by a drawable when no URL exists. Rows are recycled through a
 * ViewHolder in the row tag, and the Artist is stored in the title view's tag. Tapping a row reads
 * that Artist back and opens the ArtistInfo activity. There is no listener hook: navigation is
 * done inside the adapter.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;
import com.renrovan.media.ui.ArtistInfo;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;

public class SearchArtistListAdapter extends ArrayAdapter<Artist> {

	private final int mLayoutResourceId;
	private final AQuery aq;

	public SearchArtistListAdapter(Context context, int layoutResourceId, Collection<Artist> data) {
		// The cast means callers must pass a List; any other Collection throws ClassCastException.
		super(context, layoutResourceId, ((List<Artist>) data));

		aq = new AQuery(context);
		mLayoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			// Requires an Activity context; the cast throws for any other Context.
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.title = (TextView)row.findViewById(R.id.text);
				holder.image = (ImageView)row.findViewById(R.id.image);

				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder)row.getTag();
		}

		Artist item = getItem(position);

		holder.title.setText(item.getName());
		// Lets the tap handler recover the artist now shown by a recycled row instead of relying
		// on a captured position.
		holder.title.setTag(item);
		AQuery itemAq = this.aq.recycle(row);
		String imageURL = item.getImageURL(ImageSize.LARGE);
		// Null and empty URLs both fall back to the placeholder drawable.
		if ((imageURL != null) && (imageURL.length() != 0)) {
			itemAq.id(holder.image).image(imageURL);
		} else {
			itemAq.id(holder.image).image(R.drawable.ic_playlist);			
		}

		if (row != null) {
			// The handler is reattached on every bind, but it reads the artist from the tag, so it
			// always reflects the current row content.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					Artist artist = (Artist)holder.title.getTag();

					SearchArtistListAdapter.this.showArtist(artist);
				}

			});
		}

		return row;
	}

	private void showArtist(Artist artist) {
		Intent intent = new Intent(getContext(), ArtistInfo.class);
		// Only the name is passed, as a String extra keyed "artist", not the Artist object.
		intent.putExtra("artist", artist.getName());
		getContext().startActivity(intent);
	}

	static class ViewHolder {
		TextView title;
		ImageView image;
	}

}
