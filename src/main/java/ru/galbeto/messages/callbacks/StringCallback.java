/*
 * Receives one String result through onSuccess; declares no error method.
 */
package ru.galbeto.messages.callbacks;

public interface StringCallback {
    void onSuccess(String value);
}
