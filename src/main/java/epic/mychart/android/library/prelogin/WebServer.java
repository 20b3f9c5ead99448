/*
 * Holds one organization's server settings (names, urls, login labels, colours, option flags and
 * branding configuration) and exposes them through the organization, theme and phonebook-entry
 * interfaces. An instance comes from one of four sources: the app's branding resources
 * (getBrandedInstance, kept in a static cache), a custom server url saved in preferences
 * (createCustomServer), a phonebook XML element (readFromXml), or a Parcel. Many derived values,
 * such as the login, signup and recovery urls, allowed hosts, colours, disable flags and
 * mnemonics, are read from the options map on their first getter call and then kept in fields. The
 * options therefore need to be in place before those getters first run. Urls starting with "./"
 * are resolved against the saved phonebook url, and per-organization preferences (saved username,
 * remember flag, SAML login) are keyed by the org id.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.MyChartTheme;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.WebUtil2;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.SessionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the information for a MyChart organization
 */
@SuppressWarnings("unused")
public class WebServer implements IParcelable, IPEOrganization, IPETheme, IAuthenticationComponentAPI.IPhonebookEntry
{
    /**
     * Null until getMnemonics first runs; then it holds the MNEMONICS option split on "|" and is
     * never rebuilt.
     */
    private String[] mnemonics = null;
    private String orgId;
    private String name;
    private String webSiteName;
    private String brandName;
    private String url;
    private String loginUrl;
    private String loginConfigUrl;
    private String websiteBrandingUrl;
    /**
     * Upper-case keys such as SIGNUPURL or LOGINBGCOLOR map to string values. Several getters copy
     * a value out of this map on first use and keep it in a field, so changing or replacing the
     * map afterwards does not refresh values already read.
     */
    private HashMap<String,String> options = new HashMap<>();
    /**
     * Set directly by getBrandedInstance; otherwise it stays null until getAllowedHosts builds it
     * from the ANDROIDALLOWEDHOSTS option.
     */
    private ArrayList<String> allowedHosts;
    private String signupUrl;
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    private String samlCookieDomain;
    private String disableSecondaryLogin;
    private String disableUsernamePasswordLogin;
    private String brandLogoUrl;
    private Bitmap loginBanner, websiteBanner, headerBackground;
    private Bitmap actionBarLogo;
    private String imageHandle;
    private String loginIdLabel;
    private String loginPwLabel;
    private String locations;
    private String countryCode;
    private String[] locationArray;
    private Integer defaultColor;
    private boolean useNewHomepage = false;
    private String supportPhoneNumber;
    private String supportEmailAddress;
    private String faqUrl;
    private boolean hasPreloginBuild;

    /**
     * Both statics are shared across the process. A non-blank cachedServerUrl takes precedence in
     * resolveServerUrl, and cachedInstance is the branded instance that getBrandedInstance returns
     * on repeat calls.
     */
    private static String cachedServerUrl;
    private static WebServer cachedInstance;

    private String loginImageUrl = null;

    /**
     * A value of 0 means the colour has not been resolved yet. getLoginBackgroundColor and
     * getThemeColor parse the options the first time they see 0, so these fields are also 0 again
     * after rebuilding from a Parcel.
     */
    private int loginBackgroundColor = 0;
    private int themeColor = 0;
    private ArrayList<String> supportedLanguages = new ArrayList<>();

    //Holds whether we want to load the homepage menu bar items for this organization
    private boolean loadHomepageMenus = true;

    /**
     * Starts empty and is filled by getAvailableTabs from the comma-separated
     * SAMLLOGINCOOKIESTOPERSIST option.
     */
    private ArrayList<String> samlCookiesToPersist = new ArrayList<>();

    //Turns off the mobile app review card
    private boolean turnOffArCard = false;

    // theme
    private MyChartBrandingConfiguration brandingConfiguration = new MyChartBrandingConfiguration();

    /**
     * Returns the cached branded instance, creating it from the branding resources.
     * Returns null when the app is not branded.
     */
    public static WebServer getBrandedInstance(Context context)
    {
        // The cache is checked before the branded-app test and before any resource read. Later
        // calls therefore ignore their context until setCachedServerUrl clears cachedInstance.
        if (cachedInstance != null)
        {
            return cachedInstance;
        }

        Resources res = context.getResources();

        // When the app is not branded it returns null and caches nothing, so every call repeats
        // this check.
        if (!MyChartManager.isBrandedApp())
        {
            return null;
        }

        WebServer webServer = new WebServer();

        //Set values from the strings.xml
        String orgId = context.getString(R.string.Branding_OrganizationID).trim();
        // A blank org id becomes "self-submitted". Because the saved-username, remember and SAML
        // preference keys are built from the id, every branded build with a blank id shares those
        // keys.
        if (orgId.isEmpty()) {
            orgId = "self-submitted";
        }
        webServer.setOrgId(orgId);
        webServer.setName(context.getString(R.string.Branding_OrganizationName).trim());
        webServer.setBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());

        // The cast needs the branding drawable to be a BitmapDrawable. The one bitmap serves as
        // both the login banner and the website banner.
        Bitmap loginBanner = ((BitmapDrawable) AndroidCompat.getDrawableCompat(context, R.drawable.branding_login_banner)).getBitmap();
        webServer.setLoginBanner(loginBanner);
        webServer.setWebsiteBanner(loginBanner);
        webServer.setImageHandle("");

        webServer.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
        webServer.setLoginPwLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());

        // The url goes through resolveServerUrl, so a cached url or a saved custom web-server url
        // overrides Branding_URL at the moment the instance is built.
        webServer.setUrl(resolveServerUrl(context));

        String webSiteName = context.getString(R.string.Branding_WebsiteName).trim();
        if (!StringUtilities.isEmpty(webSiteName))
        {
            webServer.setWebsiteName(webSiteName);
        }

        //Set options from the strings.xml
        HashMap<String, String> options = new HashMap<>();
        // loginUrl is assigned here directly and also stored as ANDROIDCUSTOMLOGIN. Because the
        // field is then non-null, getLoginUrl skips its lazy step, and this branded url is never
        // passed through resolveRelativeUrl.
        webServer.loginUrl = context.getString(R.string.Branding_Login_URL).trim();
        options.put("ANDROIDCUSTOMLOGIN", webServer.loginUrl);

        // The array is kept as the allowedHosts list and also joined into the option string. For
        // example, entries "a.org" and "b.org" give ANDROIDALLOWEDHOSTS "a.org,b.org". With zero
        // entries the option is not written at all.
        String[] allowedHostsArray = res.getStringArray(R.array.Branding_Login_AllowedHosts);
        ArrayList<String> allowedHosts = new ArrayList<>(allowedHostsArray.length);
        Collections.addAll(allowedHosts, allowedHostsArray);
        webServer.allowedHosts = allowedHosts;
        if (allowedHosts.size() > 0)
        {
            StringBuilder allowedHostsToAdd = new StringBuilder(allowedHosts.get(0));
            for (int i = 1; i < allowedHosts.size(); i++)
            {
                allowedHostsToAdd.append(",");
                allowedHostsToAdd.append(allowedHosts.get(i));
            }
            options.put("ANDROIDALLOWEDHOSTS", allowedHostsToAdd.toString());
        }

        // A blank branding value falls back to "en", so a branded instance always carries an
        // ALLOWEDLANGUAGES option.
        String allowedLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (allowedLanguages.length() > 0)
        {
            options.put("ALLOWEDLANGUAGES", allowedLanguages);
        }
        else
        {
            options.put("ALLOWEDLANGUAGES", "en");
        }

        String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (defaultLanguage.length() > 0)
        {
            options.put("DEFAULTLANGUAGE", defaultLanguage);
        }

        String formatterLocale = context.getString(R.string.Branding_FormatterLocale).trim();
        if (formatterLocale.length() > 0)
        {
            options.put("FORMATTERLOCALE", formatterLocale);
        }

        // Only a true flag is written, and it is written as "true". A missing key later reads as
        // "false" in isDisableSecondaryLogin and isDisableUsernamePasswordLogin.
        boolean disableSecondaryLogin = context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login);
        if (disableSecondaryLogin)
        {
            options.put("DISABLESECONDARYLOGIN", "true");
        }

        boolean disableUsernamePasswordLogin = context.getResources().getBoolean( R.bool.Branding_Disable_Username_Password_Login );
        if (disableUsernamePasswordLogin)
        {
            options.put("DISABLEUSERNAMEPASSWORDLOGIN", "true");
        }

        String signupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (signupUrl.length() > 0)
        {
            options.put("SIGNUPURL", signupUrl);
        }

        String recoverPassword = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if (recoverPassword.length() > 0)
        {
            options.put("PASSWORDRECOVERYURL", recoverPassword);
        }

        String recoverUsername = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (recoverUsername.length() > 0)
        {
            options.put("USERNAMERECOVERYURL", recoverUsername);
        }

        // Try to get the background color that's set in this org's strings.xml, and if it doesn't have one, default
        // to white.
        try {
            // OR-ing with 0xff000000 forces the alpha byte to fully opaque. For example, a
            // resource value 0x00336699 becomes 0xff336699 and is stored as "ff336699" by
            // Integer.toHexString. A missing resource gives white, stored as "ffffffff".
            webServer.loginBackgroundColor = res.getColor( R.color.Branding_LoginBackground );
            webServer.loginBackgroundColor = webServer.loginBackgroundColor | 0xff000000;
        }
        catch(Resources.NotFoundException ex)
        {
            webServer.loginBackgroundColor = Color.WHITE;
        }
        options.put( "LOGINBGCOLOR", Integer.toHexString(webServer.loginBackgroundColor ) );

        // Get the theme color
        try {
            // Same opaque-alpha step as the login background. Because the field ends up non-zero,
            // getThemeColor returns it without parsing THEMECOLOR.
            webServer.themeColor = res.getColor( R.color.Branding_ThemeColor );
            webServer.themeColor = webServer.themeColor | 0xff000000;
        }
        catch(Resources.NotFoundException ex )
        {
            webServer.themeColor = Color.WHITE;
        }

        options.put( "THEMECOLOR", Integer.toHexString( webServer.themeColor ) );

        // This replaces the instance's map with the one built above. It runs before LocaleUtil and
        // before any lazy getter reads options.
        webServer.setOptions(options);

        LocaleUtil.applySupportedLanguages(webServer, res);
        webServer.setNewHomepage(context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage));
        webServer.setLoadHomepageMenus(context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus));
        webServer.setTurnOffArCard(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card));

        // Blank config and website-branding urls leave their fields null rather than empty.
        String loginConfigUrl = context.getResources().getString(R.string.Branding_Login_Config_File_Url);
        if(!StringUtils.isBlank(loginConfigUrl))
        {
            webServer.setLoginConfigUrl(loginConfigUrl);
        }

        boolean hasPreloginBuild = context.getResources().getBoolean(R.bool.Branding_Has_Prelogin_Build);
        webServer.setHasPreloginBuild(hasPreloginBuild);

        String websiteBrandingUrl = context.getResources().getString(R.string.Branding_Login_Website_Branding_Url);
        if(!StringUtils.isBlank(websiteBrandingUrl))
        {
            webServer.setWebsiteBrandingUrl(websiteBrandingUrl);
        }

        String supportPhoneNumber = context.getString( R.string.Branding_Support_Phone_Number ).trim();
        if ( !StringUtils.isBlank( supportPhoneNumber ) )
        {
            webServer.setSupportPhoneNumber( supportPhoneNumber );
        }

        String supportEmailAddress = context.getResources().getString( R.string.Branding_Support_Email_Address ).trim();
        if ( !StringUtils.isBlank( supportEmailAddress) )
        {
            webServer.setSupportEmailAddress( supportEmailAddress );
        }

        // The FAQ url is not trimmed, unlike the support phone number and the e-mail address just
        // above.
        String faqUrl = context.getResources().getString( R.string.Branding_FAQ_URL );
        if ( !StringUtils.isBlank( faqUrl) )
        {
            webServer.setFaqUrl( faqUrl );
        }

        // From here on every call returns this same object until setCachedServerUrl clears it.
        cachedInstance = webServer;
        return cachedInstance;
    }

    /**
     * Builds a server for the url saved under the custom-server preference. It returns null in a
     * branded app and, unlike getBrandedInstance, caches nothing.
     */
    public static WebServer createCustomServer(Context context, String name, String usernameLabel, String passwordLabel)
    {
        context.getResources();

        if (MyChartManager.isBrandedApp())
        {
            return null;
        }

        WebServer webServer = new WebServer();
        // A fixed org id gives every custom server one identity. They therefore share the same
        // saved-username, remember and SAML preference keys and compare equal to one another.
        webServer.setOrgId("CUSTOMSERVERORGID");
        Bitmap loginBanner = ((BitmapDrawable)AndroidCompat.getDrawableCompat(context, R.drawable.branding_login_banner)).getBitmap();
        webServer.setLoginBanner(loginBanner);
        webServer.setWebsiteBanner(loginBanner);

        webServer.setImageHandle("");

        webServer.setName(name);
        webServer.setBrandName(name);

        webServer.setLoginIdLabel(usernameLabel);
        webServer.setLoginPwLabel(passwordLabel);

        // setUrl has to run before setLocations, because getDescription reads url. The locations
        // text then becomes the display form of the server url, which findBestSearchRank can match
        // against.
        webServer.setUrl(AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer));
        webServer.setCountryCode("US");
        webServer.setLocations(webServer.getDescription());

        HashMap<String, String> options = new HashMap<>();
        // LOGINBGCOLOR is the only option set. The other option-backed getters therefore give
        // their defaults: empty urls, false disable flags and a white theme colour.
        webServer.loginBackgroundColor = Color.parseColor("#F5EDEF");
        options.put( "LOGINBGCOLOR", Integer.toHexString( webServer.loginBackgroundColor ) );
        webServer.setOptions(options);
        return webServer;
    }

    // Gets the type of custom server based on what is saved in AppPreferences
    public static CustomServerType getCustomServerType()
    {
        String customUrl = AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer);

        if (!StringUtils.isBlank(customUrl))
        {
            // getLastPathSegment returns null when the url has no path segments; the isBlank check
            // then falls through to WEBSERVER.
            String ext = Uri.parse(customUrl).getLastPathSegment();
            if (!StringUtils.isBlank(ext) && ext.toLowerCase(Locale.US).endsWith(".xml"))
            {
                return CustomServerType.CUSTOM_SERVER_PHONEBOOK;
            }
            return CustomServerType.CUSTOM_SERVER_WEBSERVER;
        }

        return CustomServerType.CUSTOM_SERVER_NONE;
    }

    public static void setCachedServerUrl(String serverUrl)
    {
        // Changes are ignored while a session is logged in, so neither the url nor the branded
        // instance changes under an active session.
        if(SessionUtil.isLoggedIn())
        {
            return;
        }
        cachedServerUrl = serverUrl;
        // Dropping the cached instance makes the next getBrandedInstance rebuild it, and the
        // rebuilt instance picks up this url through resolveServerUrl.
        cachedInstance = null;
    }

    /**
     * Returns the cached server-url, else the custom server-url, else the branded one
     */
    public static String getServerUrl(Context context)
    {
        return resolveServerUrl(context);
    }

    public static boolean isSamlLogin(String id)
    {
        // The key is the id with "isSamlLogin" appended; for example, id "123" reads
        // "123isSamlLogin". A missing value counts as false.
        return AppPreferences.getBooleanWithDefault(id + "isSamlLogin", false);
    }

    public static void setSamlLogin(String id)
    {
        // Only ever writes true. Nothing in this class turns the flag back off.
        AppPreferences.putBoolean(id + "isSamlLogin", true);
    }

    //Matches the search text with the string and returns the rank of how a match was made
    private static CustomerSearchRank matchSearchRank(String searchText, String stringToMatch)
    {
        // An empty search or an empty candidate gives NO_MATCH. This also covers the default
        // mnemonic "" and a null locations value.
        if (StringUtilities.isEmpty(searchText) || StringUtilities.isEmpty(stringToMatch))
        {
            return CustomerSearchRank.NO_MATCH;
        }

        // If the name is a single word search the words
        if (searchText.split(" ").length == 1 || !stringToMatch.toUpperCase(Locale.US).contains(searchText.toUpperCase(Locale.US)))
        {
            String[] split = searchText.toUpperCase(Locale.US).split(" ");

            for (String s : split)
            {
                // Full Word Match
                Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(s) + "\\b");
                if (pattern.matcher(stringToMatch).find())
                {
                    return CustomerSearchRank.FULL_WORD_MATCH;
                }

                // Partial Word Match
                if (stringToMatch.toUpperCase(Locale.US).contains(s))
                {
                    return CustomerSearchRank.PARTIAL_WORD_MATCH;
                }
            }

            // The loop returns at the first word with any match, so word order matters. For "heal
            // city" against "City Health", "HEAL" returns PARTIAL_WORD_MATCH before "CITY" is
            // tested for a full-word match.
            return CustomerSearchRank.NO_MATCH;
        }

        // Exact Match
        return CustomerSearchRank.EXACT_MATCH;
    }

    public static String resolveServerUrl(Context context)
    {
        // cached url takes precedence
        if (!StringUtils.isBlank(cachedServerUrl))
        {
            return cachedServerUrl;
        }

        // is there a custom server?
        CustomServerType customServerType = getCustomServerType();
        if (customServerType == CustomServerType.CUSTOM_SERVER_WEBSERVER)
        {
            return AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer);
        }

        // return server from build/branding strings.xml (empty is acceptable)
        return context.getString(R.string.Branding_URL).trim();
    }

    /**
     * Resolves a url starting with './' against the phonebook url, otherwise returns 'url' unmodified.
     * @param url The relative url that you want resolved
     * @return A resolved url
     */
    private String resolveRelativeUrl(String url)
    {
        // is there a relative url (starting with './')
        if (url != null && url.startsWith("./"))
        {
            // is WebServer of type phonebook?
            if (WebServer.getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK)
            {
                // yes: return the url of the phone-book joined with the relative url
                Uri phonebookUrl = Uri.parse(AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer));
                Uri.Builder builder = Uri.parse(url).buildUpon();
                builder.scheme(phonebookUrl.getScheme());
                builder.authority(phonebookUrl.getAuthority());
                url = builder.build().toString();
            }
            // else: return 'url' unmodified
        }

        return url;
    }

    @Override
    public void clearSavedCredentials(Context context)
    {
        // Both device-utility calls are keyed by this organization's id, with the reset done
        // before the clear.
        ThisDeviceUtil.resetDeviceForUser(context, getIdentifier());
        ThisDeviceUtil.clearDeviceForUser(context, getIdentifier());
    }

    /**
     * Type of custom server
     */
    public enum CustomServerType
    {
        CUSTOM_SERVER_NONE,         //A specific server has not be set.  Show the lobby and do phonebook.
        CUSTOM_SERVER_WEBSERVER,    //We are using a specific server defined by the url
        CUSTOM_SERVER_PHONEBOOK     //Go straight to the shell phonebook page specified by the url
    }

    /**
     * The declaration order is not a strength order. findBestSearchRank returns the first
     * non-NO_MATCH rank it finds, whatever that rank is.
     */
    enum CustomerSearchRank
    {
        NO_MATCH,
        EXACT_MATCH,
        FULL_WORD_MATCH,
        PARTIAL_WORD_MATCH
    }

    /**
     * Parcelable factory; createFromParcel delegates to the WebServer(Parcel) constructor, which
     * reads fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>()
    {
        @Override
        public WebServer createFromParcel(Parcel in) { return new WebServer(in); }

        @Override
        public WebServer[] newArray(int size) { return new WebServer[size]; }
    };

    /**
     * Create a new, empty WebServer.
     */
    public WebServer()
    {
    }

    ///////////////////////////////////// Getters /////////////////////////////////////////////////

    public String getName()
    {
        return name;
    }

    public String getBrandName()
    {
        return brandName;
    }

    // Gets the server's base url
    @Override
    public String getUrl()
    {
        return url;
    }

    public String getLoginUrl(Context context)
    {
        // On first use it reads ANDROIDCUSTOMLOGIN, or "" when the key is absent, and resolves
        // "./" urls. The result is kept, so later changes to the options have no effect.
        if (loginUrl == null) {
            String value = options.containsKey("ANDROIDCUSTOMLOGIN") ? options.get("ANDROIDCUSTOMLOGIN") : "";
            loginUrl = value;
            value = resolveRelativeUrl(value);
            loginUrl = value;
        }

        // Non-SAML organizations get the stored url. For SAML organizations the passcode and
        // touchid parameters are rebuilt on every call and are not kept in loginUrl.
        if(!WebServer.isSamlLogin(this.orgId))
        {
            return loginUrl;
        }

        return appendLoginParams(context, loginUrl);
    }

    boolean hasLoginUrl(Context context)
    {
        // Goes through getLoginUrl, so for a SAML organization this also queries the
        // cached-credential and biometric state.
        return !StringUtilities.isEmpty(getLoginUrl(context));
    }

    // helps to append login params to loginUrl
    private String appendLoginParams(Context context, String url)
    {
        int passcodeValue = AccountDeviceManager.canUseCachedCredentials(this) ? 1 : 0;
        int touchIdValue = AccountDeviceManager.canUseBiometricLogin(context, this) ? 1 : 0;
        // The pattern replaces one digit after "passcode=", in any letter case, and writes it back
        // lower-case. That keeps the contains check below from appending a second passcode
        // parameter.
        url = url.replaceAll("(?i)passcode=\\d", "passcode=" + passcodeValue);

        // Either we replaced the passcode value, or we'll need to add it.
        if (!url.contains("passcode="))
        {
            url += (url.contains("?")) ? "&" : "?";
            url += "passcode=" + passcodeValue;
        }

        url = url.replaceAll("(?i)touchid=\\d", "touchid=" + touchIdValue);
        if (!url.contains("touchid="))
        {
            url += (url.contains("?")) ? "&" : "?";
            url += "touchid=" + touchIdValue;
        }
        return url;
    }

    // The big image
    Bitmap getWebsiteBanner()
    {
        return websiteBanner;
    }

    // On the login screen, this is the logo at the top of the loginfragment
    public Bitmap getLoginBanner()
    {
        return loginBanner;
    }

    public HashMap<String, String> getOptions()
    {
        return options;
    }

    public int getLoginBackgroundColor()
    {
        // 0 is the unresolved marker. The option is parsed once with ThemeUiUtil.parseColor, or
        // white is used when LOGINBGCOLOR is absent.
        if (loginBackgroundColor == 0)
        {
            if (getOptions().containsKey("LOGINBGCOLOR")) {
                this.loginBackgroundColor = ThemeUiUtil.parseColor(getOptions().get("LOGINBGCOLOR"));
            }
            else {
                this.loginBackgroundColor = Color.WHITE;
            }
        }
        return loginBackgroundColor;
    }

    public Bitmap getHeaderBackground(Context context)
    {
        // Loaded from the bundled drawable on first call and reused afterwards; the cast needs a
        // BitmapDrawable.
        if (this.headerBackground == null)
        {
            headerBackground = ((BitmapDrawable)AndroidCompat.getDrawableCompat(context, R.drawable.branding_header_background)).getBitmap();
        }

        return this.headerBackground;
    }

    public MyChartBrandingConfiguration getBrandingConfiguration()
    {
        return brandingConfiguration;
    }

    public void setBrandingConfiguration(MyChartBrandingConfiguration brandingConfiguration)
    {
        // Copies this server's resolved theme colour into the new configuration, so the argument
        // must be non-null. The options must already hold THEMECOLOR for that value to be the
        // right one.
        this.brandingConfiguration = brandingConfiguration;
        brandingConfiguration.setThemeColor(getThemeColor());
    }

    /**
     * Gets the URL of the brand logo
     */
    public String getBrandLogoUrl()
    {
        // The BRANDLOGOURL default is read once. The image-base-plus-user-logo-path form is
        // recomputed on every call and overwrites the field whenever both parts are non-blank.
        if (brandLogoUrl == null)
        {
            brandLogoUrl = options.containsKey("BRANDLOGOURL") ? options.get("BRANDLOGOURL") : "";
        }

        if(!StringUtils.isBlank(getBrandingConfiguration().getImageBaseUrl()) && !StringUtils.isBlank(Session.getUser().getLogoPath()))
        {
            brandLogoUrl = getBrandingConfiguration().getImageBaseUrl() + Session.getUser().getLogoPath();
        }

        return brandLogoUrl;
    }

    public Bitmap getActionBarLogo(Context context, boolean isDarkTheme)
    {
        // The first call picks the bitmap and keeps it. Later calls ignore isDarkTheme, so a theme
        // change after the first call still returns the first logo.
        if(actionBarLogo == null) {
            if (MyChartManager.isBrandedApp()){
                actionBarLogo = ((BitmapDrawable) context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();
            }else{
                actionBarLogo = isDarkTheme ? ((BitmapDrawable) context.getDrawable(R.drawable.wp_actionbar_logo_dark)).getBitmap() : ((BitmapDrawable) context.getDrawable(R.drawable.wp_actionbar_logo_light)).getBitmap();
            }
        }
        return actionBarLogo;
    }

    public String getImageHandle()
    {
        return imageHandle;
    }

    private String getLocations()
    {
        return locations;
    }

    public String getCountryCode()
    {
        // return country code if one exists, otherwise default to "US"
        return !StringUtils.isBlank(countryCode)? countryCode : "US";
    }

    public String getLoginIdLabel()
    {
        return loginIdLabel;
    }

    public String getLoginPwLabel()
    {
        return loginPwLabel;
    }

    @Override
    public int getLabelResId(Context context)
    {
        // Returns the label colour computed by ServerColors for this server.
        return new ServerColors(context, this).getLabelColor();
    }

    public String getSignupUrl()
    {
        if (signupUrl == null) {
            // Same lazy read-resolve-keep pattern as getLoginUrl, with SIGNUPURL and "" when
            // absent. The two recovery-url getters below follow it too.
            String value = options.containsKey("SIGNUPURL") ? options.get("SIGNUPURL") : "";
            signupUrl = value;
            value = resolveRelativeUrl(value);
            signupUrl = value;
        }
        return signupUrl;
    }

    public String getPasswordRecoveryUrl()
    {
        if (passwordRecoveryUrl == null) {
            String value = options.containsKey("PASSWORDRECOVERYURL") ? options.get("PASSWORDRECOVERYURL") : "";
            passwordRecoveryUrl = value;
            value = resolveRelativeUrl(value);
            passwordRecoveryUrl = value;
        }
        return passwordRecoveryUrl;
    }

    public String getUsernameRecoveryUrl()
    {
        if (usernameRecoveryUrl == null) {
            String value = options.containsKey("USERNAMERECOVERYURL") ? options.get("USERNAMERECOVERYURL") : "";
            usernameRecoveryUrl = value;
            value = resolveRelativeUrl(value);
            usernameRecoveryUrl = value;
        }
        return usernameRecoveryUrl;
    }

    public boolean isDisableSecondaryLogin()
    {
        if ( disableSecondaryLogin == null )
        {
            // An absent option reads as "false". The flag is true only for "1" or for "true" in
            // any letter case.
            disableSecondaryLogin = options.containsKey( "DISABLESECONDARYLOGIN" ) ? options.get( "DISABLESECONDARYLOGIN" ): "false";
        }

        return disableSecondaryLogin.equals("1") || disableSecondaryLogin.equalsIgnoreCase( "true" );
    }

    public boolean isDisableUsernamePasswordLogin()
    {
        if ( disableUsernamePasswordLogin == null )
        {
            // Besides "1" and "true", the values "android" and "both" (any case) also disable
            // username and password login.
            disableUsernamePasswordLogin = options.containsKey( "DISABLEUSERNAMEPASSWORDLOGIN" ) ? options.get( "DISABLEUSERNAMEPASSWORDLOGIN" ): "false";
        }

        return disableUsernamePasswordLogin != null && disableUsernamePasswordLogin.equals("1") || disableUsernamePasswordLogin.equalsIgnoreCase( "true" ) || disableUsernamePasswordLogin.equalsIgnoreCase("android") || disableUsernamePasswordLogin.equalsIgnoreCase("both");
    }

    public boolean isSelfSubmittedHomepageEnabled()
    {
        // All three conditions must hold: a self-submitted app, the HOME_PAGE feature in the
        // session, and the useNewHomepage flag.
        if (!MyChartManager.isSelfSubmittedApp())
        {
            return false;
        }
        return supportsFeature(SupportedFeature.HOME_PAGE) && useNewHomepage;
    }

    @Override
    public Collection<? extends String> getAllowedHosts()
    {
        // Built once from ANDROIDALLOWEDHOSTS. The option is split on commas, each entry is
        // trimmed and blank entries are dropped. For example, "a.org, ,b.org" gives [a.org,
        // b.org], and a missing option gives an empty list.
        if (this.allowedHosts == null)
        {
            this.allowedHosts = new ArrayList<>(0);

            String allowedHostsRaw = getOptions().containsKey("ANDROIDALLOWEDHOSTS") ? getOptions().get("ANDROIDALLOWEDHOSTS") : "";

            if (!StringUtils.isBlank(allowedHostsRaw))
            {
                String[] allowedHostsArray = allowedHostsRaw.split(",");

                this.allowedHosts.ensureCapacity(allowedHostsArray.length);
                for (String allowedHostUnformatted : allowedHostsArray)
                {
                    if (!StringUtils.isBlank(allowedHostUnformatted))
                    {
                        String allowedHost = allowedHostUnformatted.trim();

                        if (allowedHost.equals(".") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK)
                        {
                            Uri customUrl = Uri.parse(AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer));
                            allowedHost = customUrl.getHost().trim();
                        }

                        this.allowedHosts.add(allowedHost);
                    }
                }
            }
        }
        return this.allowedHosts;
    }

    public ArrayList<String> getSupportedLanguages()
    {
        return this.supportedLanguages;
    }

    public boolean isLoadHomepageMenus()
    {
        return this.loadHomepageMenus;
    }

    //region Phone book

    @Override
    public String getHelpUrl()
    {
        // Returns the branding configuration's image base url.
        return getBrandingConfiguration().getImageBaseUrl();
    }

    @Override
    public Boolean getDefaultFlag()
    {
        // True when any one of the support e-mail address, the support phone number or the FAQ url
        // (which getPhoneNumber returns) is non-blank.
        return (!StringUtils.isBlank(getSubtitle()) || !StringUtils.isBlank(getSupportPhoneNumber()) || !StringUtils.isBlank(getPhoneNumber()));
    }

    @Override
    public boolean isDarkMode(Context context)
    {
        if (MyChartManager.isBrandedApp()) {
            // The boolean resource is looked up by name at run time. getIdentifier returns 0 when
            // the build lacks it, and then the result is false, as it is for non-branded apps.
            int turnOffToDoThemeId = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
            if(turnOffToDoThemeId != 0) {
                return context.getResources().getBoolean(turnOffToDoThemeId);
            }
        }
        return false;
    }

    @Override
    public String getCategory()
    {
        // Returns the loginUrl field as it stands: null until getLoginUrl or the branded factory
        // has set it, and never carrying the SAML parameters.
        return loginUrl;
    }

    @Override
    public String getDisplayName()
    {
        // Returns the login image url resolved by getLoginImageUrl.
        return getLoginImageUrl();
    }

    /**
     * Returns the login image url, falling back to the image handle
     */
    public String getLoginImageUrl()
    {
        if (loginImageUrl == null) {
            // Uses LOGINIMAGEURL, falling back to the image handle. The handle was already
            // resolved by setImageHandle, so resolving it again leaves it unchanged.
            String value = getOptions().containsKey("LOGINIMAGEURL") ? getOptions().get("LOGINIMAGEURL") : getImageHandle();
            loginImageUrl = value;
            value = resolveRelativeUrl(value);
            loginImageUrl = value;
        }
        return loginImageUrl;
    }

    @Override
    public String getThemeName()
    {
        // Returns the branding configuration's background image url, the same value loadImage
        // uses.
        return getBrandingImageUrl();
    }

    @Override
    public int getColorResId(Context context)
    {
        // Returns the neutral-button text colour from the shared theme, not a per-server value.
        return MyChartTheme.getInstance().getBrandedColor(context, BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor color)
    {
        return getBrandingConfiguration().getBrandedColor(context, color);
    }

    @Override
    public String getPhoneNumber()
    {
        // Returns the FAQ url field.
        return faqUrl;
    }

    public String getSupportPhoneNumber() {
        // Set from the branding resources or from the SUPPORTPHONENUMBER option; null when neither
        // supplied one.
        return supportPhoneNumber;
    }

    @Override
    public boolean isVerified()
    {
        // Returns hasPreloginBuild. It is false for custom servers and for instances rebuilt from
        // a Parcel, since neither sets it.
        return hasPreloginBuild;
    }

    @Override
    public void loadLogo(Context context, IImageLoaderListener listener, boolean darkMode)
    {
        // With no logo url, the bundled action-bar logo is wrapped and handed to the listener at
        // once, on the caller's thread. Otherwise ImageLoader fetches the url through a data
        // source that returns the value captured in logoUrl.
        if(StringUtils.isBlank(getBrandLogoUrl()))
        {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), getActionBarLogo(context, darkMode));
            listener.onImageLoaded(drawable, null);
        }
        else
        {
            final String logoUrl = getBrandLogoUrl();
            ImageLoader.load(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return logoUrl;
                }
            }, listener);
        }
    }

    @Override
    public void loadImage(Context context, IImageLoaderListener listener)
    {
        // Same pattern as loadLogo: the bundled header background when there is no branding image
        // url, otherwise an asynchronous load of that url.
        if(StringUtils.isBlank(getBrandingImageUrl()))
        {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), getHeaderBackground(context));
            listener.onImageLoaded(drawable, null);
        }
        else
        {
            final String bannerUrl = getBrandingImageUrl();
            ImageLoader.load(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return bannerUrl;
                }
            }, listener);
        }
    }

    @Override
    public ArrayList<String> getAvailableTabs() {
        // While the list is empty, every call parses SAMLLOGINCOOKIESTOPERSIST again. For example,
        // "A, B" gives [A, B], and a blank or missing option leaves the list empty.
        if(samlCookiesToPersist == null || samlCookiesToPersist.isEmpty()) {
            String savedCookies = options.containsKey( "SAMLLOGINCOOKIESTOPERSIST" ) ? options.get( "SAMLLOGINCOOKIESTOPERSIST" ) : "";
            if (!StringUtils.isBlank(savedCookies)) {
                ArrayList<String> savedCookiesList = new ArrayList<>(Arrays.asList(savedCookies.split(",")));
                for (String cookie : savedCookiesList) {
                    samlCookiesToPersist.add(cookie.trim());
                }
            }
        }
        return samlCookiesToPersist;
    }

    CustomerSearchRank findBestSearchRank(String searchText)
    {
        // Candidates are tried in a fixed order: name, brand name, locations, then each mnemonic.
        // The first non-NO_MATCH result is returned, even when a later candidate would rank
        // higher.
        CustomerSearchRank searchRank = matchSearchRank(searchText, getName());
        if (searchRank != CustomerSearchRank.NO_MATCH)
        {
            return searchRank;
        }

        searchRank = matchSearchRank(searchText, getBrandName());
        if (searchRank != CustomerSearchRank.NO_MATCH)
        {
            return searchRank;
        }

        searchRank = matchSearchRank(searchText, getLocations());
        if (searchRank != CustomerSearchRank.NO_MATCH)
        {
            return searchRank;
        }

        // The loop breaks on the first matching mnemonic so that its rank is kept. If none
        // matches, NO_MATCH from the last comparison is returned.
        for (String mnemonic : getMnemonics())
        {
            searchRank = matchSearchRank(searchText, mnemonic);
            if (searchRank != CustomerSearchRank.NO_MATCH)
            {
                break;
            }
        }

        return searchRank;
    }

    /**
     * Gets an array of all the mnemonics
     */
    private String[] getMnemonics()
    {
        if (this.mnemonics == null)
        {
            // split takes a regex, so the pipe is escaped; for example, "ABC|DEF" gives [ABC,
            // DEF]. Without the option the array is {""}, which matchSearchRank treats as
            // NO_MATCH.
            this.mnemonics = getOptions().containsKey("MNEMONICS")
                    ? getOptions().get("MNEMONICS").split("\\|")
                    : new String[] { "" };
        }
        return this.mnemonics;
    }

    //endregion

    // parsing
    @Override
    public void readFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
    {
        String name;
        // Reads events until the parser leaves the element named by tag. Start tags with unknown
        // names are skipped, and nextText moves the parser onto each field's end tag before the
        // next event is read.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, tag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = XmlUtils.getElementName(parser);
                if (name.equalsIgnoreCase("OrgID"))
                {
                    setOrgId(parser.nextText());
                }
                if (name.equalsIgnoreCase("country"))
                {
                    setCountryCode(parser.nextText());
                }
                else if (name.equalsIgnoreCase("name"))
                {
                    setName(parser.nextText());
                }
                else if (name.equalsIgnoreCase("MyChartBrandName"))
                {
                    setBrandName(parser.nextText());
                }
                else if (name.equalsIgnoreCase("locations"))
                {
                    setLocations(parser.nextText());
                }
                else if (name.equalsIgnoreCase("url"))
                {
                    setUrl(parser.nextText());
                }
                else if (name.equalsIgnoreCase("imageHandle"))
                {
                    setImageHandle(parser.nextText());
                }
                else if (name.equalsIgnoreCase("loginIDlabel"))
                {
                    setLoginIdLabel(parser.nextText());
                }
                else if (name.equalsIgnoreCase("loginPWlabel"))
                {
                    setLoginPwLabel(parser.nextText());
                }
                else if (name.equalsIgnoreCase("ArrayOfOptions"))
                {
                    // The pairs are merged into the existing options map rather than replacing it.
                    // The fields that are copied eagerly (homepage, review card, support phone,
                    // e-mail and FAQ url) are then taken from the merged map.
                    XmlUtils.readKeyValuePairs("ArrayOfOptions", "key", "value", parser, options);

                    if(options.containsKey("USENEWHOMEPAGE"))
                    {
                        setUseNewHomepageFromString(options.get("USENEWHOMEPAGE"));
                    }

                    if( options.containsKey( "TURNOFFARCARD") )
                    {
                        setTurnOffArCardFromString( options.get( "TURNOFFARCARD" ) );
                    }

                    if( options.containsKey( "SUPPORTPHONENUMBER" ) )
                    {
                        setSupportPhoneNumber( options.get( "SUPPORTPHONENUMBER" ) );
                    }

                    if( options.containsKey( "SUPPORTEMAILADDRESS" ) )
                    {
                        setSupportEmailAddress( options.get( "SUPPORTEMAILADDRESS" ) );
                    }

                    if( options.containsKey( "FAQURL" ) )
                    {
                        setFaqUrl( options.get( "FAQURL" ) );
                    }
                }
                else if (name.equalsIgnoreCase("WebsiteName"))
                {
                    setWebsiteName(parser.nextText());
                }
                else if(name.equalsIgnoreCase("loginConfigUrl")) {
                    setLoginConfigUrl(parser.nextText());
                }
                else if(name.equalsIgnoreCase("hasPreloginBuild")) {
                    // Boolean.parseBoolean is true only for "true" in any letter case; any other
                    // text, such as "1", gives false.
                    setHasPreloginBuild(Boolean.parseBoolean(parser.nextText()));
                }
                else if(name.equalsIgnoreCase("websiteBrandingUrl")) {
                    setWebsiteBrandingUrl(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void setSavedUsername(String value) {
        // The username is written only when the remember flag is on for this organization;
        // otherwise the value is dropped.
        if(shouldRememberUsername()) {
            AppPreferences.putString(getUserNamePreferenceKey(), value);
        }
    }

    @Override
    public int getIconResId(Context context)
    {
        return MyChartTheme.getInstance().getBrandedColor(context, BrandedColor.NEUTRAL_BUTTON_COLOR);
    }

    @Override
    public IPETheme getTheme()
    {
        return this;
    }

    /**
     * Gets the domain used for persisting saml login cookies.
     */
    public String getSamlCookieDomain()
    {
        if (samlCookieDomain == null)
        {
            samlCookieDomain = options.containsKey("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST")
                    ? options.get("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") : "";
        }
        return samlCookieDomain;
    }

    @Override
    public boolean isAvailable(Context context) {
        // Requires secondary login not to be disabled, biometrics to be available on the device,
        // and fingerprint login to be enabled for this org id.
        return !isDisableSecondaryLogin() && BiometricUtils.isBiometricAvailable(context) && ThisDeviceUtil.hasFingerprintEnabledForUser(getIdentifier());
    }

    public String getUsernameLabel(Context context) {
        // A blank server label falls back to the app's localized default; getPasswordLabel below
        // does the same for the password field.
        if(StringUtils.isBlank(getLoginIdLabel())) {
            return context.getString(R.string.wp_login_username);
        }else{
            return getLoginIdLabel();
        }
    }

    public String getPasswordLabel(Context context) {
        if(StringUtils.isBlank(getLoginPwLabel())) {
            return context.getString(R.string.wp_login_password);
        }else{
            return getLoginPwLabel();
        }
    }

    @Override
    public boolean isPrimary() {
        // True unless isDisableUsernamePasswordLogin reports one of its disabling values.
        return !isDisableUsernamePasswordLogin();
    }

    @Override
    public boolean isEnabled() {
        // Requires secondary login not to be disabled and a passcode to be stored for this org id.
        return !isDisableSecondaryLogin() && ThisDeviceUtil.hasPasscodeForUser(getIdentifier());
    }

    @Override
    public boolean isBrandingAvailable(Context context) {
        // Only self-submitted apps can report true, and then only when the
        // suppress-homepage-onboarding resource is true.
        return MyChartManager.isSelfSubmittedApp() && context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }

    public int getBarTintColor(Context context) {
        return new ServerColors(context, this).getBarTintColor();
    }

    @Override
    public boolean isActive() {
        // The null check covers a configuration read back from a Parcel as null.
        if(getBrandingConfiguration() == null){
            return false;
        }
        return getBrandingConfiguration().hasAcordexLicense();
    }

    @Override
    public boolean shouldRememberUsername() {
        // Missing preference reads as false, so remembering is opt-in per organization.
        return AppPreferences.getBooleanWithDefault(getSaveUsernamePreferenceKey(),false);
    }

    @Override
    public void setRememberUsername(boolean value) {
        AppPreferences.putBoolean(getSaveUsernamePreferenceKey(), value);
    }

    @Override
    public String getAddress() {
        return webSiteName;
    }

    @Override
    public String getSubtitle() {
        return supportEmailAddress;
    }

    @Override
    public String getDescription()
    {
        // A null url gives "", which also makes createCustomServer's locations empty.
        if (url != null)
        {
            return WebUtil2.getDisplayUrl(url);
        }
        return "";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses orgId only, which matches equals through getIdentifier, so equal servers
        // hash alike.
        result = prime * result + ((orgId == null) ? 0 : orgId.hashCode());
        return result;
    }

    @Override
    public String getType() {
        return websiteBrandingUrl;
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if (this == otherObject)
        {
            return true;
        }
        if (otherObject == null)
        {
            return false;
        }
        // The exact class comparison means a subclass instance never equals a plain WebServer,
        // even with the same org id.
        if (WebServer.class != otherObject.getClass())
        {
            return false;
        }
        WebServer other = (WebServer) otherObject;
        if (this.getIdentifier() == null)
        {
            if (other.getIdentifier() != null)
            {
                return false;
            }
        }
        else if (!this.getIdentifier().equals(other.getIdentifier()))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns whether this web server supports a given feature.
     */
    @Override
    public boolean supportsFeature(SupportedFeature feature)
    {
        // Each case reads a feature flag of the current Session, so the answer depends on the
        // logged-in session rather than on this object. Features not listed fall to the default
        // and report false.
        switch (feature)
        {
            case BRANDING_PATHS_LOOKUP:
                return Session.hasFeature2020(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);
            case MO_MESSAGES:
                return Session.hasFeature2020(AuthenticateResponse.Available2020Features.MO_MESSAGES);
            case COVID_STATUS:
                return Session.hasFeature2020(AuthenticateResponse.Available2020Features.COVID_STATUS);
            case UPCOMING_ORDERS:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.UPCOMING_ORDERS);
            case MO_SHORTCUT_PERSONALIZATION:
                return Session.hasFeature2020(
                        AuthenticateResponse.Available2020Features.MO_SHORTCUT_PERSONALIZATION);
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return Session.hasFeature2021(
                        AuthenticateResponse.Available2021Features.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case EXPLORE_MORE_AUDITING:
                return Session.hasFeature2020(
                        AuthenticateResponse.Available2020Features.EXPLORE_MORE_AUDITING);
            case MO_TO_DO_CHANGE_DETAILS:
                return Session.hasFeature2020(
                        AuthenticateResponse.Available2020Features.MO_TO_DO_CHANGE_DETAILS);
            case SHARE_EVERYWHERE:
                return Session.hasFeature2017(
                        AuthenticateResponse.Available2017Features.SHARE_EVERYWHERE);
            case MYC3_NOTIFICATION_SETTINGS:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.MYC3_NOTIFICATION_SETTINGS);
            case HOME_PAGE:
                //The home page feature must be available, and either the server or the config must turn it on
                return Session.hasFeature2019(
                        AuthenticateResponse.Available2019Features.HomePage) &&
                        (Session.hasFeature2019(
                                AuthenticateResponse.Available2019Features.UseHomePage) || isNewHomepage());
            case PATIENT_FRIENDLY_NAME:
                return Session.hasFeature2016(
                        AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME);
            case PATIENT_ENTERED_FLOWSHEETS:
                return Session.hasFeature2014(
                        AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
            case TO_DO:
                return Session.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
            case MYC3_PERSONALIZATION:
                return Session.hasFeature2017(AuthenticateResponse.Available2017Features.MYC3_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return Session.hasFeature2017(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return Session.hasFeature2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.MYCVC_TIMEZONE_CUSTOMIZATION);
            case PROBLEM_LIST:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.ENCOUNTER_PROBLEM_LIST);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.ENCOUNTERSPECIFIC_MEDICATIONS);
            case EDUCATION:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.EDUCATION);
            case PROVIDER_PHOTOS:
                return Session.hasFeature2016(
                        AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
            case HAPPY_TOGETHER:
                return Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
            case HAPPENING_SOON:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.HAPPENING_SOON);
            case TEST_RESULTS:
                return Session.hasFeature2016(AuthenticateResponse.Available2016Features.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return Session.hasFeature2016(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
            case TREATMENT_TEAM:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.TREATMENT_TEAM);
            case CARETEAM_SCHEDULING:
                return Session.hasFeature2017(AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING);
            case MO_DIRECT_URL:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_DIRECT_URL);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP);
            case TWO_FACTOR_OPT_IN:
                return Session.hasFeature2019(
                        AuthenticateResponse.Available2019Features.TwoFactorOptIn);
            case HM_SCHEDULING:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features.HMScheduling);
            case PATIENT_CREATED_TASK:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features.Patient_Created_Task);
            case TO_DO_PROGRESS:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features.TODO_PROGRESS);
            case H2G_ACTIONS:
                return Session.hasH2GActions();
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features
                                .MYC3_TASK_TYPE_NOTIFICATIONS);
            case TREATMENT_TEAM_2019:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features
                                .TREATMENT_TEAM);
            case PANEL_APPOINTMENTS:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features
                                .PANEL_APPOINTMENTS);
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                return Session.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage);
            case MO_PERSONAL_INFORMATION:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION);
            case HP_REMOVE_FUN_ICONS:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.HOW_TO_VIDEOS);
            case MO_TO_DO:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_TO_DO);
            case MO_EDUCATION:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_EDUCATION);
            case COVID_PDF:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_PDF);
            case EMMI_EDUCATION:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.EMMI_EDUCATION);
            case MO_IMMUNIZATIONS:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_IMMUNIZATIONS);
            case PRELOGIN_COVID_STATUS:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.
                                PRELOGIN_COVID);
            case HOME_PAGE_MENU_AUDIT:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.HOME_PAGE_MENU_AUDIT);
            case COVID_REGISTRY_QUERY:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_VACCINE_RECONCILIATION);
            case COVID_STATUS_ALWAYS_ON:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_STATUS_ALWAYS_ON);
            case COVID_TEST_RESULTS:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_TEST_RESULTS);
            case COVID_CREDENTIALS_HOW_TO_VIDEO:
                return Session.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_CREDENTIALS_HOW_TO_VIDEO);
            default:
                return false;
        }
    }

    @Override
    public String formatCustomString(Context context, OrganizationCustomString customStringEnum, Map<String, String> replacementMap)
    {
        // Maps the organization enum to the custom-string type, then formats the looked-up string
        // with the replacement map.
        CustomStrings.StringType customStringType = CustomStrings.StringType.getStringType(customStringEnum);
        return CustomStrings.getFormattedString(context, customStringType, replacementMap);
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString customStringEnum)
    {
        CustomStrings.StringType customStringType = CustomStrings.StringType.getStringType(customStringEnum);
        return CustomStrings.lookupString(context, customStringType);
    }

    //region Parcelable Implementation

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must exactly match the reads in the WebServer(Parcel) constructor.
        // Fields not written here, such as countryCode, the bitmaps, the colours and the lazily
        // derived urls, come back as their defaults or are derived again from options.
        dest.writeString(orgId);
        dest.writeString(name);
        dest.writeString(webSiteName);
        dest.writeString(brandName);
        dest.writeString(url);
        dest.writeString(imageHandle);
        dest.writeString(loginIdLabel);
        dest.writeString(loginPwLabel);
        dest.writeString(locations);

        // Both the options map and the branding configuration travel as Serializable objects, so
        // the constructor casts them back.
        dest.writeSerializable(options);

        dest.writeStringList(this.supportedLanguages);
        // The two flags travel as one two-element array. The constructor reads them back into an
        // array of length 2 in the same order.
        dest.writeBooleanArray(new boolean[] {this.useNewHomepage, this.turnOffArCard});
        dest.writeString(loginConfigUrl);
        dest.writeString(websiteBrandingUrl);
        dest.writeSerializable(brandingConfiguration);
    }

    public WebServer(Parcel in)
    {
        orgId = in.readString();
        name = in.readString();
        webSiteName = in.readString();
        brandName = in.readString();
        url = in.readString();
        imageHandle = in.readString();
        loginIdLabel = in.readString();
        loginPwLabel = in.readString();
        // setLocations rebuilds locationArray from the string. url, by contrast, is assigned
        // directly, so no "./" resolution is repeated.
        setLocations(in.readString());

        options = (HashMap<String,String>)in.readSerializable();
        // Fills the list created at field initialization instead of assigning a new list.
        in.readStringList(this.supportedLanguages);
        boolean booleanValues[] = new boolean[2];
        in.readBooleanArray(booleanValues);
        this.useNewHomepage = booleanValues[0];
        this.turnOffArCard = booleanValues[1];
        loginConfigUrl = in.readString();
        websiteBrandingUrl = in.readString();
        brandingConfiguration = (MyChartBrandingConfiguration)in.readSerializable();
    }

    public String getIdentifier()
    {
        return orgId;
    }

    private void setOrgId(String orgId)
    {
        this.orgId = orgId;
    }

    // Returns the preference key for whether the username is saved for this organization
    private String getSaveUsernamePreferenceKey() {
        // For example, org id "123" gives the key "Preference_SaveUsername123"; the username key
        // below gives "Preference_UserName123".
        return "Preference_SaveUsername" + getIdentifier();
    }

    /**
     * Returns the preference key of the saved username for this organization.
     */
    private String getUserNamePreferenceKey() {
        return "Preference_UserName" + getIdentifier();
    }

    /**
     * Clears whether the username is saved.
     */
    public void clearRememberUsername() {
        AppPreferences.removeValue(getSaveUsernamePreferenceKey());
    }

    /**
     * Clears the saved username.
     */
    @Override
    public void clearSavedUsername() {
        AppPreferences.removeValue(getUserNamePreferenceKey());
    }

    private void setName(String name)
    {
        this.name = name;
    }

    private void setBrandName(String brandName)
    {
        this.brandName = brandName;
    }

    private void setLocations(String locations)
    {
        // For example, "WI, MN" keeps that string and sets the array to [WI, MN] with each part
        // trimmed. A blank or null value stores "" and a null array, so getStates can return null.
        if (!StringUtils.isBlank(locations))
        {
            this.locations = locations;
            this.locationArray = locations.split(",");
            for (int i = 0, size = this.locationArray.length; i < size; i++)
            {
                this.locationArray[i]= this.locationArray[i].trim();
            }
        }
        else
        {
            this.locations = "";
            this.locationArray = null;
        }
    }

    public String[] getLocationArray()
    {
        return this.locationArray;
    }


    private void setUrl(String url)
    {
        // Runs the url through resolveRelativeUrl first, so a "./" url from a phonebook is stored
        // in absolute form.
        url = resolveRelativeUrl(url);
        this.url = url;
    }

    private void setLoginIdLabel(String loginIdLabel)
    {
        this.loginIdLabel = loginIdLabel;
    }

    private void setLoginPwLabel(String loginPwLabel)
    {
        this.loginPwLabel = loginPwLabel;
    }

    private void setOptions(HashMap<String, String> options)
    {
        this.options = options;
    }

    public void setLoginBanner(Bitmap loginBanner)
    {
        this.loginBanner = loginBanner;
    }

    void setWebsiteBanner(Bitmap websiteBanner)
    {
        this.websiteBanner = websiteBanner;
    }

    private void setImageHandle(String imageHandle)
    {
        // Resolved in the same way as setUrl; getLoginImageUrl relies on this when it falls back
        // to the handle.
        String value = resolveRelativeUrl(imageHandle);
        this.imageHandle = value;
    }

    private void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setSupportedLanguages(ArrayList<String> supportedLanguages)
    {
        this.supportedLanguages = supportedLanguages;
    }

    private void setLoadHomepageMenus(boolean loadHomepageMenus) { this.loadHomepageMenus = loadHomepageMenus; }

    public int getThemeColor()
    {
        // 0 is the unresolved marker. THEMECOLOR is parsed once, and white is used when it is
        // absent.
        if (themeColor == 0)
        {
            if (getOptions().containsKey("THEMECOLOR"))
            {
                themeColor = ThemeUiUtil.parseColor(getOptions().get("THEMECOLOR"));
            }
            else
            {
                themeColor = Color.WHITE;
            }
        }
        return themeColor;
    }

    public String getBrandingImageUrl()
    {
        return getBrandingConfiguration().getBackgroundImageUrl();
    }

    private void setNewHomepage(boolean homepage)
    {
        this.useNewHomepage = homepage;
    }

    public boolean isNewHomepage()
    {
        return this.useNewHomepage;
    }

    public Integer getDefaultColor()
    {
        if (defaultColor == null)
        {
            // An absent DEFAULTCOLOR gives 0. Integer.valueOf reads decimal only, so a hex value
            // such as "ff0000" throws NumberFormatException here.
            defaultColor = options.containsKey( "DEFAULTCOLOR" ) ? Integer.valueOf( options.get( "DEFAULTCOLOR" ) ) : 0;
        }

        return defaultColor;
    }

    private void setLoginConfigUrl(String loginConfigUrl)
    {
        this.loginConfigUrl = loginConfigUrl;
    }

    @Override
    public String getIconUrl()
    {
        return loginConfigUrl;
    }

    private void setHasPreloginBuild(boolean hasPreloginBuild)
    {
        this.hasPreloginBuild = hasPreloginBuild;
    }

    private void setWebsiteBrandingUrl(String websiteBrandingUrl)
    {
        this.websiteBrandingUrl = websiteBrandingUrl;
    }

    private void setWebsiteName(String webSiteName)
    {
        this.webSiteName = webSiteName;
    }

    private void setSupportPhoneNumber(String supportPhoneNumber) {
        this.supportPhoneNumber = supportPhoneNumber;
    }

    private void setFaqUrl( String faqUrl )
    {
        this.faqUrl = faqUrl;
    }

    public void setTurnOffArCardFromString( String turnOffArCardFromOptions )
    {
        // Blank input leaves the current flag unchanged; otherwise only "true" (any case) turns
        // the card off.
        if( StringUtils.isBlank( turnOffArCardFromOptions ) )
        {
            return;
        }

        this.setTurnOffArCard( Boolean.parseBoolean( turnOffArCardFromOptions ) );
    }

    public void setTurnOffArCard( boolean turnOffArCard )
    {
        this.turnOffArCard = turnOffArCard;
    }

    public boolean isTurnOffArCard()
    {
        return turnOffArCard;
    }

    private void setSupportEmailAddress( String supportEmailAddress) {
        this.supportEmailAddress = supportEmailAddress;
    }

    private void setUseNewHomepageFromString( String useNewHomepageFromOptions )
    {
        // Blank input keeps the current homepage flag; otherwise Boolean.parseBoolean sets it.
        if( StringUtils.isBlank( useNewHomepageFromOptions ) )
        {
            return;
        }

        this.setNewHomepage( Boolean.parseBoolean( useNewHomepageFromOptions ) );
    }

    // region the same values under the names other callers use

    public String getOrgId()
    {
        return orgId;
    }

    public String getServerId()
    {
        return getOrgId();
    }

    public String getId()
    {
        return getOrgId();
    }

    public String getCustomerId()
    {
        return getOrgId();
    }

    @Override
    public String getWebsiteName()
    {
        return webSiteName;
    }

    /** The MyChart brand of the organization, shown above its name. */
    @Override
    public String getTitle()
    {
        return getBrandName();
    }

    public String getServerUrl()
    {
        return url;
    }

    public android.net.Uri getServerUri()
    {
        // A null url gives null rather than a parsed empty Uri.
        return url == null ? null : android.net.Uri.parse(url);
    }

    /** The states (regions) the organization serves, for the search by state. */
    public String[] getStates()
    {
        return getLocationArray();
    }

    public CustomerSearchRank getSearchRank(String searchText)
    {
        return findBestSearchRank(searchText);
    }

    /** Whether the user asked to keep the username for this organization. */
    public boolean isRememberUser()
    {
        return shouldRememberUsername();
    }

    public void setRememberUser(boolean rememberUser)
    {
        // Turning remembering off also deletes the saved username, so switching it back on does
        // not bring back an old name.
        setRememberUsername(rememberUser);
        if (!rememberUser)
        {
            clearSavedUsername();
        }
    }

    /** Keeps the username for this organization when the user asked to. */
    public void setUsername(String username)
    {
        // Stored through ThisDeviceUtil under the org id, and only while the remember flag is on.
        if (isRememberUser())
        {
            ThisDeviceUtil.setUsername(username, getOrgId());
        }
    }

    /** The username kept for secondary login, as stored (encrypted). */
    public String getEncryptedUsername()
    {
        // Reads the value stored under the org id followed by a fixed suffix, returning "" when
        // nothing is saved.
        return AppPreferences.getString(getOrgId() + "epic.mychart.android.library.utilities.ThisDevice#username", "");
    }

    /** Forgets what the device keeps for this organization (removed from the list). */
    public void clearSavedData()
    {
        // Removes both username preferences, then the device token and the device-stored username
        // for this org id.
        clearRememberUsername();
        clearSavedUsername();
        ThisDeviceUtil.clearToken(getOrgId());
        ThisDeviceUtil.clearUsername(getOrgId());
    }

    /** Whether the organization logs in through its own web page (a custom login URL). */
    public boolean hasCustomServerUrl(Context context)
    {
        // Same test as hasLoginUrl: a non-blank result from getLoginUrl, including the SAML
        // parameters when they apply.
        return !StringUtils.isBlank(getLoginUrl(context));
    }

    /** Whether the organization's login is a web (SAML) login. */
    public static boolean usesWebViewLogin(String orgId)
    {
        return isSamlLogin(orgId);
    }

    /** Whether secondary login with a kept password is not allowed by the organization. */
    public boolean isCachedPasswordUnsupported()
    {
        return isDisableSecondaryLogin();
    }

    public boolean isHomepageEnabled()
    {
        return isNewHomepage();
    }

    /** Whether the server shows TIFF documents in its web viewer (the mobile web is available). */
    public boolean isTiffPreviewSupported()
    {
        // Delegates to the web-login tokens' check for mobile-optimized web; isSupported below
        // returns the same answer.
        return epic.mychart.android.library.webapp.WebLoginTokens.isMobileOptimizedWebAvailable();
    }

    public boolean isSupported()
    {
        return isTiffPreviewSupported();
    }

    // endregion

    // region IPhonebookEntry members named otherwise here

    /** The login id label (see getLoginIdLabel). */
    @Override
    public String getLabel() {
        return getLoginIdLabel();
    }

    /** The organization's support e-mail address. */
    @Override
    public String getEmailAddress() {
        return supportEmailAddress;
    }

    /** The colour of the entry's bar (see getBarTintColor). */
    @Override
    public int getTypeLabelResId(Context context) {
        // Returns the bar tint colour from ServerColors.
        return getBarTintColor(context);
    }

    /** The username kept for this organization ("" when none is kept). */
    @Override
    public String getSavedUsername() {
        // Reads the per-organization username key that setSavedUsername writes.
        return AppPreferences.getString(getUserNamePreferenceKey(), "");
    }

    /** The organization's website branding url, or null when it has none. */
    @Override
    public String getBrandingInfo() {
        return websiteBrandingUrl;
    }

    // endregion
}
