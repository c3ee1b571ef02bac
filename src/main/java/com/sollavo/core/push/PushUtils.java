/*
 * Stores the id of the last handled push in the default SharedPreferences, so the receiver can
 * recognise a message id it has already seen.
 */
package com.sollavo.core.push;

import android.content.Context;
import android.preference.PreferenceManager;

public class PushUtils {

    private static final String KEY_LAST_MESSAGE_ID = "last_push_message_id";

    /**
     * Returned before any id is stored, so the first push is never taken for a repeat.
     */
    private static final String NO_MESSAGE_ID = "none";

    public static String getLastMessageId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_LAST_MESSAGE_ID, NO_MESSAGE_ID);
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory value at once, so a read
     * straight after the write already sees the new id.
     */
    public static void setLastMessageId(Context context, String messageId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_LAST_MESSAGE_ID, messageId)
                .apply();
    }
}
