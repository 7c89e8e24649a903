/*
 * Keeps every message of the server in one in-memory list and answers each conversation query by
 * scanning it. Per-pair state lives in links, whose three slots hold the list time, a rising order
 * counter and the first msgid the owner still sees. Sending a message does several things: it
 * files each side in INBOX if they have no folder yet, and touches both links so each moves to the
 * top of the other's contact list. It also publishes on both channels and records a push for the
 * recipient.
 */
package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Folders, contacts and conversations. A contact's id is its oid. Each user watching a conversation
 * has a long-poll channel (channel(viewer, partner)) that gets SOME_NEWS (new message, typing,
 * own message sent elsewhere) and SYNC_READ_STATUS; the data messages FCM would carry are kept in
 * pushes(oid).
 */
public class Messaging {

    public static final int INBOX = 1, FAVOURITES = 2, BLACKLIST = -3, TRASH = -4, SUPPORT = 5;
    public static final int CODE_SEND_REFUSED = -2;
    private static final int[] FOLDERS = {INBOX, FAVOURITES, BLACKLIST, TRASH, SUPPORT};
    private static final String[] FOLDER_NAMES = {"Общая папка", "Избранные", "Черный список", "Удаленные", "Администрация"};
    private static final int PAGE = 25;

    private final StubServer server;
    private final List<Message> messages = new ArrayList<>();
    /** Per "owner:contact": when the contact last moved up the owner's list, and from which msgid on it is shown. */
    private final Map<String, long[]> links = new HashMap<>();
    private final Map<Integer, List<Map<String, String>>> pushes = new HashMap<>();
    private long nextMsgid = 1;
    private long order;
    /** Seconds before now that messages sent from here on are dated (a conversation begun days ago). */
    public volatile long sentAgo;

    private static class Message {
        long msgid;
        int from;
        int to;
        String text;
        long timestamp;
        String uniqueId;
        boolean seen;
    }

    Messaging(StubServer server) {
        this.server = server;
        server.action("getFolders", StubServer.Access.SIGNED_IN, this::getFolders);
        server.action("getContacts", StubServer.Access.CONFIRMED, this::getContacts);
        server.action("moveContacts", StubServer.Access.CONFIRMED, call -> {
            for (String id : call.param("contact_ids").split(",")) {
                Reply refused = move(call.account, call.intParam("folder_id", 0), id.trim());
                if (refused != null) return refused;
            }
            return Reply.ok(null);
        });
        server.action("moveContactById", StubServer.Access.CONFIRMED, call -> {
            Reply refused = move(call.account, call.intParam("folder_id", 0), call.param("contact_id"));
            return refused != null ? refused : Reply.ok(null);
        });
        server.action("addFavourite", StubServer.Access.CONFIRMED, call -> {
            Reply refused = move(call.account, FAVOURITES, call.param("oid"));
            return refused != null ? refused : Reply.ok(null);
        });
        server.action("clearTrash", StubServer.Access.CONFIRMED, this::clearTrash);
        server.action("getContactInfo", StubServer.Access.CONFIRMED, this::getContactInfo);
        server.action("getMessages", StubServer.Access.CONFIRMED,
                call -> conversation(call, Long.MAX_VALUE, false));
        server.action("getNewMessages", StubServer.Access.CONFIRMED,
                call -> conversation(call, call.longParam("biggest_msg_id", 0), true));
        server.action("getHistoryMessages", StubServer.Access.CONFIRMED,
                call -> conversation(call, call.longParam("smallest_msg_id", 0), false));
        server.action("sendMessage", StubServer.Access.CONFIRMED, this::sendMessage);
        server.action("sendTyping", StubServer.Access.CONFIRMED, call -> {
            Account partner = server.accounts.byOid(call.intParam("oid", 0));
            if (partner == null) return Reply.error("Пользователь не найден");
            server.polls.publish(channel(partner.oid, call.account.oid), news("0", 1));
            return Reply.ok(null);
        });
    }

    /** The long-poll channel on which `viewer` follows the conversation with `partner`. */
    public static String channel(int viewer, int partner) {
        return "messages_" + viewer + "_" + partner;
    }

    /** Unread messages in the account's folders with a positive id (what the drawer counts). */
    public synchronized int unread(Account account) {
        int unread = 0;
        for (Map.Entry<Integer, Integer> contact : account.folderOf.entrySet()) {
            if (contact.getValue() > 0) unread += unread(account, contact.getKey());
        }
        return unread;
    }

    /** The FCM data messages sent to the account so far, oldest first. */
    public synchronized List<Map<String, String>> pushes(int oid) {
        List<Map<String, String>> list = pushes.get(oid);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    private Reply getFolders(Call call) throws Exception {
        JSONArray folders = new JSONArray();
        for (int i = 0; i < FOLDERS.length; i++) {
            int contacts = 0, count = 0, unread = 0;
            for (Map.Entry<Integer, Integer> contact : call.account.folderOf.entrySet()) {
                if (contact.getValue() != FOLDERS[i]) continue;
                contacts++;
                count += between(call.account.oid, contact.getKey()).size();
                unread += unread(call.account, contact.getKey());
            }
            folders.put(new JSONObject().put("id", FOLDERS[i]).put("name", FOLDER_NAMES[i])
                    .put("contacts_count", contacts).put("msgs_count", count).put("new_msgs_count", unread));
        }
        return Reply.ok(folders);
    }

    private Reply getContacts(Call call) throws Exception {
        final Account account = call.account;
        int folder = call.intParam("folder_id", INBOX);
        List<Integer> oids = new ArrayList<>();
        for (Map.Entry<Integer, Integer> contact : account.folderOf.entrySet()) {
            if (contact.getValue() == folder) oids.add(contact.getKey());
        }
        // Largest order first: the contact touched most recently (by a send or a move) leads the
        // page.
        oids.sort((a, b) -> Long.compare(link(account.oid, b)[1], link(account.oid, a)[1]));
        JSONArray page = new JSONArray();
        int offset = Math.max(0, call.intParam("offset", 0));
        for (int i = offset; i < oids.size() && i < offset + PAGE; i++) {
            Account other = server.accounts.byOid(oids.get(i));
            page.put(new JSONObject().put("oid", other.oid).put("id", other.oid).put("folder_id", folder)
                    .put("unread_messages", unread(account, other.oid)).put("last_sync", link(account.oid, other.oid)[0])
                    .put("name", other.name).put("place_descr", place(other)).put("last_online", lastOnline(other))
                    .put("online_now", online(other) ? 1 : 0).put("thumbnail_url", other.thumbnailUrl)
                    .put("time", link(account.oid, other.oid)[0]).put("channel", channel(account.oid, other.oid)));
        }
        return Reply.ok(page);
    }

    private Reply move(Account account, int folder, String contactId) {
        boolean known = false;
        for (int id : FOLDERS) known |= id == folder;
        Account other;
        try {
            other = server.accounts.byOid(Integer.parseInt(contactId.trim()));
        } catch (NumberFormatException e) {
            other = null;
        }
        if (!known || other == null || other == account) return Reply.error("Контакт не найден");
        account.folderOf.put(other.oid, folder);
        touch(account.oid, other.oid, System.currentTimeMillis() / 1000);
        return null;
    }

    private Reply clearTrash(Call call) {
        List<Integer> trash = new ArrayList<>();
        for (Map.Entry<Integer, Integer> contact : call.account.folderOf.entrySet()) {
            if (contact.getValue() == TRASH) trash.add(contact.getKey());
        }
        for (int oid : trash) {
            call.account.folderOf.remove(oid);
            // Emptying the trash only hides the history from this owner: earlier messages stay
            // stored and the partner still sees them. A later message puts the contact back in
            // INBOX through putIfAbsent.
            link(call.account.oid, oid)[2] = nextMsgid;
        }
        return Reply.ok(null);
    }

    private Reply getContactInfo(Call call) throws Exception {
        Account other = server.accounts.byOid(call.intParam("oid", 0));
        if (other == null) return Reply.error("Пользователь не найден");
        Integer folder = call.account.folderOf.get(other.oid);
        return Reply.ok(new JSONObject().put("name", other.name).put("thumbnail_url", other.thumbnailUrl)
                .put("last_online", lastOnline(other)).put("channel", channel(call.account.oid, other.oid))
                .put("folder_id", folder == null ? INBOX : folder));
    }

    /**
     * Up to a page of the conversation, oldest first: after `from` when `newer`, else before it (the
     * latest page for Long.MAX_VALUE). The partner's messages shown are read; the partner is told.
     */
    private Reply conversation(Call call, long from, boolean newer) throws Exception {
        Account me = call.account;
        Account other = server.accounts.byOid(call.intParam("contact_id", 0));
        if (other == null) return Reply.error("Пользователь не найден");
        List<Message> shown = new ArrayList<>();
        for (Message message : between(me.oid, other.oid)) {
            if (newer ? message.msgid > from : message.msgid < from) shown.add(message);
        }
        // With 30 matches, newer keeps the first 25 (those just after from); otherwise it keeps
        // the last 25, that is, messages 6 to 30 of the list.
        shown = newer ? shown.subList(0, Math.min(PAGE, shown.size())) : shown.subList(Math.max(0, shown.size() - PAGE), shown.size());
        JSONArray array = new JSONArray();
        long read = 0;
        for (Message message : shown) {
            if (message.to == me.oid && !message.seen) {
                message.seen = true;
                read = message.msgid;
            }
            array.put(json(message, me.oid));
        }
        if (read > 0) {
            server.polls.publish(channel(other.oid, me.oid), new JSONObject().put("message", "SYNC_READ_STATUS")
                    .put("object", new JSONObject().put("oid", me.oid).put("msg_id", read)));
            push(other.oid, "type", "sync_messages_read_status", "oid", String.valueOf(me.oid), "msg_id", String.valueOf(read));
        }
        return Reply.ok(array);
    }

    private Reply sendMessage(Call call) throws Exception {
        Account me = call.account;
        Account other = server.accounts.byOid(call.intParam("oid", 0));
        if (other == null || other == me) return Reply.error("Пользователь не найден");
        String uniqueId = call.param("unique_id");
        for (Message sent : messages) {
            // A repeated non-empty unique_id from the same sender returns the first send's msgid
            // and timestamp and stores nothing, so a retry does not duplicate. The blacklist check
            // comes after this, so a retry of an already stored message still succeeds.
            if (sent.from == me.oid && !uniqueId.isEmpty() && sent.uniqueId.equals(uniqueId)) {
                return Reply.ok(new JSONObject().put("msgid", sent.msgid).put("timestamp", sent.timestamp));
            }
        }
        if (Integer.valueOf(BLACKLIST).equals(other.folderOf.get(me.oid))) {
            return Reply.code(CODE_SEND_REFUSED, "Вы в черном списке у этого пользователя");
        }
        Message message = new Message();
        message.msgid = nextMsgid++;
        message.from = me.oid;
        message.to = other.oid;
        message.text = call.param("msg");
        message.timestamp = System.currentTimeMillis() / 1000 - sentAgo;
        message.uniqueId = uniqueId.isEmpty() ? "server-" + message.msgid : uniqueId;
        messages.add(message);
        me.folderOf.putIfAbsent(other.oid, INBOX);
        other.folderOf.putIfAbsent(me.oid, INBOX);
        touch(me.oid, other.oid, message.timestamp);
        touch(other.oid, me.oid, message.timestamp);
        JSONObject arrived = news("1", 0);
        arrived.getJSONObject("object").put("messages_list", new JSONArray().put(json(message, other.oid)));
        server.polls.publish(channel(other.oid, me.oid), arrived);
        JSONObject own = news("0", 0);
        own.getJSONObject("object").put("myself_message_arrived", 1).put("message", json(message, me.oid));
        server.polls.publish(channel(me.oid, other.oid), own);
        push(other.oid, "type", "message", "sender_oid", String.valueOf(me.oid), "sender_id", String.valueOf(me.oid),
                "sender_pic", me.thumbnailUrl, "sender_name", me.name, "msg", message.text);
        return Reply.ok(new JSONObject().put("msgid", message.msgid).put("timestamp", message.timestamp));
    }

    private static JSONObject news(String newMessageArrived, int typing) throws Exception {
        return new JSONObject().put("message", "SOME_NEWS").put("object",
                new JSONObject().put("new_message_arrived", newMessageArrived).put("is_typing", typing));
    }

    private static JSONObject json(Message message, int viewer) throws Exception {
        return new JSONObject().put("msgid", message.msgid).put("msg", message.text).put("timestamp", message.timestamp)
                .put("seen", message.seen ? 1 : 0).put("from_me", message.from == viewer ? 1 : 0)
                .put("unique_id", message.uniqueId);
    }

    /** The conversation as `owner` sees it (without what they emptied from the trash), oldest first. */
    private List<Message> between(int owner, int partner) {
        long shownFrom = link(owner, partner)[2];
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (message.msgid >= shownFrom && ((message.from == owner && message.to == partner)
                    || (message.from == partner && message.to == owner))) list.add(message);
        }
        return list;
    }

    private int unread(Account account, int partner) {
        int unread = 0;
        for (Message message : between(account.oid, partner)) {
            if (message.to == account.oid && !message.seen) unread++;
        }
        return unread;
    }

    /** {time (s), list order, first msgid shown} of the owner's contact. */
    private long[] link(int owner, int contact) {
        String key = owner + ":" + contact;
        long[] link = links.get(key);
        if (link == null) {
            link = new long[]{0, 0, 0};
            links.put(key, link);
        }
        return link;
    }

    private void touch(int owner, int contact, long time) {
        long[] link = link(owner, contact);
        link[0] = time;
        // The order counter is shared by all pairs, so comparing it between one owner's contacts
        // ranks them by recency.
        link[1] = ++order;
    }

    private synchronized void push(int oid, String... data) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < data.length; i += 2) map.put(data[i], data[i + 1]);
        List<Map<String, String>> list = pushes.get(oid);
        if (list == null) {
            list = new ArrayList<>();
            pushes.put(oid, list);
        }
        list.add(map);
    }

    private String place(Account account) {
        String place = server.places.name(account.cityKey);
        return place == null ? "" : place;
    }

    private static boolean online(Account account) {
        return account.lastSeen > System.currentTimeMillis() - 5 * 60 * 1000;
    }

    private static Object lastOnline(Account account) {
        if (account.lastSeen == 0) return JSONObject.NULL;
        if (online(account)) return "онлайн";
        return "был(а) " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(account.lastSeen));
    }
}
