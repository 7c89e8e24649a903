/*
 * Receives one Integer result through onSuccess; declares no error method.
 */
package ru.galbeto.messages.callbacks;

public interface IntegerCallback {
    void onSuccess(Integer value);
}
