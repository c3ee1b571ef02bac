/*
 * A singleton reader of user settings. init, called from SollavoApplication, must run before
 * getInstance, which returns null until then. The receiver test writes the public keys directly to
 * switch these settings.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the app's default SharedPreferences.
 */
public class PreferenceSettings {

    public static final String KEY_PUSH_ENABLED = "push_enabled";
    public static final String KEY_FCM = "is_fcm";

    private static PreferenceSettings instance;

    private final SharedPreferences preferences;

    private PreferenceSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held alive by the static field.
        instance = new PreferenceSettings(context.getApplicationContext());
    }

    public static PreferenceSettings getInstance() {
        return instance;
    }

    public boolean isPushEnabled() {
        // Push stays on unless the user turned it off, because a missing key reads true.
        return preferences.getBoolean(KEY_PUSH_ENABLED, true);
    }

    /**
     * Whether FCM rather than GCM is the active push receiver.
     */
    public boolean isFCM() {
        return preferences.getBoolean(KEY_FCM, false);
    }
}
