/*
 * Parses one search-result entry from server JSON into fields for display. Thumbnail paths that
 * start with "/" are made absolute with a fixed host prefix. If a required key is missing or
 * malformed, a catch block fills placeholder values instead of failing. The object is parceled
 * positionally, and writeToParcel and the Parcel constructor must list fields in the same order.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResult implements Parcelable {
	

    /**
     * oid, id, name, placeDescription and online_now have no initializer; both constructors assign
     * all of them.
     */
    private Integer oid, id;
    private String name;
    private String gender = "";
    private Integer age = 0;
    private Integer photos = 0;
    private String placeDescription;
    private String thumbnailUrl = "";
    private String thumbnailBigUrl = "";
    private Integer state = 1;
    private Integer online_now;

	public UserSearchResult(JSONObject json) {

		try {
			// These four keys are required; a missing one throws JSONException straight to the
			// catch.
			oid = json.getInt("oid");
			id = json.getInt("id");
			name = json.getString("name");
			placeDescription = json.getString("place_descr");
			if (json.has("online_now")) {
				online_now = json.getInt("online_now");
			} else {
				online_now = 0;
			}
			// getString yields the value's text form, so this check skips both an absent and an
			// empty "age". For example, "age":"" leaves 0, while non-numeric text makes getInt
			// throw to the catch.
			if (json.has("age") && (json.getString("age").length() > 0)) {
				age = json.getInt("age");
			}
			if (json.has("photos_found") && (json.getString("photos_found").length() > 0)) {
				photos = json.getInt("photos_found");
			}
			thumbnailUrl = json.getString("thumbnail_url");
			// A relative path such as "/pics/a.jpg" gets the host prefix put in front; any other
			// value is kept as is.
			if (thumbnailUrl.startsWith("/")) {
				thumbnailUrl = "https://dating.example" + thumbnailUrl;
			}
			if (json.has("thumbnail_big_url")) {
				thumbnailBigUrl = json.getString("thumbnail_big_url");
				if (thumbnailBigUrl.startsWith("/")) {
					thumbnailBigUrl = "https://dating.example" + thumbnailBigUrl;
				}
			} else {
				thumbnailBigUrl = "";
			}			
			
		} catch (JSONException ex) {
			// The fallback overwrites identity and display fields with placeholders, even ones
			// already parsed, while age and photos keep whatever was read before the failure.
			// online_now is filled only if not yet read, which keeps writeToParcel from unboxing
			// null.
			Log.d("unseen", "failed to get UserView() from JSON object: " + ex.toString());
			oid = 0;
			id = 0;
			name = "Dummy name";
			gender = "F";
			placeDescription = "From dummy place";
			thumbnailUrl = "https://dating.example/pics/photo_small_na.gif";
			thumbnailBigUrl = "https://dating.example/pics/photo_small_na.gif";
			state = 1;
			if (online_now == null) {
				online_now = 0;
			}
		}

	}

	public String getName() {
		return name;
	}
	
	public Integer getState() {
		return state;
	}

	/**
	 * For example, "Kim" with age 25 gives "Kim, 25". If age was never read, the result ends in ",
	 * 0".
	 */
	public String getNameAndAge() {
		if (name == null) {
			return "";
		}
		if (age == null) {
			return name;
		}
		return name + ", " + age;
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

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public Integer getId() {
		return id;
	}
	
	public String getGender() {
		return gender;
	}
	
	/**
	 * Only a value of exactly 1 counts as online; 0, any other number, or null returns false.
	 */
	public Boolean isOnline() {
		return (online_now!=null && online_now.equals(1)) ? true : false;
	}
	
	public String getPhotosNum() {
		return photos.toString();
	}
	
	public String getThumbnailBigUrl() {
		if (thumbnailBigUrl != null) {
			return thumbnailBigUrl;
		}
		return "";
	}
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserSearchResult createFromParcel(Parcel in) {
            return new UserSearchResult(in);
        }

        public UserSearchResult[] newArray(int size) {
            return new UserSearchResult[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(oid);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(age);
        dest.writeInt(photos);
        dest.writeString(placeDescription);
        dest.writeString(thumbnailUrl);
        dest.writeString(thumbnailBigUrl);
        dest.writeInt(online_now);
	}
	
    // constructor that takes a Parcel and gives you an object populated with its values
    public UserSearchResult(Parcel parcel) {
        oid = parcel.readInt();
        id = parcel.readInt();
        name = parcel.readString();
        age = parcel.readInt();
        photos = parcel.readInt();
        placeDescription = parcel.readString();
        thumbnailUrl = parcel.readString();
        thumbnailBigUrl = parcel.readString();
        online_now = parcel.readInt();
     }

};
