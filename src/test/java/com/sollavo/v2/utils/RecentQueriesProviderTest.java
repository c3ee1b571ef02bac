/*
 * Checks that RecentQueriesProvider returns saved search queries newest first: queries are saved
 * through SearchRecentSuggestions and read back through the provider's suggestion query URI. The
 * test polls the provider after each save before it goes on.
 */
package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentQueriesProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> suggestions() {
        Uri uri = Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> texts = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, new String[] {""}, null)) {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return texts;
    }

    /** Saving runs on a background thread; waits until the provider holds the given number of rows. */
    private void awaitSuggestions(int count) throws InterruptedException {
        // Gives up after 100 tries of 50 ms, about five seconds, without failing, so the final
        // assertion is what reports a missing row.
        for (int i = 0; i < 100 && suggestions().size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void savedQueriesComeBackNewestFirst() throws Exception {
        SearchRecentSuggestions recent = new SearchRecentSuggestions(
                app, RecentQueriesProvider.AUTHORITY, RecentQueriesProvider.MODE);

        recent.saveRecentQuery("jazz", null);
        awaitSuggestions(1);
        // Advances Robolectric's clock by a second between the two saves, so the rows get
        // different save times and a definite order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        recent.saveRecentQuery("morning news", null);
        awaitSuggestions(2);

        // The later query, morning news, must come before jazz.
        assertEquals(List.of("morning news", "jazz"), suggestions());
    }
}
