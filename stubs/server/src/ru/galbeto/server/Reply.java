package ru.galbeto.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope every main-point action answers with: {"code", "message", "object", "extra"}.
 */
public class Reply {

    public static final int OK = 0;
    public static final int ERROR = -1;
    // global stops, as the app's AuthorizedJsonObjectRequest.CODE_* read them
    public static final int AUTH_FAILED = 401;
    public static final int EMAIL_NOT_CONFIRMED = 403;
    public static final int UNSUPPORTED_VERSION = 426;
    public static final int SERVER_OVERLOADED = 503;

    final int code;
    private String message;
    final Object object;
    private Object extra;

    private Reply(int code, String message, Object object) {
        this.code = code;
        this.message = message;
        this.object = object;
    }

    public static Reply ok(Object object) {
        return new Reply(OK, "", object);
    }

    /** A refusal the app shows to the user as it is. */
    public static Reply error(String message) {
        return new Reply(ERROR, message, new JSONObject());
    }

    public static Reply code(int code, String message) {
        return new Reply(code, message, new JSONObject());
    }

    /** Top-level "message" of a successful reply (some calls carry data there). */
    public Reply message(String message) {
        this.message = message;
        return this;
    }

    public Reply extra(Object extra) {
        this.extra = extra;
        return this;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        json.put("object", object == null ? new JSONObject() : object);
        if (extra != null) json.put("extra", extra);
        return json;
    }
}
