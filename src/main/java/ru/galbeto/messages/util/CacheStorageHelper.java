/*
 * Builds the app's SQLite cache file at version 1. On first open, onCreate makes six tables, each
 * written here as a name with its column list and prefixed with CREATE TABLE, and then two
 * indexes.
 */
package ru.galbeto.messages.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The offline cache behind CacheStorage.
 */
public class CacheStorageHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cache.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Messages are keyed by msgid, and a second row with an existing unique_id is refused by
     * SQLite. Drafts are keyed by corr_id, so a conversation holds at most one draft.
     */
    private static final String[] TABLES = {
            "messages (msgid INTEGER PRIMARY KEY, corr_id INTEGER, data TEXT, from_me INTEGER,"
                    + " timestamp INTEGER, seen_state INTEGER, send_state INTEGER, unique_id TEXT UNIQUE)",
            "messages_drafts (corr_id INTEGER PRIMARY KEY, data TEXT)",
            "folders (id INTEGER PRIMARY KEY, name TEXT, contacts_count INTEGER, msgs_count INTEGER,"
                    + " new_msgs_count INTEGER)",
            "contacts (oid INTEGER PRIMARY KEY, id INTEGER, folder_id INTEGER, messages_unread INTEGER,"
                    + " last_sync INTEGER, name TEXT, place TEXT, last_online TEXT, thumbnail_url TEXT,"
                    + " time INTEGER, channel TEXT)",
            "key_values (keyword TEXT PRIMARY KEY, value TEXT)",
            "userAuthCredits (email TEXT PRIMARY KEY, password TEXT, name TEXT, thumbnail TEXT,"
                    + " active INTEGER DEFAULT 0)"
    };

    public CacheStorageHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
        // Contacts are indexed by folder then time, and messages by corr_id then msgid, so lookups
        // within one folder or one conversation can use an index.
        db.execSQL("CREATE INDEX contacts_folder ON contacts (folder_id, time)");
        db.execSQL("CREATE INDEX messages_corr ON messages (corr_id, msgid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
