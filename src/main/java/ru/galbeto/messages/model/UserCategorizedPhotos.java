/*
 * Turns a server response into photo categories and gives index-based access to them. A response
 * counts as usable only if "code" is absent or 0. Its category object is then read with the keys
 * sorted, filling parallel lists of keys and display names plus a map from key to photo list.
 * Parceling sends only the raw JSON string, and the Parcel constructor runs the same parse again.
 * Equality and hashing look only at the hidden-photo password.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCategorizedPhotos implements Parcelable {

	private String hiddenPassword;
	/**
	 * categoriesKeys and categories are parallel lists: index i holds the sorted key and the
	 * display name of the same category, and map holds that key's photos.
	 */
	private Boolean valid = false;
	private ArrayList<String> categoriesKeys = new ArrayList<String>();
	private ArrayList<String> categories = new ArrayList<String>();
	private HashMap<String, ArrayList<Photo>> map = new HashMap<String, ArrayList<Photo>>();
	private Integer size = 0;
	/**
	 * Kept so writeToParcel can send the raw response and the receiver can rebuild by reparsing
	 * it.
	 */
	private String originalJSON;

	public UserCategorizedPhotos(JSONObject jsonObj) {
		// A null argument leaves an invalid, empty object whose originalJSON is null.
		if (jsonObj == null)
			return;
		originalJSON = jsonObj.toString();
		populateFromJSONObject(jsonObj);
	}

	private void populateFromJSONObject(JSONObject original) {
        try {
        	// Any non-zero code leaves the object invalid, with empty lists, and nothing further
        	// is read.
        	if (!original.has("code") || original.getInt("code") == 0) { // no errors
        		JSONObject json = original.getJSONObject("object");
        		hiddenPassword = json.getString("hidden_photo_password");
        		JSONObject cats = json.getJSONObject("categories");
        		cats.keys();
        		Iterator<String> cats_keys = cats.keys();
        		ArrayList<String> catsArrayList = new ArrayList<String>();
        		while(cats_keys.hasNext()) {
        			catsArrayList.add(cats_keys.next());
        	    }
        		// Sorting fixes the index order, since JSONObject key order is not specified. For
        		// example, keys "b" and "a" give index 0 to "a".
        		Collections.sort(catsArrayList);
        		
   			 	
        	    // size is set before the loop. If a category fails to parse partway, size keeps
        	    // the full count while the lists hold fewer entries, and valid stays false.
        	    size = catsArrayList.size();
	        	for(int i=0;i<catsArrayList.size();i++) {
	        		String key = catsArrayList.get(i);
        	        JSONArray photos = cats.getJSONObject(key).getJSONArray("photos");
                    categories.add(cats.getJSONObject(key).getString("name"));
                    categoriesKeys.add(key);
                    ArrayList<Photo> photosArray = new ArrayList<Photo>();
                    for (int j = 0; j < photos.length(); j++) {
                    	JSONObject ph = photos.getJSONObject(j);
                    	photosArray.add(new Photo(ph));
                    }
        	        map.put(key,photosArray);
        	   }
        	   // Reached only when every category and every photo parsed without a JSONException.
        	   valid = true;
        	}
        } catch (JSONException ex) {
            // malformed data leaves the object invalid
        }
	}
	
	public Boolean isValid() {
		return valid;
	}
	
	public String getHiddenPassword() {
		if (hiddenPassword != null)
			return hiddenPassword;
		return "";
	}
	
	public Integer size() {
		return size;
	}
	
	public String getCategoryName(int num) {
		// An index past the end returns "", but a negative num still reaches get and throws.
		if (categories.size()-1 >= num) {
			return categories.get(num);
		}
		return "";
	}

	/**
	 * There is no bounds check, so an index outside the keys list throws
	 * IndexOutOfBoundsException.
	 */
	public ArrayList<Photo> getCategoryPhotos(int num) {
		String catKey= categoriesKeys.get(num);
		return map.get(catKey);
	}

    @Override
    public String toString() {
        return map == null ? "Empty HashMap" : map.toString();
    }
	
    private HashMap<String, ArrayList<Photo>> getMap() {
    	return map;
    }
    
    /**
     * Compares through getHiddenPassword, so a null password and "" count as equal. hashCode uses
     * the same getter, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
    	if(this == o) { // an optimization.  No need to (potentially expensively) compare two if they're identical
    		return true;
    	}    	
    	if(!(o instanceof UserCategorizedPhotos)) { //instanceof also does a null check
    		return false;
    	}
    	final UserCategorizedPhotos p = (UserCategorizedPhotos) o;
    	if (!TextUtils.equals(this.getHiddenPassword(), p.getHiddenPassword()))
    		return false;
    	return true;
    }

    @Override
    public int hashCode() {
    	return getHiddenPassword().hashCode();
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Only the raw JSON is written; the receiver reparses it rather than reading the lists.
        dest.writeString(originalJSON);
	}
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserCategorizedPhotos createFromParcel(Parcel in) {
            return new UserCategorizedPhotos(in);
        }

        public UserCategorizedPhotos[] newArray(int size) {
            return new UserCategorizedPhotos[size];
        }
    };

    // constructor that takes a Parcel and rebuilds the object from the stored JSON
    private UserCategorizedPhotos(Parcel parcel) {
        // A null string or unparsable JSON returns early, leaving an invalid, empty object.
        originalJSON = parcel.readString();
        if (originalJSON == null)
        	return;
        JSONObject jsonObj = null;
        try {
        	jsonObj = new JSONObject(originalJSON);
        } catch (JSONException ex) {
        	return;
        }
		populateFromJSONObject(jsonObj);
    }

}
