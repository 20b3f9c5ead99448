/*
 * Holds the JSON reply of a login-token call, mapped by Gson through the SerializedName keys, and
 * offers package-level accessors, including one that turns the SSO parameters into an encoded
 * query string.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The response back from the server for a get login session request to the mychart web url.
 */
public class GetLoginTokenResponse {
    @SerializedName("AllowedHosts")
    private List<String> allowedHosts;

    @SerializedName("RedirectURL")
    private String redirectUrl;

    @SerializedName("IsSSOPost")
    private boolean ssoPost;

    /**
     * Stays false when the reply leaves out this key.
     */
    @SerializedName("LaunchOutsideApp")
    private boolean launchOutsideApp = false;

    @SerializedName("SSOParams")
    private List<Parameter> ssoParams;

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Returns an empty string when there are no SSO parameters; otherwise each name and value pair
     * is URL-encoded in list order, so (a, "1 2") and (b, "x") give a=1%202&b=x.
     */
    String getSsoQuery() {
        String ret = "";
        if(ssoParams != null && !ssoParams.isEmpty()) {
            Uri.Builder builder = new Uri.Builder();
            for (Parameter param : ssoParams) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            ret = builder.build().getEncodedQuery();
        }
        return ret;
    }

    boolean isSsoPost() {
        return ssoPost;
    }

    public boolean isLaunchOutsideApp() { return launchOutsideApp; }
}
