/*
 * Describes one tappable feed action: a URI, its label, an icon key, an id and a numeric type.
 * Gson reads these from JSON, and getType turns the number into an ActionUriType on each call.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

public class Action {

    @SerializedName("Uri")
    private String _uri;

    @SerializedName("UriDisplayText")
    private String _displayText;

    @SerializedName("UriIconKey")
    private String _uriIconKey;

    @SerializedName("UriId")
    private String _id;

    /**
     * Stored as the raw int and mapped only in getType, so a number with no matching constant
     * yields UNKNOWN there rather than failing when the JSON is read.
     */
    @SerializedName("UriType")
    private int _uriType;

    public Action(String uri, String displayText, ActionUriType type, String iconKey) {
        _uri = uri;
        _displayText = displayText;
        _uriType = type._value;
        _uriIconKey = iconKey;
        _id = "";
    }

    /**
     * Unlike the four-argument constructor, this one leaves the icon key and the id null instead
     * of setting the id to an empty string.
     */
    public Action(String uri, String displayText, ActionUriType type) {
        _uri = uri;
        _displayText = displayText;
        _uriType = type._value;
    }

    public String getDisplayText() {
        return _displayText;
    }

    public String getIconKey() {
        return _uriIconKey;
    }

    public String getId() {
        return _id;
    }

    public ActionUriType getType() {
        return ActionUriType.getTypeForInt(_uriType);
    }

    public String getUri() {
        return _uri;
    }


    public enum ActionUriType {
        UNKNOWN(-1),
        REDIRECT(0),
        INVISIBLE_POST(1),
        SOFT_POST(2),
        HARD_POST(3),
        FDI(4),
        RELOAD(999);


        private final int _value;

        ActionUriType(int value) {
            _value = value;
        }

        /**
         * Searches the constants one by one for the numeric value; for example 999 gives RELOAD
         * and 5 gives UNKNOWN.
         */
        static public ActionUriType getTypeForInt(int value) {
            for (ActionUriType type : ActionUriType.values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return ActionUriType.UNKNOWN;
        }
    }
}
