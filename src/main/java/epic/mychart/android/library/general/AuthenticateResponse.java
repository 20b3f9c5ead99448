/*
 * Holds the outcome of one sign-in: login status, session ticket and timeouts, feature grants,
 * two-factor details, display data and photo. It is filled either by readFromXml, which walks a
 * pull parser over one response element and dispatches on lower-cased child tag names, or by the
 * constructor that copies a newer login model. Both paths also push education content types into
 * the shared InlineEducationContextProvider singleton. Once filled, it answers the user
 * interfaces: photo, color, nickname and full-name calls go to the patient at Session index 0 when
 * isPatient is true, otherwise to this object's own fields. Token, session and URL calls read
 * static session and device state, and writeToParcel flattens most fields in a fixed order.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Base64;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.user.IWPUser;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.idletimer.SessionIdleTimer;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.TicketDecryptor;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.LoginWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Authentication response object.
 */
public class AuthenticateResponse implements IParcelable, IWPUser, IPEUser {

    /**
     * Disabled and enabled feature names, kept in hash sets with an initial capacity of 200.
     */
    private final Set<String> disabledFeatures = new HashSet<>(200);
    /**
     * hasSecurityPoint searches this set with an upper-cased name, so an entry only matches when
     * it is stored upper-case. readFromXml clears both sets before refilling them, so a repeated
     * features tag replaces the earlier list instead of merging with it.
     */
    private final Set<String> enabledFeatures = new HashSet<>(200);

    /**
     * Each of these longs is a bitmask. The enum of the matching year below lists single-bit
     * values. Masking one of those values against the field tests one bit: for example, a stored
     * 2014 value of 0x6 ANDed with GetMedications' 0x4 gives a non-zero result, while ANDing it
     * with CustomFeatures' 0x1 gives 0.
     */
    private long available2011Features;
    private long available2012Features;
    private long available2013Features;
    private long available2014Features;
    private long available2015Features;
    private long available2016Features;
    private long available2017Features;
    private long available2018Features;
    private long available2019Features;
    private long available2020Features;
    private long available2021Features;

    private String accountId;
    private String homeUrl;
    private String name;
    private String legalName;
    private String showTerms;
    private AuthenticationService.LoginResult loginResult;
    private String ticket;
    /**
     * readFromXml stores this in milliseconds, converting the minute count from the XML. The
     * constructor copies the model's value unchanged.
     */
    private long ticketTimeout;
    private long deviceTimeout;
    /**
     * Defaults to true. It decides whether getPatient returns a session patient, and with it
     * whether photo, color, nickname and full name are delegated or taken from the fields below.
     */
    private boolean isPatient = true;
    private boolean showNonProductionWarning;
    private boolean admitted, inED;
    private boolean allowRxRefill, readOnlyServer;
    /**
     * The constructor sets this to false, and only setInitialized changes it. isAuthenticated and
     * isFullyAuthenticated both return it.
     */
    private boolean initialized;
    /**
     * Set from the method tag, where an empty value counts as 0. storeToken does not use this
     * field; it reads its method from Session.
     */
    private TicketEncryptionMethod ticketEncryptionMethod;
    private TwoFactorAuthenticationStatus twoFactorStatus;
    private String twoFactorAllowedDestinations;
    private boolean allowTrustedDevices;
    private String maskedEmail;
    private String maskedPhone;
    private String nickname;
    /**
     * Keeps NoStatus unless a numeric consent code is parsed or copied in.
     */
    private CommunityUtil.CommunityConsentStatus communityConsentStatus = CommunityUtil.CommunityConsentStatus.NoStatus;
    private boolean finlandEnv;
    /**
     * Filled in place, by XmlUtils.readStringList or by addAll in the constructor. The getter
     * hands out this same list, so a caller's changes show up here.
     */
    private ArrayList<String> allowedServiceAreas = new ArrayList<>();
    private String nowContextId;
    private ArrayList<String> allowedHosts = new ArrayList<>();
    private String ssoUsernameForCache;
    private boolean careCompanionEnrolled;
    private String myChartBrandingConfigurationUrl;
    private String bannerLogoFileName;
    /**
     * Empty until a photo tag or the constructor supplies base64 text. decodePhoto decodes only
     * non-empty text.
     */
    private String photoBase64 = "";
    private int colorIndex;
    /**
     * Caches the decoded bitmap so decodePhoto decodes at most once per successful decode. Neither
     * this field nor photoBase64 is written by writeToParcel.
     */
    private Bitmap photo;
    private boolean canRedirectToPasswordReset;
    private boolean maxPasswordResetTriesReached;
    private boolean usingBluetoothBeacons;
    /**
     * Also returned by getAccessToken.
     */
    private String authUsername;

    /**
     * Reads the element the parser is positioned on, up to its end tag. Each START_TAG event is
     * lower-cased and matched against the cases below, and unmatched tags and all other event
     * types are passed over by the xml.next at the bottom of the loop. Text cases call nextText,
     * which leaves the parser on that element's end tag, so the following next moves past it. A
     * non-numeric value in any availableNNNNfeatures or colorindex tag throws
     * NumberFormatException out of this method and ends the parse.
     */
    @Override
    public void readFromXml(XmlPullParser xml, String thisTag) throws XmlPullParserException, IOException {
        int eventType = xml.next();
        String localName;

        // While we're not at the end of the access tag
        while (XmlUtils.isInsideTag(xml, eventType, thisTag)){
            if (eventType == XmlPullParser.START_TAG){
                // Lower-casing makes tag matching case-insensitive: "TicketTimeout" and
                // "tickettimeout" both reach the same case.
                localName = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xml));

                switch (localName) {
                    case "enabledfeatures": {
                        enabledFeatures.clear();
                        // The shared helper consumes the whole list element, including its
                        // children, so the outer loop resumes after it.
                        readStringSet(xml, eventType, enabledFeatures, "EnabledFeatures");
                        break;
                    }
                    case "disabledfeatures": {
                        disabledFeatures.clear();
                        readStringSet(xml, eventType, disabledFeatures, "DisabledFeatures");
                        break;
                    }
                    case "shownonproductionwarning": {
                        showNonProductionWarning = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "accountid": {
                        accountId = xml.nextText();
                        break;
                    }
                    case "homeurl": {
                        homeUrl = xml.nextText();
                        break;
                    }
                    case "name": {
                        name = xml.nextText();
                        break;
                    }
                    case "legalname": {
                        legalName = xml.nextText();
                        break;
                    }
                    case "showterms": {
                        showTerms = xml.nextText();
                        break;
                    }
                    // An empty status becomes LoginServerError. So does any text that is not an
                    // exact LoginResult constant name, because valueOf throws and the catch
                    // assigns that value: for example, "Foo" gives LoginServerError.
                    case "status": {
                        try {
                            String enumText = xml.nextText();
                            if (StringUtilities.isEmpty(enumText)) {
                                enumText = AuthenticationService.LoginResult.LoginServerError.toString();
                            }
                            loginResult = AuthenticationService.LoginResult.valueOf(enumText);
                        }
                        catch (Exception ex) {
                            loginResult = AuthenticationService.LoginResult.LoginServerError;
                        }
                        break;
                    }
                    case "ticket": {
                        ticket = xml.nextText();
                        break;
                    }
                    case "tickettimeout": {
                        try {
                            // Converts minutes to milliseconds: "30" becomes 30 * 60 * 1000 =
                            // 1,800,000. Non-numeric text leaves the previous value, which is 0 on
                            // a fresh object.
                            ticketTimeout = Long.parseLong(xml.nextText()) * 60 * 1000;
                        }
                        catch (NumberFormatException ex) {
                            //No-op
                        }

                        break;
                    }
                    case "devicetimeout": {
                        try {
                            // Same minute-to-millisecond conversion as the ticket timeout. Text
                            // that fails to parse leaves the field as it was.
                            deviceTimeout = Long.parseLong(xml.nextText()) * 60 * 1000;
                        }
                        catch (NumberFormatException ex) {
                            //No-op
                        }
                        break;
                    }
                    case "ispatient": {
                        isPatient = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "readonlyserver": {
                        // Boolean.parseBoolean never throws: it gives true only for "true" in any
                        // letter case. The catch therefore only runs when nextText itself fails,
                        // for example on an element with child tags, and it then sets the flag to
                        // false and swallows that parser error.
                        try {
                            setReadOnlyServer(Boolean.parseBoolean(xml.nextText()));
                        }
                        catch (Exception ex) {
                            setReadOnlyServer(false);
                        }
                        break;
                    }
                    case "isadmitted": {
                        admitted = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "isined": {
                        inED = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "allowrxrefill": {
                        allowRxRefill = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    // Long.parseLong rejects empty text as well as non-digits, and no catch
                    // surrounds these calls, so a malformed mask aborts readFromXml.
                    case "available2011features": {
                        setAvailable2011Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2012features": {
                        setAvailable2012Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2013features": {
                        setAvailable2013Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2014features": {
                        setAvailable2014Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2015features": {
                        setAvailable2015Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2016features": {
                        setAvailable2016Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2017features": {
                        setAvailable2017Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2018features": {
                        setAvailable2018Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2019features": {
                        setAvailable2019Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2020features": {
                        setAvailable2020Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "available2021features": {
                        setAvailable2021Features(Long.parseLong(xml.nextText()));
                        break;
                    }
                    case "twofactoralloweddestinations": {
                        twoFactorAllowedDestinations = xml.nextText();
                        break;
                    }
                    case "twofactorstatus": {
                        // A numeric value goes through getEnum, where unmatched numbers give
                        // Unknown: "1" gives CodeSent and "42" gives Unknown. Non-numeric text is
                        // treated as a constant name, so "CodeSent" also works, but a name that is
                        // not a constant throws IllegalArgumentException out of this method.
                        String value = xml.nextText();
                        try {
                            twoFactorStatus = TwoFactorAuthenticationStatus.getEnum(Integer.parseInt(value));
                        }
                        catch(NumberFormatException nfe){
                            //If we fail to parse value as an integer, assume it is the name of the enum.
                            twoFactorStatus = TwoFactorAuthenticationStatus.valueOf(value);
                        }

                        break;
                    }
                    case "allowtrusteddevices": {
                        allowTrustedDevices = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "maskedemail": {
                        maskedEmail = xml.nextText();
                        break;
                    }
                    case "maskedphone": {
                        maskedPhone = xml.nextText();
                        break;
                    }
                    case "method": {
                        try {
                            // Empty text is replaced with "0" before parsing. Any exception,
                            // including non-numeric text, is caught and leaves the earlier method
                            // in place.
                            String val = xml.nextText();
                            if (StringUtilities.isEmpty(val)) {
                                val = "0";
                            }
                            setTicketEncryptionMethod(TicketEncryptionMethod.getEnum(Integer.parseInt(val)));
                        } catch (Exception ex) {
                            // Leave the method unchanged
                        }
                        break;
                    }
                    case "photo": {
                        photoBase64 = xml.nextText();
                        break;
                    }
                    case "colorindex": {
                        // Integer.valueOf throws on empty or non-numeric text, and no catch
                        // surrounds it here.
                        colorIndex = Integer.valueOf(xml.nextText());
                        break;
                    }
                    case "displayname": {
                        // The display name passes through StringUtilities.fromHtmlToText before it
                        // is stored. updateNickname stores its argument without this step.
                        nickname = StringUtilities.fromHtmlToText(xml.nextText());
                        break;
                    }
                    case "communityconsentstatus": {
                        String consentStatusCodeStr = xml.nextText();
                        try {
                            // A non-numeric code leaves the current status, which is NoStatus on a
                            // fresh object.
                            communityConsentStatus = CommunityUtil.CommunityConsentStatus.getEnum(Integer.parseInt(consentStatusCodeStr));
                        } catch(NumberFormatException ignored){
                            // Default to NoStatus
                        }
                        break;
                    }
                    case "isfinlandenv": {
                        finlandEnv = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "allowedserviceareas": {
                        // Unlike the feature sets, this list is not cleared here before reading.
                        XmlUtils.readStringList(xml, eventType, allowedServiceAreas,"allowedserviceareas");
                        break;
                    }
                    case "nowcontextid": {
                        nowContextId = xml.nextText();
                        break;
                    }
                    case "allowedhosts": {
                        XmlUtils.readStringList(xml, eventType, allowedHosts, "allowedhosts");
                        break;
                    }
                    case "ssousernameforcache": {
                        ssoUsernameForCache = xml.nextText();
                        break;
                    }
                    case "iscarecompanionenrolled": {
                        careCompanionEnrolled = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "mychartbrandingconfigurationurl": {
                        myChartBrandingConfigurationUrl = xml.nextText();
                        break;
                    }
                    case "bannerlogofilename": {
                        bannerLogoFileName = xml.nextText();
                        break;
                    }
                    case "canredirecttopasswordreset": {
                        canRedirectToPasswordReset = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "maxpasswordresettriesreached": {
                        maxPasswordResetTriesReached = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    // Updates process-wide state while parsing: the singleton's enabled types are
                    // replaced with the listed flags. Any exception while reading or applying them
                    // is swallowed, and parsing continues with the next event.
                    case "educationcontentsourceflags": {
                        try {
                            ArrayList<String> allowedTypes = new ArrayList<>();
                            XmlUtils.readStringList(xml, eventType, allowedTypes, "educationcontentsourceflags");
                            InlineEducationContextProvider.getInstance().setEnabledTypes(allowedTypes);
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                    case "isusingbluetoothbeacons": {
                        usingBluetoothBeacons = Boolean.parseBoolean(xml.nextText());
                        break;
                    }
                    case "authusername": {
                        authUsername = xml.nextText();
                        break;
                    }
                }
            }
            // Advances to the next event; isInsideTag ends the loop once the end tag of thisTag is
            // reached.
            eventType = xml.next();
        }
    }

    /**
     * Parses a series of text nodes into the given set
     */
    private int readStringSet(XmlPullParser xml, int eventType, Set<String> list, String openNode)
            throws XmlPullParserException, IOException {
        // Thin wrapper over XmlUtils.readStringList that narrows the target to a Set. readFromXml
        // ignores the returned int.
        return XmlUtils.readStringList(xml, eventType, list, openNode);
    }

    /**
     * Upper-cases the argument before the lookup, so "familyaccess" matches a stored
     * "FAMILYACCESS". Only the enabled set is consulted; the disabled set does not affect the
     * answer.
     */
    @Override
    public boolean hasSecurityPoint(String name) {
        return getEnabledFeatures().contains(name.toUpperCase());
    }

    /**
     * Returns the live set rather than a copy; getFeatureCodes is the copying alternative.
     */
    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    public Set<String> getDisabledFeatures() {
        return disabledFeatures;
    }

    public boolean isShowNonProductionWarning() {
        return showNonProductionWarning;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getLegalName() {
        return legalName;
    }

    ///<summary>
    /// The legal name of the user if there is one, otherwise their name.
    ///</summary>
    public String getLegalNameOrName()
    {
        // An empty legal name counts as missing, the same as null. This is the reverse preference
        // of getFullname, which tries name first.
        if(!StringUtils.isNullOrEmpty(legalName))
        {
            return legalName;
        }
        return name;
    }

    boolean isAdmitted() {
        return admitted;
    }

    public boolean isInED() {
        return inED;
    }

    public AuthenticationService.LoginResult getLoginResult() {
        return loginResult;
    }

    public boolean isCanRedirectToPasswordReset() {
        return canRedirectToPasswordReset;
    }

    public String getShowTerms() {
        return showTerms;
    }

    public TicketEncryptionMethod getTicketEncryptionMethod() {
        return ticketEncryptionMethod;
    }

    private void setTicketEncryptionMethod (TicketEncryptionMethod value) {
        ticketEncryptionMethod = value;
    }

    private void setTicket(String ticketArg) {
        ticket = ticketArg;
    }

    public String getTicket() {
        return ticket;
    }

    public long getTicketTimeout() {
        return ticketTimeout;
    }

    public long getDeviceTimeout() {
        return deviceTimeout;
    }

    public TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return twoFactorStatus;
    }

    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    public boolean isAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    public String getMaskedEmail() {
        return maskedEmail;
    }

    public String getMaskedPhone() {
        return maskedPhone;
    }

    public String getMyChartBrandingConfigurationUrl(){ return myChartBrandingConfigurationUrl; }

    public String getBannerLogoFileName() {
        return bannerLogoFileName;
    }

    /**
     * Passes the stored ticket and the parsed encryption method through
     * TicketDecryptor.decryptTicket and stores the result as the ticket. The method therefore has
     * to be parsed first, and each further call feeds the already-replaced ticket back in.
     */
    public void encryptTicket() {
        setTicket(TicketDecryptor.decryptTicket(getTicket(), getTicketEncryptionMethod()));
    }

    ///<summary>
    /// Whether or not rx refill is allowed.
    ///</summary>
    public boolean isAllowRxRefill() {
        return allowRxRefill;
    }

    ///<summary>
    /// The allowed service areas
    ///</summary>
    public ArrayList<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    public boolean isFinlandEnv() {
        return finlandEnv;
    }

    public ArrayList<String> getAllowedHosts() {
        return allowedHosts;
    }

    public String getSsoUsernameForCache() {
        return ssoUsernameForCache;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean isInitialized) {
        this.initialized = isInitialized;
    }

    /**
     * Defaults to producing an avatar when there is no photo.
     */
    @Override
    public Bitmap getPhoto(Context context) {
        return getPhoto(context, true);
    }

    /**
     * A patient at Session index 0 answers for itself. Otherwise the flag chooses between two
     * results: an avatar bitmap built from the decoded photo, this object's color and nickname at
     * 150 dp, or the raw decoded photo, which is null when none could be decoded.
     */
    @Override
    public Bitmap getPhoto(Context context, boolean outputDefaultIfNotFound) {
        IPEPerson onBehalfOfPatient = getPatient();
        Bitmap photoBitmap;
        if (onBehalfOfPatient != null){
            photoBitmap = onBehalfOfPatient.getPhoto(context, outputDefaultIfNotFound);
        } else {
            if (outputDefaultIfNotFound) {
                int sizePx = (int) UiUtil.dpToPx(context, 150.0F);
                photoBitmap = UiUtil.createAvatarBitmap(context, decodePhoto(),
                        getColor(context), getNickname(), sizePx);
            } else {
                photoBitmap = decodePhoto();
            }
        }
        return photoBitmap;
    }

    /**
     * Initializes the photo bitmap from base64 data, if it hasn't been initialized yet.
     */
    private Bitmap decodePhoto() {
        // The cache check comes first, so a bitmap set by updatePhoto wins over any base64 text.
        // Base64.decode throws IllegalArgumentException on malformed text, and BitmapFactory
        // returns null for bytes it cannot decode. In that case photo stays null and every later
        // call decodes again.
        if (photo != null) { return photo; }
        if (!StringUtilities.isEmpty(photoBase64)) {
            byte[] decodedByteArray = Base64.decode(photoBase64, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
        }
        return photo;
    }

    String getPhotoBase64() { return photoBase64; }

    @Override
    public void updatePhoto(Bitmap photoBitmap) {
        // Clearing the base64 text on null keeps decodePhoto from rebuilding the old image from
        // it. A non-null bitmap leaves the text as it was, but the cache is checked first, so the
        // text is no longer used.
        this.photo = photoBitmap;
        if (photoBitmap == null) {
            photoBase64 = "";
        }
    }

    public int getColorIndex() { return colorIndex; }

    @Override
    public void updateColorIndex(int newColorIndex) {
        colorIndex = newColorIndex;
    }

    @Override
    public int getColor(Context c) {
        IPEPerson onBehalfOfPatient = getPatient();
        if (onBehalfOfPatient != null){
            return onBehalfOfPatient.getColor(c);
        } else {
            int color = Session.getMyChartAccess().getColorProvider().getColorForIndex(c, colorIndex);
            if (color == 0) {
                color = Session.getMyChartAccess().getColorProvider().getDefaultColor(c, this);
            }
            return color;
        }
    }

    @Override
    public int getTextColor(Context c) {
        IPEPerson onBehalfOfPatient = getPatient();
        if (onBehalfOfPatient != null) {
            return onBehalfOfPatient.getTextColor(c);
        } else {
            int color = Session.getMyChartAccess().getColorProvider().getTextColorForIndex(c, colorIndex);
            if (color == 0) {
                color = Session.getMyChartAccess().getColorProvider().getDefaultTextColor(c, this);
            }
            return color;
        }
    }

    @Override
    public void updateNickname(String newNickname) {
        nickname = newNickname;
    }

    public boolean isUsingBluetoothBeacons() {
        return usingBluetoothBeacons;
    }

    private void setAvailable2011Features(long features) {
        available2011Features = features;
    }

    private void setAvailable2012Features(long features) {
        available2012Features = features;
    }

    private void setAvailable2013Features(long features) {
        available2013Features = features;
    }

    private void setAvailable2014Features(long features) {
        available2014Features = features;
    }

    private void setAvailable2015Features(long features) {
        available2015Features = features;
    }

    private void setAvailable2016Features(long features) {
        available2016Features = features;
    }

    private void setAvailable2017Features(long features) {
        available2017Features = features;
    }

    private void setAvailable2018Features(long features) {
        available2018Features = features;
    }

    private void setAvailable2019Features(long features) {
        available2019Features = features;
    }

    private void setAvailable2020Features(long features) {
        available2020Features = features;
    }

    private void setAvailable2021Features(long features) {
        available2021Features = features;
    }

    public long getAvailable2011Features() {
        return available2011Features;
    }

    public long getAvailable2012Features() {
        return available2012Features;
    }

    public long getAvailable2013Features() {
        return available2013Features;
    }

    public long getAvailable2014Features() {
        return available2014Features;
    }

    public long getAvailable2015Features() {
        return available2015Features;
    }

    public long getAvailable2016Features() {
        return available2016Features;
    }

    public long getAvailable2017Features() {
        return available2017Features;
    }

    public long getAvailable2018Features() {
        return available2018Features;
    }

    public long getAvailable2019Features() {
        return available2019Features;
    }

    public long getAvailable2020Features() {
        return available2020Features;
    }

    public long getAvailable2021Features() {
        return available2021Features;
    }

    private void setReadOnlyServer(boolean readOnlyServer) {
        this.readOnlyServer = readOnlyServer;
    }

    public boolean isReadOnlyServer() {
        return readOnlyServer;
    }

    public boolean isMaxPasswordResetTriesReached() {
        return maxPasswordResetTriesReached;
    }

    @Override
    public void storeToken(String token, TokenType tokenType) {
        if (StringUtils.isNullOrEmpty(token)) {
            return;
        }
        String decryptedToken = StringUtilities.isEmpty(Session.getSelectedMethod())
                ? token
                : TicketDecryptor.decryptTicket(token, TicketEncryptionMethod.getEnum(Integer.valueOf(Session.getSelectedMethod())));
        Session.put("keep_sTicket", decryptedToken);
        SessionIdleTimer.restartTimer();
    }

    @Override
    public String getToken(TokenType tokenType) {
        // Only the one token type compared here gets a value, the authorization header built by
        // LoginWebService. Every other type gives null.
        if (tokenType == TokenType.MyChart) {
            return LoginWebService.buildAuthorizationHeader();
        }
        return null;
    }

    /**
     * Answered with the app id held by the manager class, not with anything parsed into this
     * object.
     */
    @Override
    public String getSessionId() {
        return MyChartManager.getAppId();
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        return urlType == UrlType.Interconnect ? MyChartManager.getUrlForWebServices() : null;
    }

    @Override
    public String getRefreshToken() {
        return ThisDeviceUtil.getOrCreateDeviceId();
    }

    @Override
    public String getUsername() {
        return LocaleUtil.getLocaleCode();
    }

    @Override
    public String getAccessToken() {
        return authUsername;
    }

    @Override
    public boolean isTokenExpired() {
        return IdleTimeoutManager.isIdle();
    }

    @Override
    public String getAccountId() {
        return accountId == null ? "" : accountId;
    }

    @Override
    public String getIdentifier() {
        return accountId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNickname() {
        return getNickname(null, false);
    }

    @Override
    public String getNickname(Context context, boolean returnEmptyIfNoNickname) {
        IPEPerson onBehalfOfPatient = getPatient();
        String nickname;
        if (onBehalfOfPatient != null) {
            nickname = onBehalfOfPatient.getNickname(context, returnEmptyIfNoNickname);
        } else {
            nickname = this.nickname;
            if (StringUtils.isNullOrEmpty(nickname)) {
                nickname = getFullname();
            }
        }
        return nickname;
    }

    /**
     * The full name of the user, preferring their name, and then their legal name as a last resort
     */
    @Override
    public String getFullname() {
        // A session patient's full name takes priority. An empty own name counts as missing, so it
        // falls through to the legal name, which may itself be null.
        IPEPerson onBehalfOfPatient = getPatient();
        return onBehalfOfPatient != null ? onBehalfOfPatient.getFullname() : !StringUtils.isNullOrEmpty(getName()) ? getName() : getLegalName();
    }

    @Override
    public IPEPatient getPatient() {
        return isPatient() ? Session.getPatientAccess(0) : null;
    }

    public CommunityUtil.CommunityConsentStatus getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    String getNowContextId() {
        return nowContextId;
    }

    public boolean isPatient() {
        return isPatient;
    }

    //========================================================================================================
    // Parcelable methods
    //========================================================================================================

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Disabled features
        parcel.writeInt(disabledFeatures.size());
        // Each set's size is written as an int before the array, and writeStringArray records its
        // own length as well. The array order follows HashSet iteration order, not insertion
        // order.
        parcel.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));

        // Enabled features
        parcel.writeInt(enabledFeatures.size());
        parcel.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));

        // Strings
        parcel.writeString(accountId);
        parcel.writeString(homeUrl);
        parcel.writeString(name);
        parcel.writeString(legalName);
        parcel.writeString(showTerms);

        // The enum is written by its toString text, and dereferencing it assumes a login result
        // has already been set.
        parcel.writeString(loginResult.toString());
        parcel.writeString(ticket);

        // Longs
        parcel.writeLong(ticketTimeout);
        parcel.writeLong(deviceTimeout);

        parcel.writeLong(available2011Features);
        parcel.writeLong(available2012Features);
        parcel.writeLong(available2013Features);
        parcel.writeLong(available2014Features);
        parcel.writeLong(available2015Features);
        parcel.writeLong(available2016Features);
        parcel.writeLong(available2017Features);
        parcel.writeLong(available2018Features);
        parcel.writeLong(available2019Features);
        parcel.writeLong(available2020Features);
        parcel.writeLong(available2021Features);

        // Written the same way as the login result, by its toString text, which assumes the method
        // has been set.
        parcel.writeString(getTicketEncryptionMethod().toString());

        // The eleven flags travel as a single array in this order. Adding, removing or reordering
        // one changes the array a reader must unpack.
        boolean[] booleans = {isPatient, readOnlyServer, admitted, allowRxRefill, showNonProductionWarning, inED,
                              finlandEnv, careCompanionEnrolled, canRedirectToPasswordReset, maxPasswordResetTriesReached,
                              usingBluetoothBeacons};

        parcel.writeBooleanArray(booleans);

        parcel.writeString(nickname);
        parcel.writeString(myChartBrandingConfigurationUrl);
        parcel.writeString(bannerLogoFileName);
        parcel.writeStringList(allowedServiceAreas);
        parcel.writeString(nowContextId);
        parcel.writeStringList(allowedHosts);

        // colorIndex is written as the last value in the parcel.
        parcel.writeInt(colorIndex);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    //========================================================================================================
    // Enums for various features
    //========================================================================================================

    public enum Available2014Features{
        /**
         * Each constant is a single bit of the 2014 mask, so constants combine with OR: Insurance
         * | GoogleFitMultiRow = 0x30. getValue returns that bit for masking against
         * getAvailable2014Features.
         */
        CustomFeatures(0x00000001),
        PatientEnteredFlowsheets(0x00000002),
        GetMedications(0x00000004),
        AutoWaitList(0x00000008),
        Insurance(0x00000010),
        GoogleFitMultiRow(0x00000020);

        long _value;
        Available2014Features(long value)
        {
            _value = value;
        }

        public long getValue()
        {
            return _value;
        }
    }

    /**
     * Bit values for the 2015 mask. Only the lowest three bits have names here.
     */
    public enum Available2015Features{
        MobileOptimizedWeb(0x00000001),
        CheckMessageReply(0x00000002),
        NonPatientBilling(0x00000004);

        long _value;
        Available2015Features(long value)
        {
            _value = value;
        }

        public long getValue()
        {
            return _value;
        }
    }

    /**
     * Bit values for the 2016 mask. The values jump from 0x20 to 0x100, so bits 0x40 and 0x80 have
     * no constant.
     */
    public enum Available2016Features{
        PUSH_NOTIFICATIONS(0x00000001),
        CLINICAL_INFO(0x00000002),
        PREFERENCES_EDIT(0x00000004),
        ALERTS(0x00000008),
        SPLIT_MESSAGES(0x00000010),
        TEST_RESULTS_LIST(0x00000020),
        PROVIDER_PHOTOS(0x00000100),
        GET_PREFERENCES(0x00000200),
        PATIENT_FRIENDLY_NAME(0x00000400);

        long _value;
        Available2016Features(long value)
        {
            _value = value;
        }

        public long getValue()
        {
            return _value;
        }
    }

    /**
     * Bit values for the 2017 mask. No constant uses 0x1 or 0x400, so those bits, if set, carry no
     * name here.
     */
    public enum Available2017Features {
        MESSAGE_VIEWERS(0x00000002),
        GEOLOCATION_SIGNIN(0x00000004),
        VISIT_GUIDE(0x00000008),
        APPOINTMENT_FDI_LINKS(0x00000010),
        H2G_ENABLED(0x00000020),
        PASSWORD_SERVICES(0x00000040),
        EXTERNALBILLINGPAGE(0x00000080),
        CARETEAM_SCHEDULING(0x00000100),
        PATIENT_ESTIMATES(0x00000200),
        MARK_HMTOPIC_COMPLETE(0x00000800),
        MED_LEVEL_COMMENTS(0x00001000),
        MYC3_PERSONALIZATION(0x00002000),
        TODO(0x00004000),
        EVISIT(0x00008000),
        CAMPAIGNS(0x00010000),
        SHARE_EVERYWHERE(0x00020000),
        GOOGLE_FIT(0x00040000),
        TICKET_SCHEDULING(0x00080000);

        long _value;

        Available2017Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bit values for the 2018 mask, from 0x1 up to 0x02000000. All of them fit within the low 32
     * bits of the long.
     */
    public enum Available2018Features {
        LOGOUT(0x00000001),
        SENT_MESSAGES(0x00000002),
        MO_BILLING(0x00000004),
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(0x00000008),
        MYC3_NOTIFICATION_SETTINGS(0x00000010),
        ON_MY_WAY(0x00000020),
        MO_SYMPTOMCHECKER(0x00000040),
        RECENT_ENCOUNTER_ALERT(0x00000080),
        MO_LETTERS(0x00000100),
        WEB_ONLY_ALERT_JUMP(0x00000200),
        TREATMENT_TEAM(0x00000400),
        EDUCATION(0x00001000),
        HAPPENING_SOON(0x00004000),
        NEW_EMAIL_VALIDATE_API(0x00008000),
        PHARMACY_FILTERING(0x00010000),
        ENCOUNTER_PROBLEM_LIST(0x00020000),
        NPP_MOBILE_OPTIMIZED_JUMP(0x00040000),
        ENCOUNTERSPECIFIC_MEDICATIONS(0x00080000),
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(0x00100000),
        XORG_TELEHEALTH(0x00200000),
        MO_HAPPYTOGETHER(0x00400000),
        MO_PREMIUM_BILLING(0x00800000),
        MO_DIRECT_URL(0x01000000),
        MYCVC_TIMEZONE_CUSTOMIZATION(0x02000000)
        ;

        long _value;

        Available2018Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bit values for the 2019 mask. 0x8000 has no constant. TREATMENT_TEAM also appears in the
     * 2018 enum with a different bit, so the year enum decides which mask a name refers to.
     */
    public enum Available2019Features {
        SCREENINGS(0x00000001),
        HomePage(0x00000002),
        TwoFactorOptIn(0x00000004),
        MO_DOCUMENT_CENTER(0x00000008),
        MO_MEDICATIONS(0x00000010),
        HMScheduling(0x00000020),
        CUSTOMER_SERVICE_MESSAGES(0x00000040),
        PANEL_APPOINTMENTS(0x00000080),
        Patient_Created_Task(0x00000100),
        PushNotificationDeepLink(0x00000200),
        TODO_PROGRESS(0x00000400),
        NewCommunityConnectionAlert(0x00000800),
        H2GActions(0x00001000),
        MYC3_TASK_TYPE_NOTIFICATIONS(0x00002000),
        H2GPPR2D2(0x00004000),
        UPCOMING_ED_VISITS(0x00010000),
        TREATMENT_TEAM(0x00020000),
        GENERIC_MO_JUMP(0x00040000),
        PAST_ADMISSIONS(0x00080000),
        H2GAffiliateBranding(0x00100000),
        H2GPP_ASYN_LOADING(0x00200000),
        UseHomePage(0x00400000);

        long _value;

        Available2019Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }


    }

    /**
     * Bit values for the 2020 mask. The declaration order differs from bit order (0x80 is declared
     * before 0x20), so values() and ordinal() do not follow the bit order.
     */
    public enum Available2020Features {
        MO_MESSAGES(0x00000001),
        MO_SHORTCUT_PERSONALIZATION(0x00000002),
        EXPLORE_MORE_AUDITING(0x00000004),
        COVID_STATUS(0x00000008),
        MO_CONTACT_VERIFICATION(0x00000010),
        BRANDING_PATHS_LOOKUP(0x00000080),
        MO_TO_DO_CHANGE_DETAILS(0x00000020),
        TO_DO_PERSISTENT_QUESTIONNAIRES(0x00000200);

        long _value;

        Available2020Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bit values for the 2021 mask. Several bits are left without a constant, for example 0x2, 0x4
     * and 0x80.
     */
    public enum Available2021Features {
        TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(0x00000001),
        UPCOMING_ORDERS(0x00000008),
        HP_REMOVE_FUN_ICONS(0x00000010),
        HOW_TO_VIDEOS(0x00000020),
        MO_PERSONAL_INFORMATION(0x00000040),
        MO_TO_DO(0x00000100),
        MO_IMMUNIZATIONS(0x00000200),
        MO_EDUCATION(0x00000400),
        COVID_PDF(0x00000800),
        PRELOGIN_COVID(0x00001000),
        EMMI_EDUCATION(0x00002000),
        COVID_REGISTRY_QUERY(0x00008000),
        HOME_PAGE_MENU_AUDIT(0x00010000),
        COVID_VACCINE_RECONCILIATION(0x00040000),
        COVID_STATUS_ALWAYS_ON(0x00080000),
        COVID_TEST_RESULTS(0x00100000),
        COVID_CREDENTIALS_HOW_TO_VIDEO(0x00400000);

        long _value;

        Available2021Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Each constant carries the numeric code used by the server and by the newer login model. The
     * codes run 0 to 8 in declaration order.
     */
    public enum TwoFactorAuthenticationStatus{
        Unknown(0),
        CodeSent(1),
        NotRequired(2),
        NoDestinations(3),
        InvalidDestination(4),
        Disabled(5),
        MustChooseDestination(6),
        CouldNotObtainLock(7),
        EnrollmentRequired(8);

        private final int _value;

        TwoFactorAuthenticationStatus(int value){
            _value = value;
        }

        /**
         * Scans all constants in order and returns the first whose code matches. Any code outside
         * 0 to 8, for example 42 or -1, gives Unknown instead of throwing.
         */
        public static TwoFactorAuthenticationStatus getEnum(int value){
            for(TwoFactorAuthenticationStatus e : TwoFactorAuthenticationStatus.values()){
                if(e.getValue() == value){
                    return e;
                }
            }
            // errors or out of range values will be treated as unknown
            return Unknown;
        }

        public int getValue(){
            return _value;
        }
    }

    /**
     * Leaves every field at its default; readFromXml is expected to fill it afterwards.
     */
    public AuthenticateResponse() {}

    /**
     * Copies the newer login model field by field. Feature information, service areas, hosts and
     * education flags are checked for null first. ar.getShowTerms() and ar.getTwoFactorStatus()
     * are dereferenced directly, so both must be non-null.
     */
    public AuthenticateResponse(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse ar) {
        if (ar.getFeatureInformation() != null) {
            if(ar.getFeatureInformation().getDisabledFeatures() != null) {
                disabledFeatures.addAll(ar.getFeatureInformation().getDisabledFeatures());
            }
            if (ar.getFeatureInformation().getEnabledFeatures() != null) {
                enabledFeatures.addAll(ar.getFeatureInformation().getEnabledFeatures());
            }
        }

        accountId = ar.getAccountID();
        homeUrl = ar.getHomeUrl();
        name = ar.getName();
        legalName = ar.getLegalName();
        // Stores the show-terms enum by its constant name, the same String form the showterms tag
        // text is kept in.
        showTerms = ar.getShowTerms().name();
        // The model's status is converted with LoginResult.fromNewAuth; this path does not apply
        // the LoginServerError defaulting that readFromXml uses.
        loginResult = AuthenticationService.LoginResult.fromNewAuth(ar.getStatus());
        ticket = ar.getTicket();
        // No unit conversion is done here, unlike readFromXml's minutes-to-milliseconds step.
        ticketTimeout = ar.getTicketTimeout();
        deviceTimeout = ar.getDeviceTimeout();
        isPatient = ar.isPatient();
        readOnlyServer = ar.isReadOnlyServer();
        admitted = ar.isAdmitted();
        inED = ar.isInED();
        if( ar.getFeatureInformation() != null)
        {
            // Without feature information, allowRxRefill keeps its default of false.
            allowRxRefill = ar.getFeatureInformation().isAllowRxRefill();
        }
        showNonProductionWarning = ar.isShowNonProductionWarning();
        available2011Features = ar.getAvailable2011Features();
        available2012Features = ar.getAvailable2012Features();
        available2013Features = ar.getAvailable2013Features();
        available2014Features = ar.getAvailable2014Features();
        available2015Features = ar.getAvailable2015Features();
        available2016Features = ar.getAvailable2016Features();
        available2017Features = ar.getAvailable2017Features();
        available2018Features = ar.getAvailable2018Features();
        available2019Features = ar.getAvailable2019Features();
        available2020Features = ar.getAvailable2020Features();
        available2021Features = ar.getAvailable2021Features();
        // Marks the copy as not yet initialized; a later setInitialized(true) changes this.
        initialized = false;
        ticketEncryptionMethod = ar.getMethod();
        // Converts between the two status enums through their numeric codes: a model status with
        // code 1 becomes CodeSent, and a code with no match here becomes Unknown.
        twoFactorStatus = TwoFactorAuthenticationStatus.getEnum(ar.getTwoFactorStatus().getValue());
        twoFactorAllowedDestinations = ar.getTwoFactorAllowedDestinations();
        allowTrustedDevices = ar.isAllowTrustedDevices();
        maskedEmail = ar.getMaskedEmail();
        maskedPhone = ar.getMaskedPhone();
        nickname = ar.getDisplayName();
        // The consent code is mapped with CommunityConsentStatus.getEnum, instead of keeping the
        // NoStatus default.
        communityConsentStatus = CommunityUtil.CommunityConsentStatus.getEnum(ar.getCommunityConsentStatus());
        finlandEnv = ar.isFinlandEnv();
        if (ar.getAllowedServiceAreas() != null) {
            // Appends to the list that starts empty, so a fresh object ends up holding exactly the
            // model's service areas.
            allowedServiceAreas.addAll(Arrays.asList(ar.getAllowedServiceAreas()));
        }
        nowContextId = ar.getNowContextID();
        if (ar.getAllowedHosts() != null) {
            allowedHosts.addAll(Arrays.asList(ar.getAllowedHosts()));
        }
        ssoUsernameForCache = ar.getSsoUsernameForCache();
        careCompanionEnrolled = ar.isCareCompanionEnrolled();
        myChartBrandingConfigurationUrl = ar.getMyChartBrandingConfigurationUrl();
        // Only the base64 text is copied; the bitmap is decoded lazily by decodePhoto on first
        // use.
        photoBase64 = ar.getPhotoBase64();
        colorIndex = ar.getColorIndex();
        canRedirectToPasswordReset = ar.canRedirectToPasswordReset();
        maxPasswordResetTriesReached = ar.isMaxPasswordResetTriesReached();
        usingBluetoothBeacons = ar.isUsingBluetoothBeacons();
        authUsername = ar.getAuthUsername();
        bannerLogoFileName = ar.getBannerLogoFileName();

        // Always resets the singleton's enabled types, to an empty list when the model has no
        // flags. readFromXml touches them only when the tag is present.
        if (ar.getEducationContentSourceFlags() != null) {
            InlineEducationContextProvider.getInstance().setEnabledTypes(Arrays.asList(ar.getEducationContentSourceFlags()));
        } else {
            InlineEducationContextProvider.getInstance().setEnabledTypes(new ArrayList<>());
        }
    }

    // region the same values under the names other callers use

    /** Whether the user has a record of their own (is a patient, not only a proxy). */
    public boolean hasOwnRecord() {
        // Same value as isPatient.
        return isPatient();
    }

    /**
     * Same value as isPatient.
     */
    public boolean isPatientUser() {
        return isPatient();
    }

    /** Whether the user only acts for others (proxy access only). */
    public boolean isProxyOnly() {
        // The inverse of isPatient.
        return !isPatient();
    }

    /** Whether the user sees only their own record. */
    public boolean hasOnlySelfAccess() {
        // True only for a patient user with at most one patient access in Session: counts 0 and 1
        // give true, and 2 gives false.
        return isPatient() && Session.getPatientAccessCount() <= 1;
    }

    /**
     * Returns the same initialized flag as isInitialized.
     */
    public boolean isAuthenticated() {
        return isInitialized();
    }

    /**
     * Returns the same initialized flag as isAuthenticated; the two never differ.
     */
    public boolean isFullyAuthenticated() {
        return isInitialized();
    }

    public boolean isFamilyAccessAllowed() {
        // Goes through hasSecurityPoint, so it checks only the enabled feature set.
        return hasSecurityPoint("FAMILYACCESS");
    }

    public List<String> getFeatureCodes() {
        // Returns a new list, so callers can change it without touching the set. Its order follows
        // HashSet iteration and is not defined.
        return new ArrayList<>(getEnabledFeatures());
    }

    public String getSsoUsername() {
        // Returns the same value as getSsoUsernameForCache.
        return getSsoUsernameForCache();
    }

    // endregion

    /** The path (under the branding image base URL) of the organization's logo. */
    public String getLogoPath() {
        // Returns the banner logo file name exactly as parsed or copied.
        return getBannerLogoFileName();
    }
}
