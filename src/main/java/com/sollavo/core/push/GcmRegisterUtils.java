/*
 * Helpers for the push receiver: clearRegId drops the stored registration id from the default
 * SharedPreferences, and checkAppInForeground asks the ActivityManager whether this app's process
 * is in the foreground.
 */
package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;

public class GcmRegisterUtils {

    public static final String PROPERTY_REG_ID = "gcm_registration_id";

    public static void clearRegId(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PROPERTY_REG_ID)
                .apply();
    }

    public static boolean checkAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case counts as background.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly after the package matches, so a process with a suffixed
            // name never counts; importance must equal IMPORTANCE_FOREGROUND, so a visible but not
            // foreground process reads as background.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
