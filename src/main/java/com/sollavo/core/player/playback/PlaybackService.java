/*
 * An Android service that publishes itself through a static field while it is alive, so other code
 * can ask whether playback is running without binding to it.
 */
package com.sollavo.core.player.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's service. Playback itself belongs to the player, which is not part of this app yet.
 */
public class PlaybackService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running, and callers must check for that.
     */
    private static PlaybackService instance;

    private boolean playing;

    public static PlaybackService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is reached only through
        // getInstance.
        return null;
    }

    public boolean isPlaying() {
        return playing;
    }
}
