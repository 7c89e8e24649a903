/*
 * Parses one profile entry from server JSON, including last-online and last-viewed text, gender
 * and state. Fields have no initializers, so whatever neither constructor sets stays null. On a
 * JSONException, the catch block replaces the identity and display fields with placeholders.
 * Parceling writes eleven fields that the Parcel constructor reads back in the same order.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserView implements Parcelable {
	

    /**
     * With no initializers, a field not assigned stays null. For example, age is null when the
     * JSON lacks "age" or has it empty.
     */
    private Integer oid, id;
    private Long time;
    private String channel;
    private String name;
    private String gender;
    private String lastOnline;
    private String lastViewed;
    private Integer age;
    private String placeDescription;
    private String thumbnailUrl;
    private Long last_sync;
    private Integer state;
    private Integer online_now;

	public UserView(JSONObject json) {

		try {
			oid = json.getInt("oid");
			id = json.getInt("id");
			name = json.getString("name");
			placeDescription = json.getString("place_descr");
			// JSONObject.getString on a JSON null returns the text "null", which is mapped to ""
			// here.
			if (json.getString("last_online_descr").equals("null")) {
				lastOnline = "";
			} else {
				lastOnline = json.getString("last_online_descr");
			}
			lastViewed = json.getString("last_viewed");
			thumbnailUrl = json.getString("thumbnail_url");
			gender = json.getString("gender");
			if (json.has("age") && (json.getString("age").length() > 0)) {
				age = json.getInt("age");
			}
			gender = json.getString("gender");
			// state is required and read after gender, so a missing "state" sends control to the
			// catch with gender already parsed and state still null.
			state = json.getInt("state");
			if (thumbnailUrl.startsWith("/")) {
				thumbnailUrl = "https://dating.example" + thumbnailUrl;
			}
			if (json.has("online_now")) {
				online_now = json.getInt("online_now");
			} else {
				online_now = 0;
			}			
			
		} catch (JSONException ex) {
			// The fallback sets oid, id and online_now, which writeToParcel unboxes with writeInt.
			// gender, age and state are not reset and keep whatever was read before the failure,
			// or null.
			Log.d("unseen", "failed to get UserView() from JSON object: " + ex.toString());
			oid = 0;
			id = 0;
			last_sync = (long) 0;
			name = "Dummy name";
			placeDescription = "From dummy place";
			lastOnline = "dummy last online";
			lastViewed = "";
			thumbnailUrl = "https://dating.example/pics/photo_small_na.gif";
			online_now = 0;
		}

	}

	public String getName() {
		return name;
	}
	
	public Integer getState() {
		return state;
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
	
	
	public String getLastViewed() {
		return lastViewed;
	}


	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public Integer getOid() {
		return oid;
	}

	public Integer getId() {
		return id;
	}
	
	public Long getTime() {
		return time;
	}
	
	public Integer getAge() {
		return age;
	}
	
	public String getGender() {
		return gender;
	}
	
	/**
	 * Only a value of exactly 1 counts as online; null or any other number returns false.
	 */
	public Boolean isOnline() {
		if (online_now!=null && online_now.equals(1)) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getChannel() {
		return channel;
	}

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserView createFromParcel(Parcel in) {
            return new UserView(in);
        }

        public UserView[] newArray(int size) {
            return new UserView[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Only these eleven fields are parceled; age and state may be null. With no field
        // initializers, every other field is null after unparcel. The order must match the Parcel
        // constructor.
        dest.writeInt(oid);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(placeDescription);
        dest.writeString(lastViewed);
        dest.writeString(thumbnailUrl);
        dest.writeInt(online_now);
        dest.writeString(lastOnline);
        dest.writeString(gender);
        dest.writeValue(age);
        dest.writeValue(state);
	}
	
    // constructor that takes a Parcel and gives you an object populated with its values
    public UserView(Parcel parcel) {
        oid = parcel.readInt();
        id = parcel.readInt();
        name = parcel.readString();
        placeDescription = parcel.readString();
        lastViewed = parcel.readString();
        thumbnailUrl = parcel.readString();
        online_now = parcel.readInt();
        lastOnline = parcel.readString();
        gender = parcel.readString();
        // readValue(null) returns the Integer, or null, that writeValue stored, and the cast
        // relies on writeToParcel putting an Integer in this position.
        age = (Integer) parcel.readValue(null);
        state = (Integer) parcel.readValue(null);
     }

};
