/*
 * Holds the getLoginInformation answer as Gson reads it: each field is filled from the JSON key
 * named in its SerializedName annotation, and a key the answer lacks leaves its field null. The
 * getters hand back the raw text without checking it.
 * OrganizationLoginHelper.applyLoginInformation turns the colors into ints and copies the rest
 * into an OrganizationLogin, then uses getLoginConfigurationUrl to decide whether a second request
 * for the configuration file follows.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the getLoginInformation web service: the branding of an organization's login
 * page (colors as "#RRGGBB" text, images, the labels of the username and password fields) and the
 * address of its login configuration file (features, login methods, support links, banner).
 */
public class GetLoginInformationResponse {
    /**
     * Color text is parsed later with the organization's current color as fallback, so a null,
     * blank or malformed value keeps that color, and a value without a leading "#" gets one added
     * first.
     */
    @SerializedName("PrimaryColor") private String _primaryColor;
    @SerializedName("BackgroundColor") private String _backgroundColor;
    @SerializedName("StatusBarColor") private String _statusBarColor;
    @SerializedName("LinkColor") private String _linkColor;
    @SerializedName("PositiveButtonColor") private String _positiveButtonColor;
    @SerializedName("PositiveButtonTextColor") private String _positiveButtonTextColor;
    @SerializedName("NeutralButtonColor") private String _neutralButtonColor;
    @SerializedName("NeutralButtonTextColor") private String _neutralButtonTextColor;
    @SerializedName("BannerWarningColor") private String _bannerWarningColor;
    @SerializedName("BannerInformationColor") private String _bannerInformationColor;
    /**
     * Both image addresses are applied only when not blank, so a missing one keeps the image
     * already set.
     */
    @SerializedName("BackgroundImageUrl") private String _backgroundImageUrl;
    @SerializedName("OrgLoginLogoUrl") private String _orgLoginLogoUrl;
    /**
     * The two labels are copied as given, null included, replacing any earlier text.
     */
    @SerializedName("UsernameText") private String _usernameText;
    @SerializedName("PasswordText") private String _passwordText;
    /**
     * A blank or null address means no configuration file is fetched, and the organization keeps
     * its earlier features, login methods and banner.
     */
    @SerializedName("LoginConfigurationUrl") private String _loginConfigurationUrl;

    public String getPrimaryColor() {
        return _primaryColor;
    }

    public String getBackgroundColor() {
        return _backgroundColor;
    }

    public String getStatusBarColor() {
        return _statusBarColor;
    }

    public String getLinkColor() {
        return _linkColor;
    }

    public String getPositiveButtonColor() {
        return _positiveButtonColor;
    }

    public String getPositiveButtonTextColor() {
        return _positiveButtonTextColor;
    }

    public String getNeutralButtonColor() {
        return _neutralButtonColor;
    }

    public String getNeutralButtonTextColor() {
        return _neutralButtonTextColor;
    }

    public String getBannerWarningColor() {
        return _bannerWarningColor;
    }

    public String getBannerInformationColor() {
        return _bannerInformationColor;
    }

    public String getBackgroundImageUrl() {
        return _backgroundImageUrl;
    }

    public String getOrgLoginLogoUrl() {
        return _orgLoginLogoUrl;
    }

    public String getUsernameText() {
        return _usernameText;
    }

    public String getPasswordText() {
        return _passwordText;
    }

    public String getLoginConfigurationUrl() {
        return _loginConfigurationUrl;
    }
}
