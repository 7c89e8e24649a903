/*
 * Holds one gallery entry, a user shown with name, slogan, thumbnail and online flag, built from a
 * server JSON object or from a Parcel. The JSON path requires oid, gal_slogan, pic_path and name,
 * and treats online_now and unique as optional. It turns pic_path into a full thumbnail URL
 * through HTTP.url. writeToParcel and the Parcel constructor carry all six fields in one fixed
 * order.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.HTTP;

public class GalleryUser  implements Parcelable{
    /* fields we need to draw on screen */
    private String name;
    private Integer oid;
    private Integer age;
    private String slogan;
    private Integer onlineNow;
    private String thumbnailUrl;
    private String unique;

    public GalleryUser (JSONObject jsonObject){
        try {
            oid = jsonObject.getInt("oid");
            slogan = jsonObject.getString("gal_slogan");
            // A missing online_now means offline, stored as 0.
            if (jsonObject.has("online_now")) {
                onlineNow = jsonObject.getInt("online_now");
            } else {
                onlineNow = 0;
            }

            // pic_path must be a site-relative path, because it is appended to the fixed host,
            // which the server setting replaces.
            thumbnailUrl = HTTP.url("https://dating.example" + jsonObject.getString("pic_path"));
            name = jsonObject.getString("name");
            // A missing unique is stored as "" rather than null.
            if (jsonObject.has("unique")){
                unique = jsonObject.getString("unique");
            } else {
                unique = "";
            }


        } catch (JSONException e) {
            // Placeholders are oid 0, offline and the fixed fallback thumbnail. unique is assigned
            // only after every required key has been read, so on this path it stays null and is
            // carried through the Parcel as null.
            oid = 0;
            slogan = "dummy text";
            onlineNow = 0;
            thumbnailUrl = "https://dating.example/pics/photo_small_na.gif";
            name = "Dummy name";
        }
    }

    /* Getters */
    public String getName() {
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getUnique() {return unique; }

    // DB fields getters
    public void setOid(Integer oidArg){ oid = oidArg; }

    public Integer getOid(){ return oid; }

    public Boolean isOnline(){
        // Handles null; only a stored 1 counts as online.
        if (onlineNow!=null && onlineNow.equals(1)){
            return true;
        } else {
            return false;
        }
    }

    /* implementing Parcelable */
    public GalleryUser(Parcel in){
        // Same order as writeToParcel: oid, slogan, onlineNow, thumbnailUrl, name, unique.
        oid = in.readInt();
        slogan = in.readString();
        onlineNow = in.readInt();
        thumbnailUrl = in.readString();
        name = in.readString();
        unique = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(oid);
        parcel.writeString(slogan);
        parcel.writeInt(onlineNow);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(name);
        parcel.writeString(unique);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public GalleryUser createFromParcel(Parcel in) {
            return new GalleryUser(in);
        }

        @Override
        public GalleryUser[] newArray(int size) {
            return new GalleryUser[size];
        }
    };


}
