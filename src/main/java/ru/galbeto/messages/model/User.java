/*
 * Holds one user's profile as strings and numbers and moves it between four forms: a server JSON
 * object, a flat string map, a Parcel, and the getters. The JSON constructor reads four required
 * keys and then any optional ones that are present. fill and getKeyValueHash use the same KEY_
 * constants, so a map produced by one can be read back by the other. writeToParcel and
 * User(Parcel) carry all twelve fields positionally and must list them in the same order.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

	/**
	 * Every field starts as "" or 0, so getters return non-null values until fill copies a null in
	 * from a map that lacks a key.
	 */
	private String vip = "";
    private String rankPos = "";
    private String age = "";
    private String name = "";
    private String balance = "";
    private String thumbnailUrl = "";
    private String unreadMessages = "";
    private Integer views24hours = 0;
    private Integer views30days = 0;
    private Long lastEdited = (long) 0;
    private String galleryChannel = "";
    private Long oid = (long) 0;

	/**
	 * These keys are shared by fill and getKeyValueHash; renaming one changes both sides, and maps
	 * written with the old name would then fill that field as null.
	 */
	final private String KEY_VIP = "user_vip";
    final private String KEY_RANK_POS = "user_rank_pos";
    final private String KEY_AGE = "user_age";
    final private String KEY_NAME = "user_name";
    final private String KEY_BALANCE = "user_balance";
    final private String KEY_THUMBNAIL_URL = "user_thumbnail_url";
    final private String KEY_UNREAD_MESSAGES = "user_unread_messages";
    final private String KEY_VIEWS24HOURS = "user_views24hours";
    final private String KEY_VIEWS30DAYS = "user_views30days";
    final private String KEY_GALLERY_CHANNEL = "user_gallery_channel";
    final private String KEY_OID = "user_oid";

	public User() {
		
	}

	/**
	 * map.get returns null for an absent key, so each string field becomes null when its key is
	 * missing. The view counts fall back to 0 because parseInt throws NumberFormatException on
	 * both null and non-numeric text. lastEdited is left untouched.
	 */
	public void fill(Map<String, String> map) {
		vip = map.get(KEY_VIP);
		rankPos = map.get(KEY_RANK_POS);
		age = map.get(KEY_AGE);
		name= map.get(KEY_NAME);
		balance = map.get(KEY_BALANCE);
		thumbnailUrl = map.get(KEY_THUMBNAIL_URL);
		unreadMessages = map.get(KEY_UNREAD_MESSAGES);
		try {
			views24hours = Integer.parseInt(map.get(KEY_VIEWS24HOURS));
		} catch (NumberFormatException ex) {
			views24hours = 0;
		}
		try {
			views30days = Integer.parseInt(map.get(KEY_VIEWS30DAYS));
		} catch (NumberFormatException ex) {
			views30days = 0;
		}
		galleryChannel = map.get(KEY_GALLERY_CHANNEL);
		// oid has no fallback: a missing or non-numeric value throws NumberFormatException out of
		// fill, after every other field has already been overwritten.
		oid = Long.parseLong(map.get(KEY_OID));
	}
	
	/**
	 * Views and oid are stored as decimal text, so oid 42 becomes "42". lastEdited is not
	 * included, so fill(getKeyValueHash()) on another User copies everything except lastEdited.
	 */
	public Map<String, String> getKeyValueHash() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_VIP, vip);
		map.put(KEY_RANK_POS, rankPos);
		map.put(KEY_AGE, age);
		map.put(KEY_NAME, name);
		map.put(KEY_BALANCE, balance);
		map.put(KEY_THUMBNAIL_URL, thumbnailUrl);
		map.put(KEY_UNREAD_MESSAGES, unreadMessages);
		map.put(KEY_VIEWS24HOURS, views24hours.toString());
		map.put(KEY_VIEWS30DAYS, views30days.toString());
		map.put(KEY_GALLERY_CHANNEL, galleryChannel);
		map.put(KEY_OID, oid.toString());
		return map;
	}
	
	/**
	 * The four required keys are read first. If any is missing, getString throws JSONException,
	 * which is caught and logged, and every later field keeps its default. For example, JSON
	 * without "balance" sets only name, and the rest stay "" or 0.
	 */
	public User(JSONObject json) {
		try {
			name = json.getString("name");
			balance = json.getString("balance");
			thumbnailUrl = json.getString("thumbnail_url");
	        unreadMessages = json.getString("unread_messages");
	        views24hours = 0;
	        views30days = 0;
	        // Optional keys overwrite a default only when present; vip is taken from the
	        // "vip_till" key.
	        if (json.has("views_24hours"))
	        	views24hours = json.getInt("views_24hours");
	        if (json.has("views_30days"))
	        	views30days = json.getInt("views_30days");
	        if (json.has("age"))
	        	age = json.getString("age");
	        if (json.has("rank_pos"))
	        	rankPos = json.getString("rank_pos");
	        if (json.has("vip_till"))
	        	vip = json.getString("vip_till");
	        if (json.has("last_edited"))
	        	lastEdited =  json.getLong("last_edited");
	        if (json.has("gallery_channel"))
	        	galleryChannel =  json.getString("gallery_channel");
	        if (json.has("oid"))
	        	oid =  json.getLong("oid");
		} catch (JSONException e) {
			// Error parsing data
			Log.d("unseen", "failed User(JSONObject)");
		}
	}
	
	public String getVip() {
		return vip;
	}
	
	public String getRankPos() {
		return rankPos;
	}
	
	public String getAge() {
		return age;
	}

	/**
	 * This is the only getter that turns null into "". A null name is reachable after fill with a
	 * map lacking user_name.
	 */
	public String getName() {
		if (name != null) {
			return name;
		}
		return "";
	}
	
	public String getBalance() {
		return balance;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getUnreadMessages() {
		return unreadMessages;
	}
	
	public Integer getViews24hours() {
		return views24hours;
	}

	public Integer getViews30days() {
		return views30days;
	}
	
	public Long getLastEdited() {
		return lastEdited;
	}
	
	public String getGalleryChannel() {
		return galleryChannel;
	}
	
	public Long getOid() {
		return oid;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vip);
        dest.writeString(rankPos);
        dest.writeString(age);
        dest.writeString(name);
        dest.writeString(balance);
        dest.writeString(thumbnailUrl);
        dest.writeString(unreadMessages);
        dest.writeInt(views24hours);
        dest.writeInt(views30days);
        dest.writeLong(lastEdited);
        dest.writeString(galleryChannel);
        dest.writeLong(oid);
		
	}
	
    /**
     * Android calls this to rebuild a User from a Parcel, delegating to User(Parcel).
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    public User(Parcel parcel) {
        vip = parcel.readString();
        rankPos = parcel.readString();
        age = parcel.readString();
        name = parcel.readString();
        balance = parcel.readString();
        thumbnailUrl = parcel.readString();
        unreadMessages = parcel.readString();
        views24hours = parcel.readInt();
        views30days = parcel.readInt();
        lastEdited =  parcel.readLong();
        galleryChannel = parcel.readString();
        oid =  parcel.readLong();
     }

}
