/*
 * Drives the app's push handling end to end. Each test gets the server to queue a push for an
 * account, takes the newest push of a given type with lastPush, and hands it to PushNotification
 * through deliver. It then checks the posted notifications, the screens shown and the account
 * state kept by the server. Notifications are read back from Robolectric's NotificationManager
 * shadow by tag and oid. Their content and action PendingIntents are unwrapped to the saved
 * Intent, so the test can fire them by hand. deliver idles the main looper after the service call,
 * so work the service posts there has run before the test starts polling with waitUntil.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galbeto.messages.app.PushNotification;
import ru.galbeto.messages.broadcasts.DismissButtonReceiver;
import ru.galbeto.server.Account;

public class PushNotificationTest extends AppTest {

    /** Hands a data message to the app as the Firebase stand-in would. */
    static void deliver(Map<String, String> data) {
        // Sets up a new service instance for every push, so no service object is reused between
        // deliveries.
        Robolectric.setupService(PushNotification.class).onMessageReceived(new RemoteMessage("m", data));
        ShadowLooper.idleMainLooper();
    }

    static Map<String, String> lastPush(Account to, String type) {
        List<Map<String, String>> pushes = server().messaging.pushes(to.oid);
        // Walks the account's pushes from the end, so when several of one type were queued the
        // newest is returned. A push without a "type" key throws NullPointerException here.
        for (int i = pushes.size() - 1; i >= 0; i--) {
            if (pushes.get(i).get("type").equals(type)) return pushes.get(i);
        }
        // Fails the test outright instead of returning null when no push of that type reached the
        // account.
        throw new AssertionError("no " + type + " push");
    }

    static Notification notification(MainActivity activity, String tag, int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by tag plus id, and the tests pass the sender's or viewer's
        // oid as id. Returns null when nothing is posted under that pair, or when it was
        // cancelled.
        return shadowOf(manager).getNotification(tag, id);
    }

    static Intent actionIntent(Notification notification, int action) {
        // Unwraps the PendingIntent of the action at that index into the Intent it wraps. An index
        // past the actions array throws.
        return shadowOf(notification.actions[action].actionIntent).getSavedIntent();
    }

    @Test
    public void messagePushNotifiesAndOpensTheConversation() throws Exception {
        Account me = newUser("Полина");
        Account partner = newUser("Роман");
        MainActivity activity = start(me);
        ListView contacts = MessagingTest.contactList(activity);
        MessagingTest.send(partner, me, "Ты где?");
        controller.pause().resume();

        deliver(lastPush(me, "message"));
        // One push must both reload the contact list, ending with exactly one contact, and post a
        // notification titled with the sender's name.
        waitUntil("contacts reloaded", () -> contacts.getAdapter().getCount() == 1);
        waitUntil("notification", () -> notification(activity, "NOTIFICATION", partner.oid) != null);
        Notification shown = notification(activity, "NOTIFICATION", partner.oid);
        assertEquals("Роман", shown.extras.getString(Notification.EXTRA_TITLE));

        // Feeds the content intent into the running activity as a tap would. It must open the
        // sender's conversation with its one message and cancel the notification.
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
        MessagesFragment messages = waitForScreen(activity, MessagesFragment.class);
        assertEquals(Integer.valueOf(partner.oid), messages.getContactOid());
        waitUntil("message shown", () -> MessagingTest.shown(messages).size() == 1);
        assertNull(notification(activity, "NOTIFICATION", partner.oid));
    }

    @Test
    public void pushesWhosePictureFailsToLoadStillNotify() throws Exception {
        Account me = newUser("Эльвира");
        Account partner = newUser("Юрий");
        // The partner's picture URL points at closedServer(), so loading the image fails. The
        // notifications must still be posted, with the message text intact.
        partner.thumbnailUrl = MessagingTest.closedServer() + "/pics/photo_small_na.gif";
        MainActivity activity = start(me);
        MessagingTest.send(partner, me, "Ау");

        deliver(lastPush(me, "message"));
        // A view push carries the viewer's oid, name and picture itself, so it is built here
        // instead of being read from the server.
        deliver(Map.of("type", "user_views", "user_oid", String.valueOf(partner.oid), "user_name", partner.name,
                "user_pic", partner.thumbnailUrl, "message", "смотрел(а) вашу анкету"));
        // Message and view notifications use different tags, so both can be present for the same
        // oid at once.
        waitUntil("notifications", () -> notification(activity, "NOTIFICATION", partner.oid) != null
                && notification(activity, "NOTIFICATION_USER_VIEW", partner.oid) != null);
        assertEquals("Ау", notification(activity, "NOTIFICATION", partner.oid).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dismissingAViewNotificationTellsTheServer() {
        Account me = newUser("Светлана");
        Account viewer = newUser("Тимур");
        MainActivity activity = start(me);
        Map<String, String> push = new HashMap<>();
        push.put("type", "user_views");
        push.put("user_oid", String.valueOf(viewer.oid));
        push.put("user_name", viewer.name);
        push.put("user_pic", viewer.thumbnailUrl);
        push.put("message", "смотрел(а) вашу анкету");

        deliver(push);
        waitUntil("notification", () -> notification(activity, "NOTIFICATION_USER_VIEW", viewer.oid) != null);
        // Action 0 of the view notification is used as the dismiss action. The receiver must
        // cancel the notification at once, which is checked without waiting. The server learns of
        // it later, which is why dismissedViews is polled.
        Intent dismiss = actionIntent(notification(activity, "NOTIFICATION_USER_VIEW", viewer.oid), 0);
        new DismissButtonReceiver().onReceive(activity, dismiss);
        assertNull(notification(activity, "NOTIFICATION_USER_VIEW", viewer.oid));
        waitUntil("server told", () -> me.dismissedViews.contains(viewer.oid));
    }

    @Test
    public void readStatusPushMarksTheSentMessageRead() throws Exception {
        Account me = newUser("Ульяна");
        Account partner = newUser("Фёдор");
        MessagingTest.send(partner, me, "Привет");
        MainActivity activity = start(me);
        MessagesFragment messages = MessagingTest.openConversation(activity, 0);
        MessagingTest.sendTyped(messages, "Привет-привет");
        waitUntil("sent", () -> MessagingTest.sendState("Привет-привет") == 1);
        // The test relies on the partner's getMessages call for this contact to make the server
        // queue a sync_messages_read_status push to me.
        MessagingTest.act(partner, "getMessages", "contact_id", me.oid);

        deliver(lastPush(me, "sync_messages_read_status"));
        // Checked straight after deliver with no waiting, so the stored seen state and the shown
        // row must already be updated once the looper is idle. Row 1 is the message typed here,
        // after the partner's earlier one.
        assertEquals(1, MessagingTest.seenState("Привет-привет"));
        assertTrue(MessagingTest.shown(messages).get(1).isSeen());
    }

    @Test
    public void userRowPushRefreshesTheUnreadCount() throws Exception {
        Account me = newUser("Харитон");
        MainActivity activity = start(me);
        TextView name = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_name);
        // The header shows the name and the unread count. It starts at 0 and must reach 1 after
        // one new message plus a bare sync_user_row push.
        waitUntil("header", () -> name.getText().toString().equals("Харитон / 0"));
        MessagingTest.send(newUser("Цветана"), me, "Привет");

        deliver(Map.of("type", "sync_user_row"));
        waitUntil("header refreshed", () -> name.getText().toString().equals("Харитон / 1"));
    }

    @Test
    public void pingPushReachesTheServer() {
        Account me = newUser("Чеслав");
        start(me);
        // Zeroing lastSeen after start means any later positive value can only come from the ping
        // push making the app contact the server.
        me.lastSeen = 0;

        deliver(Map.of("type", "ping"));
        waitUntil("ping", () -> me.lastSeen > 0);
    }
}
