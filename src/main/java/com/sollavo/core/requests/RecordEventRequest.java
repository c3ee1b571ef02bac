/*
 * Builds a form-encoded body for a push event and posts it to serverUrl followed by events/push,
 * on a new thread for each send. setServerUrl must run before send, which SollavoApplication does
 * at start. The path is appended as is, so the configured address has to end in a slash. If
 * serverUrl is still null, the URL becomes nullevents/push, which fails as a malformed URL and is
 * logged.
 */
package com.sollavo.core.requests;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Records an event at the app's API server.
 */
public class RecordEventRequest {

    private static final String TAG = RecordEventRequest.class.getSimpleName();

    private static final String PUSH_EVENT_PATH = "events/push";

    private static String serverUrl;

    private final String body;

    private RecordEventRequest(String body) {
        this.body = body;
    }

    /**
     * The API server's address, from the app's resources; set at start.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static RecordEventRequest newPushIdRequest(String msgId, int type) {
        // Example: msgId m3 and type 1 give msgID=m3&type=1, the body the receiver test expects.
        // Only msgId is URL-encoded, and a null msgId throws here before any thread starts.
        return new RecordEventRequest("msgID=" + URLEncoder.encode(msgId, StandardCharsets.UTF_8) + "&type=" + type);
    }

    /**
     * Posts the event off the main thread; a failure is logged.
     */
    public void send() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + PUSH_EVENT_PATH).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the exchange; any code of 300 or more is
                // only logged, and the event is never retried.
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code >= 300) {
                    Log.w(TAG, "Push event refused: HTTP " + code);
                }
            } catch (IOException e) {
                // Covers a malformed URL, a failed connection and stream errors; the thread ends
                // and the event is dropped.
                Log.w(TAG, "Push event not sent: " + e);
            }
        }).start();
    }
}
