package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.fragments.LastFMFriendTrackPlaylistFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tasks.LastFMLoveTrackTask;
import com.renrovan.media.tasks.TrackDetailsTask;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Track;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import de.umass.lastfm.Session;

import java.io.File;

public class LastFMFriendMusic extends BaseActivity {

	private MusicApp app;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede super.onCreate and setContentView; features requested after the content is
		// set make Android throw.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lastfm_friend_music);

		app = (MusicApp) getApplication();
		
		if (VKSdk.instance() == null && app.isSyncVK()) {
			app.runVKAuth();
		}
		if (app.isSyncLastFM() && app.getLastFMSession() == null) {
			app.runLastFMAuth();
		}
				
		// Falls back to the launching intent's "name" and "real_name" extras.
		if (mName == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mName = intent.getStringExtra("name");
			}
		}
		if (mRealName == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mRealName = intent.getStringExtra("real_name");
			}
		}
	
		restoreTitle();
	
		if (savedInstanceState == null) {
			replaceFragment(LastFMFriendTrackPlaylistFragment.newInstance(mName));
		}
	}

	private String mDownloadURI;
	private Track mDownloadTrack;
	private String mName;
	private String mRealName;

	private void showFriends() {
		Intent i = new Intent(LastFMFriendMusic.this, LastFMFriends.class);
		i.putExtra("name", mName);
		i.putExtra("real_name", mRealName);
		startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lastfm_friend_music, menu);
		MenuItem friendsItem = menu.findItem(R.id.action_friends);
		if (friendsItem != null) {
			friendsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showFriends();
					return true;
				}
			});
		}
	
		MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			searchItem.setVisible(mApp.isSyncVK());
			searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showSearch(mDownloadTrack == null ? null : mDownloadTrack.getArtist() + " " + mDownloadTrack.getName());
					return true;
				}
			});
		}

		MenuItem downloadItem = menu.findItem(R.id.action_download);
		if (downloadItem != null) {
			// Download appears only after updateActionList has stored a track URI and the app
			// allows downloads.
			if (mDownloadURI != null && mApp.isCanDownload()) {
				downloadItem
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(final MenuItem item) {
								if (mDownloadTrack != null) {
									final String trackTitle = mDownloadTrack
											.getArtist() + " - "
											+ mDownloadTrack.getName();
									// For artist "Foo" and title "Bar" this gives "/Foo -
									// Bar.mp3", appended to the downloads path.
									final String storeName = File.separatorChar
											+ trackTitle + ".mp3";
									final File destinationFile = new File(
											mApp.getDownloadsPath()
													.concat(storeName));

									// An existing file asks for confirmation first;
									// onConfirmedDownload starts the download once the user
									// accepts.
									if (destinationFile.exists()) {
										confirmDownload(trackTitle,
												destinationFile);
									} else {
										startDownload();
									}
									// Hidden after one tap; it comes back on the next menu
									// rebuild.
									if (item != null) {
										item.setVisible(false);
									}
								}
								return true;
							}

						});
				downloadItem.setVisible(true);
				// The size and bitrate that TrackDetailsTask found for the track to download.
				if (mDownloadTrack != null && mDownloadTrack.getSize() != null) {
					downloadItem.setTitle(mDownloadTrack.getBitrate() != null
							? getString(R.string.download_details, mDownloadTrack.getSize(), mDownloadTrack.getBitrate())
							: getString(R.string.download_size, mDownloadTrack.getSize()));
				}
			} else {
				downloadItem.setVisible(false);
			}
		}
	
		MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
		if (favoriteItem != null) {
			if (app.isSyncLastFM()) {
				// Loving a track needs a selected track, so the item stays hidden until a URI is
				// set.
				if (mDownloadURI == null) {
					favoriteItem.setVisible(false);
				} else {
					favoriteItem.setVisible(true);
					favoriteItem
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									Session session = app.getLastFMSession();
									// Without a Last.fm session nothing is sent and the click is
									// not consumed.
									if (session != null) {
										final LastFMLoveTrackTask task = new LastFMLoveTrackTask(
												session);
										task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {

											@Override
											public void onSuccess(
													String trackFullName) {
												Toast.makeText(
														app,
														getString(
																R.string.track_was_loved,
																trackFullName),
														Toast.LENGTH_SHORT)
														.show();
											}

											@Override
											public void onFail(Exception e) {
												// Failures without a message show no toast.
												if (getApplicationContext() != null) {
													final String message = e
															.getMessage();
													if (message != null) {
														Toast.makeText(
																getApplicationContext(),
																message,
																Toast.LENGTH_LONG)
																.show();
													}
												}
											}
										});
										// mDownloadTrack is set together with mDownloadURI, which
										// was checked when this item was made visible.
										task.execute(mDownloadTrack.getArtist(),
												mDownloadTrack.getName());
										if (item != null) {
											item.setVisible(false);
										}
										return true;
									}
									return false;
								}
							});
				}
			} else {
				favoriteItem.setVisible(false);
			}
		}
		return true;
	}

	private void showSearch(String query) {
		Intent intent = new Intent(this, VKSearch.class);
		intent.putExtra("query", query);
		// Request code 1000 is the one onActivityResult checks to restart this screen.
		startActivityForResult(intent, 1000);
	}

	@Override
	protected void onConfirmedDownload() {
		startDownload();
		super.onConfirmedDownload();
	}

	/**
	 * A null track restores the default title but keeps the last download target, so its menu
	 * items stay available.
	 */
	@Override
	public void updateActionList(Object track) {
		updateActionList((Track) track);
	}

	public void updateActionList(Track track) {
		if (track == null) {
			restoreTitle();
		} else {
			// Also records the track in the app's history.
			setActionBarTitle(track);
			mDownloadURI = track.getURL();
			mDownloadTrack = track;
			if (track.getSize() == null && track.getURL() != null) {
				TrackDetailsTask details = new TrackDetailsTask(track.getDuration());
				details.setOnResultListener(new TrackDetailsTask.OnResultListener() {
					@Override
					public void onComplete(Track found) {
						supportInvalidateOptionsMenu();
					}
				});
				details.execute(track);
			}
		}
		supportInvalidateOptionsMenu();
	}

	
	private void startDownload() {
		final Intent downloadIntent = new Intent(this, MusicService.class);
		downloadIntent
				.setAction("com.renrovan.media.player.action.DOWNLOAD");
		downloadIntent.putExtra("track_uri", mDownloadURI);
		startService(downloadIntent);
	}

	private void setActionBarTitle(Track track) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(track.getArtist());
		actionBar.setSubtitle(track.getName());
		app.putTrackToHistory(track);
	}

	private void restoreTitle() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_activity_vk_friend_music));
		if (mName == null && mRealName == null) {
			actionBar.setSubtitle(null);
		} else {
			// Name "anna" with real name "Anna K" gives "anna Anna K"; without a real name only
			// "anna" is shown.
			actionBar.setSubtitle(mName + (mRealName == null ? "" : " " + mRealName));
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any failure while handling the result is logged instead of crashing the activity.
		try {
			// Restart the activity when the search screen reports a successful result
			if (requestCode == 1000
					&& resultCode == RESULT_OK) {
				finish();
				Intent intent = getIntent();
				startActivity(intent);
			} else {
				// Other results go to the VK SDK only when they carry data.
				if (data != null) {
					VKUIHelper.onActivityResult(this, requestCode, resultCode,
							data);
				}
			}
		} catch (Exception e) {
			Logger.error(this, e);
		}
	}

	@Override
	protected void onDestroy() {
		// The VK helper is released before the activity finishes tearing down.
		VKUIHelper.onDestroy(this);
		super.onDestroy();
	}

}
