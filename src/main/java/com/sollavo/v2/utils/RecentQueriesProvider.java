/*
 * Registers a recent-search suggestions provider that records query strings only.
 */
package com.sollavo.v2.utils;

import android.content.SearchRecentSuggestionsProvider;

import com.bralevio.v2.rc.BuildConfig;

public class RecentQueriesProvider extends SearchRecentSuggestionsProvider {


    /**
     * Every ".debug" substring is removed from the authority.
     */
    public static final String AUTHORITY = (BuildConfig.APPLICATION_ID + ".RecentQueriesProvider").replace(".debug", "");
    public static final int MODE = DATABASE_MODE_QUERIES;

    public RecentQueriesProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
