/*
 * Holds a user's search filter: who the user is and is looking for, an age range, photo and
 * activity filters, and a location picked as a country_region_city key. It is loaded from server
 * JSON, edited through setters, and written to and rebuilt from a Parcel, and the write and read
 * order must stay in step. parseCity classifies a picked location key and exposes the result
 * through isCitySelector, isRegion, isCity and isWhereSelected. Static option lists map short
 * codes to display labels for dialogs.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSettings implements Parcelable {
    /**
     * The three activity flags form one choice: setAllOnly, setOnlineOnly and setActiveOnly each
     * set one flag true and the other two false.
     */
    private Boolean withPhotos;
    private Boolean onlineOnly;
    private Boolean activeOnly;
    private Boolean allOnly;
    private Integer ageFrom;
    private Integer ageTo;
    private Boolean whereSelected = false;
    private Boolean isCountry = false;
    private Boolean isRegion = false;
    private Boolean isCity = false;
    private Boolean isCitySelector = false;
    private Boolean isNewSelect = true;
    private Boolean hideHiddenOnlyPhotos;

    private String lookFor ;
    private String iAm;
    private String countryId;
    private String regionId;
    private String cityId;
    private String cityKey;
    private String where;
    /**
     * whereKey holds the last key passed to parseCity, or "DEFAULT" at first and after
     * setNewSelect.
     */
    private String whereKey = "DEFAULT";

    public static final String KEY_HIDE_HIDDEN_ONLY_PHOTOS = "hide_hidden_only_photos";

    /**
     * These lists are static and shared by every instance. The getters hand out the lists
     * themselves, so a change made through one instance is seen by all.
     */
    private static final ArrayList<AlertDialogSimpleOption> iAmOptions = new ArrayList<>();
    private static final ArrayList<AlertDialogSimpleOption> lookForOptions = new ArrayList<>();
    private static final ArrayList<AlertDialogSimpleOption> cityOptions = new ArrayList<>();

    static {
        // Keys are the codes stored in lookFor and iAm, and getLookForString and getIAmString
        // search these lists by key. iAmOptions has an extra empty key, so the "" used when i_am
        // is absent still finds a label.
        lookForOptions.add(new AlertDialogSimpleOption("F", "Девушку"));
        lookForOptions.add(new AlertDialogSimpleOption("M", "Парня"));
        lookForOptions.add(new AlertDialogSimpleOption("MF", "Пару М+Ж"));
        lookForOptions.add(new AlertDialogSimpleOption("MM", "Пару М+М"));
        lookForOptions.add(new AlertDialogSimpleOption("FF", "Пару Ж+Ж"));

        iAmOptions.add(new AlertDialogSimpleOption("", "не указано"));
        iAmOptions.add(new AlertDialogSimpleOption("M", "Парень"));
        iAmOptions.add(new AlertDialogSimpleOption("F", "Девушка"));
        iAmOptions.add(new AlertDialogSimpleOption("MF", "Пара М+Ж"));
        iAmOptions.add(new AlertDialogSimpleOption("MM", "Пара М+М"));
        iAmOptions.add(new AlertDialogSimpleOption("FF", "Пара Ж+Ж"));
    }

    /**
     * Only i_am and hide_hidden_only_photos are optional. Any other missing key is thrown to the
     * caller, as fields from that key on would stay null.
     */
    public SearchSettings(JSONObject obj) throws JSONException {
        Log.d("unseen", "JSON settings: " + obj.toString());
        try {
            if (obj.has("i_am")) {
                iAm = obj.getString("i_am");
            } else {
                iAm = "";
            }
            lookFor = obj.getString("look_for");
            ageFrom = obj.getInt("age_from");
            ageTo = obj.getInt("age_to");
            withPhotos = obj.getBoolean("with_photos");

            // A missing key means false, but a present key with a non-boolean value still throws.
            hideHiddenOnlyPhotos = (obj.has(KEY_HIDE_HIDDEN_ONLY_PHOTOS) && obj.getBoolean(KEY_HIDE_HIDDEN_ONLY_PHOTOS));

            cityId = obj.getString("city_id");
            regionId = obj.getString("region_id");
            countryId = obj.getString("country_id");
            where = obj.getString("where");
            // The three activity flags are read together. If any one is missing or not boolean,
            // all three fall back to all-only, so a partial set such as online_only alone is
            // discarded.
            try {
                onlineOnly = obj.getBoolean("online_only");
                activeOnly = obj.getBoolean("active_only");
                allOnly = obj.getBoolean("all_only");
            } catch (JSONException e) {
                onlineOnly = false;
                activeOnly = false;
                allOnly = true;
            }
            // Example: country "101", region "6675" and city "1" give cityKey "101_6675_1", the
            // same form parseCity splits.
            cityKey = countryId + "_" + regionId + "_" + cityId;
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Reads values in the order writeToParcel writes them, so a change to one method needs the
     * same change in the other.
     */
    private SearchSettings(Parcel in) {
        withPhotos = (in.readInt() == 1);
        onlineOnly = (in.readInt() == 1);
        activeOnly = (in.readInt() == 1);
        allOnly = (in.readInt() == 1);
        whereSelected = (in.readInt() == 1);
        isCountry = (in.readInt() == 1);
        isRegion = (in.readInt() == 1);
        isCity = (in.readInt() == 1);
        isCitySelector = (in.readInt() == 1);
        ageFrom = in.readInt();
        ageTo = in.readInt();
        lookFor = in.readString();
        cityKey = in.readString();
        cityId = in.readString();
        regionId = in.readString();
        countryId = in.readString();
        where = in.readString();
        whereKey = in.readString();
    }

    /**
     * Example: 18 and 35 give "18 - 35". If either bound is null the result is an empty string.
     */
    public String getAgeRangeString() {
        if ((ageFrom == null) || (ageTo == null)) {
            return "";
        }
        return (ageFrom.toString() + " - " + ageTo.toString());
    }

    public void setWithPhoto(Boolean on) {
        withPhotos = on;
    }
    public Boolean getWithPhoto() {
        return withPhotos;
    }
    public void setHideHiddenOnlyPhotos(Boolean on) {
        hideHiddenOnlyPhotos = on;
    }
    public Boolean getHideHiddenOnlyPhotos() {
        return hideHiddenOnlyPhotos;
    }

    /**
     * The call is ignored unless both bounds are given, so the range is never half updated. It
     * does not check that ageFrom is at most ageTo.
     */
    public void setAgeRange(Integer ageFrom, Integer ageTo) {
        if ((ageFrom == null) || (ageTo == null)) {
            return;
        } else {
            this.ageFrom = ageFrom;
            this.ageTo = ageTo;
        }
    }

    public Integer getAgeFrom() {
        return ageFrom;
    }

    public Integer getAgeTo() {
        return ageTo;
    }

    public void setIAm(String iAm) {
        this.iAm = iAm;
    }

    public void setLookFor(String lf) {
        lookFor = lf;
    }

    /**
     * Changes only cityId; cityKey is not rebuilt from it.
     */
    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
    public String getCityId() {
        return cityId;
    }

    public String getCityKey() {
        return cityKey;
    }

    public String getLookFor() {
        return lookFor;
    }

    public String getIAm() {
        return iAm;
    }

    /**
     * Linear search of iAmOptions by key. An unknown or null code gives an empty string.
     */
    public String getIAmString() {
        for (int i = 0; i < iAmOptions.size(); i++) {
            if (iAmOptions.get(i).getKey().equals(iAm)) {
                return  iAmOptions.get(i).getValue();
            }
        }

        return "";
    }

    /**
     * Same lookup over lookForOptions, which has no empty key, so an empty or unknown lookFor
     * gives an empty string.
     */
    public String getLookForString() {
        for (int i = 0; i < lookForOptions.size(); i++) {
            if (lookForOptions.get(i).getKey().equals(lookFor)) {
                return  lookForOptions.get(i).getValue();
            }
        }

        return "";
    }

    public ArrayList<AlertDialogSimpleOption> getIAmOptions() {
        return iAmOptions;
    }
    public ArrayList<AlertDialogSimpleOption> getLookForOptions() {
        return lookForOptions;
    }
    public ArrayList<AlertDialogSimpleOption> getCityOptions() {
        return cityOptions;
    }

    /**
     * Builds a new list on each call, so the caller owns it and may change it.
     */
    public ArrayList<AlertDialogSimpleOption> getCountryOptions() {

        ArrayList<AlertDialogSimpleOption> countryOptions = new ArrayList<>();

        countryOptions.add(new AlertDialogSimpleOption("101_6675_1", "Россия"));
        countryOptions.add(new AlertDialogSimpleOption("101_6675_0", "Украина"));

        return countryOptions;
    }

    public ArrayList<AlertDialogSimpleOption> getCountryOptionsHTTP(String result) {
        ArrayList<AlertDialogSimpleOption> countryOptions = new ArrayList<>();
        countryOptions.add(new AlertDialogSimpleOption("101_6675_1", "Россия"));
        countryOptions.add(new AlertDialogSimpleOption("101_6675_0", "Украина"));

        return  countryOptions;
    }


    /**
     * Classifies a key of form country_region_city. "1_1_1" opens the city selector and clears
     * whereSelected. With a nonzero dummy, "101_0_0" marks a country and "101_6675_0" a region.
     * Every other three-part key, or any key with dummy 0, marks a city and sets whereSelected;
     * any other key clears it, so a country or region after an earlier city opens its own list.
     * dummy is unboxed for keys ending in "_0", so it must not be null there.
     */
    public void parseCity(String key, Integer dummy) {
        Log.d("unseen", "cityKey: " + key);
        whereKey = key;
        // All flags are cleared before classifying, so none carries over from a previous call.
        isCitySelector = false;
        isCountry = false;
        isRegion = false;
        isCity = false;
        whereSelected = false;
        if (key.equals("1_1_1")) {
            isCitySelector = true;
            whereSelected = false;
            return;
        }
        // split drops trailing empty strings, so "101_6675_" yields two parts and takes the
        // malformed branch.
        String [] cityKeyParts = key.split("_");
        if (cityKeyParts.length == 3) {
            // Example with dummy 1: "101_0_0" sets isCountry and "101_6675_0" sets isRegion. With
            // dummy 0, both of those keys set isCity instead.
            if (cityKeyParts[1].equals("0") && cityKeyParts[2].equals("0") && (dummy != 0 )) {
                isCountry = true;
            } else {
                if (cityKeyParts[2].equals("0") && (dummy != 0)) {
                    isRegion = true;
                } else {
                    isCity = true;
                    whereSelected = true;
                }
            }
        } else {
            // A key without exactly three parts leaves all four flags and whereSelected false.
            Log.e("unseen", "Splitted in: " + cityKeyParts.length + " parts, but should be 3");
        }
    }

    public Boolean isCitySelector() {
        return isCitySelector;
    }
    public Boolean isCity() {
        return isCity;
    }
    public Boolean isRegion() {
        return isRegion;
    }

    public String getWhere() {
        return where;
    }

    /**
     * Resets whereKey but leaves the flags from the last parseCity call as they were.
     */
    public void setNewSelect() {
        isNewSelect = true;
        whereKey = "DEFAULT";
    }

    public Boolean isWhereSelected() {
        return whereSelected;
    }
    public String getWhereKey() {
        return whereKey;
    }
    public void setCityKey(String key) {
        cityKey = key;
    }

    public void setAllOnly() {
        allOnly = true;
        onlineOnly = false;
        activeOnly = false;
    }

    public void setOnlineOnly() {
        allOnly = false;
        onlineOnly = true;
        activeOnly = false;
    }

    public void setActiveOnly() {
        allOnly = false;
        onlineOnly = false;
        activeOnly = true;
    }

    public Boolean getOnlineOnly() {
        return onlineOnly;
    }
    public Boolean getActiveOnly() {
        return activeOnly;
    }
    public Boolean getAllOnly() {
        return allOnly;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Booleans go out as int 1 or 0 and come back as true only for 1. This order is the order
        // the Parcel constructor reads.
        parcel.writeInt(withPhotos ? 1 : 0);
        parcel.writeInt(onlineOnly ? 1 : 0);
        parcel.writeInt(activeOnly ? 1 : 0);
        parcel.writeInt(allOnly ? 1 : 0);
        parcel.writeInt(whereSelected ? 1 : 0);
        parcel.writeInt(isCountry ? 1 : 0);
        parcel.writeInt(isRegion ? 1 : 0);
        parcel.writeInt(isCity ? 1 : 0);
        parcel.writeInt(isCitySelector ? 1 : 0);
        parcel.writeInt(ageFrom);
        parcel.writeInt(ageTo);
        parcel.writeString(lookFor);
        parcel.writeString(cityKey);
        parcel.writeString(cityId);
        parcel.writeString(regionId);
        parcel.writeString(countryId);
        parcel.writeString(where);
        parcel.writeString(whereKey);
    }

    /**
     * Lets a Parcel be turned back into a SearchSettings through the private Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SearchSettings createFromParcel(Parcel in) {
            return new SearchSettings(in);
        }

        @Override
        public SearchSettings[] newArray(int size) {
            return new SearchSettings[size];
        }
    };
}
