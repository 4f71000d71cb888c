package com.renrovan.media.tools;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent search queries that BaseSearchActivity saves, offered back as suggestions by the
 * searchable configuration (res/xml/searchable.xml).
 */
public class CustomSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.renrovan.media.tools.CustomSuggestionProvider";

    public CustomSuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
