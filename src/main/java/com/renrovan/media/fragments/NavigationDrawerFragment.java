/*
 * Holds the navigation drawer's list and its toggle, and turns selections into section changes.
 * The rows are a filtered copy of TITLES: updateAdapter records in mPositions the section index of
 * each shown row and skips the playlists unless MusicApp allows downloads. Row taps and the start
 * page both go through navigate, which stores the page, checks the row, closes the drawer and
 * calls the activity. onAttach requires that activity to implement NavigationDrawerCallbacks. The
 * activity must call setUp with its DrawerLayout before configuration changes or menu taps arrive,
 * because those use mDrawerToggle.
 */
package com.renrovan.media.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrovan.media.R;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import java.util.ArrayList;

/**
 * The navigation drawer. Its rows map to MainActivity's NAV_ positions; the playlists row, where
 * downloads are kept, is listed only while downloads are allowed.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The key under which the selected section survives recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Entry i is the title of section i, so this order must match MainActivity's NAV_ values,
     * which navigate and mPositions use as indexes.
     */
    private static final int[] TITLES = {R.string.title_section_popular, R.string.title_section_albums,
            R.string.title_section_genres, R.string.title_section_favorite, R.string.title_section_radio,
            R.string.title_section_history, R.string.title_section_playlist, R.string.title_section_local,
            R.string.title_section_sale, R.string.title_section_settings, R.string.title_section_services,
            R.string.title_section_help, R.string.title_section_exit};

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Maps each list row to its section index. For example, with the playlist row hidden, every
     * later row maps to a section one higher than its row number.
     */
    private final ArrayList<Integer> mPositions = new ArrayList<>();
    private int mCurrentSelectedPosition = MainActivity.NAV_POPULAR;
    private boolean mFromSavedInstanceState;
    /**
     * Set once the drawer has been opened, and stored in settings. Until then, setUp opens the
     * drawer on a fresh start.
     */
    private boolean mUserLearnedDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserLearnedDrawer = SettingsManager.isValue(getActivity(), SettingsManager.TAG_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Marks a recreation, so setUp does not pop the drawer open again.
            mFromSavedInstanceState = true;
        } else {
            mCurrentSelectedPosition = SettingsManager.getInt(getActivity(), SettingsManager.TAG_NAV_PAGE_STORE,
                    MainActivity.NAV_POPULAR);
        }
        // This runs before onCreateView and setUp, so the list and the layout are still null. Only
        // the stored page and the activity callback take effect; updateAdapter checks the row
        // later.
        navigate(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment gets no onOptionsItemSelected, and the toggle could not handle
        // the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                // The row is turned into its section through mPositions, so hiding the playlist
                // row does not shift which section opens.
                navigate(mPositions.get(row));
            }
        });
        updateAdapter();
        return mDrawerListView;
    }

    /**
     * Rebuilds the rows, e.g. once the update check has allowed downloads.
     */
    public void updateAdapter() {
        // A call that comes before onCreateView has no list to fill, and onCreateView calls this
        // again anyway.
        if (mDrawerListView == null) {
            return;
        }
        boolean canDownload = ((MusicApp) getActivity().getApplication()).isCanDownload();
        ArrayList<String> titles = new ArrayList<>();
        mPositions.clear();
        for (int position = 0; position < TITLES.length; position++) {
            // Every section is listed except NAV_PLAYLIST while downloads are not allowed.
            if (position != MainActivity.NAV_PLAYLIST || canDownload) {
                mPositions.add(position);
                titles.add(getString(TITLES[position]));
            }
        }
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
        // The current section's row is looked up in the freshly built mapping, not taken as its
        // index.
        mDrawerListView.setItemChecked(mPositions.indexOf(mCurrentSelectedPosition), true);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the drawer's container in the activity. isDrawerOpen and openDrawer
        // test and open that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The options menu is rebuilt on every open and close, so the activity can redraw
                // it for the drawer's state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The flag is written only on the first open.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SettingsManager.setValue(getActivity(), SettingsManager.TAG_USER_LEARNED_DRAWER, true);
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On the very first start the drawer opens by itself to show that it exists, but not after
        // a restore.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // syncState is posted so it runs after the layout has restored its open state, letting the
        // indicator match it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Selects the position's row, closes the drawer and tells MainActivity to show the section.
     * Help and exit are not kept as the page to open on the next start.
     */
    public void navigate(int position) {
        // Positions from NAV_HELP on are neither remembered nor saved, so the saved state keeps
        // the last section stored.
        if (position < MainActivity.NAV_HELP) {
            mCurrentSelectedPosition = position;
            SettingsManager.setValue(getActivity(), SettingsManager.TAG_NAV_PAGE_STORE, position);
        }
        if (mDrawerListView != null) {
            // The row is found through mPositions, since a hidden playlist row shifts the rows
            // after it.
            mDrawerListView.setItemChecked(mPositions.indexOf(position), true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            // The callback is null after onDetach, so a selection made then only updates the
            // setting and the list.
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement the
        // callbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle is null until setUp has run.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer, and any other item
        // falls through.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
