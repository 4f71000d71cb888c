/*
 * Lists genre tags, each row with a checkbox that adds or removes the genre code from the
 * favourite set held on the MusicApp application object, and an info button that hands the tag to
 * a registered OnGenreSelectedListener. Checkbox state is read back from that set on every bind.
 */
package com.renrovan.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.tools.LastFMTag;
import com.renrovan.media.ui.MusicApp;

public class GenreListAdapter  extends ArrayAdapter<LastFMTag> {
	
    public interface OnGenreSelectedListener {
        public void onGenreSelected(LastFMTag tag);
    }

	/**
	 * Set by setOnGenreSelectedListener; while null, info taps are ignored.
	 */
	OnGenreSelectedListener mGenreSelectedListener; 
	private final MusicApp mApp;
	private int mLayoutResourceId;

    public GenreListAdapter( Context context, int resource) {
        super( context, resource );
        mLayoutResourceId = resource;
        // Favourite genres are read and changed through the application object, keyed by genre
        // code.
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;
        
        // A new row is inflated and its views cached in a ViewHolder kept as the row tag; recycled
        // rows reuse it.
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.info = (ImageButton) row.findViewById(R.id.infoGenre);
                holder.title = (TextView) row.findViewById(R.id.textGenre);
                holder.check =  (CheckBox) row.findViewById(R.id.check);
                
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final LastFMTag item = getItem(position);

        // The tag carries this row's item, so the listener reads the current item from the clicked
        // view.
        holder.info.setTag(item);
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mGenreSelectedListener != null ) {
                    mGenreSelectedListener.onGenreSelected((LastFMTag) v.getTag());
                }
            }
        });
        holder.title.setText(item.getName());
        holder.check.setTag(item);
        // Recomputed on each bind from the app's favourites, so a recycled checkbox does not keep
        // another row's state.
        holder.check.setChecked(mApp.containsFavoriteGenre(item.getCode()));
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox ch = (CheckBox)v;
                LastFMTag item = (LastFMTag)ch.getTag();
                String genreCode = item.getCode();
                // By click time the CheckBox has already toggled, so isChecked is the new state:
                // checked adds the code, unchecked removes it.
                if ( ch.isChecked() ){
                    mApp.putFavoriteGenre(genreCode);
                }else{
                    mApp.removeFavoriteGenre(genreCode);
                }
            }
        });
        return row;
    }
    public void setOnGenreSelectedListener(OnGenreSelectedListener listener){
    	mGenreSelectedListener = listener; 
    }

    static class ViewHolder {
        TextView title;
        CheckBox check;
        ImageButton info;
    }
}
