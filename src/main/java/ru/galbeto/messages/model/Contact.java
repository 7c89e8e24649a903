/*
 * Holds one conversation contact for a contact list and for local storage, built from explicit
 * values, a server JSON object, a database Cursor row or a Parcel. The JSON path needs every key
 * except online_now and falls back to a full placeholder on any failure. The Cursor path reads
 * storage column names that differ from the JSON keys and reads no online flag. Every constructor
 * except the empty one leaves onlineNow non-null, and writeToParcel and the Parcel constructor
 * share one fixed field order.
 */
package ru.galbeto.messages.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Parcelable {

    /* fields we need to operate with contacts */
    private Integer oid;
    private Integer id;
    private Integer folderId;
    private Integer unreadMessages;
    private Long last_sync;

    /* fields we need to draw on screen */
    private String contactName;
    private String placeDescription;
    private String lastOnline;
    /**
     * 0 or 1 from the server; only 1 counts as online in isOnline. It is null only after the empty
     * constructor.
     */
    private Integer onlineNow;
    private String thumbnailUrl;
    private Long time;
    private String channel;

    /* contructor for struct-like */
    public Contact(){
        // because struct-like
    }

    /**
     * A null onlineNowArg is stored as 0, so isOnline and writeToParcel see a number.
     */
    public Contact(Integer oidArg,
                    Integer idArg,
                    Integer folderIdArg,
                    Integer unreadMessagesArg,
                    Long last_syncArg,
                    String contactNameArg,
                    String placeDescriptionArg,
                    String lastOnlineArg,
                    Integer onlineNowArg,
                    String thumbnailUrlArg,
                    Long timeArg,
                    String channelArg
    ){
        this.oid = oidArg;
        this.id = idArg;
        this.folderId = folderIdArg;
        this.unreadMessages = unreadMessagesArg;
        this.last_sync = last_syncArg;
        this.contactName = contactNameArg;
        this.placeDescription = placeDescriptionArg;
        this.lastOnline = lastOnlineArg;
        if (onlineNowArg!=null){
            this.onlineNow = onlineNowArg;
        } else {
            this.onlineNow = 0;
        }
        this.thumbnailUrl = thumbnailUrlArg;
        this.time = timeArg;
        this.channel = channelArg;
    }

    /* construct from JSON */
    public Contact (JSONObject jsonObject){
        // Every key except online_now is required. The first missing or mistyped key throws and
        // sends the object to the placeholder values in the catch.
        try {
            oid = jsonObject.getInt("oid");
            id = jsonObject.getInt("id");
            folderId = jsonObject.getInt("folder_id");
            unreadMessages = jsonObject.getInt("unread_messages");
            last_sync = jsonObject.getLong("last_sync");
            contactName = jsonObject.getString("name");
            placeDescription = jsonObject.getString("place_descr");
            // getString returns a JSON null as the text "null", which is stored here as "".
            if (jsonObject.getString("last_online").equals("null")){
                lastOnline = "";
            } else {
                lastOnline = jsonObject.getString("last_online");
            }
            if (jsonObject.has("online_now")) {
                onlineNow = jsonObject.getInt("online_now");
            } else {
                onlineNow = 0;
            }
            thumbnailUrl = jsonObject.getString("thumbnail_url");
            time = jsonObject.getLong("time");
            channel = jsonObject.getString("channel");

        } catch (JSONException e) {
            // onlineNow is set here too, as writeToParcel unboxes it.
            Log.d("unseen", "failed to get Contact() from JSON object: " + e.toString());
            // All twelve fields are overwritten, including any read before the failure, so real
            // and placeholder data never mix in one object.
            oid = 0;
            id = 0;
            folderId = 1;
            unreadMessages = 123;
            last_sync = 0L;
            contactName = "Dummy name";
            placeDescription = "From dummy place";
            lastOnline = "dummy last online";
            onlineNow = 0;
            thumbnailUrl = "https://dating.example/pics/photo_small_na.gif";
            time = 0L;
            channel = "";

        }
    }

    /* construct from Cursor */
    public Contact (Cursor cursor){
        // Column names differ from the JSON keys: the unread count comes from messages_unread and
        // the place from place. Values come from the cursor's current row, so the caller must have
        // moved the cursor onto a row first.
        oid         = cursor.getInt(cursor.getColumnIndex("oid"));
        id          = cursor.getInt(cursor.getColumnIndex("id"));
        folderId    = cursor.getInt(cursor.getColumnIndex("folder_id"));
        unreadMessages  = cursor.getInt(cursor.getColumnIndex("messages_unread"));
        last_sync   = cursor.getLong(cursor.getColumnIndex("last_sync"));
        contactName = cursor.getString(cursor.getColumnIndex("name"));
        placeDescription    = cursor.getString(cursor.getColumnIndex("place"));
        lastOnline  = cursor.getString(cursor.getColumnIndex("last_online"));
        thumbnailUrl= cursor.getString(cursor.getColumnIndex("thumbnail_url"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        channel = cursor.getString(cursor.getColumnIndex("channel"));
        // The stored row has no online flag, so isOnline returns false for contacts loaded from a
        // Cursor.
        onlineNow = 0;
    }

    /* Getters */
    public String getContactName() {
        return contactName;
    }

    /* Setters */
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    public String getLastOnline() {
        return lastOnline;
    }

    // DB fields getters/setters
    public void setOid(Integer oidArg){ oid = oidArg; }
    public Integer getOid(){
        return oid;
    }
    public Integer getId(){ return id; }

    public Long getTime(){ return time; }

    public int getUnreadMessages() { return unreadMessages; }
    public void setUnreadMessages(int unreadMessagesArg) { unreadMessages = unreadMessagesArg; }

    public Long getLastSync(){ return last_sync; }
    public Boolean isOnline(){
        // Handles null: it returns false for null, 0 or any value other than 1.
        if (onlineNow!=null && onlineNow.equals(1)){
            return true;
        } else {
            return false;
        }
    }

    public int getFolderId() { return folderId; }
    public void setFolderId(int folderIdArg) { folderId = folderIdArg; }

    public String getChannel(){
        return channel;
    }

    /* implementing Parcelable */
    public Contact(Parcel in) {
        // Must read in the order writeToParcel writes; in both, onlineNow sits between lastOnline
        // and thumbnailUrl.
        oid = in.readInt();
        id = in.readInt();
        folderId = in.readInt();
        unreadMessages = in.readInt();
        last_sync = in.readLong();
        contactName = in.readString();
        placeDescription = in.readString();
        lastOnline = in.readString();
        onlineNow = in.readInt();
        thumbnailUrl = in.readString();
        time = in.readLong();
        channel = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(oid);
        parcel.writeInt(id);
        parcel.writeInt(folderId);
        parcel.writeInt(unreadMessages);
        parcel.writeLong(last_sync);
        parcel.writeString(contactName);
        parcel.writeString(placeDescription);
        parcel.writeString(lastOnline);
        parcel.writeInt(onlineNow);
        parcel.writeString(thumbnailUrl);
        parcel.writeLong(time);
        parcel.writeString(channel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
