/*
 * On a connectivity broadcast, sends a local "internet_connected" intent when the active network
 * is mobile or Wi-Fi, and sends nothing otherwise.
 */
package ru.galbeto.messages.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Each pass fetches the active network again and compares its type with one entry; break
        // ensures at most one broadcast.
        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int networkType : networkTypes) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == networkType) {
                    Intent localIntent = new Intent("internet_connected");
                    LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(localIntent);
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

}
