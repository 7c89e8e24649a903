/*
 * Holds one message folder with its id, name, contact count, message count and new-message count,
 * built from values, from a server JSON object or from a Parcel. The JSON path needs all five
 * keys; any missing or mistyped key yields a folder with id 0, name "Failed" and zero counts. The
 * Parcel writer and reader use the same five-field order.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Folder implements Parcelable{
    // fields we need to operate with folder
    private Integer id;
    private String name;
    private Integer contactsCount;
    private Integer msgsCount;
    private Integer newMsgsCount;

    //constructor
    public Folder(Integer id, String name, Integer contactsCount, Integer msgsCount, Integer newMsgsCount){
        this.id = id;
        this.name = name;
        this.contactsCount = contactsCount;
        this.msgsCount = msgsCount;
        this.newMsgsCount = newMsgsCount;

    }

    //from JSON constructor
    public Folder (JSONObject jsonObject) {
        try {
            // The keys are read in sequence, so a failure at any key replaces every field,
            // including those already read, with the fallback values in the catch.
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            contactsCount = jsonObject.getInt("contacts_count");
            msgsCount = jsonObject.getInt("msgs_count");
            newMsgsCount = jsonObject.getInt("new_msgs_count");

        } catch (JSONException e) {
            Log.e("unseen", "failed to get Contact() from JSON object: " + e.toString());
            id = 0;
            name = "Failed";
            contactsCount = 0;
            msgsCount = 0;
            newMsgsCount = 0;

        }
    }

    // getters
    public Integer getId(){
        return id;
    }

    public String getFolderName(){
        return name;
    }

    public Integer getContactsCount(){
        // A null count can only come through the value constructor, and it is reported here as 0.
        if (contactsCount != null) {
            return contactsCount;
        } else {
            return 0;
        }
    }

    public Integer getMsgsCount(){
        if (msgsCount != null) {
            return msgsCount;
        } else {
            return 0;
        }
    }

    public Integer getUnreadMessages(){
        // Unlike the two count getters, this returns the stored value as is, which is null if the
        // value constructor was given null.
        return newMsgsCount;
    }

    /* Parcelable implementation*/
    public Folder(Parcel in) {
        // Order must match writeToParcel: id, name, then contacts, messages and new messages.
        id = in.readInt();
        name = in.readString();
        contactsCount = in.readInt();
        msgsCount = in.readInt();
        newMsgsCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(contactsCount);
        parcel.writeInt(msgsCount);
        parcel.writeInt(newMsgsCount);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
