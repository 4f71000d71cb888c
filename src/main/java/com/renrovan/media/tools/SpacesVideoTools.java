/*
 * Shows a dialog with one radio button per Video link, then either opens the chosen link in an
 * external viewer app or asks MusicService to download it. play and askDownload are the entry
 * points: they skip empty lists and pass the rest to the two dialog builders, which label the
 * buttons the same way from each link's description and type. Each button carries its Video as its
 * tag, so the confirm handler reads back the checked button and uses that tag. Nothing happens
 * until Yes is pressed; No only dismisses the dialog.
 */
package com.renrovan.media.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.ui.AppDialog;
import com.renrovan.media.ui.MusicApp;

import java.util.ArrayList;
import java.util.Collections;

public class SpacesVideoTools {
    public static void chooseVideoQuality(final Context ctx, final ArrayList<Video> links) {
        final AppDialog dialog = new AppDialog(ctx);

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_spaces_video_quality, null, false);
        final RadioGroup rg = (RadioGroup)view.findViewById(R.id.radioGroup);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);

        // Reverses the caller's list in place, so the caller sees the new order and a second call
        // on the same list shows the original order again.
        Collections.reverse(links);
        for (int i = 0; i < links.size();i++) {
            Video link = links.get(i);
            RadioButton rb = new RadioButton(ctx);
            String description;
            // The label is the second space-separated word of the description when there is more
            // than one word. For example, "Video 640×360" with type "mp4" becomes "640×360 (mp4)",
            // while "MP4" with type "mp4" becomes just "MP4" because the comparison ignores case.
            if (link.getDescription().split(" ").length > 1)
                description = link.getDescription().split(" ")[1];
            else
                description = link.getDescription();
            if (description.toLowerCase().compareTo(link.getType().toLowerCase()) == 0)
                rb.setText(description);
            else
                rb.setText(String.format("%s (%s)", description, link.getType()));
            // The first entry of the reversed list is the default choice.
            if (i == 0)
                rb.setChecked(true);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            rb.setTag(link);
            // The id is the button's position in the reversed list, and the Yes handler uses it to
            // find the button again through the dialog.
            rb.setId(i);
            // a resolution like "640×360" is preferred over the default choice
            if (description.indexOf("×")>0) {
                // The group is cleared so that only one button stays checked. Because the loop
                // continues, the last entry containing "×" wins: after "640×360" and "1280×720",
                // the 1280×720 button ends up checked.
                rg.clearCheck();
                rb.setChecked(true);
            }
            rg.addView(rb, layoutParams);
        }

        dialog.setContentView(view);
        dialog.setTitle(R.string.quality);
        Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
        Button btnNo = (Button)dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = rg.getCheckedRadioButtonId();
                // When no button is checked, this lookup finds no view and the dialog simply
                // closes.
                View selectedView = (View)dialog.findViewById(id);
                if (selectedView != null) {
                    Video video = (Video)selectedView.getTag();
                    if (video != null) {
                        // The link's type becomes the MIME subtype, so type "mp4" is sent as
                        // "video/mp4".
                        openByExternalApp(video, video.getType(), ctx);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * An empty list shows no dialog at all.
     */
    public static void play(ArrayList<Video> links, Context ctx) {
        try {
            if (links.size() > 0) {
                chooseVideoQuality(ctx, links);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When no installed app handles the URI with this MIME type, startActivity throws and the
     * message is shown as a toast instead.
     */
    private static void openByExternalApp(Video link, String format, Context ctx) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(link.getURL()), "video/" + format);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void askDownload(ArrayList<Video> links, Context ctx) {
        try {
            if (links.size() > 0) {
                chooseVideoQualityForDownload(ctx, links);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike chooseVideoQuality, this keeps the list's order, checks no button and assigns no ids.
     * If Yes is pressed before anything is chosen, the dialog only closes.
     */
    public static void chooseVideoQualityForDownload(final Context ctx, final ArrayList<Video> links) {
        final AppDialog dialog = new AppDialog(ctx);

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_spaces_video_quality, null, false);
        final RadioGroup rg = (RadioGroup)view.findViewById(R.id.radioGroup);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);

        for (Video link:links) {
            RadioButton rb = new RadioButton(ctx);
            String description;
            if (link.getDescription().split(" ").length > 1)
                description = link.getDescription().split(" ")[1];
            else
                description = link.getDescription();
            if (description.toLowerCase().compareTo(link.getType().toLowerCase()) == 0)
                rb.setText(description);
            else
                rb.setText(String.format("%s (%s)", description, link.getType()));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            rb.setTag(link);
            rg.addView(rb, layoutParams);
        }

        dialog.setContentView(view);
        dialog.setTitle(R.string.quality);
        Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
        Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = rg.getCheckedRadioButtonId();
                View selectedView = (View)dialog.findViewById(id);
                if (selectedView != null) {
                    Video video = (Video)selectedView.getTag();
                    if (video != null) {
                        // Requires the application object to be a MusicApp; any other type makes
                        // this cast throw.
                        MusicApp app = ((MusicApp)ctx.getApplicationContext());

                        Intent downloadIntent = new Intent(app, MusicService.class);
                        // Sends a download request to MusicService with the link as track_uri and
                        // its file name as track_name. is_video marks the item as a video rather
                        // than a track.
                        downloadIntent.setAction("com.renrovan.media.player.action.DOWNLOAD");
                        downloadIntent.putExtra("track_uri", video.getURL());
                        downloadIntent.putExtra("track_name", video.getFileName());
                        downloadIntent.putExtra("is_video", true);
                        app.startService(downloadIntent);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
