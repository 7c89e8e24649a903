/*
 * Logs under the app's tag; String.valueOf makes a null message log as "null".
 */
package ru.galbeto.messages.util;

import android.util.Log;

import ru.galbeto.messages.app.Constants;

public class MyLog {

    public static void d(String message) {
        Log.d(Constants.TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(Constants.TAG, String.valueOf(message));
    }
}
