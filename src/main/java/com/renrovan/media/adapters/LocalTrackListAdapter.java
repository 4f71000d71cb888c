/*
 * Lists the contents of a local folder, where each FolderItem is either a folder entry (no
 * LocalTrack, including a "..." parent entry) or an audio or video track, and sends START, PLAY or
 * PAUSE intents to MusicService. Row taps go to an OnItemClickListener, while play(), playNext()
 * and playPrevious() choose the entry to play and call one another to skip folder entries and
 * missing files. mSelectedTrack and mIsPaused drive the row highlight in getView, and folderCount
 * limits how many folder entries one chain of play calls may pass.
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
import com.renrovan.media.tools.FolderItem;
import com.renrovan.media.tools.LocalTrack;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Tools;

import java.io.File;
import java.util.Random;

public class LocalTrackListAdapter extends ArrayAdapter<FolderItem> {
    protected OnItemClickListener mItemClickListener;
    private final int mLayoutResourceId;
    private final AQuery aq;

    private boolean mIsPaused;
    /**
     * Entry last handed to play(); it is a folder entry while play() is moving past it.
     */
    private FolderItem mSelectedTrack;

    /**
     * Folder entries passed in the current chain of play calls; reset to 0 when a track starts or
     * the limit is reached.
     */
    private int folderCount;

    public LocalTrackListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);

        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        folderCount = 0;
    }

    /**
     * Each branch sets the visibility of every view it uses, because a recycled row may last have
     * shown the other kind of entry.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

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

        FolderItem folderItem = getItem(position);
        LocalTrack item = folderItem.getTrack();

        // The title view carries the FolderItem for the click listeners even when the title itself
        // is hidden for folders.
        holder.title.setTag(folderItem);

        AQuery itemAq = aq.recycle(row);

        if (item == null) {
            // Folders
            final File folder = folderItem.get();
            if (folderItem.getIsParent()) {
                holder.folderName.setText("...");
            } else if (folder != null && folder.isDirectory())
                holder.folderName.setText(folder.getName());

            holder.folderName.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);

            holder.ivFolder.setVisibility(View.VISIBLE);
            itemAq.id(holder.ivFolder).image(R.drawable.ic_folder);

            holder.play.setVisibility(View.INVISIBLE);
            holder.rlTrackDetails.setVisibility(View.GONE);
            holder.artist.setVisibility(View.GONE);
            holder.duration.setVisibility(View.INVISIBLE);
            holder.videoThumb.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.folderName.setVisibility(View.GONE);
            holder.ivFolder.setVisibility(View.GONE);

            holder.artist.setVisibility(View.VISIBLE);
            holder.rlTrackDetails.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);

            holder.title.setText(item.getTitle());
            holder.artist.setText(item.getArtist());
            holder.duration.setText(item.getDuration());

            holder.duration.setTag(position);

            // Video tracks show a thumbnail in place of the play button.
            if(item.getIsVideo()) {
                holder.play.setVisibility(View.GONE);
                holder.videoThumb.setVisibility(View.VISIBLE);
                itemAq.id(holder.videoThumb).image(item.getThumb());
            } else {
                holder.play.setVisibility(View.VISIBLE);
                holder.videoThumb.setVisibility(View.GONE);
            }
        }

        if(row != null) {
            // The play button forwards its tap to its parent view's click handling, so it acts
            // like a tap on the entry when that parent is the row.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getParent() != null) {
                        ((View)v.getParent()).performClick();
                    }
                }
            });

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder h = (ViewHolder) v.getTag();
                    FolderItem folderItem = (FolderItem)h.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(folderItem), folderItem);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder h = (ViewHolder) v.getTag();
                    FolderItem folderItem = (FolderItem)h.title.getTag();
                    if (mItemClickListener != null) {
                        // Only the position is reported on long press; returning true keeps a
                        // click from following.
                        mItemClickListener.onItemLongClick(getPosition(folderItem));
                    }
                    return true;
                }
            });

            // The selected row shows the paused or playing colour; every other row goes back to
            // the selector, clearing highlights left on recycled views.
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
                if(mIsPaused) {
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
     * A second tap on the selected entry toggles the service between PLAY and PAUSE. Otherwise a
     * track is started from its file path and selected, while a folder entry is selected only so
     * playNext() can step past it.
     */
    public void play(FolderItem folderItem) {
        boolean playItem = true;
        if(mSelectedTrack != null) {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(folderItem);

            if(mIsPaused) {
                if(selectedPosition == currentPosition) {
                    Intent i = new Intent(getContext(), MusicService.class);
                    i.setAction("com.renrovan.media.player.action.PLAY");
                    getContext().startService(i);
                    playItem = false;
                }
            } else {
                if(selectedPosition == currentPosition) {
                    Intent i = new Intent(getContext(), MusicService.class);
                    i.setAction("com.renrovan.media.player.action.PAUSE");
                    getContext().startService(i);
                    playItem = false;
                }
            }
        }

        if(playItem) {

            LocalTrack item = folderItem.getTrack();

            if(item == null) {
                // Folders are skipped; stop after a full pass without a playable track
                mSelectedTrack = folderItem;

                // Example: three folder entries and no tracks. play(0) counts 1 and moves on,
                // play(1) counts 2, play(2) counts 3, which is not below 3, so the chain stops
                // with nothing selected.
                if(++folderCount < getCount()) {
                    playNext();
                } else {
                    folderCount = 0;
                    mSelectedTrack = null;
                }
            } else {
                folderCount = 0;

                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("com.renrovan.media.player.action.START");
                intent.setData(Uri.fromFile(new File(item.getPath())));
                intent.putExtra("track_name", item.getTitle());
                intent.putExtra("track_artist", item.getArtist());
                getContext().startService(intent);
                mSelectedTrack = folderItem;
            }
        }

        // Runs after any nested play() reached through playNext and after a toggle, then the rows
        // are redrawn.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * With no selection it starts at the first entry; otherwise the next index wraps to 0 at the
     * end (5 entries with the current one at 4 give 0).
     */
    public void playNext() {
        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                play(getItem(0));
            }
            return;
        }

        int currentItemPosition  = getPosition(mSelectedTrack);
        int position = (getCount() > currentItemPosition+1) ? currentItemPosition+1:0;

        // Clearing the selection before replaying the current entry makes play() start it again
        // instead of toggling pause.
        if(SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
            mSelectedTrack = null;
            if(getCount() > currentItemPosition) {
                play(getItem(currentItemPosition));
                return;
            }
        }

        // Random may pick any entry, folders included; play() then hands a folder on to playNext.
        if(SettingsManager.isValue(getContext(), "media_player_random", false)) {
            if(getCount() > 0) {
                Random ran = new Random();
                currentItemPosition = ran.nextInt(getCount());
                play(getItem(currentItemPosition));
                return;
            }
        }

        int loopCount = 0;

        // Steps forward, wrapping to 0, past track entries whose file no longer exists and that
        // Tools.getIsMusicFile accepts. A folder entry ends the scan, and loopCount ends it after
        // just over one full pass.
        while(loopCount++ <= getCount() && getItem(position).getTrack() != null &&
                !new File(getItem(position).getTrack().getPath()).exists() &&
                Tools.getIsMusicFile(new File(getItem(position).getTrack().getPath()))) {
            // Example: with 3 entries, stepping from 2 gives 3, which wraps to 0.
            position++;

            if(getCount() ==  position) {
                position = 0;
            }
        }

        play(getItem(position));
    }

    /**
     * Steps back from the selection, wrapping from 0 to the last entry; with nothing selected it
     * plays the last entry, and an empty list is left alone.
     */
    public void playPrevious() {
        int lastPosition = (getCount() == 0) ? 0 : getCount()-1;

        if(mSelectedTrack != null) {
            int currentItemPosition  = getPosition(mSelectedTrack);
            // Example: 4 entries with the current one at 0 give 3.
            int position = currentItemPosition-1 < 0 ? lastPosition:currentItemPosition-1;

            int loopCount = 0;

            // Steps back past folder entries and track entries whose file is missing.
            // loopCount stops the scan after just over one full pass.
            while(	getItem(position).getTrack() == null ||
                    !new File(getItem(position).getTrack().getPath()).exists()) {

                if(position == 0) {
                    position = lastPosition;
                } else {
                    position --;
                }

                if(loopCount++ > getCount()) {
                    break;
                }
            }

            // If the scan stopped at its limit, the entry may still be a folder, and play() then
            // passes it on to playNext.
            play(getItem(position));
            return;
        }

        if(getCount() > 0) {
            play(getItem(lastPosition));
        }
    }

    public void setPlayStatus() {
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Null when nothing is selected or when the selection is a folder entry.
     */
    public LocalTrack getSelectedTrack() {
        return (mSelectedTrack != null) ? mSelectedTrack.getTrack() : null;
    }

    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, FolderItem folderItem);
        void onItemLongClick(int position);

    }

    static class ViewHolder {
        TextView folderName;
        ImageView ivFolder;
        Button play;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView videoThumb;
        RelativeLayout rlTrackDetails;
    }
}
