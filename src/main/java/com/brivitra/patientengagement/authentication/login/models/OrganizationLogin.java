package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.entries.Entry;
import com.brivitra.patientengagement.authentication.login.models.entries.BasicEntry;
import com.brivitra.patientengagement.authentication.login.models.entries.ImageEntry;
import com.brivitra.patientengagement.authentication.login.utilities.DeepLinkHandler;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Data class to represent a specific Organization Login.  This class will manage saving/loading
 * from cache as well as retrieving the data from the server.
 */
public class OrganizationLogin {
    public enum LoginAttemptType {
        UsernamePassword,
        Biometric,
        Passcode,
        Token,
        Other
    }

    @SerializedName("NeutralButtonTextColor")
    private int _neutralButtonTextColor;
    @SerializedName("NeutralButtonColor")
    private int _neutralButtonColor;
    @SerializedName("PositiveButtonTextColor")
    private int _positiveButtonTextColor;
    @SerializedName("PositiveButtonColor")
    private int _positiveButtonColor;
    @SerializedName("StatusBarColor")
    private int _statusBarColor;
    @SerializedName("BackgroundColor")
    private int _backgroundColor;
    @SerializedName("PrimaryColor")
    private int _primaryColor;
    @SerializedName("Link Color")
    private int _linkColor;
    @SerializedName("BannerWarningColor")
    private int _bannerWarningColor;
    @SerializedName("BannerInformationColor")
    private int _bannerInformationalColor;

    @SerializedName("BackgroundImageUrl")
    private String _backgroundImageUrl;
    @SerializedName("OrgLoginLogoUrl")
    private String _orgLoginLogoUrl;

    @SerializedName("Features")
    private List<ImageEntry> _features = new ArrayList<>();
    @SerializedName("Methods")
    private List<BasicEntry> _loginMethods = new ArrayList<>();
    @SerializedName("SupportFeatures")
    private List<ImageEntry> _supportFeatures = new ArrayList<>();

    @SerializedName("UsernameText")
    private String _usernameText;
    @SerializedName("PasswordText")
    private String _passwordText;

    @SerializedName("ShortText")
    private String _shortText;
    @SerializedName("LongText")
    private String _longText;
    @SerializedName("LongTextHtml")
    private boolean _longTextHtml;
    @SerializedName("BannerFeature")
    private ImageEntry _bannerFeature;
    @SerializedName("BannerType")
    private Banner.BannerType _bannerType;
    @SerializedName("HasConfigData")
    private boolean _hasConfigData = false;

    @SerializedName("HasBrandingData")
    private boolean _hasBrandingData = false;

    /**
     * Transient fields are not stored with the cached org, so they are rebuilt in getInstance on
     * every lookup.
     */
    private transient IAuthenticationComponentAPI.IPhonebookEntry _phonebook;
    private transient boolean _loadedData = false;
    private transient LoginAttemptType _lastAttemptType = LoginAttemptType.Other;

    private OrganizationLogin() {

    }

    /**
     * Builds an OrganizationLogin object for the given phonebook entry reference
     * This will attempt to load data from cache first and queue a server refresh
     *
     * @param context Context
     * @param phonebookEntry Phonebook entry for this Org
     * @param manualLoginServer Manual Login Server to use
     * @return OrganizationLogin
     */
    public static OrganizationLogin getInstance(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                                String manualLoginServer, OrganizationLoginHelper.OrgUpdateListener listener) {
        // A cached copy is reused when one exists, so its colors, texts and lists survive into
        // this instance until the refresh below overwrites them; otherwise an empty instance is
        // built and every color reads as 0.
        OrganizationLogin org = OrganizationLoginHelper.getCachedOrganization(context, phonebookEntry.getIdentifier(),
                                                                              manualLoginServer);
        if (org == null) {
            org = new OrganizationLogin();
        }

        // The phonebook, load flag and attempt type are transient, so a cached copy never carries
        // them; they must be reset here before ensureFullyLoaded, which reads _loadedData and
        // passes _phonebook on.
        org._phonebook = phonebookEntry;
        org._loadedData = false;
        org._lastAttemptType = LoginAttemptType.Other;
        org.ensureFullyLoaded(context, manualLoginServer, listener);

        return org;
    }

    /**
     * Adds a feature shown on the welcome screen
     *
     * @param feature ImageEntry
     */
    public void addLoginFeature(ImageEntry feature) {
        _features.add(feature);
    }

    /**
     * Adds an Alternative Login Method to this Organization
     *
     * @param method Method
     */
    public void addLoginMethod(BasicEntry method) {
        _loginMethods.add(method);
    }

    /**
     * Adds a single Support Feature to this Organization's list of Support Features
     *
     * @param feature ImageEntry representing a single Support Feature
     */
    public void addSupportFeature(ImageEntry feature) {
        _supportFeatures.add(feature);
    }

    /**
     * @param context Context
     * @return true if this Organization has other Login Methods to show
     */
    public boolean areOtherLoginMethodsAvailable(Context context) {
        // Availability or enablement of the phonebook entry alone is enough; configured login
        // methods are only checked when both are false.
        if (getPhonebookEntry().isAvailable(context)) {
            return true;
        }
        if (getPhonebookEntry().isEnabled()) {
            return true;
        }
        //Otherwise, check if there are login methods configured
        return getLoginMethods().size() > 0;
    }

    /**
     * Clears the stored data set so the next org refresh can repopulate
     */
    public void clearInfoBanner() {
        // The banner type and HTML flag are left as they are.
        _shortText = null;
        _longText = null;
        _bannerFeature = null;
    }

    /**
     * Clears the stored data set so the next org refresh can repopulate
     */
    public void clearLoginFeatures() {
        _features.clear();
    }

    /**
     * Clears the stored data set so the next org refresh can repopulate
     */
    public void clearLoginMethods() {
        _loginMethods.clear();
    }

    /**
     * Clears the stored data set so the next org refresh can repopulate
     */
    @SuppressWarnings("unused")
    public void clearOutAllInfo() {
        clearInfoBanner();
        clearLoginFeatures();
        clearLoginMethods();
        clearSupportFeatures();
    }

    /**
     * Clears the stored data set so the next org refresh can repopulate
     */
    public void clearSupportFeatures() {
        _supportFeatures.clear();
    }

    /**
     * Ensures this Organization has been fully loaded from cache or remote
     *
     * @param context           needed to pull manual entry if needed
     * @param manualLoginServer user provided server entry
     */
    public void ensureFullyLoaded(Context context, String manualLoginServer, final OrganizationLoginHelper.OrgUpdateListener orgUpdateListener) {
        // The load runs at most once per instance: _loadedData is set before the helper is called,
        // so a second call is skipped even if the first load has not finished. Without a context,
        // or when the helper's index lookup returns -1, nothing is requested and the flag stays
        // false so a later call can retry.
        if (context != null && OrganizationLoginHelper.getOrgWebServerIndex(context, this) != -1 && !_loadedData) {
            _loadedData = true;
            OrganizationLoginHelper.loadOrgLoginInfo(context, this, _phonebook, manualLoginServer, orgUpdateListener);
        }
    }

    /**
     * @return background color of the org login screen, if available
     */
    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * @return background image of the org login screen, if available
     */
    public ICacheableImageDataSource getBackgroundImage() {
        // A blank URL yields null rather than an image source, so callers must handle a missing
        // background.
        if (StringUtils.isBlank(_backgroundImageUrl)) {
            return null;
        }

        // The URL is read when the image is requested, so a later setBackgroundImageUrl changes
        // what this source returns.
        return new ICacheableImageDataSource() {
            @Override
            public String getImageURL() {
                return _backgroundImageUrl;
            }
        };
    }

    /**
     * @return color used in info banners to show information
     */
    public int getBannerInformationalColor() {
        return _bannerInformationalColor;
    }

    /**
     * @return color used in info banners to show warnings
     */
    public int getBannerWarningColor() {
        return _bannerWarningColor;
    }

    /**
     * @param context Context
     * @return The text used in the informative boxes at the top of the login screen,
     * shortened to 100 characters with an ellipsis when longer
     */
    public String getInfoBannerText(Context context) {
        // Text longer than 100 characters keeps its first 100 and is formatted into the ellipsis
        // resource, so 150 characters become 100 plus whatever that string adds; text of 100 or
        // fewer, or null, is returned as is.
        if (_shortText != null && _shortText.length() > 100) {
            return context.getResources().getString(com.brivitra.patientengagement.authentication.R.string.wp_ellipsize_long_banner, _shortText.substring(0, 100));
        }

        return _shortText;
    }

    /**
     * @return the type of the last login attempt
     */
    public LoginAttemptType getLastAttemptType() {
        return _lastAttemptType;
    }

    /**
     * @return link color of the org login screen if available
     */
    public int getLinkColor() {
        return _linkColor;
    }

    /**
     * @return Any features that can be shown on the Login Welcome Screen
     */
    public List<ImageEntry> getLoginFeatures() {
        // The live list is returned, so callers' changes alter this object's state.
        return _features;
    }

    /**
     * @return methods of logging in for this org
     */
    public List<BasicEntry> getLoginMethods() {
        return _loginMethods;
    }

    /**
     * Gets a link to see more information about the features or tapping the banner provided by the banner
     * in an OrgInfo deep link format that can be tapped on in login
     */
    public String getMoreInfoEpicHttp() {
        // A banner link takes priority over the long text; with neither a usable link nor long
        // text, or if encoding throws, the result is an empty string, never null.
        Entry bannerFeature = _bannerFeature;
        if (bannerFeature != null && !StringUtils.isBlank(bannerFeature.getUri())) {
            return _bannerFeature.getUri();
        } else if (!StringUtils.isBlank(_longText)) {
            try {
                // The long text is URL-encoded as UTF-8 so it can travel as a query value, for
                // example "a b&c" becomes "a+b%26c".
                String encodedLongString = URLEncoder.encode(_longText, "UTF-8");
                String longStringParam;
                if (_longTextHtml) {
                    longStringParam = DeepLinkHandler.LONG_STRING_HTML_PARAM;
                } else {
                    longStringParam = DeepLinkHandler.LONG_STRING_PARAM;
                }
                // The link has the form scheme + path + "?" + parameter name + "=" + encoded text,
                // and the path picked above tells the handler whether the text is HTML.
                return DeepLinkHandler.EPIC_HTTP_SCHEME + longStringParam + "?" + DeepLinkHandler.STRING_PARAM + "="
                + encodedLongString;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * @return color of the neutral button on the org login screen if available
     */
    public int getNeutralButtonColor() {
        return _neutralButtonColor;
    }

    /**
     * @return neutral button text color of the neutral button on the org login screen if available
     */
    public int getNeutralButtonTextColor() {
        return _neutralButtonTextColor;
    }

    /**
     * Throws when no phonebook entry is set; getInstance always sets one.
     */
    public String getOrgId() {
        return _phonebook.getIdentifier();
    }

    public IImageDataSource getOrgLogo(Context context) {
        IApplicationComponentAPI applicationComponentAPI =  ComponentAPIProvider
                .getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        //Return local logo image if this is the app's own org and no logo url was provided
        if (applicationComponentAPI != null && applicationComponentAPI.isLoginRequired()
                && getOrgId().equals(applicationComponentAPI.getUserAgent(context)) && StringUtils.isBlank(_orgLoginLogoUrl)) {
            return new LocalImageDataSource(context, com.brivitra.patientengagement.authentication.R.drawable.branding_login_banner);
        }
        return new ICacheableImageDataSource() {
            @Override
            public String getImageURL() {
                return _orgLoginLogoUrl;
            }
        };
    }

    /**
     * If no located password value was provided by the server information, this will default back to default resource value.
     * @param context Context
     * @return password label
     */
    public String getPasswordText(Context context) {
        // Blank server text falls back to the localized default label.
        return StringUtils.isBlank(_passwordText)
                ? context.getResources().getString(com.brivitra.patientengagement.authentication.R.string.wp_login_password)
                : _passwordText;
    }

    /**
     * @return IPhonebookEntry object identifying this organization
     */
    public IAuthenticationComponentAPI.IPhonebookEntry getPhonebookEntry() {
        return _phonebook;
    }

    /**
     * @return color of the positive button on the org login screen if available
     */
    public int getPositiveButtonColor() {
        return _positiveButtonColor;
    }

    /**
     * @return color of the text for the positive button on the org login screen if available
     */
    public int getPositiveButtonTextColor() {
        return _positiveButtonTextColor;
    }

    /**
     * @return the color to be used for highlights within the app
     */
    public int getPrimaryColor() {
        return _primaryColor;
    }

    /**
     * @return the color to status bar with for this org
     */
    public int getStatusBarColor() {
        return _statusBarColor;
    }

    /**
     * @return list of support options provided by the org
     */
    public List<ImageEntry> getSupportFeatures() {
        return _supportFeatures;
    }

    /**
     * If no located username value was provided by the server information, this will default back to default resource value.
     * @param context Context
     * @return username label
     */
    public String getUsernameText(Context context) {
        // Blank server text falls back to the localized default label.
        return StringUtils.isBlank(_usernameText)
                ? context.getResources().getString(com.brivitra.patientengagement.authentication.R.string.wp_login_username)
                : _usernameText;
    }

    /**
     * @return true if branding data keys were loaded
     */
    public boolean hasBrandingData() {
        return _hasBrandingData;
    }

    /**
     * @return true if config data keys were loaded
     */
    public boolean hasConfigData() {
        return _hasConfigData;
    }

    /**
     * @return true if this organization has a banner with information text
     */
    public boolean hasInfoBanner() {
        return (!StringUtils.isBlank(_shortText));
    }

    /**
     * @return true if additional information was provided about an org or at least one link
     */
    public boolean hasMoreInfo() {
        // A banner feature counts as more info even when its URI is blank, while
        // getMoreInfoEpicHttp then may return an empty string.
        return (!StringUtils.isBlank(_longText) || (_bannerFeature != null));
    }

    /**
     * @return true if there is a support contact entry or an support option for the organization
     */
    public boolean hasSupportOptions() {
        // Support is offered if any support feature exists or the phonebook entry's default flag
        // is set.
        return (getSupportFeatures().size() > 0 || getPhonebookEntry().getDefaultFlag());
    }

    /**
     * @return true if this organization's (if any) banner type is containing warning information
     */
    public boolean isBannerWarning() {
        return _bannerType == Banner.BannerType.WARNING;
    }

    /**
     * Update background color stored for this Organization data
     *
     * @param color Color
     */
    public void setBackgroundColor(int color) {
        _backgroundColor = color;
    }

    /**
     * Update Org Background ImageUrl
     *
     * @param url url of image
     */
    public void setBackgroundImageUrl(String url) {
        _backgroundImageUrl = url;
    }

    /**
     * Update Banner Information Color stored for this Organization data
     *
     * @param color Color
     */
    public void setBannerInformationalColor(int color) {
        _bannerInformationalColor = color;
    }

    /**
     * Sets the banner type for this Organization.
     *
     * @param bannerType BannerType
     */
    public void setBannerType(Banner.BannerType bannerType) {
        _bannerType = bannerType;
    }

    /**
     * Update Banner Warning Color stored for this Organization data
     *
     * @param color Color
     */
    public void setBannerWarningColor(int color) {
        _bannerWarningColor = color;
    }


    /**
     * Sets the branding data flag for this object.
     *
     * @param hasBrandingData Has branding data
     */
    public void setHasBrandingData(boolean hasBrandingData) {
        _hasBrandingData = hasBrandingData;
    }

    /**
     * Sets the config data flag for this object.
     *
     * @param hasConfigData Has config data
     */
    public void setHasConfigData(boolean hasConfigData) {
        _hasConfigData = hasConfigData;
    }

    /**
     * Updates the banner feature used for more information
     *
     * @param imageEntry ImageEntry
     */
    public void setInfoBannerFeature(ImageEntry imageEntry) {
        _bannerFeature = imageEntry;
    }

    /**
     * Sets the long text used for more information
     *
     * @param string info text shown for additional information about the organization on the login screen
     */
    public void setInfoBannerLongText(String string, boolean html) {
        _longText = string;
        _longTextHtml = html;
    }

    /**
     * Set information text shown for this org
     */
    public void setInfoBannerShortText(String string) {
        _shortText = string;
    }

    /**
     * Sets the type of the last login attempt
     *
     * @param type LoginAttemptType
     */
    public void setLastAttemptType(LoginAttemptType type) {
        _lastAttemptType = type;
    }

    /**
     * Update Link Color stored for this Organization data
     *
     * @param color Color
     */
    public void setLinkColor(int color) {
        _linkColor = color;
    }

    /**
     * Update Neutral Button Color stored for this Organization data
     *
     * @param color Color
     */
    public void setNeutralButtonColor(int color) {
        _neutralButtonColor = color;
    }

    /**
     * Update Neutral Button TextColor stored for this Organization data
     *
     * @param color Color
     */
    public void setNeutralButtonTextColor(int color) {
        _neutralButtonTextColor = color;
    }

    /**
     * Update Org Login Logo Image Url
     * @param url url of image
     */
    public void setOrgLoginLogo(String url) {
        _orgLoginLogoUrl = url;
    }

    /**
     * Set the password label for this org.
     * @param passwordText new password label
     */
    public void setPasswordText(String passwordText) {
        _passwordText = passwordText;
    }

    /**
     * Update Positive Button Color stored for this Organization data
     *
     * @param color Color
     */
    public void setPositiveButtonColor(int color) {
        _positiveButtonColor = color;
    }

    /**
     * Update Positive Button TextColor stored for this Organization data
     *
     * @param color Color
     */
    public void setPositiveButtonTextColor(int color) {
        _positiveButtonTextColor = color;
    }

    /**
     * Update primary color stored for this Organization data
     *
     * @param color Color
     */
    public void setPrimaryColor(Context context, int color) {
        // Use Subtle Text Color if white text is not the contrasting color for the given primary color.
        if (ColorUtil.getContrastingTextColor(context, color) == context.getResources().getColor(R.color.wp_White)) {
            _primaryColor = color;
        } else {
            _primaryColor = context.getResources().getColor(com.brivitra.patientengagement.authentication.R.color.wp_SubtleTextColor);
        }
    }

    /**
     * Update Status Bar Color stored for this Organization data
     *
     * @param color Color
     */
    public void setStatusBarColor(int color) {
        _statusBarColor = color;
    }

    /**
     * Set the username label for this org.
     * @param usernameText new username label
     */
    public void setUsernameText(String usernameText) {
        _usernameText = usernameText;
    }
}
