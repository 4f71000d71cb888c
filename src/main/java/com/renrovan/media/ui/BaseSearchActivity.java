/*
 * Provides the search behaviour that other screens extend: it fills a search query when the screen
 * opens, saves each query to the recent-suggestion store, and attaches suggestions and listeners
 * to a SearchView. When the screen opens, a shared plain-text intent is read first, and the
 * "query" extra is used only if that leaves no query. The query is then saved and onSearch runs.
 * After restoreActionBarSearch or restoreCustomSearchView wires a SearchView, typed text of more
 * than two characters loads suggestions through a loader. A submit collapses the view and, after a
 * delay, sets mQuery and calls onSearch, which subclasses override to run the search.
 */
package com.renrovan.media.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.renrovan.media.R;
import com.renrovan.media.adapters.SuggestionsAdapter;
import com.renrovan.media.loaders.LastFMSuggestionLoader;
import com.renrovan.media.tools.Logger;

import java.util.Locale;

/**
 * Base class for activity supports default Android search behaviour
 * (search button, suggestions)
 *
 */
public class BaseSearchActivity extends BaseActivity {
    /**
     * Is SearchView expanded to show suggestions
     */
    protected boolean mIsSearchExpanded;

    /**
     * Suggestion adapter using by this application
     */
    protected SuggestionsAdapter mSuggestionsAdapter;

    /**
     * Flag about query from shared content
     */
    protected boolean mIsSharedContentFound;

    /**
     * Search query
     */
    protected String mQuery;

    /**
     * Need to run search immediately after activity is opened
     */
    protected boolean isRunSearchOnCreate = true;

    /**
     * Runs once per creation; subclasses that change isRunSearchOnCreate must do so before calling
     * super.onCreate, because the search decision is made here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // The action bar's themed context is used when a bar exists so suggestion rows are
            // styled like the bar; the adapter starts with no cursor until a suggestion loader
            // delivers one.
            mSuggestionsAdapter = new SuggestionsAdapter(getSupportActionBar()
                    .getThemedContext(), null, false);
        } else {
            mSuggestionsAdapter = new SuggestionsAdapter(this, null, false);
        }

        // Shared content is checked before the "query" extra, so a text share sets mQuery and the
        // extra is then ignored.
        checkShareContent();

        if (mQuery == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mQuery = intent.getStringExtra("query");
            }
        }

        /*
         * Save the search query into SearchRecentSuggestions
         */
        if (mQuery != null) {
            saveQueryToRecent(mQuery);
        }

        /*
         * Activity search request
         */
        if (isRunSearchOnCreate && savedInstanceState == null) {
            onSearch();
        }

    }

    /**
     * Activity search request
     */
    protected void onSearch() {
    }

    /**
     * The authority and mode must match the suggestion provider's setup. Any failure is logged
     * and not thrown.
     */
    private void saveQueryToRecent(String query) {
        if (query != null) {
            try {
                // DATABASE_MODE_QUERIES stores only the query line, so null is passed as the
                // second display line.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                        this,
                        "com.renrovan.media.tools.CustomSuggestionProvider",
                        SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.saveRecentQuery(query, null);
            } catch (Exception e) {
                Logger.debug(this, e);
            }
        }
    }

    /**
     * Returns false only when a text/plain ACTION_SEND was handled; every other intent leaves
     * mQuery untouched and returns true.
     */
    private boolean checkShareContent() {
        boolean result = true;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
                result = false;
            }
        }
        return result;
    }

    /**
     * Picks the first non-empty value among the subject, the text and the title extras, and stores
     * it in mQuery, with mIsSharedContentFound recording whether one was found.
     */
    private void handleSendText(Intent intent) {
        mQuery = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        mIsSharedContentFound = checkExtraString(mQuery);
        if (!mIsSharedContentFound) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
            mIsSharedContentFound = checkExtraString(mQuery);
        } else {
            // Applies when the lower-cased subject holds "trackid" anywhere past its first
            // character. The text extra is then cut into two parts instead of using the subject.
            if (mQuery.toLowerCase(Locale.getDefault()).indexOf("trackid") > 0) {
                mQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
                String title = mQuery;
                String album = null;
                try {
                    if (title != null) {
                        // album is the text between the first ':' and the first '!'; e.g. "Now
                        // playing: Alpha! by Beta, x" gives "Alpha".
                        album = title.substring(
                                title.indexOf(":") + 1,
                                title.indexOf("!")).trim();
                    }
                    String temp = null;
                    if (title != null) {
                        // temp drops everything up to the first space, and track runs from after
                        // temp's next space to temp's first comma; in the same example temp is
                        // "playing: Alpha! by Beta, x", index is 9, and track is "Alpha! by Beta".
                        temp = title.substring(title.indexOf(" ") + 1).trim();
                    }
                    int index = 0;
                    if (temp != null) {
                        index = temp.indexOf(" ") + 1;
                    }
                    String track = null;
                    if (temp != null) {
                        track = temp.substring(index, temp.indexOf(","));
                    }
                    if (title != null) {
                        title = String.format("%s %s", album, track);
                    }
                } catch (Exception e) {
                    Logger.debug(this, e);
                }
                mQuery = title;
                mIsSharedContentFound = checkExtraString(mQuery);
            }
        }
        // Falls back to the title extra when both earlier attempts left mQuery null or empty.
        if (!mIsSharedContentFound) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TITLE);
            mIsSharedContentFound = checkExtraString(mQuery);
        }
    }

    /**
     * Treats null and "" alike, so an empty extra counts as not found.
     */
    private boolean checkExtraString(String sharedText) {
        return sharedText != null && sharedText.length() > 0;
    }

    /**
     * Method for restoring search view from ActionBar
     */
    protected void restoreActionBarSearch(Menu menu) {
        // Expects the menu to contain R.id.action_search with a SearchView action view.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(searchItem);
        restoreCustomSearchView(searchView, searchItem);
    }

    /**
     * Method for restoring SearchView
     */
    protected void restoreCustomSearchView(final SearchView searchView,
                                           final Object searchItem) {
        /*
         * Workaround for compatibility SearchView visibility toggle state to
         * show suggestions
         */
        initSearchViewToggleState(searchView);

        // All listeners are attached only when the activity has a component name; otherwise the
        // view keeps only its toggle-state listener.
        final SearchManager searchManager = (SearchManager) this
                .getSystemService(Context.SEARCH_SERVICE);
        final ComponentName componentName = this.getComponentName();
        if (componentName != null) {

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(componentName));
            searchView.setIconifiedByDefault(true);
            searchView
                    .setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                        // Returning true consumes keyboard selection so the framework does not
                        // rewrite the query text.
                        @Override
                        public boolean onSuggestionSelect(int position) {
                            return true;
                        }

                        @Override
                        public boolean onSuggestionClick(int position) {
                            // Reads the first text column of the chosen row and submits it, which
                            // goes through onQueryTextSubmit like a typed query; returning true
                            // stops the default suggestion intent from firing.
                            boolean success = true;
                            try {
                                Cursor c = (Cursor) searchView
                                        .getSuggestionsAdapter().getItem(
                                                position);
                                String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                                searchView.setQuery(query, true);
                            } catch (Exception ex) {
                                success = false;
                                Logger.debug(this, ex);
                            }
                            return success;
                        }
                    });

            searchView.setOnQueryTextListener(new QueryTextListener(searchItem,
                    searchView, searchManager, componentName));
        }

    }

    /**
     * QueryTextListener for SearchView
     */
    private class QueryTextListener implements SearchView.OnQueryTextListener {
        /**
         * Suggestion loader identifier
         */
        public final static int SUGGESTION_LOADER = 0;

        private final Object searchItem;
        private final SearchView searchView;

        private final ComponentName componentName;
        private final SearchManager searchManager;

        /**
         * Set once the default suggestions are restored, so repeated short-text changes do not
         * reset the searchable info each time; cleared again when a loader restarts.
         */
        private boolean isSearchViewRestored = false;

        private QueryTextListener(Object searchItem, SearchView searchView,
                                  SearchManager searchManager,
                                  ComponentName componentName) {
            this.searchItem = searchItem;
            this.searchView = searchView;
            this.searchManager = searchManager;
            this.componentName = componentName;
        }

        @Override
        public boolean onQueryTextSubmit(final String s) {
            if (this.searchItem instanceof MenuItem) {
                MenuItemCompat.collapseActionView((MenuItem) this.searchItem);
            }
            // Collapsing before the search starts is what lets the suggestion list appear again on
            // the next search.
            collapseSearch(searchView);

            /*
             * Show the searching message in delay
             */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSearch(s);
                }
            }, 300);
            return true;
        }

        @Override
        public boolean onQueryTextChange(final String s) {
            /*
             * Loading the suggestions from the search in the SuggestionAdapter
             */
            if (s.length() > 2) {
                this.isSearchViewRestored = false;
                // restartLoader with the fixed id discards any previous suggestion load, so only
                // the latest text's results reach onLoadFinished.
                getSupportLoaderManager().restartLoader(SUGGESTION_LOADER, null,
                        new LoaderManager.LoaderCallbacks<Cursor>() {

                            @Override
                            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                                LastFMSuggestionLoader loader = new LastFMSuggestionLoader(
                                        getApplicationContext());
                                loader.setSuggestion(s);
                                return loader;
                            }

                            @Override
                            public void onLoadFinished(Loader<Cursor> loader,
                                                       Cursor data) {
                                // Empty or null results are ignored, so the previous suggestions
                                // stay visible rather than being replaced by an empty list.
                                if (data != null && data.getCount() > 0 && mSuggestionsAdapter != null) {
                                    mSuggestionsAdapter.swapCursor(data);
                                    // Re-setting the adapter each time is needed because the
                                    // restore branch resets the view's suggestions to the
                                    // searchable defaults.
                                    searchView.setSuggestionsAdapter(mSuggestionsAdapter);
                                }
                            }

                            @Override
                            public void onLoaderReset(Loader<Cursor> loader) {
                                if (mSuggestionsAdapter != null) {
                                    mSuggestionsAdapter.swapCursor(null);
                                }
                            }
                        });
            } else if (s.length() <= 2) {
                if (!this.isSearchViewRestored) {
                    // hasRunningLoaders covers every loader of the activity, not only the
                    // suggestion loader; the destroy is skipped when none are running.
                    if (getSupportLoaderManager().hasRunningLoaders()) {
                        getSupportLoaderManager().destroyLoader(
                                SUGGESTION_LOADER);
                    }
                    /*
                     * Workaround for AppCompat for restore default suggestion
                     * search view after showing a music suggestion
                     */
                    searchView.setSearchableInfo(searchManager
                            .getSearchableInfo(componentName));
                    this.isSearchViewRestored = true;
                }
            }
            return true;
        }
    }

    /**
     * Collapse search view otherwise suggestions list is not shown on second
     * search
     */
    protected void collapseSearch(SearchView searchView) {
        // setIconified(true) on a SearchView with text first clears the text and only a second
        // call iconifies it, so both calls are needed to fully collapse a non-empty view.
        hideKeyboardLayout(searchView);
        searchView.setIconified(true);
        searchView.setIconified(true);
        searchView.onActionViewCollapsed();
        searchView.clearFocus();
    }

    /**
     * Action of showing search
     */
    private void showSearch(String s) {
        // Saves the query to recent suggestions before onSearch so it appears in the next
        // suggestion list.
        saveQueryToRecent(s);
        mQuery = s;
        onSearch();
    }

    /**
     * Happens when search view is expanded
     */
    protected void onSearchExpand(SearchView searchView) {
        mIsSearchExpanded = true;
        if (mQuery != null) {
            // false puts the text back into the field without submitting it again.
            searchView.setQuery(mQuery, false); // Restore previous user's query
        }
    }

    /**
     * Happens when search view is collapsed
     */
    protected void onSearchCollapse() {
        mIsSearchExpanded = false;
    }

    /**
     * Workaround for compatibility SearchView visibility toggle state to show
     * suggestions
     */
    private void initSearchViewToggleState(final SearchView searchView) {
        searchView.setSubmitButtonEnabled(false);
        final View searchEditFrame = searchView
                .findViewById(R.id.search_edit_frame);
        ViewTreeObserver vto = searchEditFrame.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1, which no visibility constant equals, so the first layout always
            // reports the frame's state.
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                int currentVisibility = searchEditFrame.getVisibility();
                // Global layout fires on every layout pass; only a change in visibility calls the
                // expand or collapse hook.
                if (currentVisibility != oldVisibility) {
                    if (currentVisibility == View.VISIBLE) {
                        onSearchExpand(searchView);
                    } else {
                        onSearchCollapse();
                    }
                    oldVisibility = currentVisibility;
                }
            }
        });
    }

}
