package ru.galbeto.messages.broadcasts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.galbeto.messages.app.HTTP;

/**
 * Target of a notification's dismiss button: cancels the notification by tag and id and, when
 * asked (view notifications), tells the server it was dismissed.
 */
public class DismissButtonReceiver extends BroadcastReceiver {

    public static final String KEY_NOTIFICATION_ID = "notificationId";
    public static final String KEY_NOTIFICATION_TAG = "notificationTag";
    public static final String KEY_NOTIFY_SERVER = "notifyServer";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(intent.getStringExtra(KEY_NOTIFICATION_TAG), id);

        if (intent.getBooleanExtra(KEY_NOTIFY_SERVER, false)) {
            new HTTP().viewNotificationDismissed(id);
        }
    }
}
