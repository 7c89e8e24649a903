/*
 * Holds one selectable thumbnail: its number, image URL and a checked flag that callers toggle
 * through setChecked. It is built either from plain values or from a JSON object with "num",
 * "thumbnail_url" and an optional "checked".
 */
package ru.galbeto.messages.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSelector {
    private Integer num = 0;
    private String thumbnailUrl = "";
    private Boolean checked = false;

    public ImageSelector(Integer num, String thumbnailUrl, Boolean checked) {
        this.num = num;
        this.thumbnailUrl = thumbnailUrl;
        this.checked = checked;
    }

    /**
     * Any JSONException, such as a missing "num" or "thumbnail_url", resets all three fields, even
     * ones already read, so num -1 marks an object that failed to parse.
     */
    public ImageSelector(JSONObject obj) {
        try {
            num = obj.getInt("num");
            thumbnailUrl = obj.getString("thumbnail_url");
            this.checked = false;
            if (obj.has("checked")) {
                this.checked = obj.getBoolean("checked");
            }
        } catch (JSONException e) {
            num = -1;
            thumbnailUrl = "";
            checked = false;
            Log.d("unseen", "bad json ImageSelector(JSONObject obj)");
        }
    }

    public Integer getNum() {
        return num;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Boolean getChecked() {
        return checked;
    }
    public void setChecked(Boolean checked) {
        this.checked = checked;
    }


}
