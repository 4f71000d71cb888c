/*
 * Binds Last.fm User entries to rows showing name, real name, an indicator icon and an avatar, and
 * reports taps and long presses, with the user's position, to a registered OnItemClickListener.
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

import de.umass.lastfm.ImageSize;
import de.umass.lastfm.User;

public class LastFMFriendListAdapter extends ArrayAdapter<User> {
	public interface OnItemClickListener {
		public void onItemClick(int position, User user);

		public void onItemLongClick(int position);
	}

	private final int mLayoutResourceId;
	protected OnItemClickListener mItemClickListener;
	/**
	 * getView calls recycle on this with each row so image loads target that row's views.
	 */
	private final AQuery aq;

	public LastFMFriendListAdapter(Context context, int resource) {
		super(context, resource);
		aq = new AQuery(context);
		mLayoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View cell = convertView;
		ViewHolder holder;
		// A new cell is inflated and its views cached in a ViewHolder kept as the cell tag;
		// recycled cells reuse it.
		if (cell == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			cell = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();
			if (cell != null) {
				holder.firstName = (TextView) cell.findViewById(R.id.firstName);
				holder.lastName = (TextView) cell.findViewById(R.id.lastName);
				holder.image = (ImageView) cell.findViewById(R.id.image);
				holder.online = (ImageView) cell.findViewById(R.id.online_state);
				holder.mobile = (ImageView) cell.findViewById(R.id.mobile_online_state);
				cell.setTag(holder);
			}

		} else {
			holder = (ViewHolder) cell.getTag();
		}
		final User item = getItem(position);
		holder.firstName.setText(item.getName());
		// The user rides on the first-name view so click listeners can recover it from the cell.
		holder.firstName.setTag(item);
		holder.lastName.setText(item.getRealname());
		// The online icon follows isSubscriber and is set on every bind, so recycled cells do not
		// keep a stale state.
		holder.online.setVisibility(item.isSubscriber() ? View.VISIBLE : View.GONE);
		// Handle image
		AQuery itemAq = aq.recycle(cell);
		// Uses the extra-large image URL; a null or empty one falls back to the placeholder.
		String imageURL = item.getImageURL(ImageSize.EXTRALARGE);
		if (imageURL != null && imageURL.length() != 0) {
			itemAq.id(holder.image).image(imageURL);
		} else {
			// Set placeholder
			itemAq.id(holder.image).image(R.drawable.ic_playlist);
		}

		if (cell != null) {
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					User user = (User) holder.firstName.getTag();
					if (mItemClickListener != null) {
						// The position is looked up from the user rather than taken from getView's
						// argument.
						mItemClickListener
								.onItemClick(getPosition(user), user);
					}
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					User user = (User) holder.firstName.getTag();
					if (mItemClickListener != null) {
						mItemClickListener.onItemLongClick(getPosition(user));
					}
					// Returning true consumes the long press, so a normal click is not also
					// delivered.
					return true;
				}
			});
		}
		return cell;
	}
	public void setOnItemClickListener(OnItemClickListener listener){
		mItemClickListener = listener;
	}
	static class ViewHolder {
		TextView firstName;
		TextView lastName;
		ImageView image;
		ImageView online;
		ImageView mobile;
	}
}
