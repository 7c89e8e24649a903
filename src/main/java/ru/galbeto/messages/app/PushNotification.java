/*
 * Receives Firebase Cloud Messaging data messages and acts on their "type" field. Depending on the
 * type, it shows a system notification, plays a sound, pings the server, updates cached read
 * status or sends local refresh broadcasts. Message and profile-view payloads build a
 * NotificationCompat notification whose channel, vibration and pre-Oreo sound follow AppController
 * settings. A Runnable is then posted to the main looper, where Glide loads the other person's
 * picture as a round bitmap, and the notification is posted only from Glide's callbacks. Each
 * notification is keyed by a tag plus the other person's oid, so a newer one from the same person
 * replaces the older one. Message notifications also fetch user info over HTTP to set the launcher
 * badge to the unread count.
 */
package ru.galbeto.messages.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.R;
import ru.galbeto.messages.broadcasts.DismissButtonReceiver;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.util.CacheStorage;

/**
 * FirebaseMessagingService delivers onMessageReceived on a worker thread rather than the main
 * thread, which is why the Glide loads below are handed to the main looper.
 */
public class PushNotification extends FirebaseMessagingService {

    /**
     * The new token is only logged; nothing in this class stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String s) {
        Log.e("NEW_TOKEN", "new token received");
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The raw Map holds the data payload, whose keys and values FCM delivers as strings, so
        // each toString() below returns the value unchanged.
        Map m = remoteMessage.getData();
        Log.d("unseen", "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d("unseen", "FCM Data Message: " + remoteMessage.getData().toString());

        String type;
        // A payload without "type" is logged and dropped, and an unrecognised type falls into the
        // empty default, so both are silently ignored.
        if (m.get("type") == null) {
            Log.e("unseen", "Message type isn't set");
            return;
        } else {
            type = m.get("type").toString();
        }

        switch (type) {
            // For a chat message the notification is handled first, then folder and user-row
            // refreshes are broadcast; the refreshes run even when showMessageNotification
            // returned early or failed.
            case "message":
                showMessageNotification(m);
                syncFolders();
                syncUserRow();
                break;
            // A profile-view event only refreshes the user row after the notification step, and it
            // does not touch folders.
            case "user_views":
                showUserViewNotification(m);
                syncUserRow();
                break;
            case "sound":
                playSound();
                break;
            case "ping":
                ping();
                break;
            case "sync_messages_read_status":
                syncMessagesReadStatus(m);
                break;
            case "sync_user_row":
                syncUserRow();
                break;
            default:
        }
    }

    /**
     * Builds and posts the notification for one incoming chat message, broadcasts a contact
     * update, and refreshes the launcher badge from the server's unread count.
     */
    private void showMessageNotification(Map m) {
        final Context mContext = getApplicationContext();
        Resources res = mContext.getResources();
        final int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        try {
            // The whole body sits inside one try, so a missing key (NullPointerException from
            // toString) or a non-numeric id (NumberFormatException) jumps to the final catch, and
            // no notification, broadcast or badge update happens.
            final Integer senderOid = Integer.parseInt(m.get("sender_oid").toString());
            final Integer senderId = Integer.parseInt(m.get("sender_id").toString());
            // When the chat with this sender is already open, the method returns before anything
            // is broadcast or shown. A null currentOpenChatOid never equals a parsed id, so the
            // notification goes ahead in that case.
            if (senderOid.equals(AppController.currentOpenChatOid)){
                Log.d("unseen","no need to show we are in conversation with this oid");
                return;
            }

            //send broadcast
            Intent updateContactsIntent=new Intent("update_contacts");
            // This local broadcast is sent before any notification work, so listeners hear about
            // the contact even if a later step throws.
            updateContactsIntent.putExtra("contactOid",senderOid);
            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(updateContactsIntent);

            final String senderPic = m.get("sender_pic").toString();
            final String senderName = m.get("sender_name").toString();
            final String senderMsg;
            // "msg" is optional; without it the notification shows the sender name over empty
            // text.
            if (m.containsKey("msg")) {
                senderMsg = m.get("msg").toString();
            } else {
                senderMsg = "";
            }

            Intent openIntent = new Intent(mContext, MainActivity.class);
            // Putting the current milliseconds in the action makes every Intent distinct under
            // filterEquals. PendingIntent.get* therefore creates a fresh entry instead of reusing
            // one with older extras. For example, two messages from oid 42 a second apart get
            // different actions.
            openIntent.setAction("open_"+ Long.toString(System.currentTimeMillis()));
            openIntent.putExtra("contactOid",senderOid);
            openIntent.putExtra("contactId",senderId);
            openIntent.putExtra("source","NOTIFICATION");

            Intent dismissIntent = new Intent(mContext, DismissButtonReceiver.class);
            dismissIntent.setAction("dismiss_"+ Long.toString(System.currentTimeMillis()));
            // The same id and tag are passed to NM.notify below, so the dismiss receiver can
            // cancel exactly this notification.
            dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFICATION_ID, senderOid);//used to dismiss notification by id
            dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFICATION_TAG, "NOTIFICATION");//used to dismiss notification by tag

            final PendingIntent dismissPendingIntent;
            final PendingIntent openPendingIntent;
            // On API 23 and later the PendingIntents are immutable; earlier versions use
            // FLAG_UPDATE_CURRENT. The open intent uses senderOid as its request code, the dismiss
            // intent uses 0, and the timestamped actions keep both distinct either way.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
                openPendingIntent = PendingIntent.getActivity(mContext, senderOid, openIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                openPendingIntent = PendingIntent.getActivity(mContext, senderOid, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            final NotificationManager NM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            final String channelId;
            // There are separate sound and no-sound channels because from Android O the sound
            // belongs to the channel. Below O the channel id is ignored and the sound is set
            // further down instead.
            if (AppController.sound()) {
                channelId = AppController.NOTIFICATION_CHANNEL_MSGS_SOUND_ID;
            } else {
                channelId = AppController.NOTIFICATION_CHANNEL_MSGS_NOSOUND_ID;
            }
            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, channelId)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(R.drawable.ic_message_reply_white_24dp)
                            .setContentTitle(senderName)
                            .setContentText(senderMsg);
            // Public visibility lets the full sender name and text show on the lock screen.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            mBuilder.addAction(R.drawable.ic_close_grey600_24dp, "Закрыть", dismissPendingIntent);
            mBuilder.addAction(R.drawable.ic_check_grey600_24dp, "Открыть", openPendingIntent);

            if (AppController.vibrate()) {
                // Wait 500, then vibrate 500: a single entry would be the wait alone.
                mBuilder.setVibrate(new long[] { 500, 500 });
            } else {
                // A single entry is only the initial 0 ms wait, so the pattern contains no
                // vibration period.
                mBuilder.setVibrate(new long[] { 0});
            }

            // Before Android O, sound is set per notification, and only when the user setting
            // allows it; from O it comes from the channel chosen above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (AppController.sound()) {
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(defaultSoundUri);
                }
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // The inbox big view gets a single line: the same message text, under the sender's
            // name.
            String[] events = {senderMsg};

            // Sets a title for the Inbox style big view
            inboxStyle.setBigContentTitle(senderName);

            // Moves events into the big view
            for (int i=0; i < events.length; i++) {
                inboxStyle.addLine(events[i]);
            }
            mBuilder.setStyle(inboxStyle);

            // Glide is started on the main looper, and the notification is posted from
            // onResourceReady, or without the picture from onLoadFailed. Until then nothing is shown.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable loadPicture = new Runnable() {
                @Override
                public void run() {
                    Log.d("unseen", "FCM glide download started");
                    // SimpleTarget asks Glide for an 80x80 bitmap after GlideCircleTransform has
                    // made it round.
                    Glide.with(mContext)
                            .load(senderPic)
                            .asBitmap()
                            .transform(new GlideCircleTransform(mContext))
                            .into(new SimpleTarget<Bitmap>(80, 80) {
                                @Override
                                public void onResourceReady(Bitmap loadedImage, GlideAnimation anim) {
                                    // The round bitmap is rescaled to the platform's large-icon
                                    // dimensions read at the start; passing false skips bilinear
                                    // filtering.
                                    Bitmap scaled = Bitmap.createScaledBitmap(loadedImage, largeIconWidth, largeIconHeight, false);

                                    // The content intent is attached only in these callbacks, so
                                    // tapping the body opens MainActivity with contactOid and
                                    // contactId. setAutoCancel then removes the notification.
                                    mBuilder.setContentIntent(openPendingIntent);
                                    mBuilder.setLargeIcon(scaled);


                                    // Tag "NOTIFICATION" plus senderOid identifies the
                                    // notification, so a second message from sender 42 replaces
                                    // the first instead of stacking.
                                    NM.notify("NOTIFICATION", senderOid, mBuilder.build());
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // Without the picture the notification goes out with no large icon.
                                    mBuilder.setContentIntent(openPendingIntent);
                                    NM.notify("NOTIFICATION", senderOid, mBuilder.build());
                                }
                            });
                }
            };
            mainHandler.post(loadPicture);

            // This request runs alongside the Glide load, so the badge may update before or after
            // the notification appears.
            new HTTP().getUserInfo(getApplicationContext(), new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject data = response.getJSONObject("object");
                        User user = new User(data);

                        if (user.getUnreadMessages()!=null) {
                            // The unread count arrives as a string and is parsed to an int before
                            // it reaches the badge library.
                            int badgeCount = Integer.parseInt(user.getUnreadMessages());

                            try {
                                // applyCountOrThrow throws when the launcher has no badge support;
                                // that is caught and logged, and the badge stays as it was.
                                ShortcutBadger.applyCountOrThrow(AppController.appContext, badgeCount);
                                Log.d("unseen", "badge: " + badgeCount);
                            } catch (ShortcutBadgeException e) {
                                Log.d("unseen", "i'm not able to set badge: " + badgeCount);
                            }

                        } else {
                            Log.e("unseen", "getUnreadMessages() is null!");
                        }

                    } catch (JSONException e) {
                        Log.d("unseen", "failed user info()");
                    }
                }

                // A failed request is ignored, leaving the badge unchanged.
                @Override
                public void onError(String error) {
                }
            });

        } catch (Exception e) {
            Log.d("unseen", "Failed FCM message format");
        }

    }

    /**
     * Shows a notification that someone viewed the user's profile, built the same way as the
     * message notification but with its own channels, tag and dismiss behaviour.
     */
    private void showUserViewNotification(Map m) {
        // With the setting off, nothing is shown, but onMessageReceived still broadcasts the
        // user-row refresh afterwards.
        if (!AppController.isUserViewNotify()){
            return;
        }

        final Context mContext = getApplicationContext();
        Resources res = mContext.getResources();
        final int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        // These parses are not wrapped in a try. A missing key or non-numeric user_oid throws out
        // of onMessageReceived, and syncUserRow is then not reached.
        final Integer userOid = Integer.parseInt(m.get("user_oid").toString());
        final String userName = m.get("user_name").toString();
        final String userPic = m.get("user_pic").toString();
        final String message = m.get("message").toString();

        Intent openIntent = new Intent(mContext, MainActivity.class);
        openIntent.setAction("open_"+ Long.toString(System.currentTimeMillis()));
        openIntent.putExtra("contactOid",userOid);
        // The "source" extra lets MainActivity tell a view notification apart from a message
        // notification; only contactOid is passed, no contactId.
        openIntent.putExtra("source","NOTIFICATION_USER_VIEW");

        Intent dismissIntent = new Intent(mContext, DismissButtonReceiver.class);
        dismissIntent.setAction("dismiss_"+ Long.toString(System.currentTimeMillis()));
        dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFICATION_ID, userOid);//used to dismiss notification by id
        dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFICATION_TAG, "NOTIFICATION_USER_VIEW");//used to dismiss notification by tag
        // KEY_NOTIFY_SERVER is set only for view notifications; the message notification's dismiss
        // intent leaves it out.
        dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFY_SERVER, true);

        final PendingIntent dismissPendingIntent;
        final PendingIntent openPendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
            openPendingIntent = PendingIntent.getActivity(mContext, userOid, openIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            openPendingIntent = PendingIntent.getActivity(mContext, userOid, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final NotificationManager NM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId;
        if (AppController.sound()) {
            channelId = AppController.NOTIFICATION_CHANNEL_VIEWS_SOUND_ID;
        } else {
            channelId = AppController.NOTIFICATION_CHANNEL_VIEWS_NOSOUND_ID;
        }
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, channelId)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.ic_genders_white)
                        .setContentTitle(userName)
                        .setContentText(message);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        mBuilder.addAction(R.drawable.ic_close_grey600_24dp, "Закрыть", dismissPendingIntent);
        mBuilder.addAction(R.drawable.ic_check_grey600_24dp, "Смотреть", openPendingIntent);
        //assign vibrate for notification
        if (AppController.vibrate()) {
            mBuilder.setVibrate(new long[] { 500,500 });
        }else{
            mBuilder.setVibrate(new long[] { 0});
        }

        //sound
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(AppController.sound()){
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(defaultSoundUri);
            }
        }

        // Creates an InboxStyle notification
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String[] events = {message};

        // Sets a title for the Inbox style big view
        inboxStyle.setBigContentTitle(userName);

        // Moves events into the big view
        for (int i=0; i < events.length; i++) {
            inboxStyle.addLine(events[i]);
        }
        mBuilder.setStyle(inboxStyle);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable loadPicture = new Runnable() {
            @Override
            public void run() {
                Log.d("unseen", "FCM glide download started");
                Glide.with(mContext)
                        .load(userPic)
                        .asBitmap()
                        .transform(new GlideCircleTransform(mContext))
                        .into(new SimpleTarget<Bitmap>(80, 80) {
                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation anim) {
                                Bitmap scaled = Bitmap.createScaledBitmap(loadedImage, largeIconWidth, largeIconHeight, false);
                                mBuilder.setContentIntent(openPendingIntent);
                                mBuilder.setLargeIcon(scaled);
                                // A separate tag means a view notification and a message
                                // notification from the same oid can be shown at the same time
                                // without replacing each other.
                                NM.notify("NOTIFICATION_USER_VIEW", userOid, mBuilder.build());
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                mBuilder.setContentIntent(openPendingIntent);
                                NM.notify("NOTIFICATION_USER_VIEW", userOid, mBuilder.build());
                            }
                        });
            }
        };

        mainHandler.post(loadPicture);
    }

    /**
     * Plays the default notification sound at once, without checking AppController.sound(). Any
     * failure, such as a null Ringtone, is caught and only printed.
     */
    private void playSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ping() {
        // The server call is delegated to HTTP.ping(); nothing is shown locally.
        new HTTP().ping();
    }

    /**
     * Parses the chat oid and the message id (as a Long) from the payload and hands both to
     * CacheStorage. A missing or malformed value throws here, since there is no catch.
     */
    private void syncMessagesReadStatus(Map m) {
        CacheStorage cacheStorage = new CacheStorage(this);
        Integer oid = Integer.parseInt(m.get("oid").toString());
        Long msgId = Long.parseLong(m.get("msg_id").toString());
        Log.d("unseen", "sync oid: " + oid + " msg_id: " + msgId);
        cacheStorage.syncMessagesReadStatus(oid, msgId);
    }

    private void syncUserRow() {
        Log.d("unseen", "sendBroadcast from syncUserRow()");
        // The refresh goes through Broadcast.updateUserInfo(); this class only triggers it.
        Broadcast.updateUserInfo();
    }

    private void syncFolders() {
        Log.d("unseen", "sendBroadcast from syncFolders()");
        // Folder refresh goes through Broadcast.updateFolders(); only the "message" type triggers
        // it.
        Broadcast.updateFolders();
    }
}
