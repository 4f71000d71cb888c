/*
 * Home-screen music widget. onUpdate resets each instance so every button opens MainActivity, then
 * sends an update action as a local broadcast. The static updateWidget builds a complete view for
 * the given WidgetData and applies it to all instances of this provider. Only when a title exists
 * are the buttons wired to MusicService actions. mDownloadURI is shared between updateWidget,
 * which sets it while playing, and buildDownloadIntent, which reads it.
 */
package com.renrovan.media.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.renrovan.media.R;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.WidgetData;

public class MusicAppWidget extends AppWidgetProvider {

    /**
     * Fetched on first use for each provider instance.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Static so it outlives a single provider instance. It is written only for STATUS_PLAYING,
     * before the download button is built.
     */
    private static String mDownloadURI;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            clearAppWidget(context, appWidgetManager, appWidgetId);
        }
        // The local broadcast reaches only receivers registered in this app's process.
        sendBroadcast(context, "com.renrovan.media.player.action.UPDATE_WIDGET");
	}
	
    private void sendBroadcast(Context context, String action) {
        if (mBroadcastManager == null) {
            mBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        Intent intent = new Intent(action);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Neutral state: no title or image is set, and every button, including the service ones, just
     * opens the app.
     */
    void clearAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_app_widget);
        views.setOnClickPendingIntent (R.id.btnWToggle, buildOpenIntent(context));
        views.setOnClickPendingIntent (R.id.btnWPrev, buildOpenIntent(context));
        views.setOnClickPendingIntent (R.id.btnWNext, buildOpenIntent(context));
        views.setOnClickPendingIntent (R.id.btnWDownload, buildOpenIntent(context));
        views.setOnClickPendingIntent (R.id.btnWLaunch, buildOpenIntent(context));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Request code 0 and no flags, so every call with the same package returns the same launch
     * PendingIntent.
     */
    private static PendingIntent buildOpenIntent(Context context) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName (context.getPackageName(), MainActivity.class.getName());
        return PendingIntent.getActivity(context, 0, launch, 0);
    }

    /**
     * The action alone keeps these intents apart under intent matching, so toggle, rewind and skip
     * get separate PendingIntents despite the shared request code 0.
     */
    private static PendingIntent buildButtonPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private static PendingIntent buildDownloadIntent(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("com.renrovan.media.player.action.DOWNLOAD");
        if(mDownloadURI != null) {
            intent.putExtra("track_uri", mDownloadURI);
            // The URI is also set as data, so each track gives a different intent. With flags 0,
            // an existing PendingIntent for an older track, still holding that track's extra, is
            // not reused.
            intent.setData(Uri.parse(mDownloadURI));
        }
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Step order matters: a playing status stores the URI before the download button reads it.
     * After the title-based wiring, the status switch can override it; an idle status hides the
     * title, points every button back at the app and puts the launcher icon back. Any exception,
     * including from a null data, is only logged.
     */
    public static void updateWidget(Context context, Bitmap logo, WidgetData data) {
    	try {
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        if (manager != null) {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_app_widget);                
				views.setImageViewBitmap(R.id.btnWLaunch, logo);
				// The URI changes only while playing, so a paused widget keeps the last played
				// track for download.
				if(data.getStatus() == MusicService.STATUS_PLAYING) {
					mDownloadURI = data.getURI();
				}
				if(data.isTitleExists()) {
					views.setTextViewText(R.id.title, data.getTitle());
					views.setOnClickPendingIntent(R.id.btnWToggle, buildButtonPendingIntent(context, "com.renrovan.media.player.action.TOGGLE_PLAYBACK"));
					views.setOnClickPendingIntent(R.id.btnWPrev, buildButtonPendingIntent(context, "com.renrovan.media.player.action.REWIND"));
					views.setOnClickPendingIntent(R.id.btnWNext, buildButtonPendingIntent(context, "com.renrovan.media.player.action.SKIP"));
					views.setOnClickPendingIntent(R.id.btnWDownload, buildDownloadIntent(context));
				} else {
					views.setOnClickPendingIntent(R.id.btnWToggle, buildOpenIntent(context));
					views.setOnClickPendingIntent(R.id.btnWPrev, buildOpenIntent(context));
					views.setOnClickPendingIntent(R.id.btnWNext, buildOpenIntent(context));
					views.setOnClickPendingIntent(R.id.btnWDownload, buildOpenIntent(context));
				}

			views.setOnClickPendingIntent (R.id.btnWLaunch, buildOpenIntent(context));
                views.setViewVisibility(R.id.title, 
                  data.isTitleExists() ? View.VISIBLE : View.INVISIBLE);
                // The one status value is compared against both playback states and widget states;
                // values not listed leave the view as built above.
                switch (data.getStatus()) {
                    case MusicService.STATUS_PLAYING:
                        views.setImageViewResource (
                                R.id.btnWToggle, android.R.drawable.ic_media_pause);
                        break;
					case MusicService.STATUS_PAUSED:
						views.setImageViewResource (
								R.id.btnWToggle, android.R.drawable.ic_media_play);
					break;
					case MusicService.WIDGET_TITLE:
						views.setTextViewText(R.id.title, data.getTitle());
					break;
                    case MusicService.WIDGET_IDLE:
                        views.setViewVisibility(R.id.title, View.INVISIBLE);
                        views.setOnClickPendingIntent (R.id.btnWToggle, buildOpenIntent(context));
                        views.setOnClickPendingIntent (R.id.btnWPrev, buildOpenIntent(context));
                        views.setOnClickPendingIntent (R.id.btnWNext, buildOpenIntent(context));
                        views.setOnClickPendingIntent (R.id.btnWDownload, buildOpenIntent(context));
                        views.setOnClickPendingIntent (R.id.btnWLaunch, buildOpenIntent(context));
                        views.setImageViewBitmap(R.id.btnWLaunch,
                                BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher));
                        break;
                }
            	ComponentName widgetComponent = new ComponentName(context, MusicAppWidget.class);
                // The same view goes to every instance of this provider, not only the IDs passed
                // to onUpdate.
                manager.updateAppWidget(manager.getAppWidgetIds(widgetComponent), views);
	        }
    	} catch (Exception ex) {
    		Logger.debug(context, ex);
    	}
    }
}
