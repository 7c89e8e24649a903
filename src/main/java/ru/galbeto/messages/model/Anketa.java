/*
 * Holds one user profile, built from a server JSON object, from eleven list and storage values, or
 * from a Parcel. The JSON constructor fills the profile part: id, name, age, place, photos, the
 * raw anketa array, the online flag and last online. The eleven-argument constructor fills the
 * list and storage part: oid, id, folder, unread count, sync time, name, place, last online,
 * thumbnail, message time and channel. writeToParcel and the Parcel constructor carry exactly
 * those eleven values, so age, photos, anketa, online and the other profile strings come back at
 * their field defaults after a Parcel round trip.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Anketa implements Parcelable {

    private Integer oid;
    private Integer id;
    /**
     * Stays 0 unless the JSON has an age key; it is not carried through a Parcel.
     */
    private Integer age = 0;
    private Integer folderId;
    /**
     * Photo URLs are appended in JSON array order; the list is created by the initializer in every
     * constructor, so getPhotos never returns null.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private String name;
    /**
     * These profile strings start empty, so their getters return "" rather than null when nothing
     * has assigned them.
     */
    private String aboutMe = "";
    private String car = "";
    private String height = "";
    private String weight = "";
    private String placeDescription;
    private String lastOnline;
    /**
     * Set from user_online_now; userIsOnline treats only the value 1 as online.
     */
    private Integer online = 0;
    private String thumbnailUrl;
    private String orientation = "";
    private String profession = "";
    private String meetWith = "";
    private String iWant = "";
    private String zodiacName = "";
    private String constitution = "";
    private Boolean isFavoured = false;
    /**
     * The anketa array is kept unparsed as the server sent it; it is null when the key is absent
     * or when the object was rebuilt from a Parcel.
     */
    private JSONArray anketa = null;
    private Long time;
    private String channel;
    private Integer unreadMessages;
    private Long last_sync;

    public Anketa() {
    }

    /**
     * name, place and last online are filled here too; age stays 0, the profile strings stay
     * empty, online stays 0, photos stays empty and anketa stays null.
     */
    public Anketa(Integer oidArg,
                     Integer idArg,
                     Integer folderIdArg,
                     Integer unreadMessagesArg,
                     Long last_syncArg,
                     String contactNameArg,
                     String placeDescriptionArg,
                     String lastOnlineArg,
                     String thumbnailUrlArg,
                     Long timeArg,
                     String channelArg
    ){
        this.oid = oidArg;
        this.id = idArg;
        this.folderId = folderIdArg;
        this.unreadMessages = unreadMessagesArg;
        this.last_sync = last_syncArg;
        this.name = contactNameArg;
        this.placeDescription = placeDescriptionArg;
        this.lastOnline = lastOnlineArg;
        this.thumbnailUrl = thumbnailUrlArg;
        this.time = timeArg;
        this.channel = channelArg;
    }

    public Anketa (JSONObject jsonObject){
        // Each key is read only when present, so a missing key keeps the field default; a value of
        // the wrong type throws and drops into the catch.
        try {
            if (jsonObject.has("id"))
                id=jsonObject.getInt("id");
            if (jsonObject.has("name"))
                name = jsonObject.getString("name");
            if (jsonObject.has("age"))
                age=jsonObject.getInt("age");
            if (jsonObject.has("place_descr"))
                placeDescription = jsonObject.getString("place_descr");
            if (jsonObject.has("photos")){
                JSONArray jsonPhotos = jsonObject.getJSONArray("photos");
                for (int i = 0; i < jsonPhotos.length(); i++) {
                    photos.add(jsonPhotos.getString(i));
                }
            }

            if (jsonObject.has("anketa")){
                anketa = jsonObject.getJSONArray("anketa");
            }

            if (jsonObject.has("user_online_now"))
                online=jsonObject.getInt("user_online_now");
            // getString returns a JSON null as the text "null", which clearNull turns into "".
            if (jsonObject.has("last_online"))
                lastOnline = clearNull(jsonObject.getString("last_online"));
        } catch (JSONException e) {
            // Values read before the failure stay, such as photos already appended or age and
            // anketa. The eleven parcel fields are overwritten with placeholders, among them
            // folder 1 and unread count 123.
            Log.d("unseen", "failed to get Contact() from JSON object: " + e.toString());
            oid = 0;
            id = 0;
            folderId = 1;
            unreadMessages = 123;
            last_sync = 0L;
            name = "Dummy name";
            placeDescription = "From dummy place";
            lastOnline = "dummy last online";
            thumbnailUrl = "https://dating.example/pics/photo_small_na.gif";
            time = 0L;
            channel = "";

        }
    }

    /* Getters */
    public String getName() {
        return name;
    }

    public Integer getAge(){
        return age;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getCar() {
        return car;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getProfession() {
        return profession;
    }

    public String getMeetWith() {
        return meetWith;
    }

    public String getIWant() {
        return iWant;
    }

    public String getZodiacName() {
        return zodiacName;
    }

    public String getConstitution() {
        return constitution;
    }

    public Boolean getIsFavoured()  {
        return isFavoured;
    }

    public Boolean userIsOnline(){
        // online is unboxed and compared to 1: a stored 1 gives true, while 0 or 2 gives false.
        if (online==1){
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    /* Setters */
    public void setContactName(String contactName) {
        this.name = contactName;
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

    public String getLastOnline() {
        return lastOnline;
    }

    // DB fields getters
    public void setOid(Integer oidArg){ oid = oidArg; }

    public Integer getOid(){ return oid; }

    public Integer getId(){ return id; }

    public Long getTime(){ return time; }

    public int getUnreadMessages() {
        return unreadMessages;
    }
    public void setUnreadMessages(int unreadMessagesArg){
        unreadMessages = unreadMessagesArg;
    }

    public Long getLastSync(){ return last_sync; }

    public int getFolderId() { return folderId; }
    public void setFolderId(int folderIdArg) {
        folderId = folderIdArg;
    }

    public String getChannel(){
        return channel;
    }

    public JSONArray getAnketa(){
        return anketa;
    }

    // utils
    private String clearNull(String string){
        // Example: "null" becomes "", while any other text, including "", is returned unchanged.
        if (string.equals("null")){
            return "";
        } else {
            return string;
        }
    }

    /* parcelable implementations */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes exactly the eleven values the long constructor takes. Parcel values carry no names,
     * so the Parcel constructor must read them back in this same sequence, and a new field has to
     * go in at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // IMPORTANT! ORDER CANNOT BE CHANGED!
        parcel.writeInt(oid);
        parcel.writeInt(id);
        parcel.writeInt(folderId);
        parcel.writeInt(unreadMessages);
        parcel.writeLong(last_sync);
        parcel.writeString(name);
        parcel.writeString(placeDescription);
        parcel.writeString(lastOnline);
        parcel.writeString(thumbnailUrl);
        parcel.writeLong(time);
        parcel.writeString(channel);
    }
    /**
     * Lets Android rebuild Anketa objects and arrays from a Parcel through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Anketa createFromParcel(Parcel in) {
            return new Anketa(in);
        }

        @Override
        public Anketa[] newArray(int size) {
            return new Anketa[size];
        }
    };
    // read from parcelable
    public Anketa(Parcel in) {
        // IMPORTANT! ORDER CANNOT BE CHANGED!
        oid = in.readInt();
        // Each read mirrors one write in writeToParcel; fields not in the Parcel keep their
        // initializer defaults.
        id = in.readInt();
        folderId = in.readInt();
        unreadMessages = in.readInt();
        last_sync = in.readLong();
        name = in.readString();
        placeDescription = in.readString();
        lastOnline = in.readString();
        thumbnailUrl = in.readString();
        time = in.readLong();
        channel = in.readString();
    }
}
