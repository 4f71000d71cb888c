/*
 * Hosts the navigation drawer and swaps the main content fragment for the position the user picks.
 * A drawer selection reaches onNavigationDrawerItemSelected, which builds a fragment and passes it
 * to navigateToFragment. That method retries every 300 ms until onStart has run, then
 * displayFragment shows the fragment and pushes the position onto a history list that
 * onBackPressed walks backwards. mSubtitle and mCurrentGenreTag are shared by the albums case,
 * restoreActionBar and the genre spinner: a non-null subtitle switches the action bar into list
 * navigation. On destroy the activity sends exit actions to the music and radio services.
 */
package com.renrovan.media.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.renrovan.media.R;
import com.renrovan.media.fragments.AlbumListFragment;
import com.renrovan.media.fragments.FavoriteFragment;
import com.renrovan.media.fragments.GenreListFragment;
import com.renrovan.media.fragments.HistoryFragment;
import com.renrovan.media.fragments.LocalTrackListFragment;
import com.renrovan.media.fragments.NavigationDrawerFragment;
import com.renrovan.media.fragments.PlayHistoryFragment;
import com.renrovan.media.fragments.PlaylistFragment;
import com.renrovan.media.fragments.PopularFragment;
import com.renrovan.media.fragments.RadioFragment;
import com.renrovan.media.fragments.SaleFragment;
import com.renrovan.media.fragments.ServicesFragment;
import com.renrovan.media.fragments.SettingsFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.player.RadioService;
import com.renrovan.media.tools.LastFMTag;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Tools;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends BaseSearchActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Set by onBackPressed before it navigates, so the next displayFragment call does not push the
	 * revisited position again; displayFragment clears it.
	 */
	private boolean isBackPressed;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Left non-null only by the albums case; restoreActionBar shows the genre spinner instead of
	 * the plain title whenever it is non-null.
	 */
	private CharSequence mSubtitle;
	/**
	 * Genre the album list currently shows; initAlbumsGenreSpinner uses its name to preselect the
	 * matching spinner entry.
	 */
	private LastFMTag mCurrentGenreTag;
	/**
	 * History of displayed drawer positions, created on first use; the last entry is the screen
	 * now shown.
	 */
	private ArrayList<Integer> mPreviousFragmentPositions;
	/**
	 * Decides, with the VK or Last.fm sync settings, whether the friends menu item is visible.
	 */
	private boolean mIsFriendshipFragment;
	/**
	 * Set only in onStart; deferred navigation waits until it is true.
	 */
	private boolean mIsActivityStarted;
	/**
	 * Counts deferred navigation retries; once it passes 10 the pending fragment is dropped and
	 * the count goes back to 0.
	 */
	public int mNavigateTryCount;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the storage request.
	 */
	private static final int STORAGE_PERMISSION_RC = 69;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the inherited flag already holds its value while the
		// base class's onCreate runs.
		isRunSearchOnCreate = false;
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		// The update check runs only with a network connection.
		if(Tools.isOnline(this)) {
			checkUpdate(false, true);
		}
		mIsOnBackGoHome = false;
		mNavigateTryCount = 0;
		mIsActivityStarted = false;
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		// If downloads are not yet allowed, checks once more after 3 seconds and refreshes the
		// drawer entries only if that has changed; onTick does nothing.
		if(!mApp.isCanDownload()) {
			(new CountDownTimer(3000, 1000) {
				@Override
				public void onFinish() {
					if(mApp.isCanDownload()) {
						mNavigationDrawerFragment.updateAdapter();
					}
				}
				@Override
				public void onTick(long millisUntilFinished) {
				}
			}).start();
		}
		if (mApp.isSyncVK()) {
			mApp.runVKAuth();
		}
        // Runtime permission requests exist only from API 23 (Android M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkNewWritePermissions();
        }
	}

    /**
     * Asks for write and read storage together when either is missing; the answer arrives in
     * onRequestPermissionsResult.
     */
    protected void checkNewWritePermissions() {
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                 Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_RC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_RC:
                // Only the first result is checked, which is write access in the order requested;
                // an empty array, as for an interrupted request, counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                            this,
                            "No permission to read external storage.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Rebuilds the activity so its screens load again now that storage access is
                    // granted.
                    recreate();
                }
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIsActivityStarted = true;
	}

	@Override
	protected void onDestroy() {
		VKUIHelper.onDestroy(this);
		// Pending analytics hits are flushed before the services are told to exit.
		GoogleAnalytics.getInstance(getApplicationContext()).dispatchLocalHits();
		Intent musicIntent = new Intent(this, MusicService.class);
		musicIntent.setAction("com.renrovan.media.player.action.EXIT");
		// Exit is delivered as an action through startService, so each service handles it in its
		// own start handling.
		startService(musicIntent);

		Intent radioIntent = new Intent(this, RadioService.class);
		radioIntent.setAction("com.renrovan.radio.action.EXIT");
		startService(radioIntent);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VK result handling runs only when a result Intent exists, and its exceptions are logged
		// so the super call still runs.
		if(data != null) {
			try {
				VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
			} catch (Exception ex) {
				Logger.debug(this, ex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Orientation changes rebuild the options menu, which also rebuilds the action bar
			// through onCreateOptionsMenu.
			supportInvalidateOptionsMenu();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Drawer positions. The same values are used by onNavigationDrawerItemSelected,
	 * onSectionAttached and the back history; NAV_HELP and NAV_EXIT never produce a fragment.
	 */
	public static final int NAV_POPULAR = 0;
	public static final int NAV_ALBUMS = 1;
	public static final int NAV_GENRE_LIST = 2;
	public static final int NAV_FAVORITE = 3;
	public static final int NAV_RADIO = 4;
	public static final int NAV_HISTORY = 5;
	public static final int NAV_PLAYLIST = 6;
	public static final int NAV_LOCAL_TRACKS = 7;
	public static final int NAV_SALE = 8;
	public static final int NAV_SETTINGS = 9;
	public static final int NAV_SERVICES = 10;
	public static final int NAV_HELP = 11;
	public static final int NAV_EXIT = 12;

	@Override
	public void onNavigationDrawerItemSelected(int position) {

		// Stays null for help, exit and an album list with no genre; navigateToFragment ignores a
		// null fragment.
		Fragment fragment = null;
		// Cleared first, so only the albums case can leave a subtitle for restoreActionBar.
		mSubtitle = null;
		mIsFriendshipFragment = false;
		switch (position) {
			case NAV_POPULAR:
				// update the main content by replacing fragments
				initAppValue();
				mIsFriendshipFragment = true;
				fragment = PopularFragment.newInstance();
				break;
			case NAV_ALBUMS:
				// The saved genre code is turned into its display name through the parallel code
				// and name arrays.
				String genreCode = mApp.getCurrentAlbumGenre();
				mSubtitle = Tools.getGenreArrayValueByCode(mApp, genreCode, R.array.all_genres_codes, R.array.all_genres_array);
				// Falls back to the alphabetically first favourite genre when the saved genre has
				// no name or is no longer a favourite. For example, with favourites "Rock" and
				// "Jazz", "Jazz" becomes the subtitle and its code is used.
				if (mSubtitle.length() == 0 || !mApp.containsFavoriteGenre(genreCode)) {
					final ArrayList<LastFMTag> genres = mApp.getFavoriteGenreTags();
					if (genres.size() > 0) {
						Collections.sort(genres, new Comparator<LastFMTag>() {
							public int compare(LastFMTag first, LastFMTag second) {
								return first.getName().compareTo(second.getName());
							}
						});
						LastFMTag genre = genres.get(0);
						mSubtitle = genre.getName();
						genreCode = genre.getCode();
						mCurrentGenreTag = genre;
					}
				}
				// With no genre at all, opens the genre list instead and shows a hint after one
				// second, unless the activity is already finishing.
				if (mSubtitle.length() == 0) {
					openGenresPage();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!MainActivity.this.isFinishing()) {
								selectGenreDialogInfo();
							}
						}
					}, 1000);
				} else {
					// Rebuilds the tag from the final code and name, so both the saved and the
					// fallback path end with the same kind of tag.
					mCurrentGenreTag = new LastFMTag(genreCode, mSubtitle.toString());
					fragment = AlbumListFragment.newInstance(genreCode);
				}
				break;
			case NAV_GENRE_LIST:
				initAppValue();
				mApp.getFavoriteGenreList();
				fragment = GenreListFragment.newInstance();
				break;
			case NAV_RADIO:
				fragment = RadioFragment.newInstance();
				break;
			case NAV_LOCAL_TRACKS:
				mIsFriendshipFragment = true;
				fragment = LocalTrackListFragment.newInstance();
				break;
			case NAV_PLAYLIST:
				mIsFriendshipFragment = true;
				fragment = PlaylistFragment.newInstance();
				break;
			case NAV_FAVORITE:
				mIsFriendshipFragment = true;
				fragment = FavoriteFragment.newInstance();
				break;
			case NAV_HISTORY:
				mIsFriendshipFragment = true;
				if (mApp.isSyncLastFM()) {
					fragment = PlayHistoryFragment.newInstance();
				} else {
					fragment = HistoryFragment.newInstance();
				}
				break;
			case NAV_SALE:
				mIsFriendshipFragment = true;
				fragment = SaleFragment.newInstance();
				break;
			case NAV_SETTINGS:
				fragment = SettingsFragment.newInstance();
				break;
			case NAV_HELP:
				openIntro();
				break;
			case NAV_SERVICES:
				fragment = ServicesFragment.newInstance();
				break;
			case NAV_EXIT:
			default:
				finish();
				break;
		}

		// Called for every position, including those that left the fragment null.
		navigateToFragment(fragment, position);
	}

	/**
	 * Each attempt waits 300 ms. While onStart has not run, the count is raised and the method
	 * schedules itself again. Starting from 0, that gives 11 scheduled checks (about 3.3 s); the
	 * 11th increment makes the count 11, and the next call logs an error, resets the count and
	 * drops the fragment.
	 */
	private void navigateToFragment(final Fragment fragment, final int position) {
		if (mNavigateTryCount > 10) {
			Logger.error(this, "Too much navigation count " + mNavigateTryCount);
			mNavigateTryCount = 0;
		} else if (fragment != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mIsActivityStarted) {
						displayFragment(fragment, position);
					} else {
						mNavigateTryCount++;
						navigateToFragment(fragment, position);
						Logger.debug(this, "Navigate to fragment " + mNavigateTryCount);
					}
				}
			}, 300);
		}
	}

	/**
	 * Shows the action bar and replaces the content. It records the position only for forward
	 * navigation; a back navigation just consumes the flag.
	 */
	private void displayFragment(Fragment fragment, int position) {
		showActionBar();
		replaceFragment(fragment);
		if(isBackPressed) {
			isBackPressed = false;
		} else {
			if (mPreviousFragmentPositions == null) {
				mPreviousFragmentPositions = new ArrayList<Integer>();
			}
			mPreviousFragmentPositions.add(position);
		}
	}

	private void selectGenreDialogInfo() {
		Toast.makeText(this, R.string.select_genre_first, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// When the app is set to confirm exit on back, back always asks, whatever the history.
		if(mApp != null && mApp.getIsOnBackPress()) {
			requestExit();
		} else {
			// With history [0, 3, 6], the last index is 2: it navigates to 3 and removes 6,
			// leaving [0, 3]. With one entry it asks to exit, and with no history back does
			// nothing.
			if(mPreviousFragmentPositions != null && mPreviousFragmentPositions.size() > 0) {
				int lastIndex = mPreviousFragmentPositions.size() - 1;
				if(lastIndex > 0) {
					isBackPressed = true;
					navigateTo(mPreviousFragmentPositions.get(lastIndex - 1));
					mPreviousFragmentPositions.remove(lastIndex);
				} else {
					requestExit();
				}
			}
		}
	}

	/**
	 * Confirmation dialog: "no" only dismisses it, "yes" finishes the activity.
	 */
	private void requestExit() {
		final AppDialog dialog = new AppDialog(this);
		dialog.setContentView(R.layout.dialog_confirm);
		Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
		Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
		btnYes.setText(R.string.yes);
		btnNo.setText(R.string.no);
		tvMsg.setText(R.string.exit_msg);
		btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Fills the action bar's list navigation with the favourite genres sorted by name, so spinner
	 * positions match the sorted data list.
	 */
	private void initAlbumsGenreSpinner(ActionBar actionBar) {
		final ArrayList<LastFMTag> data = mApp.getFavoriteGenreTags();
		Collections.sort(data, new Comparator<LastFMTag>() {
			public int compare(LastFMTag first, LastFMTag second) {
				return first.getName().compareTo(second.getName());
			}
		});
		ArrayAdapter<LastFMTag> adapter = new ArrayAdapter<LastFMTag>(this, R.layout.subtitled_spinner_item, android.R.id.text1, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			private boolean isFirstCall = true;
			public boolean onNavigationItemSelected(int position, long id) {
				boolean result = true;
				// The action bar reports an initial selection when list navigation is installed;
				// skipping that first call keeps it from replacing the current genre with the
				// first entry.
				if (isFirstCall) {
					isFirstCall = false;
				} else {
					LastFMTag genre = data.get(position);
					String subtitle = "";
					if (mSubtitle != null) {
						subtitle = mSubtitle.toString();
					}
					// A different genre is stored, saved as the current album genre and shown by
					// re-running the albums case; picking the genre already shown returns false.
					if (genre.getName().compareTo(subtitle) != 0) {
						mSubtitle = genre.getName();
						mCurrentGenreTag = genre;
						mCurrentGenreTag.setIndex(position);
						mApp.setCurrentAlbumGenre(genre.getCode().toString());
						onNavigationDrawerItemSelected(NAV_ALBUMS);
					} else {
						result = false;
					}
				}
				return result;
			}
		});
		actionBar.setDisplayShowTitleEnabled(false);
		// Preselects the entry whose name matches the current genre by a linear search; when none
		// matches, the selection is left unchanged.
		if (mSubtitle != null && mCurrentGenreTag != null) {
			boolean isFound = false;
			int i = 0;
			while (i < adapter.getCount()) {
				if(adapter.getItem(i).getName().compareTo(mCurrentGenreTag.getName()) == 0) {
					isFound = true;
					break;
				}
				i++;
			}
			if (isFound) {
				actionBar.setSelectedNavigationItem(i);
			}
		}
	}

	/**
	 * Sets the title for a drawer position; help, exit and unknown values leave the previous title
	 * in place.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case NAV_POPULAR:
			mTitle = getString(R.string.title_section_popular);
			break;
		case NAV_ALBUMS:
			mTitle = getString(R.string.title_section_albums);
			break;
		case NAV_GENRE_LIST:
			mTitle = getString(R.string.title_section_genres);
			break;
		case NAV_FAVORITE:
			mTitle = getString(R.string.title_section_favorite);
			break;
		case NAV_RADIO:
			mTitle = getString(R.string.title_section_radio);
			break;
		case NAV_HISTORY:
			mTitle = getString(R.string.title_section_history);
			break;
		case NAV_PLAYLIST:
			mTitle = getString(R.string.title_section_playlist);
			break;
		case NAV_LOCAL_TRACKS:
			mTitle = getString(R.string.title_section_local);
			break;
		case NAV_SALE:
			mTitle = getString(R.string.title_section_sale);
			break;
		case NAV_SETTINGS:
			mTitle = getString(R.string.title_section_settings);
			break;
		case NAV_SERVICES:
			mTitle = getString(R.string.title_section_services);
			break;
		}
	}

	/**
	 * A non-null subtitle means the album list, which gets the genre spinner; any other screen
	 * gets standard navigation with its title visible.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(mTitle);
			actionBar.setSubtitle(mSubtitle);
			if (mSubtitle != null) {
				initAlbumsGenreSpinner(actionBar);
			} else {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		// While the drawer is open, the menu is left to the superclass and the action bar is not
		// restored.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			try {
				getMenuInflater().inflate(R.menu.main, menu);
				restoreActionBar();
				restoreActionBarSearch(menu);
				MenuItem friendsItem = menu.findItem(R.id.action_friends);
				if(friendsItem != null) {
					// Friends is offered only with VK or Last.fm sync on and on a screen that set
					// mIsFriendshipFragment.
					friendsItem.setVisible((mApp.isSyncVK() || mApp.isSyncLastFM()) && mIsFriendshipFragment);
					friendsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							showFriends();
							return true;
						}
					});
				}
				MenuItem equalizerItem = menu.findItem(R.id.action_equalizer);
				if(equalizerItem != null) {
					equalizerItem.setVisible(mApp.getIsEqualizerEnabled());
				}
			} catch (Exception ex) {
				Logger.error(this, ex);
			}
		} else {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	private void showFriends() {
		Intent intent = new Intent(this, Friends.class);
		startActivity(intent);
	}

	@Override
	protected void onSearch() {
		Intent intent = new Intent(this, Search.class);
		// Passes the query held by the base search activity on to the search screen.
		intent.putExtra("query", mQuery);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_settings:
				openSettingsPage();
				break;
			case R.id.action_help:
				openIntro();
				break;
			case R.id.action_equalizer:
				openEqualizer();
				break;
			default:
				// Items not handled here go to the superclass, which supplies the return value.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Navigation goes through the drawer fragment; nothing happens before that fragment is found.
	 */
	private void navigateTo(int position) {
		if(mNavigationDrawerFragment != null) {
			mNavigationDrawerFragment.navigate(position);
		}
	}

	public void openGenresPage() {
		navigateTo(NAV_GENRE_LIST);
	}

	public void openLocalPage() {
		navigateTo(NAV_LOCAL_TRACKS);
	}

	public void openPlaylistPage() {
		navigateTo(NAV_PLAYLIST);
	}

	public void openSettingsPage() {
		navigateTo(NAV_SETTINGS);
	}

	public void openServicesPage() {
		navigateTo(NAV_SERVICES);
	}
	
	public void openRadioPage() {
		navigateTo(NAV_RADIO);
	}

	public void openIntro() {
		startActivity(new Intent(this, ABCMusicIntro.class));
	}
}
