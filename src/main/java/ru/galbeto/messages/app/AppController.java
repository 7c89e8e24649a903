/*
 * Keeps process-wide state for the messaging client in static fields of the Application subclass:
 * login email and password, the current user, the push token, UI flags and several
 * SharedPreferences settings. onCreate sets mInstance and appContext first, so the static helpers
 * that read them work only once the application has been created. Start-up then requests a push
 * token and hands credentials stored under old preference keys to CacheStorage. It loads the
 * active credentials and, when both are non-empty, asks the server for the latest version and a
 * forecast. It ends by creating the notification channels. A single Volley RequestQueue and
 * ImageLoader are built lazily and shared through getInstance().
 */
package ru.galbeto.messages.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.interfaces.LoadCreditsCallback;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.ui.bars.GalleryBar;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.LruBitmapCache;
import ru.galbeto.messages.util.MyLog;

/**
 * Android creates one instance per process before any activity or service runs, provided the
 * manifest names this class as the application; every static field here lives as long as that
 * process.
 */
public class AppController extends Application {

    /**
     * Tag put on every request sent through addToRequestQueue, so that cancelPendingRequests can
     * cancel them together; log lines use Constants.TAG instead.
     */
    public static final String TAG = "AppController";

    //для уведомлений
    static final String NOTIFICATION_CHANNEL_MSGS_SOUND_ID = "messages_sound";
    /**
     * The sound and no-sound channel of each kind share one display name, so in code only the ID
     * tells them apart.
     */
    static final String NOTIFICATION_CHANNEL_MSGS_SOUND_NAME = "Сообщения от пользователей";
    static final String NOTIFICATION_CHANNEL_MSGS_NOSOUND_ID = "messages_nosound";
    static final String NOTIFICATION_CHANNEL_MSGS_NOSOUND_NAME = "Сообщения от пользователей";
    static final String NOTIFICATION_CHANNEL_VIEWS_SOUND_ID = "views_sound";
    static final String NOTIFICATION_CHANNEL_VIEWS_SOUND_NAME = "Просмотры вашей анкеты";
    static final String NOTIFICATION_CHANNEL_VIEWS_NOSOUND_ID = "views_nosound";
    static final String NOTIFICATION_CHANNEL_VIEWS_NOSOUND_NAME = "Просмотры вашей анкеты";

    /**
     * Set in onCreate and null before it, so getInstance and every helper that reads mInstance
     * need onCreate to have run.
     */
    private static AppController mInstance;
    /**
     * Set in onCreate; volatile makes the written value visible to threads other than the one that
     * ran onCreate.
     */
    public static volatile Context appContext;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Last non-null user passed to saveUser; stays null until the first such call.
     */
    public static User user = null;
    public static Integer currentOpenChatOid = 0; //oid пользователя, чат с которым открыт, либо 0
    public static Boolean savedPasswordIsWrong = false; //сохраненный пароль пользователя неверен
    public static Boolean stopLoading = false; //остановить загрузку сообщений, контактов и пр.
    /**
     * A primitive boolean, so it starts as false.
     */
    public static boolean stopMessagesPool; //остановить запрос сообщений из службы
    public static Boolean showDialogUpdateAvailable = false;
    /**
     * onCreate sets showAllControls to true and showAddMoney to false on every start, overriding
     * these defaults.
     */
    public static Boolean showAllControls = false;
    public static Boolean showAddMoney = false;
    /**
     * Credentials and push token start as null; their getters turn null into an empty string, so
     * callers can test length() without a null check.
     */
    private static String email = null;
    private static String password = null;
    private static String token = null;

    private static Boolean isMessagesPoolRunning = false; //пул пока не запущен
    /**
     * Holds whichever of MessagesPoolStarted or MessagesPoolStopped was called last; no other code
     * writes the flag.
     */
    public static boolean isMessagesPoolRunning() {
        return isMessagesPoolRunning;
    }
    public static void MessagesPoolStarted() {
        isMessagesPoolRunning = true;
        Log.d(Constants.TAG, "MessagesPoolStarted()");
    }
    public static void MessagesPoolStopped() {
        isMessagesPoolRunning = false;
        Log.d(Constants.TAG, "MessagesPoolStopped()");
    }

    /**
     * Holds whichever of activityResumed or activityPaused ran last; no other code writes it.
     */
    private static boolean activityVisible; //приложение на экране?

    public static boolean isActivityVisible() {
        return activityVisible;
    }
    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
        Log.d(Constants.TAG, "paused()");
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which gives false, as
     * does a network that exists but is not connected. Needs appContext, so it works only after
     * onCreate.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrashlytics.getInstance().log("E/TAG: my message");

        // These two assignments must come first, because every later step and every static helper
        // it calls reads mInstance or appContext.
        mInstance = this;
        appContext = getApplicationContext();

        // token is static, so it is null at the start of each new process and this request runs
        // once per process start.
        if (AppController.token == null) {//первая загрузка приложения
            getNewToken();
        }

        Log.d(Constants.TAG, "old credits check");
        SharedPreferences prefs = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        String oldEmail = prefs.getString("email", ""); //старые кредиты
        String oldPasswd = prefs.getString("passwd", ""); //старые кредиты
        // A missing key reads as "", so the branch is skipped when no old credentials are stored.
        if (oldEmail.length() > 0) {
            // The pair is stored in CacheStorage before the old keys are removed, so if the
            // removal never happens the old keys are simply migrated again on the next start.
            new CacheStorage(appContext).saveEmailPassword(oldEmail, "", oldEmail, oldPasswd);
            clearOldEmailPassword();
        }

        showAllControls = true;
        showAddMoney = false;

        // The checks below read email and password through the getters, which give "" for anything
        // the callback has not set, so both requests are skipped when no credentials are
        // available.
        loadActiveEmailAndPassword();

        // The preference defaults to true, so the version check runs unless false has been stored
        // with setNeedToCheckVersion.
        if (needToCheckVersion()) {
            if (AppController.getEmail().length() > 0 && AppController.getPassword().length() > 0) {
                // The callback only ever changes showDialogUpdateAvailable.
                new HTTP().getLatestVersion(new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject jObj) {
                        try {
                            // getJSONObject throws JSONException when "object" is missing or is
                            // not an object; the empty catch then leaves showDialogUpdateAvailable
                            // as it was.
                            JSONObject jObjInfo = jObj.getJSONObject("object");

                            if (jObjInfo.has("latest")) {
                                Integer latest = jObjInfo.getInt("latest");
                                // Example: with versionCode 104, a latest of 105 sets the flag,
                                // 104 clears it and 103 leaves it unchanged. versionCode is 0 when
                                // the package lookup fails, so any positive latest then sets the
                                // flag.
                                if (latest > AppController.versionCode()) {
                                    showDialogUpdateAvailable = true;
                                }
                                else if (latest.equals(AppController.versionCode())) {
                                    showDialogUpdateAvailable = false;
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                    // Both kinds of error are ignored and leave the flag unchanged.
                    @Override
                    public void onError(String errorDescription) {
                    }
                    @Override
                    public void onConnectionError(String errorDescription) {
                    }
                });
            }
        }

        // Sent only when both credentials are non-empty; the response and both kinds of error are
        // ignored here.
        if (AppController.getEmail().length() > 0 && AppController.getPassword().length() > 0)
            new HTTP().getForecast(new LoadCallback() {
                @Override
                public void onSuccess(JSONObject jObj) {
                }
                @Override
                public void onError(String errorDescription) {
                }
                @Override
                public void onConnectionError(String errorDescription) {
                }
            });

        // Runs on every start; createNotificationChannel with an ID that already exists does not
        // create a second channel.
        createNotificationChannels();//уведомления сообщений
    }

    /**
     * Returns null before onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public static void saveUser(User user) {
        // A null user is ignored and the previous user is kept.
        if (user != null) {

            //сменился канал галереи - галерею надо перечитать
            if (AppController.user != null && !AppController.user.getGalleryChannel().equals(user.getGalleryChannel())) {
                // LocalBroadcastManager delivers this only to receivers in this process that
                // registered for INTENT_RELOAD_GALLERY.
                Intent intent = new Intent(Constants.INTENT_RELOAD_GALLERY);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                //перечитать галерею при следующем ее появлении
                GalleryBar.makeCleanLoad();
            }

            AppController.user = user;
        }
    }

    public static Boolean isLoginMultiAvailable() {
        // Asks CacheStorage on every call; nothing is kept here.
        return new CacheStorage(appContext).isLoginMultiAvailable();
    }

    public static void setSavedPasswordIsWrong(Boolean savedPasswordIsWrong) {
        AppController.savedPasswordIsWrong = savedPasswordIsWrong;
    }

    public static String getEmail() {
        return AppController.email != null ? AppController.email : "";
    }

    public static String getPassword() {
        return AppController.password != null ? AppController.password : "";
    }

    public static void setEmail(String _email) {
        AppController.email = _email;
    }

    public static void setPassword(String _password) {
        AppController.password = _password;
    }

    private void loadActiveEmailAndPassword() {
        // Email and password change only in the success callback; onError leaves them as they
        // were, which on a fresh process is null and reads as "" through the getters.
        new CacheStorage(appContext).loadActiveEmailAndPassword(new LoadCreditsCallback() {
            @Override
            public void onSuccess(String email, String password) {
                AppController.setEmail(email);
                AppController.setPassword(password);
            }
            @Override
            public void onError() {
            }
        });
    }

    public static void clearSearchSettings() {
        // clear() removes every key in the PREFS file, not only search settings: sound, vibrate,
        // user_view_notify and needToCheckVersion fall back to their true defaults, and any old
        // "email" and "passwd" keys go too. commit() writes synchronously.
        SharedPreferences.Editor editor = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public static void clearOldEmailPassword() {
        SharedPreferences prefs = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        // Two separate edits, each committed synchronously; removing a key that is absent does
        // nothing.
        prefs.edit().remove("email").commit();
        prefs.edit().remove("passwd").commit();
    }

    //настройки вибро, звука, просмотров
    public static Boolean sound() {
        // Every getter in this group returns true when its key has never been written. Every
        // setter uses apply(), which updates memory at once and writes to disk in the background.
        return mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getBoolean("sound", true);
    }

    public static void setSound(Boolean val) {
        SharedPreferences.Editor editor = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("sound", val);
        editor.apply();
    }

    public static Boolean vibrate() {
        return mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getBoolean("vibrate", true);
    }

    public static void setVibrate(Boolean val) {
        SharedPreferences.Editor editor = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("vibrate", val);
        editor.apply();
    }

    public static Boolean isUserViewNotify() {
        return mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getBoolean("user_view_notify", true);
    }

    public static void setUserViewNotify(Boolean val) {
        SharedPreferences.Editor editor = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("user_view_notify", val);
        editor.apply();
    }

    public static Boolean needToCheckVersion() {
        // Because of the true default, onCreate checks the version until false is stored.
        return mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getBoolean("needToCheckVersion", true);
    }

    public static void setNeedToCheckVersion(Boolean val) {
        SharedPreferences.Editor editor = mInstance.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("needToCheckVersion", val);
        editor.apply();
    }

    public static File getFilesDirDating() {
        // The app's private internal files directory; needs appContext from onCreate.
        return appContext.getFilesDir();
    }


    public RequestQueue getRequestQueue() {
        // Built on first use with the application context, so the queue is not tied to any
        // activity; later calls return the same queue.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        return mRequestQueue;

    }

    public ImageLoader getImageLoader() {
        // Called for its side effect: it makes sure mRequestQueue is non-null before the
        // ImageLoader below is built on the field directly.
        getRequestQueue(); //в mRequestQueue

        if (mImageLoader == null)
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());

        return this.mImageLoader;

    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The shared tag is what lets cancelPendingRequests reach this request; any tag the caller
        // set earlier is overwritten.
        req.setTag(TAG);
        getRequestQueue().add(req);

    }

    public void cancelPendingRequests() {
        // Without a queue there is nothing to cancel, and this check avoids creating a queue just
        // to cancel it.
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(TAG);

    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void getNewToken() {

        // Cleared first, so getToken() returns "" while the request is pending. Only a success
        // listener is attached, so if the task fails the token stays "".
        setToken("");

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String _token) {
                        setToken(_token);
                    }
                });
    }

    public static String getToken() {
        return AppController.token != null ? AppController.token : "";
    }

    public static void setToken(String _token) {
        MyLog.d("new token set");

        // A null token is ignored and the old value kept; the log line above runs either way.
        if (_token != null)
            AppController.token = _token;
    }

    //удалить текущий токен и запросить новый
    public static void clearToken() {

        // getToken() returns "deleted" until getNewToken() runs, and then "" until the new token
        // arrives. If deleteToken() fails, getNewToken() is never called and "deleted" stays.
        AppController.token = "deleted";

        // Tasks.await throws when called on the main thread, so the delete and the follow-up
        // request run on a thread of their own.
        new Thread(new Runnable() {
            public void run() {

                try {
                    // Awaited, so the new token is asked for only once the old one is gone.
                    Tasks.await(FirebaseMessaging.getInstance().deleteToken());

                    MyLog.d("old token cleared");

                    getNewToken();
                } catch (Exception e) {
                    Log.d(Constants.TAG, "failed deleteInstanceId() = " + e.toString());
                }
            }
        }).start();
    }

    public static String versionName() {
        // "n/a" is kept only when the package lookup throws NameNotFoundException.
        String versionName = "n/a";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;

    }

    public static Integer versionCode() {
        // Stays 0 if the lookup fails; onCreate compares the result with the server's latest
        // version.
        Integer versionCode = 0;
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    /**
     * Creates four channels, one high-importance channel with sound and one low-importance silent
     * channel for messages and again for profile views. Once a channel with a given ID exists,
     * creating it again updates only its name and description, so changing importance, sound,
     * lights or vibration here does not reach channels that already exist on a device.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel needs API 26, so on older versions no channels are created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Shared by the two channels with sound; the silent channels use IMPORTANCE_LOW
            // instead.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_MSGS_SOUND_ID, NOTIFICATION_CHANNEL_MSGS_SOUND_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            // Values alternate off and on in milliseconds, starting with a delay: wait 100,
            // vibrate 200, pause 300, vibrate 400, pause 500, vibrate 400, pause 300, vibrate 200,
            // pause 400.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_MSGS_NOSOUND_ID, NOTIFICATION_CHANNEL_MSGS_NOSOUND_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // A null sound and null attributes leave the channel without sound.
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // After the pattern, which would turn vibration on again.
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_VIEWS_SOUND_ID, NOTIFICATION_CHANNEL_VIEWS_SOUND_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_VIEWS_NOSOUND_ID, NOTIFICATION_CHANNEL_VIEWS_NOSOUND_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Same order as in the silent messages channel: vibration is turned off only after the
            // pattern has been set.
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
