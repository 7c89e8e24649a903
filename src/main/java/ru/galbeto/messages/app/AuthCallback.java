package ru.galbeto.messages.app;

import org.json.JSONObject;

/**
 * Reply of HTTP.auth; onError gets the server's whole reply.
 */
public interface AuthCallback {
    void onSuccess(JSONObject response);

    void onError(JSONObject response);

    void onConnectionError(String message);
}
