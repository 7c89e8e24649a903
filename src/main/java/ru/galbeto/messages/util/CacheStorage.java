/*
 * Keeps a local SQLite cache of a messaging account's conversations, folders, contacts, user
 * profile and saved logins, and puts it in front of the HTTP client. Most loaders ask the server
 * first, or only when a network is available, and then write the reply into the tables. When
 * offline or on a network error they read the same tables instead. Results go back through a
 * ResultReceiver as a Bundle with the code SUCCESS or SUCCESS_OFFLINE. An outgoing message is
 * stored first under a UUID unique_id, then updated from the server reply or marked send_state -1,
 * so sendFailedMessages can resend it later. A static flag shared by all instances pauses
 * new-message polling while that resend chain runs.
 */
package ru.galbeto.messages.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.interfaces.LoadCreditsCallback;
import ru.galbeto.messages.interfaces.LoginMultiCallback;
import ru.galbeto.messages.model.Contact;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.model.Folder;
import ru.galbeto.messages.model.HttpSendMessageResponse;
import ru.galbeto.messages.model.LoginMultiUser;
import ru.galbeto.messages.model.User;

public class CacheStorage {

    /**
     * Bundle key under which every message list in this class is handed to a ResultReceiver;
     * callers read the list back with the same key.
     */
    public static String KEY_MESSAGES = "messages";

    private SQLiteDatabase database;
    /**
     * Static, so every CacheStorage instance shares one helper; getHelper creates it once and the
     * constructor stores it again here.
     */
    private static CacheStorageHelper cacheStorageHelper;

    private Context context;

    /**
     * Replaced by a fresh HTTP object on each network call, so it only ever refers to the client
     * of the latest request.
     */
    private HTTP client;

    /**
     * Page size of 25, used as the SQL LIMIT for offline message history and for each page of
     * cached contacts.
     */
    private final Integer messagesToLoadPerTime = 25;
    private final Integer contactsToLoadPerTime = messagesToLoadPerTime;

    /**
     * Set by sendFailedMessagesWrapper and cleared when the failed queue is empty or a resend
     * errors. While it is true, getNewMessages returns at once. Being static, it covers every
     * instance.
     */
    private static Boolean sendFailedInProgress = false;

    /**
     * Takes the shared helper and asks it for a writable database, which is kept for the life of
     * this instance until closeDatabase is called.
     */
    public CacheStorage(Context context) {

        cacheStorageHelper = getHelper(context);
        database = cacheStorageHelper.getWritableDatabase();

        this.context = context;
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls still build only one helper.
     * The context of the first call is the one the helper keeps.
     */
    public static synchronized CacheStorageHelper getHelper(Context context) {
        if (cacheStorageHelper == null) {
            cacheStorageHelper = new CacheStorageHelper(context);
        }
        return cacheStorageHelper;
    }

    public void closeDatabase() {
        database.close();
    }

    /**
     * Polls the server for messages newer than the largest cached msgid of this contact. It hands
     * the parsed list to the receiver, which may be null here, and then caches it. A network error
     * is ignored and the receiver gets nothing.
     */
    public void getNewMessages(final Integer contactId, final ResultReceiver resultReceiver) {

        if (CacheStorage.sendFailedInProgress) {
            Log.d("unseen", "sending failed messages in progress...skipping");
            return;
        }

        MyLog.d("new messages downloaded from server");

        final ArrayList<ConversationMessage> conversationMessages = new ArrayList();
        client = new HTTP();
        // The lower bound comes from the cache. If the contact's rows hold msgids 10 and 42, the
        // request asks for messages after 42. With no rows the bound is 0.
        client.getNewMessages(contactId, getBiggestMsgId(contactId), context, new CallbackJSON() {

            @Override
            public void onSuccess(JSONObject result) {

                try {

                    JSONArray array = result.getJSONArray("object");

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject messageJSON = array.getJSONObject(i);

                        // A parse failure drops only that element, so one bad message does not
                        // lose the rest of the batch.
                        try {
                            ConversationMessage conversationMessage = new ConversationMessage(messageJSON);
                            conversationMessages.add(conversationMessage);
                        } catch (JSONException e) {
                            // A message without a readable msgid is skipped.
                        }
                    }

                    if (resultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList(KEY_MESSAGES, conversationMessages);
                        resultReceiver.send(Constants.SUCCESS, bundle);
                    }

                    // Passing null selects CONFLICT_IGNORE in saveMessages, so rows already cached
                    // under the same key keep their stored values.
                    CacheStorage.this.saveMessages(conversationMessages, contactId, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    /**
     * Loads older history when the list is scrolled to the top. It asks the server for messages
     * below smallestLoadedId and falls back to cached sent messages on a network error. Both the
     * receiver and smallestLoadedId must be non-null.
     */
    public void getMessages(final Integer contactId, final Long smallestLoadedId, final ResultReceiver resultReceiver) {

        Log.e("unseen", "getMessages(" + smallestLoadedId + ") Get history messages by Top Scroll");

        // A bound of 0 returns without calling the receiver, so the caller gets no reply for that
        // request.
        if (smallestLoadedId.equals(0l)) {
            Log.e("unseen", "Going to be duplicate");
            return;
        }

        final List<ConversationMessage> historyConversationMessages = new ArrayList();
        // The columns and arguments are built here because the error callback below captures them
        // for its offline query.
        String[] columns = new String[]{"msgid", "data", "from_me", "timestamp", "seen_state", "send_state"};
        String[] selectionArgs = new String[]{contactId.toString(), smallestLoadedId.toString()};
        final Bundle bundle = new Bundle();
        if (historyConversationMessages.size() < messagesToLoadPerTime) {
            client = new HTTP();
            client.getHistoryMessages(contactId, smallestLoadedId, context, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        JSONArray array = result.getJSONArray("object");

                        // Walks the server array from its last element to its first, so the list
                        // is reversed. A reply of [a, b, c] is delivered as [c, b, a].
                        for (int i = array.length() - 1; i >= 0; i--) {

                            JSONObject messageJSON = array.getJSONObject(i);

                            try {
                                ConversationMessage conversationMessage = new ConversationMessage(messageJSON);
                                historyConversationMessages.add(conversationMessage);
                            } catch (JSONException e) {
                                // A message without a readable msgid is skipped.
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    bundle.putParcelableArrayList(KEY_MESSAGES, (ArrayList<? extends Parcelable>) historyConversationMessages);
                    resultReceiver.send(Constants.SUCCESS, bundle);

                    // CONFLICT_IGNORE keeps any cached copy of a history message rather than
                    // overwriting it.
                    CacheStorage.this.saveMessages(historyConversationMessages, contactId, SQLiteDatabase.CONFLICT_IGNORE);
                }

                // Без сети берём отправленные сообщения из кэша
                @Override
                public void onError(String result) {

                    Log.d("unseen", "there");

                    // Offline fallback: only delivered rows (send_state 1) of this contact below
                    // the bound, newest first, at most 25. With a bound of 100 it returns msgid
                    // 99, 98 and so on.
                    Cursor cursor = database.query("messages", columns,
                            "corr_id = ? AND msgid < ? AND send_state = 1",
                            selectionArgs,
                            null,
                            null,
                            "msgid DESC",
                            messagesToLoadPerTime.toString()
                    );

                    while (cursor.moveToNext()) {

                        ConversationMessage message = new ConversationMessage(
                                cursor.getLong(cursor.getColumnIndex("msgid")),
                                cursor.getString(cursor.getColumnIndex("data")),
                                cursor.getInt(cursor.getColumnIndex("from_me")),
                                cursor.getLong(cursor.getColumnIndex("timestamp")),
                                cursor.getInt(cursor.getColumnIndex("seen_state")),
                                cursor.getInt(cursor.getColumnIndex("send_state")),
                                null
                        );

                        historyConversationMessages.add(message);
                    }
                    cursor.close();

                    bundle.putParcelableArrayList(KEY_MESSAGES, (ArrayList<? extends Parcelable>) historyConversationMessages);
                    // Cached history is reported with SUCCESS, not SUCCESS_OFFLINE, so the
                    // receiver cannot tell this path from the online one.
                    resultReceiver.send(Constants.SUCCESS, bundle);
                }
            });

        } else {
            bundle.putParcelableArrayList(KEY_MESSAGES, (ArrayList<? extends Parcelable>) historyConversationMessages);
            resultReceiver.send(Constants.SUCCESS, bundle);
        }
    }

    /**
     * First load of a conversation. Rows that failed to send (send_state -1) are read from the
     * cache first and the server's messages are appended after them. On success the combined list
     * is sent and saved with CONFLICT_REPLACE. On error the cached delivered messages are put in
     * front and the list goes out as SUCCESS_OFFLINE.
     */
    public void getMessages(final Integer contactId, final ResultReceiver resultReceiver) {

        final List<ConversationMessage> conversationMessages = new ArrayList();
        String[] columns = new String[]{"msgid", "data", "from_me", "timestamp", "seen_state", "send_state", "unique_id"};
        String[] selectionArgs = new String[]{contactId.toString()};

        // The ORDER BY rides inside the selection text, which works only because the query's
        // orderBy argument is null. Passing an orderBy as well would produce two ORDER BY clauses.
        final String selection = "corr_id=? AND send_state = -1 ORDER BY timestamp";

        Cursor sentCursor = database.query(
                "messages",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        while (sentCursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage(
                    sentCursor.getLong(sentCursor.getColumnIndex("msgid")),
                    sentCursor.getString(sentCursor.getColumnIndex("data")),
                    sentCursor.getInt(sentCursor.getColumnIndex("from_me")),
                    sentCursor.getLong(sentCursor.getColumnIndex("timestamp")),
                    sentCursor.getInt(sentCursor.getColumnIndex("seen_state")),
                    sentCursor.getInt(sentCursor.getColumnIndex("send_state")),
                    sentCursor.getString(sentCursor.getColumnIndex("unique_id"))
            );

            conversationMessages.add(message);
        }
        sentCursor.close();

        final Bundle bundle = new Bundle();

        getBiggestMsgId(contactId);
        client = new HTTP();
        client.getMessages(contactId, null, context, new CallbackJSON() {

            @Override
            public void onSuccess(JSONObject result) {

                try {

                    JSONArray array = result.getJSONArray("object");
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject messageJSON = array.getJSONObject(i);

                        try {
                            ConversationMessage conversationMessage = new ConversationMessage(messageJSON);
                            conversationMessages.add(conversationMessage);
                        } catch (JSONException e) {
                            // A message without a readable msgid is skipped.
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // List order at this point: the locally failed messages by timestamp, then the
                // server's messages in reply order.
                bundle.putParcelableArrayList(KEY_MESSAGES, (ArrayList<? extends Parcelable>) conversationMessages);
                resultReceiver.send(Constants.SUCCESS, bundle);

                // CONFLICT_REPLACE lets the server's copy overwrite a cached row that clashes with
                // it. The failed local rows in the same list are written back too.
                CacheStorage.this.saveMessages(conversationMessages, contactId, SQLiteDatabase.CONFLICT_REPLACE);
            }

            @Override
            public void onError(String result) {

                // LIMIT is also written into the selection text. This picks the 25 newest
                // delivered messages by msgid, ordered high to low.
                final String selection2 = "corr_id=? AND send_state = 1 ORDER BY msgid DESC LIMIT " + messagesToLoadPerTime;
                String[] selectionArgs2 = new String[]{contactId.toString()};

                Cursor cursor = database.query(
                        "messages",
                        columns,
                        selection2,
                        selectionArgs2,
                        null,
                        null,
                        null
                );
                while (cursor.moveToNext()) {

                    ConversationMessage message = new ConversationMessage(
                            cursor.getLong(cursor.getColumnIndex("msgid")),
                            cursor.getString(cursor.getColumnIndex("data")),
                            cursor.getInt(cursor.getColumnIndex("from_me")),
                            cursor.getLong(cursor.getColumnIndex("timestamp")),
                            cursor.getInt(cursor.getColumnIndex("seen_state")),
                            cursor.getInt(cursor.getColumnIndex("send_state")),
                            cursor.getString(cursor.getColumnIndex("unique_id"))
                    );

                    // Inserting each row at index 0 reverses the descending cursor. Reading 30,
                    // 29, 28 yields [28, 29, 30], ahead of the failed messages read earlier.
                    conversationMessages.add(0, message);
                }

                bundle.putParcelableArrayList(KEY_MESSAGES, (ArrayList<? extends Parcelable>) conversationMessages);
                // SUCCESS_OFFLINE tells the receiver that the list came from the cache because the
                // request failed.
                resultReceiver.send(Constants.SUCCESS_OFFLINE, bundle);
                cursor.close();
            }
        });
    }

    /**
     * Writes a batch of messages for one contact in a single transaction. Every row gets corr_id
     * from the argument, not from the message. A null algorithm means CONFLICT_IGNORE. A null or
     * empty list returns before any transaction is opened.
     */
    public void saveMessages(final List<ConversationMessage> conversationMessages,
                             Integer contactId, Integer conflictAlgorithm) {

        int algorithm = conflictAlgorithm == null ? SQLiteDatabase.CONFLICT_IGNORE : conflictAlgorithm;

        if (conversationMessages == null || conversationMessages.size() == 0) {
            return;
        }

        database.beginTransaction();
        for (int i = 0; i < conversationMessages.size(); i++) {

            ConversationMessage conversationMessage = conversationMessages.get(i);

            ContentValues contentValues = new ContentValues();

            contentValues.put("corr_id", contactId);
            contentValues.put("msgid", conversationMessage.getMsgId());
            contentValues.put("seen_state", conversationMessage.getSeen());
            contentValues.put("send_state", conversationMessage.getSend());
            contentValues.put("timestamp", conversationMessage.getTime());
            contentValues.put("data", conversationMessage.getBody());
            contentValues.put("from_me", conversationMessage.getFromMe());
            contentValues.put("unique_id", conversationMessage.getUniqueId());

            // With CONFLICT_IGNORE a clashing row is left as it is and the insert quietly adds
            // nothing.
            database.insertWithOnConflict("messages", null, contentValues, algorithm);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Stores one locally composed message with CONFLICT_IGNORE. When the msgid is unset it changes
     * the passed object itself, so a caller holding the same object sees the temporary id.
     */
    public void saveOwnMessage(ConversationMessage conversationMessage, Integer contactId) {

        if (conversationMessage == null) {
            return;
        }

        // Сообщению без msgid присваивается временный msgid меньше самого маленького в базе
        if (conversationMessage.getMsgId().equals(ConversationMessage.MSGID_IS_NOT_SET)) {
            // MIN covers all contacts. On an empty table MIN is NULL, read as 0, so the first
            // unsent message gets -1, the next -2, and so on. Server ids therefore sit above these
            // temporary ones.
            conversationMessage.setMsgId(getSmallestMsgId() - 1);
        }

        database.beginTransaction();

        ContentValues contentValues = new ContentValues();

        contentValues.put("corr_id", contactId);
        contentValues.put("msgid", conversationMessage.getMsgId());
        contentValues.put("seen_state", conversationMessage.getSeen());
        contentValues.put("send_state", conversationMessage.getSend());
        contentValues.put("timestamp", conversationMessage.getTime());
        contentValues.put("data", conversationMessage.getBody());
        contentValues.put("from_me", conversationMessage.getFromMe());
        contentValues.put("unique_id", conversationMessage.getUniqueId());

        database.insertWithOnConflict("messages", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Marks a contact's messages as read up to a msgid and tells local listeners. A null contact
     * or bound does nothing. Listeners get the "sync_messages_read_status" broadcast before the
     * UPDATE below runs.
     */
    public void syncMessagesReadStatus(Integer contactOid, Long upToMessageId) {

        if (contactOid == null || upToMessageId == null) {
            return;
        }

        Intent broadcastIntent = new Intent("sync_messages_read_status");
        broadcastIntent.putExtra("id", contactOid);
        broadcastIntent.putExtra("msgId", upToMessageId);
        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(broadcastIntent);

        // Only rows still unseen (0) change. For contact 7 and bound 120, every unseen row of
        // contact 7 with msgid ≤ 120 becomes 1, and rows above 120 stay unseen.
        String sql = "UPDATE messages" +
                     " SET seen_state = 1" +
                     " WHERE seen_state = 0" +

                     " AND corr_id = " + contactOid +
                     " AND msgid <= " + upToMessageId;

        Log.d("unseen", "sql: " + sql);

        database.execSQL(sql);

        Log.d("unseen", "sync broadcast sEnd: " + contactOid.toString());
    }

    /**
     * Delete then insert keeps one draft per contact for drafts written here. The two statements
     * are not in one transaction.
     */
    public void saveMessageDraft(String draftBody, Integer contactId) {

        String removeOld = "DELETE FROM messages_drafts WHERE corr_id = " + contactId;
        database.execSQL(removeOld);

        ContentValues row = new ContentValues();
        row.put("corr_id", contactId);
        row.put("data", draftBody);

        database.insert("messages_drafts", null, row);
    }

    /**
     * The path is chosen by the network check, not by a failed request. Online, a server error
     * leaves the receiver without a reply. Offline, the cached folders are sent with SUCCESS.
     */
    public void getFolders(final ResultReceiver resultReceiver) {

        final List<Folder> folders = new ArrayList();
        final Bundle bundle = new Bundle();

        if (AppController.isNetworkAvailable()) {
            client = new HTTP();
            client.getFolders(new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        JSONArray array = result.getJSONArray("object");

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject folderJSON = array.getJSONObject(i);

                            Folder folder = new Folder(folderJSON);
                            folders.add(folder);
                        }

                        bundle.putParcelableArrayList("folders", (ArrayList<? extends Parcelable>) folders);
                        resultReceiver.send(Constants.SUCCESS, bundle);

                        // Saving happens after the receiver has been served and runs in the
                        // background, so the cache may lag the delivered list briefly.
                        saveFolders(folders);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String result) {
                }
            });
        } else {
            final String[] columns = new String[]{"id", "name", "contacts_count", "msgs_count", "new_msgs_count"};
            // Sorting by abs(id) orders folders by the size of their id regardless of sign, so an
            // id of -2 comes after 1 and before 3.
            Cursor cursor = database.query("folders", columns, null, null, null, null, "abs(id)");

            while (cursor.moveToNext()) {
                Log.d("unseen", "folder id:" + cursor.getInt(cursor.getColumnIndex("id")));

                Folder folder = new Folder(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("contacts_count")),
                        cursor.getInt(cursor.getColumnIndex("msgs_count")),
                        cursor.getInt(cursor.getColumnIndex("new_msgs_count"))
                );
                folders.add(folder);
            }

            bundle.putParcelableArrayList("folders", (ArrayList<? extends Parcelable>) folders);
            resultReceiver.send(Constants.SUCCESS, bundle);

            cursor.close();
        }
    }

    /**
     * Upserts folders with CONFLICT_REPLACE inside one transaction on the AsyncTask background
     * executor. The null or empty check runs inside the task, so an empty list schedules a task
     * that returns at once.
     */
    public void saveFolders(final List<Folder> folders) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                if (folders == null || folders.size() == 0) {
                    return;
                }

                database.beginTransaction();
                for (int i = 0; i < folders.size(); i++) {
                    Folder folder = folders.get(i);

                    ContentValues contentValues = new ContentValues();

                    contentValues.put("id", folder.getId());
                    contentValues.put("name", folder.getFolderName());
                    contentValues.put("contacts_count", folder.getContactsCount());
                    contentValues.put("msgs_count", folder.getMsgsCount());
                    contentValues.put("new_msgs_count", folder.getUnreadMessages());

                    database.insertWithOnConflict("folders", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        });
    }

    /**
     * First page of a folder's contacts. Online it requests offset 0 and caches the reply. Offline
     * it returns the 25 cached contacts with the latest time, marked SUCCESS_OFFLINE.
     */
    public void getContacts(final Integer folderId, final ResultReceiver resultReceiver) {

        final List<Contact> contacts = new ArrayList();
        final Bundle bundle = new Bundle();

        if (AppController.isNetworkAvailable()) {
            client = new HTTP();
            client.getContacts(folderId, 0, context, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        JSONArray array = result.getJSONArray("object");

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject contactJSON = array.getJSONObject(i);

                            Contact contact = new Contact(contactJSON);
                            contacts.add(contact);
                        }

                        bundle.putParcelableArrayList("contacts", (ArrayList<? extends Parcelable>) contacts);
                        resultReceiver.send(Constants.SUCCESS, bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs even after a parse error, so contacts parsed before the failing element
                    // are still cached although the receiver was never called.
                    CacheStorage.this.saveContacts(folderId, contacts);
                }

                @Override
                public void onError(String result) {
                }
            });
        } else {
            final String[] columns = new String[]{"oid", "id", "folder_id", "messages_unread", "last_sync", "name", "place", "last_online", "thumbnail_url", "time", "channel"};
            String[] selectionArgs = new String[]{folderId.toString()};

            Cursor cursor = database.query("contacts", columns, "folder_id=?", selectionArgs, null, null, "time DESC", contactsToLoadPerTime.toString());

            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor));
            }
            cursor.close();

            bundle.putParcelableArrayList("contacts", (ArrayList<? extends Parcelable>) contacts);
            resultReceiver.send(Constants.SUCCESS_OFFLINE, bundle);
        }
    }

    /**
     * Next page of contacts from the given offset. The online branch returns early and replies
     * from its callback. Only the offline branch falls through to the shared send at the end.
     */
    public void getContacts(final Integer folderId, final Integer offset, final ResultReceiver resultReceiver) {

        Log.d("unseen", "getContacts() bottom scroll");

        final List<Contact> contacts = new ArrayList();
        final Bundle bundle = new Bundle();

        if (AppController.isNetworkAvailable()) {
            client = new HTTP();
            client.getContacts(folderId, offset, context, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        JSONArray array = result.getJSONArray("object");

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject contactJSON = array.getJSONObject(i);

                            Contact contact = new Contact(contactJSON);
                            contacts.add(contact);
                        }

                        Log.d("unseen", "calling: " + contacts.size());
                        bundle.putParcelableArrayList("contacts", (ArrayList<? extends Parcelable>) contacts);
                        resultReceiver.send(Constants.SUCCESS, bundle);
                        Log.d("unseen", "calling: " + contacts.size());
                        CacheStorage.this.saveContacts(folderId, contacts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(String result) {
                }
            });
            // The reply above sends the contacts when they come.
            return;
        } else {
            final String[] columns = new String[]{"oid", "id", "folder_id", "messages_unread", "last_sync", "name", "place", "last_online", "thumbnail_url", "time", "channel"};
            String[] selectionArgs = new String[]{folderId.toString()};

            // SQLite's "offset,count" LIMIT form skips offset rows and takes 25. An offset of 50
            // returns the 51st to the 75th contacts by time.
            Cursor cursor = database.query("contacts", columns, "folder_id=?", selectionArgs, null, null, "time DESC", offset + "," + contactsToLoadPerTime);

            int counter = 0;

            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor));

                counter++;

                Log.d("unseen", "adding..." + counter);
            }

            cursor.close();
        }

        // Reached only offline, and reported as SUCCESS, unlike the SUCCESS_OFFLINE of the
        // first-page method.
        bundle.putParcelableArrayList("contacts", (ArrayList<? extends Parcelable>) contacts);
        resultReceiver.send(Constants.SUCCESS, bundle);
    }

    /**
     * Drops every cached contact of the folder; the server is not told.
     */
    public void clearContactsDB(Integer folderId) {
        String sql = "DELETE FROM contacts"
                    + " WHERE folder_id = "
                    + folderId;
        database.execSQL(sql);
    }

    /**
     * Moves contacts to another folder: first in the cache, one UPDATE per id, then on the server.
     * Each value in selectedOids is matched against the contacts.id column. A null folder or an
     * empty list does nothing. The server's answer is only logged, and the local change stays
     * whatever it says.
     */
    public void moveContacts(Integer newFolderId, ArrayList<Integer> selectedOids) {

        if (newFolderId == null) {
            return;
        }
        if (selectedOids == null || selectedOids.size() == 0 ) {
            return;
        }

        Integer size = selectedOids.size();
        for (int i = 0; i < size; i++) {
            String sql = "UPDATE contacts"
                        + " SET folder_id = "
                        + newFolderId
                        + " WHERE id = "
                        + selectedOids.get(i);
            Log.d("unseen", "sql: " + sql);
            database.execSQL(sql);
        }

        Log.d("unseen", "selectedOids array: " + selectedOids.toString());

        HTTP http = new HTTP();
        http.moveContacts(
                newFolderId,
                selectedOids,
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("unseen", "moveContacts() on onReceiveResult() done");
                    }
        });
    }

    /**
     * Upserts contacts with CONFLICT_REPLACE in one background transaction. The list must be
     * non-null because the task reads its size without a check. Each row's folder comes from the
     * contact itself.
     */
    public void saveContacts(Integer folderId, final List<Contact> contacts) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                database.beginTransaction();
                for (int i = 0; i < contacts.size(); i++) {
                    Contact contact = contacts.get(i);

                    ContentValues contentValues = new ContentValues();

                    contentValues.put("oid", contact.getOid());
                    contentValues.put("id", contact.getId());
                    contentValues.put("folder_id", contact.getFolderId());
                    contentValues.put("messages_unread", contact.getUnreadMessages());
                    contentValues.put("last_sync", contact.getLastSync());
                    contentValues.put("name", contact.getContactName());
                    contentValues.put("place", contact.getPlaceDescription());
                    contentValues.put("last_online", contact.getLastOnline());
                    contentValues.put("thumbnail_url", contact.getThumbnailUrl());
                    contentValues.put("time", contact.getTime());
                    contentValues.put("channel", contact.getChannel());

                    database.insertWithOnConflict("contacts", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        });
    }

    /**
     * Sends a new message optimistically. It stores a local row, hands that copy to the receiver
     * at once, then sends it with retries. A server reply goes to syncMessage. A final error sets
     * send_state to -1 so the failed-message queue picks the row up.
     */
    public void sendMessage(final String body, final Integer recipientOid,
                            final Integer contactId, final Long replyMsgId,
                            final ResultReceiver resultReceiver) {

        // Local timestamp in whole seconds since the epoch, kept until the server reply supplies
        // its own.
        Long time = System.currentTimeMillis() / 1000;
        // The random unique_id is the only key later used to find this row, because its msgid
        // changes from the temporary value to the server's.
        String uniqueId = UUID.randomUUID().toString();

        // Arguments in order: unset msgid, body, from_me 1, timestamp, seen_state 0, send_state 0,
        // unique_id.
        final ConversationMessage conversationMessage = new ConversationMessage(
            ConversationMessage.MSGID_IS_NOT_SET,
            body,
            1,
            time,
            0,
            0,
            uniqueId
        );

        // Storing first gives the message its temporary negative msgid before it is put in the
        // Bundle below.
        saveOwnMessage(conversationMessage, contactId);

        Bundle bundle = new Bundle();
        bundle.putParcelable("message", conversationMessage);
        resultReceiver.send(Constants.SUCCESS, bundle);

        HTTP http = new HTTP();

        Log.d("unseen", "going to send message via HTTP...");

        http.sendMessageWithRetry(
                HTTP.SEND_MESSAGE_RETRY_START_NUM,
                body,
                recipientOid,
                replyMsgId,
                uniqueId,
                new CallbackJSON() {

            @Override
            public void onSuccess(JSONObject result) {

                CacheStorage.this.syncMessage(uniqueId, result);
            }

            @Override
            public void onError(String result) {

                String sql = "UPDATE messages SET send_state = -1 WHERE unique_id = '" + uniqueId + "'";

                Log.d("unseen", "result: " + result);
                Log.d("unseen", "msg text: " + body + " wasn't sent");

                database.execSQL(sql);
            }
        });
    }

    /**
     * Starts the resend chain unless one is already running. The flag is set before the first send
     * and cleared by sendFailedMessages when the chain stops.
     */
    public void sendFailedMessagesWrapper() {

        if (CacheStorage.sendFailedInProgress) {
            return;
        }

        CacheStorage.sendFailedInProgress = true;

        sendFailedMessages();
    }

    /**
     * Resends failed messages one at a time, oldest timestamp first. After each success it syncs
     * the row and, one second later, runs again for the next row. The chain ends, clearing the
     * flag, when no row with send_state -1 remains or a send errors. A row is skipped next time
     * only if syncMessage moved it off -1.
     */
    public void sendFailedMessages() {

        Cursor cursor = database.rawQuery(
            "SELECT COUNT(*) FROM messages WHERE send_state = -1", null
        );
        cursor.moveToFirst();
        cursor.getInt(0);

        cursor.close();

        String[] columns = new String[]{"data", "unique_id", "corr_id"};
        String selection = "send_state = -1";
        String sortOrder = "timestamp ASC";
        String limit = "1";

        Cursor sentCursor = database.query(
            "messages",
            columns,
            selection,
            null,
            null,
            null,
            sortOrder,
            limit
        );

        // LIMIT 1 means at most one row, read here and closed before the network call starts.
        if (sentCursor.moveToFirst()) {
            final String data = sentCursor.getString(sentCursor.getColumnIndex("data"));
            final String uniqueId = sentCursor.getString(sentCursor.getColumnIndex("unique_id"));
            final Integer corrId = sentCursor.getInt(sentCursor.getColumnIndex("corr_id"));

            sentCursor.close();

            HTTP http = new HTTP();
            http.sendMessageWithRetry(
                    HTTP.SEND_MESSAGE_RETRY_START_NUM,
                    data,
                    corrId,
                    null,
                    uniqueId,
                    new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {

                    CacheStorage.this.syncMessage(uniqueId, result);

                    // The next round is posted with a one-second delay on a Handler bound to the
                    // callback's thread, which needs a Looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sendFailedMessages();
                        }
                    }, 1000);
                }

                @Override
                public void onError(String result) {
                    // The message stays failed; the next connectivity change tries again.
                    CacheStorage.sendFailedInProgress = false;
                }
            });
        } else {
            sentCursor.close();
            CacheStorage.sendFailedInProgress = false;
        }
    }

    /**
     * Applies a send reply to the row with this uniqueId. DONE stores the server's state, msgid
     * and timestamp. PERMANENT_FAILURE stores state and timestamp, keeping the temporary msgid. It
     * then broadcasts "sync_messages_send_status" with uniqueId and state. A null uniqueId or an
     * invalid reply changes nothing.
     */
    private void syncMessage(String uniqueId, JSONObject result) {

        if (uniqueId == null) {
            return;
        }

        Log.d("unseen", "syncing... " + uniqueId);

        HttpSendMessageResponse response = new HttpSendMessageResponse(result);

        if (response.valid()) {

            Log.d("unseen", "VALID");

            try {

                String sql = "";

                if (response.getState().equals(HttpSendMessageResponse.SEND_STATE_DONE)) {

                    // Taking the server msgid can clash with a row already cached under that id.
                    // The SQLiteConstraintException below is then logged and no broadcast is sent.
                    sql = "UPDATE messages"
                            + " SET send_state = " + response.getState() + ", "
                            + "msgid = " + response.getMsgId() + ", "
                            + "timestamp = " + response.getTimestamp()
                            + " WHERE unique_id = '" + uniqueId + "'";

                } else if (response.getState().equals(HttpSendMessageResponse.SEND_STATE_PERMANENT_FAILURE)) {
                    sql = "UPDATE messages"
                            + " SET send_state = " + response.getState() + ", "
                            + "timestamp = " + response.getTimestamp()
                            + " WHERE unique_id = '" + uniqueId + "'";
                }

                database.execSQL(sql);

                Log.d("unseen", "syncing... " + uniqueId + " done");

                Intent broadcastIntent = new Intent("sync_messages_send_status");
                broadcastIntent.putExtra("uniqueId", uniqueId);
                broadcastIntent.putExtra("state", response.getState());
                LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(broadcastIntent);

            } catch (SQLiteConstraintException e) {
                Log.e("unseen", "bad the same id... " + uniqueId);
            }
        }
    }

    /**
     * Fetches a contact's profile from the server only; there is no cache path, and errors are
     * only logged, so the receiver may get no reply. The Bundle always holds contactOid and, on
     * success, name, thumbnail_url, channel, folder_id and last_online when known.
     */
    public void getContactInfo(final Integer contactOid, final ResultReceiver resultReceiver) {

        Log.d("unseen2", "getContactInfo()");
        final Bundle contactInfo = new Bundle();
        Intent intent = new Intent("update_corr_info");
        contactInfo.putInt("contactOid", contactOid);
        intent.putExtra("contactOid", contactOid);

        HTTP http = new HTTP();
        http.getContactInfo(contactOid, AppController.appContext, new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    JSONObject contactJSON = result.getJSONObject("object");

                    String contactName = contactJSON.getString("name");
                    String thumbnailUrl = contactJSON.getString("thumbnail_url");
                    String lastOnline = null;

                    // org.json's getString turns a JSON null into the text "null", so this
                    // comparison is what leaves lastOnline unset for a null value.
                    if (!contactJSON.getString("last_online").equals("null")) {
                        lastOnline = contactJSON.getString("last_online");
                    }

                    String channel = contactJSON.getString("channel");
                    // A contact object without folder_id is reported in folder 1.
                    Integer folderId = 1;

                    if (contactJSON.has("folder_id")) {
                        folderId = contactJSON.getInt("folder_id");
                    }

                    contactInfo.putString("name", contactName);
                    contactInfo.putString("thumbnail_url", thumbnailUrl);
                    contactInfo.putString("channel", channel);
                    if (lastOnline != null) {
                        contactInfo.putString("last_online", lastOnline);
                    }
                    contactInfo.putInt("folder_id", folderId);

                    resultReceiver.send(Constants.SUCCESS, contactInfo);

                } catch (JSONException e) {
                    Log.e("unseen2", "failed getContactInfo() " + e.toString());
                }
            }

            @Override
            public void onError(String result) {
                Log.e("unseen2", "failed getContactInfo() " + result);
            }
        });
    }

    /**
     * Loads the signed-in user's profile. Online it parses the server reply, rewrites the cached
     * user_ rows, sends SUCCESS and stores the user in AppController. Offline it rebuilds the user
     * from cached rows and sends SUCCESS_OFFLINE, but only if at least one row exists. Otherwise
     * the receiver gets nothing.
     */
    public void getUserInfo(final ResultReceiver resultReceiver) {

        User user = new User();
        final Bundle bundle = new Bundle();

        if (AppController.isNetworkAvailable()) {
            HTTP http = new HTTP();
            http.getUserInfo(AppController.appContext, new CallbackJSON() {

                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        JSONObject userInfo = result.getJSONObject("object");
                        User user = new User(userInfo);
                        CacheStorage.this.saveUserInfo(user);

                        bundle.putParcelable("user", user);
                        resultReceiver.send(Constants.SUCCESS, bundle);

                        AppController.saveUser(user);

                    } catch (JSONException e) {
                        Log.d("unseen", "failed user info()");
                    }
                }

                @Override
                public void onError(String result) {
                }
            });
        } else {

            String[] columns = new String[]{"keyword", "value"};
            // In SQL LIKE the underscore matches any single character, so "user_%" matches any
            // keyword of at least five characters starting with "user", not only those with a
            // literal underscore.
            String[] selectionArgs = new String[]{"user_%"};
            Map<String, String> keyvalues = new HashMap<>();

            Cursor cursor = database.query("key_values", columns, "keyword LIKE ?", selectionArgs, null, null, null, null);

            while (cursor.moveToNext()) {
                keyvalues.put(
                        cursor.getString(cursor.getColumnIndex("keyword")),
                        cursor.getString(cursor.getColumnIndex("value"))
                );
            }
            cursor.close();

            if (keyvalues.size() > 0) {
                user.fill(keyvalues);

                bundle.putParcelable("user", user);
                resultReceiver.send(Constants.SUCCESS_OFFLINE, bundle);
            }
        }
    }

    /**
     * Replaces the cached profile: it deletes every keyword matching user_% and then inserts each
     * pair from the user's hash in one transaction. The delete runs before and outside that
     * transaction.
     */
    public void saveUserInfo(User userInfo) {

        String sql = "DELETE FROM key_values" +
                " WHERE keyword LIKE 'user_%'";
        database.execSQL(sql);

        database.beginTransaction();
        for (Map.Entry<String, String> entry : userInfo.getKeyValueHash().entrySet()) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("keyword", entry.getKey());
            contentValues.put("value", entry.getValue());

            database.insert("key_values", null, contentValues);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Resets the unread counter of the contact whose oid matches; a null oid does nothing.
     */
    public void clearNewMessages(Integer contactOid) {
        if (contactOid != null) {
            String sql = "UPDATE contacts"
                    + " SET messages_unread = 0"
                    + " WHERE oid = " + contactOid;

            database.execSQL(sql);
        }
    }

    /**
     * Clears the cached account data: drafts, messages, contacts, saved logins and every
     * key_values row except user_email. The folders table is left as it is.
     */
    public void clearDB() {

        String sql = "DELETE FROM messages_drafts";
        database.execSQL(sql);

        sql = "DELETE FROM messages";
        database.execSQL(sql);

        sql = "DELETE FROM contacts";
        database.execSQL(sql);

        sql = "DELETE FROM key_values WHERE keyword != 'user_email'";
        database.execSQL(sql);

        sql = "DELETE FROM userAuthCredits";
        database.execSQL(sql);
    }

    /**
     * Returns the contact's draft, or an empty string when contactId is null or no draft row
     * exists. With several rows only the first one read is returned.
     */
    public String loadMessageDraft(Integer contactId) {

        if (contactId == null) {
            return "";
        }

        String messageDraft = "";

        String sql = "SELECT data FROM messages_drafts WHERE corr_id = " + contactId;

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
             messageDraft = cursor.getString(0);
        }

        cursor.close();

        return messageDraft;
    }

    /**
     * True as soon as userAuthCredits holds at least one row, whatever its active or password
     * values.
     */
    public Boolean isLoginMultiAvailable() {

        boolean loginMultiAvailable = false;
        int userAuthCreditsCounter = 0;

        String sql = "SELECT COUNT(*) as cntr FROM userAuthCredits";

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            userAuthCreditsCounter = cursor.getInt(0);
        }
        cursor.close();

        if (userAuthCreditsCounter > 0) {
            loginMultiAvailable = true;
        }

        return loginMultiAvailable;
    }

    /**
     * Records a successful login. It stores the email and password in AppController, marks every
     * saved login inactive, then updates the row for this email or inserts a new one, in both
     * cases with active 1. Afterwards only rows with this email are active. The steps are not one
     * transaction.
     */
    public void saveEmailPassword(String username, String thumbnailUrl,
                                  String email, String password) {

        AppController.setEmail(email);
        AppController.setPassword(password);

        int rowFound = 0;

        String sql = "UPDATE userAuthCredits SET active = 0";
        database.execSQL(sql);

        sql = "SELECT 1 as cntr FROM userAuthCredits WHERE email = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(email)});
        if (cursor.moveToFirst()) {
            rowFound = 1;
        }

        cursor.close();


        if (rowFound == 1) {

            ContentValues values = new ContentValues();
            values.put("active", 1);
            values.put("name", username);
            values.put("thumbnail", thumbnailUrl);
            values.put("password", password);

            String where = "email = ?";
            String[] whereArgs = { email };

            database.update("userAuthCredits", values, where, whereArgs);

        } else {
            ContentValues params = new ContentValues();

            params.put("active", 1);
            params.put("name", username);
            params.put("thumbnail", thumbnailUrl);
            params.put("email", email);
            params.put("password", password);

            database.insert("userAuthCredits", null, params);
        }
    }

    /**
     * Marks the email's saved login inactive and either stores the given password or blanks it. A
     * null email does nothing. storePassword must be non-null, since it is unboxed in the test.
     */
    public void logoutUser(Boolean storePassword, final String email, String password) {

        if (email == null) {
            return;
        }

        String sql;
        Object[] bindArgs;
        if (storePassword) {
            sql = "UPDATE userAuthCredits SET active = 0, password = ? WHERE email = ?";
            bindArgs = new Object[]{password, email};

        } else {
            sql = "UPDATE userAuthCredits SET active = 0, password = '' WHERE email = ?";
            bindArgs = new Object[]{email};
        }

        Log.d("unseen", "SQL: " + sql);

        database.execSQL(sql, bindArgs);
    }

    /**
     * Blanks the saved password of this email but keeps the row and its active flag.
     */
    public void deletePassword(String email) {

        if (email == null) {
            return;
        }

        String sql = "UPDATE userAuthCredits SET password = '' WHERE email = ?";
        database.execSQL(sql, new Object[]{email});
    }

    /**
     * Removes the saved login for this email; a null email does nothing.
     */
    public void deleteUser(String email) {

        if (email == null) {
            return;
        }

        String sql = "DELETE FROM userAuthCredits WHERE email = ?";
        database.execSQL(sql, new Object[]{email});
    }

    /**
     * Reports the first row with active 1 to callback.onSuccess, or calls onError when none
     * exists. The callback runs synchronously on the caller's thread.
     */
    public void loadActiveEmailAndPassword(LoadCreditsCallback callback) {

        String email = "";
        String password = "";

        String[] columns = new String[] {
                "email",
                "password"
        };
        String selection = "active = 1";
        String limit = "1";

        Cursor cursor = database.query("userAuthCredits", columns, selection, null, null, null, null, limit);

        if (cursor.moveToFirst()) {

            email = cursor.getString(cursor.getColumnIndex("email"));
            password = cursor.getString(cursor.getColumnIndex("password"));

            cursor.close();

            callback.onSuccess(email, password);
        } else {
            callback.onError();
        }

        cursor.close();
    }

    /**
     * Reads every saved login in the table's own order and passes the list to the callback
     * synchronously. An empty table gives an empty list, not an error.
     */
    public void loadLoginMultiUsers(LoginMultiCallback loginMultiCallback) {

        ArrayList<LoginMultiUser> loginMultiUsers = new ArrayList<>();

        final String[] columns = new String[] {
                "email",
                "password",
                "name",
                "thumbnail"
        };
        Cursor cursor = database.query("userAuthCredits", columns, null, null, null, null, null, null);

        while (cursor.moveToNext()) {

            String userName = cursor.getString(cursor.getColumnIndex("name"));
            String userEmail = cursor.getString(cursor.getColumnIndex("email"));
            String userPassword = cursor.getString(cursor.getColumnIndex("password"));
            String userThumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));

            LoginMultiUser loginMultiUser = new LoginMultiUser(userThumbnail, userName, userEmail, userPassword);
            loginMultiUsers.add(loginMultiUser);
        }

        loginMultiCallback.onLoad(loginMultiUsers);

        cursor.close();
    }

    /**
     * MAX of a contact's msgid, or 0 for a null contact or no rows, because MAX over no rows is
     * NULL and is read as 0. Temporary negative ids count too: with only -1 and -2 cached, the
     * result is -1.
     */
    private Long getBiggestMsgId(Integer contactOid) {
        Long biggestMsgId = 0l;

        if (contactOid != null) {
            String selectQuery = "SELECT MAX(msgid) FROM messages WHERE corr_id = " + contactOid;
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                biggestMsgId = cursor.getLong(0);
            }
            cursor.close();
        }

        Log.d("unseen", "biggestMsgId:" + biggestMsgId);

        return biggestMsgId;
    }

    /**
     * MIN over all contacts, not one. It returns 0 on an empty table for the same NULL-to-0
     * reason, which is why saveOwnMessage starts its temporary ids at -1.
     */
    private Long getSmallestMsgId() {

        Long smallestMsgid = 0L;
        Cursor cursor = database.rawQuery("SELECT MIN(msgid) FROM messages", null);

        if (cursor.moveToFirst()) {
            smallestMsgid = cursor.getLong(0);
        }

        cursor.close();

        return smallestMsgid;
    }

    private Long actualAmountOfSentMessages(List<ConversationMessage> conversationMessages) {
        Long amount = 0L;
        for (int i = 0; i < conversationMessages.size(); i++) {
            if (conversationMessages.get(i).getSend().equals(1)) {
                amount++;
            }
        }
        return amount;
    }
}
