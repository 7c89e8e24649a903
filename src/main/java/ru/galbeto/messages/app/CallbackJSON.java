package ru.galbeto.messages.app;

import org.json.JSONObject;

/**
 * Reply of a server call. onError also fires when the network fails.
 */
public interface CallbackJSON {
    void onSuccess(JSONObject result);

    void onError(String error);
}
