/*
 * Parses a send-message reply: the top-level "code" and a nested "object" carrying "timestamp" and
 * "msgid", from which the constructor derives a send state. valid() reports whether parsing got
 * through. Callers should check it before trusting getState, getMsgId or getTimestamp, which stay
 * null when a key is absent or the input is null.
 */
package ru.galbeto.messages.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSendMessageResponse {
    /**
     * Send-state values. The constructor only ever assigns DONE or PERMANENT_FAILURE; otherwise
     * state is left null.
     */
    public static final int SEND_STATE_STARTED = 0;
    public static final int SEND_STATE_DONE = 1;
    public static final int SEND_STATE_STARTED_BUT_FAILED = -1;
    public static final int SEND_STATE_PERMANENT_FAILURE = -2;
    public static final Integer MSGID_NOT_SET = 0;
    private String KEY_TIMESTAMP = "timestamp";
    private String KEY_MSGID = "msgid";
    private String KEY_RESPONSE_CODE = "code";
    private String KEY_RESPONSE_OBJECT = "object";
    private Long timestamp;
    private Long msgId;
    private Integer responseCode;
    private Integer state;
    private Boolean valid = false;

    /**
     * A null input returns at once, leaving valid false and every field null.
     */
    public HttpSendMessageResponse(JSONObject result) {
        if (result == null) return;

        Log.d("unseen", result.toString());

        JSONObject responseObject = null;
        try {
            // getJSONObject throws when "object" is missing or is not an object, so the catch
            // skips the rest and valid stays false.
            responseObject = result.getJSONObject(KEY_RESPONSE_OBJECT);
            if (result.has(KEY_RESPONSE_CODE)) {
                responseCode = result.getInt(KEY_RESPONSE_CODE);
            }

            if (responseObject.has(KEY_TIMESTAMP)) {
                timestamp = responseObject.getLong(KEY_TIMESTAMP);
            }

            if (responseObject.has(KEY_MSGID)) {
                /**
                 * Если > 0, значит доставлено, иначе, нет
                 */
                msgId = responseObject.getLong(KEY_MSGID);

                /**
                 * Отправлено успешно
                 */
                if (msgId > MSGID_NOT_SET) {
                    // Example: msgid 17 gives SEND_STATE_DONE, while msgid 0 or a negative value
                    // leaves state null.
                    state = SEND_STATE_DONE;
                }
            }

            /**
             * Имеется код, по этому будет ошибка!
             */
            if (responseCode != null && responseCode.equals(-2)) {
                /**
                 * Ошибка не исправляется! Значит повторно не надо пробовать отправить!
                 */
                state = SEND_STATE_PERMANENT_FAILURE;
            }

            // Reached only when no JSONException was thrown. Code -2 overrides an earlier DONE, so
            // a reply with msgid 17 and code -2 ends as SEND_STATE_PERMANENT_FAILURE.
            valid = true;

        } catch (JSONException e) {
            Log.e("unseen", e.toString());

        }
    }

    public Boolean valid() {
        return valid;
    }

    public Integer getState() {
        return state;
    }

    public Long getMsgId() {
        return msgId;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
