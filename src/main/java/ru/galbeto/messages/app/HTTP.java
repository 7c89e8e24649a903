/*
 * Each public method names an action, pairs its arguments with field names and passes them to a
 * call overload, or builds the request itself where the reply needs its own handling; params
 * flattens the pairs into a string map, reply and failure turn the envelope or a Volley error into
 * callback calls, and send queues the request on AppController. Everything is asynchronous, so
 * methods return before any callback runs. The only instance state is the context and the
 * AuthCallback; auth reads the callback when its reply arrives, so setCallback must be called
 * before then or the reply is dropped.
 */
package ru.galbeto.messages.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galbeto.messages.BuildConfig;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.network.AuthorizedJsonObjectRequest;

/**
 * Client of the app's server. Every call is a form POST of action=<method name> and its fields to
 * ANDROID_MAIN_POINT (getPolicy: a GET of POLICY_URL); the reply is the envelope
 * {"code": int (0 = ok), "message": String, "object": ..., "extra": ...}. Callbacks get the whole
 * envelope on code 0 and the message otherwise, on the main thread (Volley delivers there).
 */
public class HTTP {

    /**
     * Name of the system property that points the app at another server: its scheme, host and
     * port replace those of every BuildConfig address (see url()).
     */
    public static final String SERVER_PROPERTY = "messages.server";

    /**
     * Callers pass this as the first retryNum: with SEND_MESSAGE_RETRIES at 3 a message gets at
     * most four attempts, retryNum 0 to 3, each retry 2 s after the last failure.
     */
    public static final int SEND_MESSAGE_RETRY_START_NUM = 0;
    private static final int SEND_MESSAGE_RETRIES = 3;
    private static final int SEND_MESSAGE_RETRY_DELAY_MS = 2000;
    // HttpSendMessageResponse reads this code as a message refused for good
    private static final int CODE_SEND_FAILED = -2;

    public static final String YOU_ARE_BLACKLISTED = "YOU_ARE_BLACKLISTED";
    public static final String YOU_HAVE_BLACKLISTED = "YOU_HAVE_BLACKLISTED";

    private Context context;
    private AuthCallback authCallback;

    public static String url(String address) {
        // Read on every call, so changing the property redirects the next request; unset or empty
        // leaves the address as it is.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            return address;
        }
        int path = address.indexOf('/', address.indexOf("://") + 3);
        // Trailing slashes are stripped so the joined path keeps a single slash: other:8080// plus
        // /p gives other:8080/p.
        return server.replaceAll("/+$", "") + (path < 0 ? "" : address.substring(path));
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(AuthCallback callback) {
        this.authCallback = callback;
    }

    public void auth(String email, String password, String pushToken) {
        // auth passes its own email, so the request adds no stored credentials and never turns a
        // 401 or 403 reply into a global stop.
        Map<String, String> params = params("auth", "email", email, "passwd", password, "token", pushToken);
        send(new AuthorizedJsonObjectRequest(Request.Method.POST, url(BuildConfig.ANDROID_MAIN_POINT), params,
                response -> {
                    // Replies arriving while no callback is set are dropped.
                    if (authCallback == null) return;
                    // A non-success reply goes to onError as the whole envelope, so the caller can
                    // read both its code and its message.
                    if (response.optInt("code", 0) == Constants.HTTP_CODE_SUCCESS) authCallback.onSuccess(response);
                    else authCallback.onError(response);
                },
                error -> {
                    // Every Volley failure, timeouts and server errors too, goes to
                    // onConnectionError with describe's text.
                    if (authCallback != null) authCallback.onConnectionError(describe(error));
                }));
    }

    public void logout(ResultReceiver resultReceiver) {
        call(resultReceiver, "logout", "token", AppController.getToken());
    }

    public void ping() {
        // The cast picks the CallbackJSON overload, which a bare null could not choose between the
        // two; with null, reply and failure return without doing anything.
        call((CallbackJSON) null, "ping");
    }

    public void getLatestVersion(LoadCallback callback) {
        call(callback, "getLatestVersion");
    }

    public void getForecast(LoadCallback callback) {
        call(callback, "getForecast");
    }

    public void getUserInfo(Context context, CallbackJSON callback) {
        call(callback, "getUserInfo");
    }

    public void getFolders(CallbackJSON callback) {
        call(callback, "getFolders");
    }

    public void getContacts(Integer folderId, Integer offset, Context context, CallbackJSON callback) {
        // A null folderId or offset is sent as an empty string, not 0.
        call(callback, "getContacts", "folder_id", folderId, "offset", offset);
    }

    public void moveContacts(Integer folderId, ArrayList<Integer> contactIds, ResultReceiver resultReceiver) {
        // Ids are joined with commas, so [3, 7] is sent as 3,7 and an empty list as an empty
        // string.
        call(resultReceiver, "moveContacts", "folder_id", folderId, "contact_ids", TextUtils.join(",", contactIds));
    }

    public void moveContactById(Integer folderId, Integer contactId, LoadCallback callback) {
        call(callback, "moveContactById", "folder_id", folderId, "contact_id", contactId);
    }

    public void clearTrash(CallbackJSON callback) {
        call(callback, "clearTrash");
    }

    public void getContactInfo(Integer contactOid, Context context, CallbackJSON callback) {
        call(callback, "getContactInfo", "oid", contactOid);
    }

    public void getMessages(Integer contactId, Long lastMsgId, Context context, CallbackJSON callback) {
        call(callback, "getMessages", "contact_id", contactId, "last_msg_id", lastMsgId);
    }

    public void getNewMessages(Integer contactId, Long biggestMsgId, Context context, CallbackJSON callback) {
        call(callback, "getNewMessages", "contact_id", contactId, "biggest_msg_id", biggestMsgId);
    }

    public void getHistoryMessages(Integer contactId, Long smallestMsgId, Context context, CallbackJSON callback) {
        call(callback, "getHistoryMessages", "contact_id", contactId, "smallest_msg_id", smallestMsgId);
    }

    /**
     * A network failure is retried SEND_MESSAGE_RETRIES times; the server's code -2 (refused for
     * good) goes to onSuccess like a delivery, since HttpSendMessageResponse reads it there.
     */
    public void sendMessageWithRetry(final int retryNum, final String body, final Integer recipientOid,
                                     final Long replyMsgId, final String uniqueId, final CallbackJSON callback) {
        // recipientOid goes out as oid, the body as msg, and a null replyMsgId as an empty string.
        Map<String, String> params = params("sendMessage", "oid", recipientOid, "msg", body,
                "reply_msg_id", replyMsgId, "unique_id", uniqueId);
        send(new AuthorizedJsonObjectRequest(Request.Method.POST, url(BuildConfig.ANDROID_MAIN_POINT), params,
                response -> {
                    int code = response.optInt("code", 0);
                    if (code == Constants.HTTP_CODE_SUCCESS || code == CODE_SEND_FAILED) callback.onSuccess(response);
                    else callback.onError(response.optString("message"));
                },
                error -> {
                    // Only network failures reach here; each retry is a new request carrying the
                    // same uniqueId, posted on the main looper 2 s later.
                    if (retryNum < SEND_MESSAGE_RETRIES) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> sendMessageWithRetry(retryNum + 1,
                                body, recipientOid, replyMsgId, uniqueId, callback), SEND_MESSAGE_RETRY_DELAY_MS);
                    } else {
                        // After the last attempt even a LoadCallback gets onError, never
                        // onConnectionError.
                        callback.onError(describe(error));
                    }
                }));
    }

    public void sendTyping(Integer contactOid) {
        call((CallbackJSON) null, "sendTyping", "oid", contactOid);
    }

    public void getAnketa(Integer contactOid, LoadCallback callback) {
        call(callback, "getAnketa", "oid", contactOid);
    }

    public void getPhotos(Integer contactOid, String hiddenPassword, CallbackJSON callback) {
        call(callback, "getPhotos", "oid", contactOid, "password", hiddenPassword);
    }

    /**
     * This overload sends the action getOwnPhotos, with no oid or password.
     */
    public void getPhotos(LoadCallback callback) {
        call(callback, "getOwnPhotos");
    }

    public void addFavourite(Integer contactOid, ResultReceiver resultReceiver) {
        call(resultReceiver, "addFavourite", "oid", contactOid);
    }

    public void complain(Integer contactOid, String reason, LoadCallback callback) {
        call(callback, "complain", "oid", contactOid, "reason", reason);
    }

    public void getSearchResults(Integer offset, Integer startTime, LoadCallback callback) {
        call(callback, "getSearchResults", "offset", offset, "start_time", startTime);
    }

    public void getSearchSettings(LoadCallback callback) {
        call(callback, "getSearchSettings");
    }

    public void saveSearchSettings(String iAm, String lookFor, Integer ageFrom, Integer ageTo, String cityKey,
                                   Boolean withPhoto, Boolean hideHiddenOnlyPhotos, Boolean allOnly,
                                   Boolean onlineOnly, Boolean activeOnly, LoadCallback callback) {
        // Booleans go out as true or false through toString, and null fields of any type as empty
        // strings.
        call(callback, "saveSearchSettings", "i_am", iAm, "look_for", lookFor, "age_from", ageFrom,
                "age_to", ageTo, "city_key", cityKey, "with_photos", withPhoto,
                "hide_hidden_only_photos", hideHiddenOnlyPhotos, "all_only", allOnly,
                "online_only", onlineOnly, "active_only", activeOnly);
    }

    public void getCities(String whereKey, CallbackJSON callback) {
        call(callback, "getCities", "where", whereKey);
    }

    public void getMetro(String cityKey, CallbackJSON callback) {
        call(callback, "getMetro", "city_key", cityKey);
    }

    public void getCountries(CallbackJSON callback) {
        call(callback, "getCountries");
    }

    public void getViews(Integer offset, Integer period, LoadCallback callback) {
        call(callback, "getViews", "offset", offset, "period", period);
    }

    public void getGallery(LoadCallback callback) {
        call(callback, "getGallery");
    }

    public void getGalleryWithGMT(LoadCallback callback) {
        call(callback, "getGalleryWithGMT");
    }

    public void getAddToGalleryInfo(LoadCallback callback) {
        call(callback, "getAddToGalleryInfo");
    }

    public void addToGallery(Integer months, LoadCallback callback) {
        call(callback, "addToGallery", "months", months);
    }

    public void getAddToGalleryEditInfo(LoadCallback callback) {
        call(callback, "getAddToGalleryEditInfo");
    }

    public void gallerySave(Integer imageNum, String slogan, LoadCallback callback) {
        call(callback, "gallerySave", "image_num", imageNum, "slogan", slogan);
    }

    public void getVipInfo(LoadCallback callback) {
        call(callback, "getVipInfo");
    }

    public void vip(String payMethod, LoadCallback callback) {
        call(callback, "vip", "pay_method", payMethod);
    }

    public void getMakeTopInfo(LoadCallback callback) {
        call(callback, "getMakeTopInfo");
    }

    public void makeTop(String payMethod, LoadCallback callback) {
        call(callback, "makeTop", "pay_method", payMethod);
    }

    public void getUserBalance(LoadCallback callback) {
        call(callback, "getUserBalance");
    }

    public void getGoogleCoins(LoadCallback callback) {
        call(callback, "getGoogleCoins");
    }

    public void processGooglePayment(String purchaseToken, List<String> skus, String originalJson, LoadCallback callback) {
        // A null list is sent as an empty string, like any null field.
        call(callback, "processGooglePayment", "purchase_token", purchaseToken,
                "skus", skus == null ? null : TextUtils.join(",", skus), "original_json", originalJson);
    }

    public void saveHiddenPhotoPassword(String password, LoadCallback callback) {
        call(callback, "saveHiddenPhotoPassword", "password", password);
    }

    public void deleteUserPhoto(Long photoOid, LoadCallback callback) {
        call(callback, "deleteUserPhoto", "photo_oid", photoOid);
    }

    /**
     * Unlike the other calls, onSuccess gets the photo itself (the envelope's object).
     */
    public void getUserPhoto(Long photoOid, final LoadCallback callback) {
        send(new AuthorizedJsonObjectRequest(Request.Method.POST, url(BuildConfig.ANDROID_MAIN_POINT),
                params("getUserPhoto", "photo_oid", photoOid),
                response -> {
                    JSONObject photo = response.optJSONObject("object");
                    // A success code with no object inside still counts as an error; the message
                    // then falls back to an empty string when the envelope has none.
                    if (response.optInt("code", 0) == Constants.HTTP_CODE_SUCCESS && photo != null) callback.onSuccess(photo);
                    else callback.onError(response.optString("message"));
                }, failure(callback)));
    }

    public void saveUserPhoto(JSONObject photo, LoadCallback callback) {
        // The JSONObject travels as its toString text in a single field.
        call(callback, "saveUserPhoto", "photo", photo);
    }

    public void uploadUserPhoto(String localFilePath, String title, Boolean hidden, LoadCallback callback) {
        AuthorizedJsonObjectRequest request = new AuthorizedJsonObjectRequest(Request.Method.POST,
                url(BuildConfig.ANDROID_MAIN_POINT), params("uploadUserPhoto", "title", title, "hidden", hidden),
                reply(callback), failure(callback));
        // Attaching the file switches the request to a multipart body; it has to happen before
        // send.
        request.setFile("photo", new File(localFilePath));
        send(request);
    }

    public void registerWithGoogle(String name, String googleEmail, String googleIdToken, String gender,
                                   String dateOfBirth, String cityKey, String metroKey, LoadCallback callback) {
        // No field is named email here, so the request adds the stored email and passwd, and a 401
        // or 403 reply becomes a global stop.
        call(callback, "registerWithGoogle", "name", name, "google_email", googleEmail,
                "google_id_token", googleIdToken, "gender", gender, "dateofbirth", dateOfBirth,
                "city_key", cityKey, "metro_key", metroKey);
    }

    /**
     * emailChecked: the user insists on the email the server warned about (email_suggestion).
     */
    public void registerWithEmail(String name, String email, String password, String gender, String dateOfBirth,
                                  String cityKey, String metroKey, Boolean emailChecked, LoadCallback callback) {
        // The email field keeps the stored credentials out of this request.
        call(callback, "registerWithEmail", "name", name, "email", email, "password", password,
                "gender", gender, "dateofbirth", dateOfBirth, "city_key", cityKey, "metro_key", metroKey,
                "email_checked", emailChecked);
    }

    public void isEmailConfirmed(LoadCallback callback) {
        call(callback, "isEmailConfirmed");
    }

    public void viewNotificationDismissed(Integer userOid) {
        call((CallbackJSON) null, "viewNotificationDismissed", "oid", userOid);
    }

    public void getPolicy(LoadCallback callback) {
        // The reply must be a JSON object with the usual envelope, since reply() checks its code.
        send(new AuthorizedJsonObjectRequest(Request.Method.GET, url(BuildConfig.POLICY_URL),
                new HashMap<String, String>(), reply(callback), failure(callback)));
    }

    private void call(CallbackJSON callback, String action, Object... fields) {
        send(new AuthorizedJsonObjectRequest(Request.Method.POST, url(BuildConfig.ANDROID_MAIN_POINT),
                params(action, fields), reply(callback), failure(callback)));
    }

    /**
     * The receiver gets Constants.SUCCESS or 0 (failure) and no data, after call() returns.
     */
    private void call(final ResultReceiver resultReceiver, String action, Object... fields) {
        // A non-success code and a failed request both send 0, so the receiver can't tell them
        // apart.
        send(new AuthorizedJsonObjectRequest(Request.Method.POST, url(BuildConfig.ANDROID_MAIN_POINT),
                params(action, fields),
                response -> resultReceiver.send(response.optInt("code", 0) == Constants.HTTP_CODE_SUCCESS ? Constants.SUCCESS : 0, null),
                error -> resultReceiver.send(0, null)));
    }

    /**
     * Example: params("getContacts", "folder_id", 5, "offset", null) gives action=getContacts,
     * folder_id=5 and an empty offset; a trailing name without a value is dropped, and a repeated
     * name, action included, keeps its last value.
     */
    private static Map<String, String> params(String action, Object... fields) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // Names must be Strings or the cast throws ClassCastException.
            params.put((String) fields[i], fields[i + 1] == null ? "" : fields[i + 1].toString());
        }
        return params;
    }

    private static Response.Listener<JSONObject> reply(final CallbackJSON callback) {
        return response -> {
            if (callback == null) return;
            // A missing code reads as 0; on failure onError gets the message, or an empty string
            // when the envelope has none.
            if (response.optInt("code", 0) == Constants.HTTP_CODE_SUCCESS) callback.onSuccess(response);
            else callback.onError(response.optString("message"));
        };
    }

    private static Response.ErrorListener failure(final CallbackJSON callback) {
        return error -> {
            if (callback == null) return;
            // Only NoConnectionError counts as a connection problem here; a timeout reaches even a
            // LoadCallback through onError.
            if (callback instanceof LoadCallback && error instanceof NoConnectionError) {
                ((LoadCallback) callback).onConnectionError(describe(error));
            } else {
                callback.onError(describe(error));
            }
        };
    }

    /**
     * Checked in order; a ServerError with no networkResponse falls through to the error's
     * message, or to its toString when the message is null.
     */
    private static String describe(VolleyError error) {
        if (error instanceof NoConnectionError) return "Нет соединения с сервером";
        if (error instanceof TimeoutError) return "Сервер не отвечает";
        if (error instanceof ServerError && error.networkResponse != null) return "Ошибка сервера " + error.networkResponse.statusCode;
        if (error instanceof ParseError) return "Непонятный ответ сервера";
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private static void send(Request<?> request) {
        // Every request in this class goes through here to AppController's request queue.
        AppController.getInstance().addToRequestQueue(request);
    }
}
