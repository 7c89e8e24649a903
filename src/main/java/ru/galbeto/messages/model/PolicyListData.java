/*
 * Parses one block of a policy text into a display type and its text, mapping the tags h1, h2, p
 * and ul to integer constants and anything else to P. Objects come either from JSON or from a type
 * string and description passed in directly.
 */
package ru.galbeto.messages.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyListData {

    public static final int H1 = 1;
    public static final int H2 = 2;
    public static final int P = 3;
    public static final int UL = 4;
    private String description;
    private Integer type;

    public PolicyListData(JSONObject obj) {
        String tmpType = "p";
        String tmpDesc;

        try {
            // the type is kept only if the description was read as well
            String parsedType = "p";
            if (obj.has("type")) {
                parsedType = obj.getString("type");
            }

            // A missing description becomes "NOT SET" while the parsed type is still kept.
            if (obj.has("description")) {
                tmpDesc = obj.getString("description");
            } else {
                tmpDesc = "NOT SET";
            }
            tmpType = parsedType;
        } catch (JSONException e) {
            // On a JSON error the type falls back to "p" and the text to "JSONException!", so the
            // object is still usable as a paragraph.
            tmpDesc = "JSONException!";
        }

        description = tmpDesc;
        setType(tmpType);
    }

    public PolicyListData(String tmpType, String tmpDesc) {
        description = tmpDesc;
        setType(tmpType);
    }

    public String getDescription() {
        return description;
    }

    public Integer getType() {
        return type;
    }


    /**
     * Matching is case-sensitive, so "H1" falls to default and becomes P. A null string throws
     * NullPointerException in the switch.
     */
    private void setType(String tmpType) {
        switch (tmpType) {
            case "h1":
                type = H1;
                break;
            case "h2":
                type = H2;
                break;
            case "p":
                type = P;
                break;
            case "ul":
                type = UL;
                break;
            default:
                type = P;

        }
    }
}
