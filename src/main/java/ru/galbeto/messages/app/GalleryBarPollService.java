/*
 * Runs an endless long-poll loop on one channel and rebroadcasts each received gallery user object
 * locally as "intent_new_gallery_user". Each request carries a timestamp/tag cursor held in static
 * fields, so the cursor outlives a service instance; reset and isTagAndTimestampEmpty let other
 * code clear and inspect it. onStartCommand seeds the cursor when it is empty, then posts a
 * runnable that starts doWork once per instance. Each success or failure callback advances the
 * cursor where it can and calls doWork again, until onDestroy sets pleaseStop and cancels
 * requests.
 */
package ru.galbeto.messages.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class that polls for new gallery user notifications from the server over a long polling open connection
 */
public class GalleryBarPollService extends Service {

    public static String TAG                = "GalleryBarPollService";
    public static String KEY_JSON_GALLERY_USER  = "message";
    public static String KEY_CHANNEL        = "channel";
    public static String KEY_TAG            = "tag";
    public static String KEY_TIMESTAMP      = "timeStamp";

    /**
     * Static and shared by every instance; an empty string means the cursor is unset.
     */
    private static String tag               = "";
    private static String timeStamp         = "";

    private AsyncHttpClient client;
    /**
     * AsyncHttpClient takes milliseconds, so a long-poll request may stay open for up to 50
     * seconds.
     */
    private final int timeout = 50000;
    private Handler handler;
    /**
     * Counts requests sent by this instance; once it is non-zero, the start runnable does not
     * begin another loop.
     */
    private Integer requestCount = 0;
    private boolean pleaseStop = false;
    private String channel;

    @Override
    public void onCreate() {
        Log.d("unseen", TAG + " onCreate()");
        client = new AsyncHttpClient();
        client.setLoggingEnabled(false);
        client.setTimeout(timeout);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        pleaseStop = false;
        // Seeds only when the tag or the timestamp is unset: the tag becomes "1" and the timestamp
        // comes from the start intent. If both are set, both are kept and the intent's timestamp
        // is ignored.
        if(tag == null || tag.equals("") || timeStamp == null || timeStamp.equals("")) {
            tag = "1";
            timeStamp = intent.getStringExtra(KEY_TIMESTAMP);
        }
        Log.d("unseen", TAG + " onStartCommand() with tag: " + tag + " timestamp: " + timeStamp);
        handler = new Handler();
        Runnable startWork = new Runnable() {
            @Override
            public void run() {
                // Once this instance has sent a request, a start while its loop is polling starts no
                // second loop.
                if(intent != null && requestCount == 0) {
                    channel = intent.getStringExtra(KEY_CHANNEL);
                    doWork(channel);
                }
            }
        };
        handler.post(startWork);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the channel extra is available again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Clearing the cursor makes the next onStartCommand seed it again from its intent.
     */
    public static void reset() {
        tag = "";
        timeStamp = "";
    }

    public static Boolean isTagAndTimestampEmpty() {
        return tag == null || timeStamp == null || tag.equals("") || timeStamp.equals("");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // doWork checks this flag first, so callbacks that fire after cancellation issue no
        // further request.
        pleaseStop = true;
        client.cancelAllRequests(true);
        Log.d("unseen", "gallery polling stopped");
    }

    private void doWork(final String channel) {
        Log.d("unseen", "[" + requestCount + "]");
        if(pleaseStop) return;
        requestCount++;
        // A null cursor becomes empty strings before encoding and URL building, so the request
        // then goes out with empty time and tag.
        if(timeStamp == null || tag == null) {
            timeStamp = "";
            tag = "";
        }
        String encodedTimeStamp = "";
        try {
            // The timestamp is URL-encoded because it may come from a Last-Modified header, whose
            // spaces and commas cannot go raw into a query; the tag is appended as it is.
            encodedTimeStamp = URLEncoder.encode(timeStamp, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("unseen", "failed to encode");
        }
        String poll_url = HTTP.url(ru.galbeto.messages.BuildConfig.ANDROID_POLL_POINT) + "/" + channel + "?time=" + encodedTimeStamp + "&tag=" + tag;
        client.get(this, poll_url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d("unseen", "onSuccess() called: " + statusCode);
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.d("unseen", "e: " + e.toString());
                }
                Log.d("unseen", "JSON: " + stringResponse);
                try {
                    JSONObject responseJson = new JSONObject(stringResponse);
                    // A response without "text" leaves the cursor unchanged and broadcasts
                    // nothing, and the loop still continues.
                    if (responseJson.has("text")) {
                        try {
                            JSONObject galleryUserToSend = responseJson.getJSONObject("text").getJSONObject("object");
                            String newTimestamp = responseJson.getString("time");
                            String newTag = responseJson.getString("tag");
                            // The cursor advances only when both new values are non-empty;
                            // otherwise the broadcast still goes out carrying the old cursor.
                            if(newTimestamp.length() != 0 && newTag.length() != 0) {
                                timeStamp = newTimestamp;
                                tag = newTag;
                            } else {
                                Log.e("unseen", "No new timestamp");
                            }
                            Intent intent = new Intent("intent_new_gallery_user");
                            intent.putExtra(KEY_JSON_GALLERY_USER, galleryUserToSend.toString());
                            // Receivers get the cursor along with the user object, so they can
                            // pass it back when starting the service.
                            intent.putExtra(KEY_TAG, tag);
                            intent.putExtra(KEY_TIMESTAMP, timeStamp);
                            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);
                        } catch(JSONException e) {
                            Log.e("unseen", "JSONException 1");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("unseen", "JSONException 2: " + e.toString());
                }
                // Every success path, including a parse failure, ends by issuing the next request,
                // which keeps the loop going.
                doWork(channel);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("unseen", "onFailure() called status code: " + statusCode);
                String newTag = "";
                String newTimeStamp = "";
                if (headers != null) {
                    for (Header header : headers) {
                        switch (header.getName()) {
                            // Header names are matched case-sensitively by the String switch. On a
                            // failure or timeout the cursor advances from these headers only if
                            // both are present, and the next request follows at once with no
                            // delay.
                            case "Etag":
                                newTag = header.getValue();
                                break;
                            case "Last-Modified":
                                newTimeStamp = header.getValue();
                                break;
                        }
                    }
                }
                if(newTimeStamp.length() != 0 && newTag.length() != 0) {
                    timeStamp = newTimeStamp;
                    tag = newTag;
                }
                doWork(channel);
            }
        });
    }
}
