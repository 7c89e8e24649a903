/*
 * Reports an email and password pair, or a bare error.
 */
package ru.galbeto.messages.interfaces;

public interface LoadCreditsCallback {
    void onSuccess(String email, String password);

    void onError();
}
