/*
 * Static helpers for locking or unlocking a navigation drawer, turning a JSON value into display
 * text, and decoding HTML entities.
 */
package ru.galbeto.messages.ui;

import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UiHelper {

    public static void drawerLock(DrawerLayout drawer) {
        // Locked closed: the drawer cannot be opened by swiping until drawerUnlock is called.
        Log.d("unseen", "drawerLock()");
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public static void drawerUnlock(DrawerLayout drawer) {
        Log.d("unseen", "drawerUnlock()");
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    /**
     * A one-element array gives that element. Any other array, including an empty one, gives its
     * elements joined by newlines, so an empty array gives "". A string comes back as itself, any
     * other type gives null, and a JSONException is swallowed, leaving "".
     */
    public static String flatJSONArray(Object value) {
        String str = "";

        try {
            if (value instanceof JSONArray) {
                if (((JSONArray) value).length() == 1) {
                    str = ((JSONArray) value).getString(0);
                } else {
                    str = ((JSONArray) value).join("\n");
                }
            } else if (value instanceof String) {
                str = value.toString();
            } else {
                str = null;
            }

        } catch (JSONException exc) {
        }

        return str;
    }

    public static String unescapeHtml4(String str) {
        // str must not be null. Any <br…> tag becomes a newline before entities are decoded, so
        // "a<br/>&amp;b" gives "a\n&b".
        return StringEscapeUtils.unescapeHtml4(str.replaceAll("<br.*?>", "\n"));
    }

}
