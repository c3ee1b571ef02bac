/*
 * pushReceived writes a fixed info line under the tag AnalyticsHelper, which the receiver test
 * checks for.
 */
package com.sollavo.core.utils.analytics;

import android.util.Log;

/**
 * No analytics service is part of this app: events go to the log.
 */
public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    public static void pushReceived() {
        Log.i(TAG, "event: push_received");
    }
}
