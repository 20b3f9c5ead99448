/*
 * Turns a parsed Feature2 into a flat record of display name, URI and icon URL for one locale; the
 * SerializedName annotations fix the JSON keys Gson uses.
 */
package com.brivitra.patientengagement.authentication.login.models.entries;

import com.brivitra.patientengagement.authentication.login.models.config.Feature2;
import com.google.gson.annotations.SerializedName;

/**
 * Class containing the uri, icon uri, and title.
 */
public class Entry {
    @SerializedName("Name")
    private String name;
    @SerializedName("Uri")
    private String uri;
    @SerializedName("IconUrl")
    private String iconUrl;

    /**
     * The name starts empty and keeps that value only when the feature had no Name element.
     * Otherwise getText can still return null when neither the locale nor a default entry matches.
     */
    public Entry(Feature2 feature, String locale) {
        this.name = "";
        if (feature.getName() != null) {
            this.name = feature.getName().getText(locale);
        }
        this.uri = feature.getUri();
        this.iconUrl = feature.getIconUrl();
    }

    public Entry() {

    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
