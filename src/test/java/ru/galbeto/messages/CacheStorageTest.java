/*
 * Checks CacheStorage against the shared StubServer, with a new account signed in before each
 * test. Replies come back through a ResultReceiver bound to the main looper, which keeps only the
 * last Bundle. A test therefore clears result before a call whose reply it waits for, and
 * waitUntil idles the looper so the reply is delivered.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.server.Account;
import ru.galbeto.server.Messaging;

/** The rules of CacheStorage's message cache that the conversation jobs rest on. */
public class CacheStorageTest extends AppTest {

    private Account me;
    private CacheStorage cache;
    /**
     * A one-element array, so the anonymous receiver below can overwrite its slot while the field
     * stays final.
     */
    private final Bundle[] result = new Bundle[1];
    private final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            result[0] = resultData;
        }
    };

    @Before
    public void signIn() {
        me = newUser("Эльвира");
        AppController.setEmail(me.email);
        AppController.setPassword(me.password);
        cache = new CacheStorage(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the messages of the last reply, so result must already hold one.
     */
    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (Object message : result[0].getParcelableArrayList(CacheStorage.KEY_MESSAGES)) {
            bodies.add(((ConversationMessage) message).getBody());
        }
        return bodies;
    }

    @Test
    public void messageRefusedForGoodIsNotResent() throws Exception {
        Account partner = newUser("Юрий");
        // Putting this account in the partner's blacklist folder makes the server refuse the
        // message; -2 is the send state recorded for that refusal.
        partner.folderOf.put(me.oid, Messaging.BLACKLIST);

        cache.sendMessage("Можно?", partner.oid, partner.oid, 0L, receiver);
        waitUntil("refused", () -> MessagingTest.sendState("Можно?") == -2);
        // Resending failed messages skips the refused one: its state stays -2 and the partner
        // receives nothing.
        cache.sendFailedMessagesWrapper();
        ShadowLooper.idleMainLooper();
        assertEquals(-2, MessagingTest.sendState("Можно?"));
        assertEquals(0, MessagingTest.act(partner, "getMessages", "contact_id", me.oid).getJSONArray("object").length());
    }

    @Test
    public void offlineHistoryGivesDeliveredCachedMessagesOlderThanTheShownOnes() throws Exception {
        Account partner = newUser("Яков");
        for (String text : new String[]{"Первое", "Второе", "Третье"}) {
            MessagingTest.send(partner, me, text);
        }
        cache.getMessages(partner.oid, receiver);
        waitUntil("cached", () -> result[0] != null);
        // The id at index 2 of the cached page is the boundary; history is then asked for messages
        // older than it.
        long third = ((ConversationMessage) result[0].getParcelableArrayList(CacheStorage.KEY_MESSAGES).get(2)).getMsgId();
        // An own message never sent, with no server id; the expected history leaves it out.
        cache.saveOwnMessage(new ConversationMessage(ConversationMessage.MSGID_IS_NOT_SET, "Не ушло", 1, 1L, 0, -1, null), partner.oid);

        String online = System.getProperty(HTTP.SERVER_PROPERTY);
        // Pointing the app at a closed server makes the request fail, so the history must come
        // from the cache; finally restores the address for later tests.
        System.setProperty(HTTP.SERVER_PROPERTY, MessagingTest.closedServer());
        try {
            result[0] = null;
            cache.getMessages(partner.oid, third, receiver);
            waitUntil("history from the cache", () -> result[0] != null);
        } finally {
            System.setProperty(HTTP.SERVER_PROPERTY, online);
        }
        assertEquals(Arrays.asList("Второе", "Первое"), bodies());
    }

    @Test
    public void readStatusMarksOnlyThatConversationUpToTheMessage() {
        ArrayList<ConversationMessage> mine = new ArrayList<>();
        for (long msgid = 9001; msgid <= 9003; msgid++) {
            mine.add(new ConversationMessage(msgid, "Моё " + msgid, 1, 1L, 0, 1, null));
        }
        // Three messages go to conversation 501 and one to 502, so the sync can be checked against
        // a neighbouring conversation.
        cache.saveMessages(mine, 501, null);
        cache.saveMessages(new ArrayList<>(Arrays.asList(new ConversationMessage(9004L, "Другому", 1, 1L, 0, 1, null))), 502, null);

        // Marking 501 up to 9002 sets seen state 1 on 9001 and 9002 only; 9003 is newer and 9004
        // belongs to 502, so both stay 0.
        cache.syncMessagesReadStatus(501, 9002L);
        assertEquals(1, MessagingTest.seenState("Моё 9001"));
        assertEquals(1, MessagingTest.seenState("Моё 9002"));
        assertEquals(0, MessagingTest.seenState("Моё 9003"));
        assertEquals(0, MessagingTest.seenState("Другому"));
    }
}
