/*
 * Models one user photo: its ids, moderation status, visibility type, on/off state, avatar flag
 * and two image URLs. It is read from server JSON, written to and rebuilt from a Parcel, and sent
 * back as a smaller JSON object holding the oid plus the fields the setters change (description,
 * type, state, avatar). Getters turn nulls into 0 or an empty string, and equality depends only on
 * the oid.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Parcelable {
    private Long oid = new Long(0);
    private Long time = new Long(0);
    private Integer numPhoto = 0;
    private Long approved = new Long(0); /* 0 - not approved yet, 1 - approved by moderator, -1 - declined by moderator */
    private String descr = "";
    private String photoType = ""; /* R - regular, H - hidden */
    private String thumbnailUrl = "";
    private String bigUrl = "";
    /**
     * 0 means turned on and -1 turned off, matching PHOTO_STATE_ON and PHOTO_STATE_OFF as read by
     * isTurnedOn.
     */
    private Long state = new Long(0);
    private Boolean isAvatar = false;
    /**
     * Rebuilds a Photo through the private Parcel constructor, which must read fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Photo createFromParcel(Parcel parcel) {
            return new Photo(parcel);
        }

        @Override
        public Photo[] newArray(int i) {
            return new Photo[i];
        }
    };

    private static Long PHOTO_STATE_ON = new Long(0);
    private static Long PHOTO_STATE_OFF = new Long(-1);
    private static String PHOTO_TYPE_HIDDEN = "H";
    private static String PHOTO_TYPE_REGULAR = "R";

    /**
     * Reads in the same order writeToParcel writes. The avatar flag travels as int 1 or 0.
     */
    private Photo(Parcel parcel) {
        oid = parcel.readLong();
        numPhoto = parcel.readInt();
        approved = parcel.readLong();
        descr = parcel.readString();
        photoType = parcel.readString();
        thumbnailUrl = parcel.readString();
        state = parcel.readLong();
        isAvatar = (parcel.readInt() == 1);
        bigUrl = parcel.readString();
    }

    /**
     * Every key is optional, and an absent key keeps the field's default. A value of the wrong
     * type throws; the catch then leaves the fields read so far set and the rest at their
     * defaults.
     */
    public Photo(JSONObject object) {
        try {
            if (object.has("oid")) {
                oid = object.getLong("oid");
            }
            if (object.has("time")) {
                time = object.getLong("time");
            }
            if (object.has("num_photo")) {
                numPhoto = object.getInt("num_photo");
            }
            if (object.has("approved")) {
                approved = object.getLong("approved");
            }
            if (object.has("descr")) {
                descr = object.getString("descr");
            }
            if (object.has("photo_type")) {
                photoType = object.getString("photo_type");
            }
            if (object.has("thumbnail_url")) {
                thumbnailUrl = object.getString("thumbnail_url");
                // A path starting with "/" is made absolute by prefixing a fixed host. For
                // example, "/t/5.jpg" becomes that host followed by "/t/5.jpg", while full URLs
                // pass unchanged.
                if (thumbnailUrl.startsWith("/")) {
                    thumbnailUrl = "https://photos.example" + thumbnailUrl;
                }
            }
            if (object.has("big_url")) {
                bigUrl = object.getString("big_url");
                if (bigUrl.startsWith("/")) {
                    bigUrl = "https://photos.example" + bigUrl;
                }
            }
            if (object.has("state")) {
                state = object.getLong("state");
            }
            if (object.has("is_avatar")) {
                // Only the integer 1 counts as avatar; 0, 2 or any other number gives false.
                isAvatar = (object.getInt("is_avatar") == 1);
            }
        } catch (JSONException e) {
            Log.e("unseen", "Failed to parse Photo from JSON: " + object.toString());
        }
    }

    /**
     * The payload is built from a HashMap, so key order is not fixed. is_avatar goes out as the
     * string "1" or "0", and time, numPhoto, approved and both URLs are left out.
     */
    public JSONObject getJSONObject() {
        Map<String, Object> o = new HashMap<String, Object>();
        o.put("oid", oid);
        o.put("descr", descr);
        o.put("photo_type", photoType);
        o.put("state", state);
        o.put("is_avatar", (isAvatar()) ? "1" : "0");

        return new JSONObject(o);
    }

    /**
     * These getters substitute 0 or an empty string for null, so equals can call getOid().equals
     * without a null check.
     */
    public Long getOid() {
        if (oid == null) return new Long(0);
        return oid;
    }

    public Long getTime() {
        if (time == null) return new Long(0);
        return time;
    }

    public String getDescr() {
        if (descr == null) return "";
        return descr;
    }
    public void setDescr(String descr) {
        if (descr != null) {
            this.descr = descr;
        } else {
            this.descr = "";
        }
    }

    public String getThumbnailUrl() {
        if (thumbnailUrl == null) return "";
        return thumbnailUrl;
    }

    public String getBigUrl() {
        if (bigUrl == null) return "";
        return bigUrl;
    }

    /**
     * true stores PHOTO_STATE_ON (0) and false stores PHOTO_STATE_OFF (-1). A null argument throws
     * when it is unboxed.
     */
    public void setOnOff(Boolean status) {
        if (status) {
            state = PHOTO_STATE_ON;
        } else {
            state = PHOTO_STATE_OFF;
        }
    }
    /**
     * true marks the photo hidden ("H") and false marks it regular ("R").
     */
    public void setHiddenRegular(Boolean status) {
        if (status) {
            photoType = PHOTO_TYPE_HIDDEN;
        } else {
            photoType = PHOTO_TYPE_REGULAR;
        }
    }

    public Boolean isAvatar() {
        return isAvatar;
    }

    public void setIsAvatar(Boolean isAvatar) {
        this.isAvatar = isAvatar;
    }

    /**
     * photoType starts empty, so a photo parsed without photo_type counts as not hidden.
     */
    public Boolean isHidden() {
        return photoType.equals(PHOTO_TYPE_HIDDEN);
    }

    public Boolean isTurnedOn() {
        return state.equals(PHOTO_STATE_ON);
    }

    /**
     * approved is 1 when approved, 0 when pending and -1 when declined. isDisapproved is true for
     * any negative value, and isNotApprovedYet only for exactly 0.
     */
    public Boolean isDisapproved() {
        return approved < 0;
    }

    public Boolean isNotApprovedYet() {
        return approved == 0;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(oid);
        parcel.writeInt(numPhoto);
        parcel.writeLong(approved);
        parcel.writeString(descr);
        parcel.writeString(photoType);
        parcel.writeString(thumbnailUrl);
        parcel.writeLong(state);
        parcel.writeInt(isAvatar ? 1 : 0);
        parcel.writeString(bigUrl);
    }

    /**
     * Two photos are equal when their oids match, with a null oid read as 0. So any two photos
     * lacking an oid compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        Log.d("unseen", "compare");
        if (this == obj) return true;
        if (!(obj instanceof Photo)) return false;
        if (((Photo) obj).getOid().equals(this.getOid())) return true;
        return false;
    }
}
