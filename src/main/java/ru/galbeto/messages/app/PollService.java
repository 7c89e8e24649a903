/*
 * Long-polls one channel and rebroadcasts each received "text" object locally as "messages_poll".
 * Its tag/timestamp cursor lives in instance fields, read from the intent that starts the loop and
 * advanced from each response or failure headers. doWork sends one request, and each callback
 * calls it again until onDestroy sets pleaseStop and cancels outstanding requests.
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
 * Long-polls a channel for messages. Unlike GalleryBarPollService, the cursor belongs to the
 * instance and is taken from the start intent that starts its loop.
 */
public class PollService extends Service {

    public static String TAG                = "PollService";
    public static String KEY_MESSAGE        = "message";
    public static String KEY_CHANNEL        = "channel";
    public static String KEY_TAG            = "tag";
    public static String KEY_TIMESTAMP      = "timeStamp";

    private AsyncHttpClient client;
    /**
     * In milliseconds, so a long-poll may stay open for up to 50 seconds.
     */
    private Integer timeout = 50000;
    private Handler handler;
    private Integer requestCount = 0;
    private boolean pleaseStop = false;
    private String channel;
    private String tag;
    private String timeStamp;
    /**
     * Returned from onStartCommand; it is not assigned in this class, so it holds 0, the value of
     * START_STICKY_COMPATIBILITY.
     */
    int mStartMode;

    @Override
    public void onCreate() {
        client = new AsyncHttpClient();
        client.setTimeout(this.timeout);
        client.setLoggingEnabled(false);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("unseen", TAG + " onStartCommand()");
        pleaseStop = false;
        handler = new Handler();
        Runnable startWork = new Runnable() {
            @Override
            public void run() {
                // Once this instance has sent a request, a start while its loop is polling starts no
                // second loop.
                if(intent != null && requestCount == 0) {
                    // The whole cursor comes from this intent, so the caller must pass the tag and
                    // timestamp it last received, such as the ones carried by a "messages_poll"
                    // broadcast.
                    channel = intent.getStringExtra(KEY_CHANNEL);
                    tag = intent.getStringExtra(KEY_TAG);
                    timeStamp = intent.getStringExtra(KEY_TIMESTAMP);
                    doWork(channel);
                }
            }
        };
        handler.post(startWork);
        return mStartMode;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked at the top of doWork, so callbacks arriving after cancellation do not start
        // another request.
        pleaseStop = true;
        client.cancelAllRequests(true);
    }

    private void doWork(final String channel) {
        if(pleaseStop) return;
        requestCount++;
        String encodedTimeStamp = "";
        try {
            // Encoded because a timestamp from a Last-Modified header holds spaces and commas; the
            // tag is appended raw.
            encodedTimeStamp = URLEncoder.encode(timeStamp, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("unseen", "failed to encode");
        }
        // Built as the poll point, then "/" and the channel, then the time and tag query
        // parameters.
        String poll_url = HTTP.url(ru.galbeto.messages.BuildConfig.ANDROID_POLL_POINT) + "/" + channel + "?time=" + encodedTimeStamp + "&tag=" + tag;
        client.get(this, poll_url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {}
                try {
                    JSONObject responseJson = new JSONObject(stringResponse);
                    if (responseJson.has("text")) {
                        // The whole "text" object is sent on, unlike the gallery service, which
                        // takes its nested "object".
                        JSONObject message = responseJson.getJSONObject("text");
                        String newTimestamp = responseJson.getString("time");
                        String newTag = responseJson.getString("tag");
                        // The cursor moves only when both values are non-empty, but the message is
                        // broadcast either way.
                        if(newTimestamp.length() != 0 && newTag.length() != 0) {
                            timeStamp = newTimestamp;
                            tag = newTag;
                        }
                        Intent intent = new Intent("messages_poll");
                        intent.putExtra(KEY_MESSAGE, message.toString());
                        intent.putExtra(KEY_TAG, tag);
                        intent.putExtra(KEY_TIMESTAMP, timeStamp);
                        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);
                    }
                } catch (JSONException e) {}
                doWork(channel);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String newTag = "";
                String newTimeStamp = "";
                if (headers != null) {
                    for (Header header : headers) {
                        switch (header.getName()) {
                            // On failure or timeout, Etag and Last-Modified (matched
                            // case-sensitively) replace the cursor only when both are present.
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
                // Retries immediately with no back-off, so the loop runs until pleaseStop is set.
                doWork(channel);
            }
        });
        // Runs right after the request is queued, so the count shown already includes it.
        Log.d("unseen", "[" + requestCount + "]");
    }
}
