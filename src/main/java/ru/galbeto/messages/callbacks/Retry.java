/*
 * Declares onRetry, a single method with no arguments or result.
 */
package ru.galbeto.messages.callbacks;

public interface Retry {
    void onRetry();
}
