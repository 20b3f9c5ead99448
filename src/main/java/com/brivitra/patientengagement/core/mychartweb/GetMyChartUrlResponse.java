package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The response back from the server for a get url request to the mychart web url.
 */
public class GetMyChartUrlResponse {

    /**
     * Initialized to empty, but the JSON parser may replace it, including with null if the JSON
     * has an explicit null.
     */
    @SerializedName("AllowedHosts")
    private final List<String> allowedHosts = new ArrayList<>();

    /**
     * Defaults to an empty string when the response has no RedirectURL.
     */
    @SerializedName("RedirectURL")
    private String redirectUrl = "";

    @SerializedName("LaunchOutsideApp")
    private boolean launchOutsideApp = false;

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isLaunchOutsideApp() {
        return launchOutsideApp;
    }
}
