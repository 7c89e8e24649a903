/*
 * Runs end-to-end messaging scenarios against the stub server: folder paging, moving, deleting and
 * blacklisting contacts, a live conversation through the long-poll service, history paging with
 * day headings, drafts, resending after a network failure, and showing a conversation from the
 * cache. The other user never runs the app; act posts the same form the app posts to the server,
 * so a test can send, type or query as that user. Helpers open the contact list and a conversation
 * and read what the message list shows, while sendState and seenState read the app's SQLite cache
 * directly. A network failure is made by pointing HTTP.SERVER_PROPERTY at a port that was just
 * freed, and the real address is put back in finally.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.galbeto.messages.adapter.ContactsListAdapter;
import ru.galbeto.messages.adapter.MessagesArrayAdapter;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.PollService;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.server.Account;
import ru.galbeto.server.Messaging;

public class MessagingTest extends AppTest {

    /** The other user's side: one action on the server, sent as the app sends it. */
    static JSONObject act(Account as, String action, Object... fields) throws Exception {
        // The body holds a fixed version and the action, the account's email and password, then
        // each name and value pair from fields; values are URL-encoded, names are appended as
        // given.
        StringBuilder body = new StringBuilder("version=2040&action=" + action + "&email=" + URLEncoder.encode(as.email, "UTF-8")
                + "&passwd=" + URLEncoder.encode(as.password, "UTF-8"));
        // Walks fields in pairs; a trailing name without a value is dropped, e.g. ("oid", 5,
        // "msg") sends only oid=5, since at i = 2 the test 3 < 3 fails.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + "/android.point.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole reply, which must be one JSON object;
            // an empty reply throws NoSuchElementException.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    static JSONObject send(Account from, Account to, String text) throws Exception {
        return act(from, "sendMessage", "oid", to.oid, "msg", text);
    }

    /** Like waitUntil, and lets the app's delayed work (retries, polls' restarts) run too. */
    static void waitWithClock(String what, BooleanSupplier condition) {
        // Each check first runs the main looper 500 ms ahead, so work posted with a delay comes
        // due while the condition is polled.
        waitUntil(what, () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    static ListView contactList(MainActivity activity) {
        ContactsFragment contacts = waitForScreen(activity, ContactsFragment.class);
        return contacts.getView().findViewById(R.id.lister);
    }

    static MessagesFragment openConversation(MainActivity activity, int position) {
        ListView list = contactList(activity);
        // Waits until the list holds the requested position before clicking it.
        waitUntil("contacts", () -> list.getAdapter().getCount() > position);
        // Passes the position and id 0 to the list's item-click listener, with no row view.
        list.performItemClick(null, position, 0);
        // Runs the fragment transaction the click posted before waiting for the screen.
        ShadowLooper.idleMainLooper();
        MessagesFragment messages = waitForScreen(activity, MessagesFragment.class);
        // Returns only once at least one message is shown, so callers can index shown() at once.
        waitUntil("messages shown", () -> !shown(messages).isEmpty());
        return messages;
    }

    static List<ConversationMessage> shown(MessagesFragment messages) {
        ListView list = messages.getView().findViewById(R.id.conversation);
        // The adapter's messages only, not the drawn rows: 30 messages give a size of 30 even when
        // day headings are drawn between them.
        return ((MessagesArrayAdapter) list.getAdapter()).getMessages();
    }

    /** The conversation's rows as drawn: a message's text, or its day heading in brackets. */
    static List<String> rows(MessagesFragment messages) {
        ListView list = messages.getView().findViewById(R.id.conversation);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for every position (null convertView), so each row is read
            // whether or not it is on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView day = row.findViewById(R.id.dateDivider);
            // A row with a dateDivider counts as a heading and is written in brackets; every other
            // row must have a comment view.
            rows.add(day != null ? "[" + day.getText() + "]" : ((TextView) row.findViewById(R.id.comment)).getText().toString());
        }
        return rows;
    }

    static String today(MainActivity activity) {
        // Bracketed the same way rows() writes headings, so it can be compared with an entry of
        // that list.
        return "[" + activity.getString(R.string.Today) + "]";
    }

    static void type(MessagesFragment messages, String text) {
        ((EditText) messages.getView().findViewById(R.id.conversation_editText)).setText(text);
    }

    static void sendTyped(MessagesFragment messages, String text) {
        type(messages, text);
        click(messages.getView().findViewById(R.id.conversation_send_button));
    }

    /** The long poll MessagesFragment starts (a started service, which Robolectric only records). */
    static ServiceController<PollService> startPoll() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // Takes the recorded started-service intents one per check until a PollService one
        // appears, moving the clock so the fragment's start can be posted first; other services'
        // intents are taken off and not kept.
        waitWithClock("poll service started", () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(PollService.class.getName()));
        // Since starts are only recorded, the service is built from that intent and given onCreate
        // and one onStartCommand with start id 1 by hand.
        return Robolectric.buildService(PollService.class, started[0]).create().startCommand(0, 1);
    }

    static int sendState(String text) {
        return cached("send_state", text);
    }

    static int seenState(String text) {
        return cached("seen_state", text);
    }

    private static int cached(String column, String text) {
        try (Cursor cursor = CacheStorage.getHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM messages WHERE data = ?", new String[]{text})) {
            // The first matching row's value, or 0 when no message has that text, so a missing
            // message reads the same as a stored 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    static String closedServer() throws Exception {
        // Binds any free port and closes it at once, so the returned address names a port no
        // socket holds once this returns.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void browseFolderPageByPage() throws Exception {
        Account me = newUser("Анна");
        // 30 senders with one message each give 30 inbox contacts, the last sender listed first.
        for (int i = 0; i < 30; i++) {
            send(newUser("Гость" + i), me, "Привет " + i);
        }
        MainActivity activity = start(me);
        ListView list = contactList(activity);
        // The first page holds 25 contacts, with Гость29, the last to write, on top.
        waitUntil("first page", () -> list.getAdapter().getCount() == 25);
        assertEquals("Гость29", ((ContactsListAdapter) list.getAdapter()).getContact(0).getContactName());
        // Selecting the last loaded row loads the next page, which brings the remaining 5.
        list.setSelection(24);
        waitUntil("second page", () -> list.getAdapter().getCount() == 30);
        assertEquals("Гость0", ((ContactsListAdapter) list.getAdapter()).getContact(29).getContactName());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Both the inbox badge and the header's "name / count" show all 30 unread messages.
        waitUntil("unread count in the drawer", () -> drawer.getMenu().findItem(Messaging.INBOX) != null
                && "30".equals(((TextView) drawer.getMenu().findItem(Messaging.INBOX).getActionView()
                .findViewById(R.id.unread_messages)).getText().toString()));
        waitUntil("unread count in the header", () -> ((TextView) drawer.getHeaderView(0).findViewById(R.id.user_name))
                .getText().toString().equals("Анна / 30"));
    }

    @Test
    public void moveContactsWithMultiSelect() throws Exception {
        Account me = newUser("Борис");
        Account first = newUser("Первая");
        Account second = newUser("Вторая");
        send(first, me, "Привет");
        send(second, me, "Добрый день");
        MainActivity activity = start(me);
        ListView list = contactList(activity);
        waitUntil("contacts", () -> list.getAdapter().getCount() == 2);
        // The FAVOURITES folder must be in the drawer menu before the action mode is asked to move
        // to it.
        waitUntil("folders for the menu", () -> ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(Messaging.FAVOURITES) != null);

        // Checking row 1 starts the list's multi-choice action mode; row 1 is Первая because
        // Вторая wrote later and is listed first.
        list.setItemChecked(1, true);
        // The action mode is kept in a private AbsListView field, read here by reflection.
        ActionMode mode = (ActionMode) field(list, AbsListView.class, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(Messaging.FAVOURITES, 0));
        ShadowLooper.idleMainLooper();

        // The moved contact leaves the inbox list at once, while the server's change is waited
        // for.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Вторая", ((ContactsListAdapter) list.getAdapter()).getContact(0).getContactName());
        waitUntil("moved on the server", () -> Integer.valueOf(Messaging.FAVOURITES).equals(me.folderOf.get(first.oid)));
        assertEquals(Integer.valueOf(Messaging.INBOX), me.folderOf.get(second.oid));
    }

    @Test
    public void deletePartnerThenEmptyTrash() throws Exception {
        Account me = newUser("Вера");
        Account partner = newUser("Глеб");
        send(partner, me, "Привет");
        MainActivity activity = start(me);
        MessagesFragment messages = openConversation(activity, 0);

        // Delete in the conversation's menu moves the partner to TRASH on the server and returns
        // to the contacts.
        messages.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        waitUntil("back to the list", () -> screen(activity) instanceof ContactsFragment);
        assertEquals(Integer.valueOf(Messaging.TRASH), me.folderOf.get(partner.oid));
        waitUntil("list without the partner", () -> contactList(activity).getAdapter().getCount() == 0);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        waitUntil("trash in the drawer", () -> drawer.getMenu().findItem(Messaging.TRASH) != null);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(Messaging.TRASH));
        ShadowLooper.idleMainLooper();
        ListView trash = contactList(activity);
        waitUntil("partner in the trash", () -> trash.getAdapter().getCount() == 1);

        // Clearing the trash removes the partner's folder entry entirely, and a direct getContacts
        // confirms the server's trash is empty.
        screen(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        waitUntil("trash emptied", () -> trash.getAdapter().getCount() == 0);
        assertFalse(me.folderOf.containsKey(partner.oid));
        assertEquals(0, act(me, "getContacts", "folder_id", Messaging.TRASH, "offset", 0).getJSONArray("object").length());
    }

    @Test
    public void blacklistedPartnerCannotWrite() throws Exception {
        Account me = newUser("Галина");
        Account partner = newUser("Денис");
        send(partner, me, "Привет");
        MainActivity activity = start(me);
        MessagesFragment messages = openConversation(activity, 0);

        messages.onOptionsItemSelected(new RoboMenuItem(R.id.action_blacklist));
        waitUntil("back to the list", () -> screen(activity) instanceof ContactsFragment);
        assertEquals(Integer.valueOf(Messaging.BLACKLIST), me.folderOf.get(partner.oid));
        // After blacklisting, the partner's next send is refused with CODE_SEND_REFUSED.
        assertEquals(Messaging.CODE_SEND_REFUSED, send(partner, me, "Ответь!").getInt("code"));
    }

    @Test
    public void favouritePartnerFromProfile() throws Exception {
        Account me = newUser("Дарья");
        Account partner = newUser("Егор");
        send(partner, me, "Привет");
        MainActivity activity = start(me);
        openConversation(activity, 0);
        // the title opens the profile once the contact's info has come, which may be after the messages
        waitUntil("contact info", () -> activity.findViewById(R.id.toolbar_title).hasOnClickListeners());
        click(activity.findViewById(R.id.toolbar_title));
        AnketaFragment anketa = waitForScreen(activity, AnketaFragment.class);

        anketa.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        waitUntil("favourite on the server", () -> Integer.valueOf(Messaging.FAVOURITES).equals(me.folderOf.get(partner.oid)));
    }

    @Test
    public void talkWithAnotherUser() throws Exception {
        Account me = newUser("Жанна");
        Account partner = newUser("Захар");
        send(partner, me, "Привет, как дела?");
        MainActivity activity = start(me);
        // Gives every sound the media player is asked to load an empty media info, so playing a
        // notification sound under Robolectric has media to use.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        MessagesFragment messages = openConversation(activity, 0);
        assertEquals("Привет, как дела?", shown(messages).get(0).getBody());
        // Opening the conversation marks the message read, which the server pushes to the partner
        // as sync_messages_read_status.
        assertEquals("SYNC_READ_STATUS reaches the partner", "sync_messages_read_status",
                server().messaging.pushes(partner.oid).get(0).get("type"));
        ServiceController<PollService> poll = startPoll();
        try {
            TextView status = activity.findViewById(R.id.toolbar_subtitle);
            // repeated: until the poll's first request is on the server, what is published is not waited for
            int[] tries = {0};
            waitWithClock("partner typing", () -> {
                try {
                    // Sends typing on the first check and every 50th after, e.g. checks 0, 50 and
                    // 100, so the event is published again until the poll is listening.
                    if (tries[0]++ % 50 == 0) act(partner, "sendTyping", "oid", me.oid);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return status.getText().toString().equals("печатает");
            });

            poll.startCommand(0, 2); // started again while it polls: still one poll
            int[] replies = {0};
            // Counts broadcasts carrying the reply, to show the second start did not add a second
            // poll that delivers it twice.
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getStringExtra(PollService.KEY_MESSAGE).contains("Ты тут?")) replies[0]++;
                }
            }, new IntentFilter("messages_poll"));
            send(partner, me, "Ты тут?");
            waitUntil("reply through the long poll", () -> shown(messages).size() == 2);
            assertEquals("Ты тут?", shown(messages).get(1).getBody());

            sendTyped(messages, "Да, всё хорошо");
            // The third message is the one just typed; getSend() of 1 means the send went through.
            waitUntil("sent", () -> shown(messages).size() == 3 && shown(messages).get(2).getSend() == 1);
            JSONArray partnerView = act(partner, "getMessages", "contact_id", me.oid).getJSONArray("object");
            assertEquals("Да, всё хорошо", partnerView.getJSONObject(2).getString("msg"));
            // On the partner's side the reply is third, after the partner's two messages, and
            // from_me is 0.
            assertEquals(0, partnerView.getJSONObject(2).getInt("from_me"));
            waitUntil("read by the partner", () -> shown(messages).get(2).isSeen());
            assertEquals("the reply came once", 1, replies[0]);
        } finally {
            // Destroyed in finally so a failed assert never leaves the poll running.
            poll.destroy();
        }
    }

    @Test
    public void olderMessagesLoadOnScrollToTop() throws Exception {
        Account me = newUser("Зоя");
        Account partner = newUser("Игорь");
        for (int i = 1; i <= 30; i++) {
            // Messages 1 to 5 are stamped two days old and the rest now, so the conversation has
            // two day headings.
            server().messaging.sentAgo = i <= 5 ? 2 * 24 * 3600 : 0;
            send(partner, me, "Сообщение " + i);
        }
        MainActivity activity = start(me);
        MessagesFragment messages = openConversation(activity, 0);
        ListView list = messages.getView().findViewById(R.id.conversation);
        View down = messages.getView().findViewById(R.id.myFAB);
        // Lets the list settle for a second so its scroll to the newest row is done before it is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("opens at the newest", list.getCount() - 1, list.getLastVisiblePosition());
        assertEquals(View.GONE, down.getVisibility());
        // Scrolling to the top loads the older page, bringing the total to 30 messages.
        list.setSelection(0);
        waitUntil("history page", () -> shown(messages).size() == 30);
        MessagesArrayAdapter adapter = (MessagesArrayAdapter) list.getAdapter();
        // Row 0 is the older day's heading, so row 1 maps to the oldest message.
        assertEquals("Сообщение 1", adapter.getConversationMessage(adapter.getListViewRow(1).getIndex()).getBody());
        // the older page (two days back) gets its own day heading, above its messages
        assertEquals(List.of("[" + shown(messages).get(29).getDate() + "]", "Сообщение 1", "Сообщение 2", "Сообщение 3",
                "Сообщение 4", "Сообщение 5", today(activity), "Сообщение 6"), rows(messages).subList(0, 8));
        // Away from the bottom the scroll-down button shows, and clicking it returns to the newest
        // row.
        assertEquals(View.VISIBLE, down.getVisibility());
        click(down);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    @Test
    public void draftIsKept() throws Exception {
        Account me = newUser("Инна");
        send(newUser("Кирилл"), me, "Привет");
        MainActivity activity = start(me);
        type(openConversation(activity, 0), "Недописанное");
        // Going back and reopening the same conversation must bring back the unsent text.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        MessagesFragment again = openConversation(activity, 0);
        assertEquals("Недописанное", ((EditText) again.getView().findViewById(R.id.conversation_editText)).getText().toString());
    }

    @Test
    public void failedMessageIsResentWhenTheNetworkReturns() throws Exception {
        Account me = newUser("Лариса");
        Account partner = newUser("Максим");
        send(partner, me, "Привет");
        MainActivity activity = start(me);
        MessagesFragment messages = openConversation(activity, 0);
        // The real server address is saved here and put back in finally.
        String online = System.getProperty(HTTP.SERVER_PROPERTY);
        System.setProperty(HTTP.SERVER_PROPERTY, closedServer());
        try {
            sendTyped(messages, "Без сети");
            // A send_state of -1 marks the failed send.
            waitWithClock("send failed", () -> sendState("Без сети") == -1);
            // While still offline, the connectivity broadcast starts a resend; waiting for
            // CacheStorage's sendFailedInProgress flag to drop makes sure that attempt is over
            // before the address is put back.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            waitWithClock("resend failed", () -> !ReflectionHelpers.<Boolean>getStaticField(CacheStorage.class, "sendFailedInProgress"));
        } finally {
            System.setProperty(HTTP.SERVER_PROPERTY, online);
        }

        // A second broadcast with the server back resends, and a send_state of 1 marks it
        // delivered.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitWithClock("resent", () -> sendState("Без сети") == 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONArray partnerView = act(partner, "getMessages", "contact_id", me.oid).getJSONArray("object");
        // On the partner's side the resent text follows the partner's greeting at index 1.
        assertEquals("Без сети", partnerView.getJSONObject(1).getString("msg"));
    }

    @Test
    public void cachedConversationShowsWithoutTheServer() throws Exception {
        Account me = newUser("Нина");
        send(newUser("Олег"), me, "Сохранится в кэше");
        MainActivity activity = start(me);
        openConversation(activity, 0);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        String online = System.getProperty(HTTP.SERVER_PROPERTY);
        System.setProperty(HTTP.SERVER_PROPERTY, closedServer());
        MessagesFragment offline;
        try {
            offline = openConversation(activity, 0);
            assertEquals("Сохранится в кэше", shown(offline).get(0).getBody());
            // Offline, the cached message still shows, together with the no-internet footer.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet_footer).getVisibility());
        } finally {
            System.setProperty(HTTP.SERVER_PROPERTY, online);
        }

        // retried with the server back: reloaded, under its day heading again
        click(activity.findViewById(R.id.retry));
        waitUntil("reloaded", () -> activity.findViewById(R.id.no_internet_footer).getVisibility() == View.GONE);
        assertEquals(List.of(today(activity), "Сохранится в кэше"), rows(offline));
    }

    static Object field(Object object, Class<?> type, String name) throws Exception {
        // Looks the field up on the given class only, not its superclasses, so the class passed
        // must be the one that declares it.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
