package ru.galbeto.messages.callbacks;

import ru.galbeto.messages.app.CallbackJSON;

/**
 * A CallbackJSON that tells a missing connection apart from the server's errors.
 */
public interface LoadCallback extends CallbackJSON {
    void onConnectionError(String message);
}
