/*
 * Robolectric tests that drive the app's push receiver by sending GCM RECEIVE broadcasts, then
 * check the posted notifications, the stored message id, log entries and the requests that reach a
 * local HTTP server. Each test starts with the app's process marked cached, so
 * checkAppInForeground reports background unless a test raises its importance. Broadcasts are sent
 * ordered, and the main looper is idled after each one, so the receiver's work has finished before
 * any assertion runs.
 */
package com.sollavo.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    /**
     * The extra in which the notification's intent carries its JSON parameters to SplashActivity.
     */
    private static final String PARAMS = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void putAppInBackground() {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Replaces the shadow ActivityManager's process list with one entry named after the package,
     * which is the name checkAppInForeground matches on.
     */
    private void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Idling the main looper runs onReceive and anything it posted before this returns.
     */
    private void send(Intent intent) {
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The payload goes in the message extra with no message_type, which the GCM stub reports as a
     * plain gcm message.
     */
    private void push(String message) {
        send(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Requires exactly one notification, so a push that was dropped leaves the earlier one as the
     * one read here.
     */
    private String shownTitle() {
        assertEquals(1, notifications().size());
        return notifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pushShowsNotificationOpeningLaunchActivityWithDeepLink() throws Exception {
        push("{\"msgID\":\"m1\",\"title\":\"New show\",\"text\":\"Tonight at 8\","
                + "\"page\":\"show\",\"link\":\"shows/42\",\"showid\":\"\"}");

        assertEquals("New show", shownTitle());
        Notification notification = notifications().get(0);
        assertEquals("Tonight at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        JSONObject params = new JSONObject(opened.getStringExtra(PARAMS));
        assertEquals("show", params.getString("page"));
        assertEquals("shows/42", params.getString("link"));
        // The payload has no station, yet the parameters carry it as an empty string; showid was
        // sent empty and is left out.
        assertEquals("", params.getString("station"));
        assertFalse(params.has("showid"));
        // The message id is stored once the push is shown, so a second m1 would be taken as a
        // repeat.
        assertEquals("m1", PushUtils.getLastMessageId(app));
        assertFalse(ShadowLog.getLogsForTag("AnalyticsHelper").isEmpty());
    }

    @Test
    public void updatePushOpensStorePage() {
        // new_version_available replaces the deep link with a view intent for this package's Play
        // store page.
        push("{\"msgID\":\"m2\",\"title\":\"Update\",\"new_version_available\":true}");

        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), opened.getDataString());
    }

    @Test
    public void pushInForegroundIsRecordedAsIgnoredAtApiServer() throws Exception {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Holds one request; poll waits up to ten seconds because RecordEventRequest.send runs on
        // its own thread.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        Uri serverUrl = Uri.parse(app.getString(R.string.api_server_url));
        // Listens on the host and port of api_server_url, so the request travels over real HTTP to
        // this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(serverUrl.getHost(), serverUrl.getPort()), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 204 with no body, which RecordEventRequest accepts without
            // logging a refusal.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            push("{\"msgID\":\"m3\",\"title\":\"Live now\"}");

            // With the app in the foreground, the push is recorded with type 1 instead of being
            // shown.
            assertEquals("/events/push msgID=m3&type=1", received.poll(10, TimeUnit.SECONDS));
            assertTrue(notifications().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void registrationResetClearsStoredIdAndShowsNothing() {
        // commit writes synchronously, so the receiver sees the id when the broadcast arrives.
        preferences.edit().putString(GcmRegisterUtils.PROPERTY_REG_ID, "reg-1").commit();

        send(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "google.com/iid")
                .putExtra("message", "{\"msgID\":\"m4\",\"title\":\"Reset\"}"));

        assertFalse(preferences.contains(GcmRegisterUtils.PROPERTY_REG_ID));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void repeatedMessageIdIsShownOnce() {
        // A push with no msgID is shown the first time and dropped the second, so a missing id is
        // also caught as a repeat.
        push("{\"title\":\"No id\"}");
        assertEquals("No id", shownTitle());
        push("{\"title\":\"No id again\"}");
        assertEquals("No id", shownTitle());

        // The count stays at one while the title changes to First, so each shown push replaces the
        // previous notification; the second m5 is dropped.
        push("{\"msgID\":\"m5\",\"title\":\"First\"}");
        push("{\"msgID\":\"m5\",\"title\":\"Again\"}");
        assertEquals("First", shownTitle());
    }

    @Test
    public void gatesDropPushesAndDefaultIsReadWithoutMessage() {
        // The gates are checked in turn: push turned off, FCM active, then a message type other
        // than gcm.
        preferences.edit().putBoolean(PreferenceSettings.KEY_PUSH_ENABLED, false).commit();
        push("{\"msgID\":\"m6\",\"title\":\"Push off\"}");
        // Push is back on, but with FCM active the GCM receiver drops m7.
        preferences.edit().putBoolean(PreferenceSettings.KEY_PUSH_ENABLED, true)
                .putBoolean(PreferenceSettings.KEY_FCM, true).commit();
        push("{\"msgID\":\"m7\",\"title\":\"FCM active\"}");
        preferences.edit().putBoolean(PreferenceSettings.KEY_FCM, false).commit();
        send(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages")
                .putExtra("message", "{\"msgID\":\"m8\",\"title\":\"Deleted\"}"));
        assertTrue(notifications().isEmpty());

        send(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("default", "{\"msgID\":\"m9\",\"title\":\"Default\"}"));
        assertEquals("Default", shownTitle());
    }
}
