/*
 * Built by HTTP for each of its calls: the constructor fixes the fields, then Volley reads the
 * headers, content type and body when sending, parses the reply on its network thread and calls
 * deliverResponse on the main thread. setFile must come before queuing, since getBody reads the
 * file then.
 */
package ru.galbeto.messages.network;

import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.galbeto.messages.BuildConfig;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Constants;

/**
 * POST of form fields (multipart when a file is attached) to the server, carrying the stored
 * credentials (email, passwd) and the app version unless the fields already hold an email. The
 * reply is the server's JSON envelope; its global-stop codes are broadcast as
 * Constants.INTENT_GLOBAL_STOP before the listener runs (auth failures only for stored
 * credentials).
 */
public class AuthorizedJsonObjectRequest extends Request<JSONObject> {

    /**
     * Values of the envelope's code field, not HTTP statuses; deliverResponse compares against
     * them.
     */
    public static final int CODE_AUTH_FAILED = 401;
    public static final int CODE_EMAIL_NOT_CONFIRMED = 403;
    public static final int CODE_UNSUPPORTED_VERSION = 426;
    public static final int CODE_SERVER_OVERLOADED = 503;

    /**
     * Created once per process when the class loads and shared by every multipart body.
     */
    private static final String BOUNDARY = "----part" + UUID.randomUUID().toString();

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private final boolean storedCredentials;
    private String fileField;
    private File file;

    public AuthorizedJsonObjectRequest(int method, String url, Map<String, String> params,
                                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // A copy, so adding credentials never touches the caller's map.
        this.params = new HashMap<>(params);
        this.listener = listener;
        // Judged on the caller's fields: registerWithEmail sends email, so it gets false and no
        // stored passwd; getFolders sends none and gets the stored pair.
        storedCredentials = !params.containsKey("email");
        if (storedCredentials) {
            this.params.put("email", AppController.getEmail());
            this.params.put("passwd", AppController.getPassword());
        }
        // Added last, so it overwrites any version field a caller passed.
        this.params.put("version", String.valueOf(AppController.versionCode()));
        setShouldCache(false);
        // 20 s timeout and no retries: Volley never resends by itself, so a send repeats only
        // where code queues a new request, as sendMessageWithRetry does.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
    }

    public void setFile(String field, File file) {
        this.fileField = field;
        this.file = file;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // Skipped when BASIC_AUTH is empty; NO_WRAP keeps the encoded value on one header line.
        if (BuildConfig.BASIC_AUTH.length() > 0) {
            headers.put("Authorization", "Basic " + Base64.encodeToString(BuildConfig.BASIC_AUTH.getBytes(), Base64.NO_WRAP));
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return file == null ? super.getBodyContentType() : "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (file == null) {
            return super.getBody();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Every field, credentials and version included, becomes its own part before the file
            // part.
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
            // The file part is labelled image/jpeg whatever the file holds.
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a read failure reaches the error
            // listener as one.
            throw new AuthFailureError("file not read: " + e.getMessage());
        }
        return body.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A body that isn't a JSON object becomes ParseError, which HTTP.describe reports with
            // its own text.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A missing code reads as 0, which matches none of the stop codes.
        int code = response.optInt("code", 0);
        // 503 and 426 always broadcast; 401 and 403 only when stored credentials were sent, so a
        // wrong password at auth reaches only the auth callback.
        if (code == CODE_SERVER_OVERLOADED || code == CODE_UNSUPPORTED_VERSION
                || (storedCredentials && (code == CODE_AUTH_FAILED || code == CODE_EMAIL_NOT_CONFIRMED))) {
            Intent intent = new Intent(Constants.INTENT_GLOBAL_STOP);
            intent.putExtra(Constants.CODE, code);
            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);
        }
        // The listener runs even after a broadcast, so the caller's callback also sees the stop
        // code.
        listener.onResponse(response);
    }
}
