/*
 * Receives legacy cloud-messaging broadcasts and turns message payloads into a single system
 * notification. onReceive clears the stored registration id when the sender marks a removal. For
 * RECEIVE broadcasts, and only while FCM is not the selected receiver, it calls onHandleIntent,
 * then handlePush, then handleContent. handleContent checks the feature and user push settings,
 * parses the JSON payload and drops repeats by comparing message ids. A new message is either
 * reported as ignored or posted through createPushNotification and showPushNotification. The
 * NotificationManager is looked up once and cached for the lifetime of this receiver instance.
 */
package com.sollavo.core.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * This {@link android.content.BroadcastReceiver} receive push messages
 */

public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    /**
     * Channel id used by the builder; initChannels deletes and recreates this channel each time a
     * notification is built.
     */
    private static final String CHANNEL_ID = "push_notification_channel";

    /**
     * Fixed id, so each posted push replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 18652;

    /**
     * When this payload flag is true, tapping the notification opens the store listing instead of
     * the app.
     */
    private static final String UPDATE_APP_KEY = "new_version_available";

    /**
     * Filled lazily by getNotificationManager and reused by initChannels and showPushNotification.
     */
    private NotificationManager notificationManager = null;
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Value of the "from" extra that makes onReceive clear the stored registration id instead of
     * handling a message.
     */
    private static final String GCM_REMOVE_ID = "google.com/iid";
    /**
     * Copies routing fields into the deeplink object. page and station are always written, as ""
     * when missing, because optString returns an empty string; the other keys are written only
     * when non-empty. For example, {"page":"home","showid":"42"} becomes
     * {"page":"home","station":"","showid":"42"}.
     */
    private JSONObject generateDeeplinkObject(JSONObject pushObject) throws JSONException{
        String page = pushObject.optString("page");
        String link = pushObject.optString("link");
        String clickUrl = pushObject.optString("clickurl");
        String showId = pushObject.optString("showid");
        String station = pushObject.optString("station");
        String source = pushObject.optString("source");

        JSONObject obj = new JSONObject();
        obj.put("page", page);
        obj.put("station", station);
        if(!TextUtils.isEmpty(link)) {
            obj.put("link", link);
        }

        if(!TextUtils.isEmpty(clickUrl)) {
            obj.put("clickurl", clickUrl);
        }

        if(!TextUtils.isEmpty(showId)) {
            obj.put("showid", showId);
        }

        if(!TextUtils.isEmpty(source)) {
            obj.put("source", source);
        }

        return obj;
    }

    private void handleContent(Context context, String gcmMessage) {

        try {

            final PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();

            // Both checks must pass: the client features must be absent or have push enabled, and
            // the user preference must allow push.
            if ((clientFeatures == null || clientFeatures.isPushEnabled())
                    && PreferenceSettings.getInstance().isPushEnabled()) {

                Log.d(TAG, "enabled= true");

            } else {

                // Computed only for the log line; the method returns either way.
                boolean enabled = clientFeatures != null && clientFeatures.isPushEnabled();

                Log.d(TAG, "enabled=" + enabled);


                Log.d(TAG, "User is null");
                return;
            }

        } catch (NullPointerException e) {
            // A NullPointerException from the singleton lookups stops processing, so nothing is
            // shown or recorded.
            e.printStackTrace();
            return;
        }

        try {

            // Malformed JSON throws here and is caught below, so the message is dropped and the
            // stored last id stays unchanged.
            JSONObject json = new JSONObject(gcmMessage);
            String gcmMessageID = json.optString("msgID");
            String topicID = json.optString("topicID");
            String gcmTitle = json.optString("title");
            String gcmText = json.optString("text");
            boolean shouldUpdate = json.optBoolean(UPDATE_APP_KEY, false);

            // Generate JSON Object for deeplinking
            JSONObject deeplinkObject = generateDeeplinkObject(json);

            // Repeats are detected only against the single most recent id. For example, ids A, A,
            // B show A once and then B, but A, B, A would handle A twice.
            String lastId = PushUtils.getLastMessageId(context);

            if (!lastId.equals(gcmMessageID)) {
                // record the push as ignored when the app is in the foreground or playing, else show it
                if (shouldNotShowNotification(context)) {
                    Log.d(TAG, "GCM message ignored");
                    RecordEventRequest.newPushIdRequest(gcmMessageID, 1).send();
                } else {
                    showPushNotification(context, gcmTitle, gcmText, deeplinkObject, shouldUpdate);
                }

                // Saved whether the message was shown or ignored, so a redelivery is neither shown
                // nor reported again. A payload without msgID stores "", so every later payload
                // without msgID counts as a repeat.
                PushUtils.setLastMessageId(context, gcmMessageID);

            } else {
                Log.d(TAG, "Message repeat of: " + lastId);
            }

        } catch (Exception e) {
            Log.d(TAG, "EX: " + e);
        }
    }

    /**
     * Reads the "message" extra first and falls back to "default"; if both are empty, nothing
     * happens.
     */
    private void handlePush(Context context, Bundle extras) {
        Log.d(TAG, "Received bundle: " + extras);

        String gcmMessage = extras.getString("message");

        if (TextUtils.isEmpty(gcmMessage)) {
            gcmMessage = extras.getString("default");
        }

        if (!TextUtils.isEmpty(gcmMessage)) {
            handleContent(context, gcmMessage);
        }
    }

    private void initChannels(Context context) {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Push messages notification",
                NotificationManager.IMPORTANCE_DEFAULT);

        channel.setDescription("Notification displays, when push comes");

        if (getNotificationManager(context) != null) {
            getNotificationManager(context).deleteNotificationChannel(CHANNEL_ID);
            getNotificationManager(context).createNotificationChannel(channel);
        }
    }

    /**
     * Builds the intent used when the new-version flag is set. It pins the store app's activity
     * when that activity resolves and otherwise falls back to the store's web page.
     */
    private Intent openAppRating(Context context) {

        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(goToMarket, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {

            // Setting the component makes the intent explicit, so other apps that handle market
            // links are skipped.
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                ComponentName comp = new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name
                );

                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToMarket.setComponent(comp);

                return goToMarket;
            }
        }

        goToMarket = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        return goToMarket;
    }

    private boolean shouldNotShowNotification(Context context) {
        // A null instance means the playback service is not running, which counts as not playing.
        boolean isPlaying = PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying();
        boolean isAppInForeground = GcmRegisterUtils.checkAppInForeground(context);
        Log.d(TAG, "isPlaying = " + isPlaying + ". Is app in foreground  - " + isAppInForeground);
        return isAppInForeground || isPlaying;
    }

    /**
     * Builds the notification whose tap target is either the app launch intent with the deeplink
     * parameters or, when shouldUpdate is true, the store intent.
     */
    public Notification createPushNotification(Context context, String title, String text, JSONObject notificationParams, boolean shouldUpdate) {

        int flag;

        // Falls back to SplashActivity when the package has no launcher intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intent == null) {
            intent = new Intent(context, SplashActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The deeplink object travels as a JSON string extra for the launched activity to parse.
        intent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS", notificationParams.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT
            // alone.
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent per target intent, so a
        // newer push overwrites the extras of an older one.
        PendingIntent pendingIntent = shouldUpdate ?
                PendingIntent.getActivity(context, 0, openAppRating(context), flag) :
                PendingIntent.getActivity(context, 0, intent, flag);

        // Ensures the channel exists before the notification built below references CHANNEL_ID.
        initChannels(context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_notification)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);


        return builder.build();
    }

    public NotificationManager getNotificationManager(Context context) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;

    }

    /**
     * Runs synchronously inside onReceive. Only regular data messages reach handlePush; other
     * message types are just logged.
     */
    protected void onHandleIntent(Context context, @Nullable Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onHandleIntent. Intent argument is null. Can't continue.");
            return;
        }
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        Log.d(TAG, "Message type received: " + messageType);
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
             if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Posted to the main looper, so the analytics call runs after this broadcast's
                // synchronous handling returns.
                mainHandler.post(AnalyticsHelper::pushReceived);
                handlePush(context, extras);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "New push came with action " + action);

        final String from = intent.getStringExtra("from");

        Log.d(TAG, "new gcm message received from:" + from);

        if (GCM_REMOVE_ID.equals(from)) {

            GcmRegisterUtils.clearRegId(context);

        }  else if (ACTION_RECEIVE.equals(action)) {
            // While FCM is the selected receiver, these broadcasts are acknowledged but their
            // content is ignored.
            if (!PreferenceSettings.getInstance().isFCM()) {
                Log.d(TAG, "GCM message received and GCM is a current push receiver");
                onHandleIntent(context, intent);
            } else {
                Log.d(TAG, "GCM message received,but FCM is a current push receiver. Ignore this section");
            }
            // Set for every RECEIVE broadcast, whether it was handled or ignored.
            setResultCode(Activity.RESULT_OK);

        }
    }

    public void showPushNotification(Context context, String title, String text, JSONObject notificationParams, boolean shouldUpdate) {
        Notification notification = createPushNotification(context, title, text, notificationParams, shouldUpdate);
        // Check on notification is enables
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the notification is skipped if the user disabled notifications; older
            // versions post it unconditionally.
            if (getNotificationManager(context).areNotificationsEnabled()) {
                getNotificationManager(context).notify(NOTIFICATION_ID, notification);
            }
        } else {
            getNotificationManager(context).notify(NOTIFICATION_ID, notification);
        }
    }

}
