/*
 * Models one patient that the signed-in user can access, and serves it through the IWPPatient and
 * IPEToDoPatient interfaces. It is filled from an AuthenticateResponse, from a login-model
 * PatientAccess, from an XML element through readFromXml, or from a Parcel. Identity rests on
 * accountId alone: equals, hashCode, getWPRID and getIdentifier all use it. The photo comes from
 * photoUri first and otherwise from the base64 text, and it is decoded once into cachedPhoto until
 * something clears it. Colours come from the server branding when the organization supports
 * HOME_PAGE, and otherwise are resolved from the account ID.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class that holds information about a specific Patient for a user
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PatientAccess implements IWPPatient, IPEToDoPatient, XmlReadable, Parcelable
{
    // Keys equality, hashing, the stored photo preference and the WPRID. The default constructor
    // sets it to an empty string, and the AuthenticateResponse constructor leaves it null when
    // given null.
    private String accountId;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    // Makes the URI the photo source; clearing the base64 text and the decoded bitmap makes the
    // next loadPhoto decode from the new URI instead of returning the old image.
    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
        photoBase64 = "";
        resetCachedBitmap();
    }

    // The index chooses the web service URL in getWebServiceUrl, and index 0 marks the user's own
    // record in isSelf.
    public void setPatientIndex(int patientIndex) {
        this.patientIndex = patientIndex;
    }

    //
    // Private Variables
    ////////////////////

    private Set<String> disabledFeatures;

    // hasSecurityPoint upper-cases its argument before the lookup, so entries must be upper case
    // to match. Like the disabled set, it stays null after the default constructor until
    // readFromXml fills it.
    private Set<String> enabledFeatures;

    private String homeUrl;

    private boolean admitted;

    private boolean inEd;

    private String name;

    private String legalName;

    private String nickname;

    private boolean needsDataFromHomeDeployment;

    // Starts at -1 until a constructor or setPatientIndex assigns it; the AuthenticateResponse
    // constructor uses 0.
    private int patientIndex = -1;

    // Inline photo data that loadPhoto decodes only when photoUri is null; an empty string means
    // there is no inline photo.
    private String photoBase64;

    private Uri photoUri = null;

    // The decoded photo is kept across calls. Neither it nor photoBase64 is written to the Parcel,
    // so a restored object can reload a photo only from photoUri.
    private Bitmap cachedPhoto;

    private AccessStatus status;

    // Raw display text; getTillDateFormatted uses it only when the parsed tillDateTime is null.
    private String tillDate;

    private Date tillDateTime;

    // A non-empty list marks an office refusal through isOfficeRefused and makes PatientNames
    // build a refusal name.
    private List<String> allowedServiceAreas = new ArrayList<>();

    private boolean selfProxy;

    private String nowContextId;

    // Filled from the response's SSO user name for the cache and carried through the Parcel, where
    // null is written as an empty string.
    private String extraInfo;

    // Index into the branding's person colours, used by getColor and getTextColor.
    private int colorIndex;

    private boolean careCompanionEnrolled;
    //
    // Constructors
    ///////////////

    public PatientAccess() {
        // Status starts as ACTIVE and patientIndex keeps its initial -1; the feature sets,
        // tillDate, tillDateTime, nowContextId and nickname stay null.
        photoBase64 = "";
        accountId = "";
        disabledFeatures = null;
        enabledFeatures = null;
        homeUrl = "";
        admitted = false;
        inEd = false;
        name = "";
        legalName = "";
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateTime = null;
        selfProxy = false;
        nowContextId = null;
        extraInfo = "";
        careCompanionEnrolled = false;
    }

    /**
     * Constructor for creating a PatientAccess object from an AuthenticateResponse object
     */
    public PatientAccess(AuthenticateResponse authResp) {
        // Set before the null check so that a null response still gives an empty photo string; the
        // other fields then keep their defaults, with accountId and status null and patientIndex
        // -1.
        photoBase64 = "";
        if (authResp == null) {
            return;
        }

        accountId = authResp.getAccountId();
        disabledFeatures = authResp.getDisabledFeatures();
        enabledFeatures = authResp.getEnabledFeatures();
        homeUrl = authResp.getHomeUrl();
        admitted = authResp.isAdmitted();
        inEd = authResp.isInED();
        name = authResp.getName();
        legalName = authResp.getLegalName();
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateTime = null;
        // The authenticated user's own record is index 0, which isSelf relies on.
        patientIndex = 0;
        photoBase64 = authResp.getPhotoBase64();
        nickname = authResp.getNickname();
        allowedServiceAreas = authResp.getAllowedServiceAreas();
        nowContextId = authResp.getNowContextId();
        extraInfo = authResp.getSsoUsernameForCache();
        careCompanionEnrolled = authResp.isCareCompanionEnrolled();
        colorIndex = authResp.getColorIndex();
    }

    /**
     * Constructor for creating a PatientAccess object from a login model PatientAccess object
     */
    public PatientAccess(com.brivitra.patientengagement.authentication.login.models.PatientAccess patientAccess, int patientIndex) {
        photoBase64 = "";
        accountId = patientAccess.getAccountID();
        // Both sets start empty here, unlike in the default constructor, so missing feature
        // information leaves them empty rather than null.
        disabledFeatures = new HashSet<>();
        enabledFeatures = new HashSet<>();

        if(!(patientAccess.getFeatureInformation() == null)) {
            if(!(patientAccess.getFeatureInformation().getDisabledFeatures() == null)) {
                disabledFeatures.addAll(patientAccess.getFeatureInformation().getDisabledFeatures());
            }
            if(!(patientAccess.getFeatureInformation().getEnabledFeatures() == null)) {
                enabledFeatures.addAll(patientAccess.getFeatureInformation().getEnabledFeatures());
            }
        }

        homeUrl = patientAccess.getHomeURL();
        admitted = patientAccess.isAdmitted();
        inEd = patientAccess.isInED();
        name = patientAccess.getName();
        legalName = patientAccess.getLegalName();
        needsDataFromHomeDeployment = patientAccess.isNeedsDataFromHomeDeployment();
        // The status text is lower-cased before the lookup, and a null status is looked up as an
        // empty string.
        status = AccessStatus.fromValue(patientAccess.getStatus() != null ? patientAccess.getStatus().toLowerCase() : "");
        tillDate = patientAccess.getTillDate();
        tillDateTime = DateUtil.parseDate(patientAccess.getTillDateISO(), DateUtil.DateFormatType.SERVER_DATE);
        this.patientIndex = patientIndex;
        photoBase64 = patientAccess.getPhotoBase64();
        nickname = patientAccess.getDisplayName();
        // Arrays.asList gives a fixed-size view of the array; when the array is null, the initial
        // empty list is kept.
        allowedServiceAreas = patientAccess.getAllowedServiceAreas() != null ? Arrays.asList(patientAccess.getAllowedServiceAreas()) : allowedServiceAreas;
        nowContextId = patientAccess.getNowContextID();
        careCompanionEnrolled = patientAccess.isCareCompanionEnrolled();
        colorIndex = patientAccess.getColorIndex();
        selfProxy = patientAccess.isSelfProxy();
    }

    // Reads fields in exactly the order writeToParcel writes them. A tillDate value of -1 means no
    // date, and an empty URI string means no photo URI.
    protected PatientAccess(Parcel in) {
        photoBase64 = "";
        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        tillDate = in.readString();
        long tillDateLong = in.readLong();
        if (tillDateLong != -1) {
            tillDateTime = new Date(tillDateLong);
        }
        // valueOf takes the enum name, which matches the name() that writeToParcel writes.
        status = AccessStatus.valueOf(in.readString());
        enabledFeatures = new HashSet<>(Arrays.asList(in.createStringArray()));
        disabledFeatures = new HashSet<>(Arrays.asList(in.createStringArray()));
        nickname = in.readString();
        patientIndex = in.readInt();
        String uri = in.readString();
        photoUri = StringUtilities.isEmpty(uri) ? null : Uri.parse(uri);
        // Appends to the empty list created by the field initializer.
        in.readStringList(allowedServiceAreas);
        // The five flags travel in one array, and the index of each flag must match the one used
        // in writeToParcel.
        boolean[] boolValues = new boolean[5];
        in.readBooleanArray(boolValues);
        admitted = boolValues[0];
        needsDataFromHomeDeployment = boolValues[1];
        selfProxy = boolValues[2];
        inEd = boolValues[3];
        careCompanionEnrolled = boolValues[4];
        nowContextId = in.readString();
        extraInfo = in.readString();
        colorIndex = in.readInt();
    }

    public static final Creator<PatientAccess> CREATOR = new Creator<PatientAccess>() {
        @Override
        public PatientAccess createFromParcel(Parcel in) {
            return new PatientAccess(in);
        }

        @Override
        public PatientAccess[] newArray(int size) {
            return new PatientAccess[size];
        }
    };

    //region Private Methods
    private int parseFeatures(XmlPullParser parser, int nodeType, Set<String> set, String stopTag) throws XmlPullParserException, IOException
    {
        XmlUtils.readStringCollection(parser, nodeType, set, stopTag);
        return nodeType;
    }

    // Removes the stored photo preference keyed by the current accountId; the in-memory
    // cachedPhoto is not touched.
    private void clearCachedPhoto() {
        AppPreferences.removeValue(SessionUtil.getPhotoPrefKey(this.accountId));
    }

    // Returns the cached bitmap when there is one. Otherwise it decodes from photoUri, or from
    // photoBase64 when there is no URI, and caches the result. When neither source gives an image
    // it returns null, and the next call tries again.
    private Bitmap loadPhoto(Context context) {
        if (cachedPhoto != null) {
            return cachedPhoto;
        }

        if (photoUri != null) {
            cachedPhoto = SessionUtil.loadBitmapFromUri(context, photoUri);
        } else if(!StringUtilities.isEmpty(photoBase64)) {
            byte[] data = Base64.decode(photoBase64, Base64.DEFAULT);
            cachedPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return cachedPhoto;
    }
    //endregion

    //
    // Public Methods
    /////////////

    @Override
    public boolean equals(Object obj)
    {
        // Two records are equal only when both account IDs are non-null and equal, so two distinct
        // objects with null IDs are unequal even though hashCode gives them the same hash.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof  PatientAccess)) {
            return false;
        }
        PatientAccess other = (PatientAccess)obj;
        if (other.getAccountId() != null && getAccountId() != null)
            return other.getAccountId().equals(getAccountId());
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //region Getters
    @Override
    public String getAccountId() {
        return accountId;
    }
    //endregion

    @Override
    public List<? extends IPEAlert> getAlerts() {
        return AlertCache.getInstance().getAlerts(this);
    }

    // Example: when the organization supports HOME_PAGE and colorIndex is 3, the branding's person
    // colour 3 is used; if that returns 0, the colour is chosen for this patient through
    // getPersonColorFor. Without the feature, the colour is resolved from the account ID.
    @SuppressWarnings("deprecation")
    @Override
    public int getColor(Context context) {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        boolean isHomePageOrg = organizationContext != null &&
                organizationContext.getOrganization() != null &&
                organizationContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);

        if (isHomePageOrg) {
            int color = Session.getServer().getBrandingConfiguration().getPersonColor(context, colorIndex);
            if (color == 0) {
                return Session.getServer().getBrandingConfiguration().getPersonColorFor(context, this);
            }

            return color;
        } else {
            return ThemeUiUtil.resolveColor(context, getAccountId());
        }

    }

    /**
     * Get the name if it is set. Otherwise, get legalName.
     */
    @Override
    public String getFullname() {
        if (!StringUtils.isBlank(getName())) {
            return getName();
        }
        return getLegalName();
    }

    @Override
    public String getIdentifier() {
        return getWPRID();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNickname() {
        // An empty nickname falls back through getFullname to the name, and then to the legal
        // name.
        if (!StringUtilities.isEmpty(nickname)) {
            return nickname;
        }

        return getFullname();
    }

    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    @Override
    public int getPatientIndex() {
        return patientIndex;
    }

    @Override
    public Bitmap getPhoto(Context context) {
        // The one-argument form always returns the circular avatar.
        return getPhoto(context, true);
    }

    // Follows getColor: HOME_PAGE organizations use the branding text colour for colorIndex, with
    // the same fallback on 0. Other organizations turn the account ID's tint into a dark text
    // colour.
    @Override
    public int getTextColor(Context context) {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        boolean isHomePageOrg = organizationContext != null &&
                organizationContext.getOrganization() != null &&
                organizationContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);

        if (isHomePageOrg) {
            int color = Session.getServer().getBrandingConfiguration().getPersonTextColor(context, colorIndex);
            if (color == 0) {
                return Session.getServer().getBrandingConfiguration().getPersonTextColorFor(context, this);
            }

            return color;
        } else {
            int tintColor = ThemeUiUtil.resolveColor(context, getAccountId());
            Session.getServer().getBrandingConfiguration();
            return MyChartBrandingConfiguration.toDarkTextColor(tintColor);
        }
    }

    @Override
    public String getWPRID() {
        return accountId;
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        // Only the Interconnect URL is looked up per patient, by patientIndex; every other type
        // gives null.
        if (urlType == UrlType.Interconnect)
            return MyChartManager.getUrlForWebServices(getPatientIndex());

        return null;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
        // Reads child elements until the end of tag. Tag names are lower-cased so matching ignores
        // case, and unknown tags are skipped. A field changes only when its element appears, so
        // missing elements keep their earlier values.
        int eventType = xpp.next();
        String curTag;
        while (XmlUtils.isWithinElement(xpp, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                curTag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                switch (curTag) {
                    case "enabledfeatures":
                        enabledFeatures = new HashSet<>();
                        eventType = parseFeatures(xpp, eventType, enabledFeatures, "EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        disabledFeatures = new HashSet<>();
                        eventType = parseFeatures(xpp, eventType, disabledFeatures, "DisabledFeatures");
                        break;
                    case "accountid":
                        accountId = xpp.nextText();
                        break;
                    case "homeurl":
                        homeUrl = xpp.nextText();
                        break;
                    case "isadmitted":
                        admitted = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isined":
                        inEd = Boolean.valueOf(xpp.nextText());
                        break;
                    case "name":
                        name = xpp.nextText();
                        break;
                    case "legalname":
                        legalName = xpp.nextText();
                        break;
                    case "needsdatafromhomedeployment":
                        needsDataFromHomeDeployment = Boolean.valueOf(xpp.nextText());
                        break;
                    case "status":
                        String statusStr = xpp.nextText();
                        // An empty status, or one that fromValue rejects with any exception,
                        // becomes ACTIVE.
                        if (StringUtilities.isEmpty(statusStr)) {
                            status = AccessStatus.ACTIVE;
                        } else {
                            try {
                                status = AccessStatus.fromValue(statusStr);
                            } catch (Exception ex) {
                                status = AccessStatus.ACTIVE;
                            }
                        }
                        break;
                    case "tilldate":
                        tillDate = xpp.nextText();
                        break;
                    case "photo":
                        photoBase64 = xpp.nextText();
                        // The preference key uses the accountId read so far, so an AccountID
                        // element that comes after Photo leaves the earlier account's key cleared
                        // instead.
                        if (!StringUtils.isBlank(photoBase64)) {
                            clearCachedPhoto();
                        }
                        break;
                    case "tilldateiso":
                        tillDateTime = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "displayname":
                        // The display name arrives as HTML and is stored as plain text.
                        nickname = StringUtilities.fromHtmlToText(xpp.nextText());
                        break;
                    case "allowedserviceareas":
                        // Appends to the existing list, so entries read here add to any already
                        // present.
                        XmlUtils.readStringCollection(xpp, eventType, allowedServiceAreas, "allowedserviceareas");
                        break;
                    case "isselfproxy":
                        selfProxy = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "nowcontextid":
                        nowContextId = xpp.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        careCompanionEnrolled = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "colorindex":
                        // Non-numeric text makes Integer.valueOf throw a NumberFormatException out
                        // of readFromXml.
                        colorIndex = Integer.valueOf(xpp.nextText());
                        break;
                    default:
                        break;
                }
            }

            eventType = xpp.next();
        }
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // Example: hasSecurityPoint("billing") looks up "BILLING" in the enabled set. The enabled
        // set must be non-null.
        return getEnabledFeatures().contains(securityPoint.toUpperCase());
    }

    @Override
    public int hashCode() {
        // Uses only accountId, which keeps it consistent with equals: a null ID hashes to 403 (31
        // × 13), and any other ID adds its own hash to that.
        int hash = 13;
        hash = 31 * hash + (getAccountId() == null ? 0 : getAccountId().hashCode());
        return hash;
    }

    @Override
    public boolean isAdmitted() {
        return admitted;
    }

    @Override
    public boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    @Override
    public boolean isInED() {
        return inEd;
    }

    public List<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getLegalName() {
        return legalName;
    }

    @Override
    public void setNowContextId(String nowContextId) {
        this.nowContextId = nowContextId;
    }

    public String getTillDateDisplay(Context context) {
        return getTillDateFormatted(context, DateUtil.DateFormatType.FULL);
    }

    @Override
    public String toString() {
        // Builds an XML-like dump of the ID, home URL, name, status and both feature lists, and
        // iterates both sets, so they must be non-null.
        String asString = "<AccountID>" + this.accountId + "</AccountID>\n" + "<HomeURL>" + this.homeUrl + "</HomeURL>\n" + "<Name>" + this.name + "</Name>\n" + "<Status>" + this.status + "</Status>\n" + "<DisabledFeatures>\n";

        Iterator<String> iterator = this.disabledFeatures.iterator();

        String feature;
        while(iterator.hasNext()) {
            feature = iterator.next();
            asString = asString + "\t<Feature>" + feature + "</Feature>\n";
        }

        asString = asString + "</DisabledFeatures>\n<EnabledFeatures>\n";
        iterator = this.enabledFeatures.iterator();

        while(iterator.hasNext()) {
            feature = iterator.next();
            asString = asString + "\t<Feature>" + feature + "</Feature>\n";
        }

        return asString + "</EnabledFeatures>";
    }

    public String getTillDateFormatted(Context context, DateUtil.DateFormatType dateFormatType) {
        // Prefers the parsed tillDateTime, formatted with the given type; otherwise it returns the
        // raw tillDate text, or an empty string when both are null.
        if (this.tillDateTime != null)
            return DateUtil.formatDateOfType(context, this.tillDateTime, dateFormatType);

        String returnString = "";
        if (this.tillDate != null)
            returnString = this.tillDate;

        return returnString;
    }

    @Override
    public void updateColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    @Override
    public void updateNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(Bitmap bitmap) {
        // Sets the in-memory bitmap directly. A null bitmap also clears the base64 source, so the
        // next loadPhoto can reload only from photoUri, which is kept.
        this.cachedPhoto = bitmap;
        if (bitmap == null) {
            this.photoBase64 = "";
        }
    }

    public AccessStatus getStatus() {
        return status;
    }

    public void resetCachedBitmap() {
        cachedPhoto = null;
    }

    @Override
    public Bitmap getPhoto(Context context, boolean circular) {
        // Builds an avatar 150 dp in pixels from the loaded photo, the patient colour and the
        // nickname; when no photo loads, the avatar builder receives null.
        if (circular) {
            int size = (int) UiUtil.dpToPx(context, 150);
            return UiUtil.createAvatarBitmap(context, loadPhoto(context),
                    getColor(context), getNickname(), size);
        }

        return loadPhoto(context);
    }

    @Override
    public String getNickname(Context context, boolean addPrefix) {
        // With addPrefix, the name comes from PatientNames.getRefusalName, which is empty unless
        // allowed service areas are set; a blank result falls back to the plain nickname.
        String refusalName = null;
        if(addPrefix) {
            refusalName = PatientNames.getRefusalName(context, this, true);
        }

        return (StringUtils.isBlank(refusalName)) ? getNickname() : refusalName;
    }

    //region Save State
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null tillDateTime is written as -1, a null status as ACTIVE, and a null photoUri or
        // extraInfo as an empty string; photoBase64 and cachedPhoto are not written.
        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(tillDate);
        dest.writeLong(tillDateTime == null ? -1 : tillDateTime.getTime());
        dest.writeString((status == null ? AccessStatus.ACTIVE : status).name());
        // Both feature sets must be non-null when this runs.
        dest.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));
        dest.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));
        dest.writeString(nickname);
        dest.writeInt(patientIndex);
        dest.writeString(photoUri == null ? "" : photoUri.toString());
        dest.writeStringList(allowedServiceAreas);
        // must be written in the same order the parcel constructor reads them
        boolean[] boolValues = new boolean[5];
        boolValues[0] = admitted;
        boolValues[1] = needsDataFromHomeDeployment;
        boolValues[2] = selfProxy;
        boolValues[3] = inEd;
        boolValues[4] = careCompanionEnrolled;
        dest.writeBooleanArray(boolValues);
        dest.writeString(nowContextId);
        dest.writeString(extraInfo == null ? "" : extraInfo);
        dest.writeInt(colorIndex);
    }
    //endregion

    public boolean hasAllowedServiceAreas() {
        return allowedServiceAreas.size() > 0;
    }

    /**
     * Getter for if Account is self proxy.
     *
     * @return true if patient is self proxy
     */
    public boolean isSelfProxy() {
        return selfProxy;
    }

    /** Whether this is the signed-in user's own record. */
    public boolean isSelf() {
        // True only for index 0, and only when a user is signed in and that user is a patient.
        AuthenticateResponse user = Session.getUser();
        return getPatientIndex() == 0 && user != null && user.isPatient();
    }

    /** Whether the patient's office limits what the user sees (allowed service areas are set). */
    public boolean isOfficeRefused() {
        return hasAllowedServiceAreas();
    }

    // A refusal exists exactly when allowed service areas are set, as isOfficeRefused reports.
    public boolean hasRefusal() {
        return isOfficeRefused();
    }

    // Drops only the decoded bitmap; photoUri, photoBase64 and the stored preference stay, so the
    // next getPhoto decodes the image again.
    public void clearPhoto() {
        resetCachedBitmap();
    }

    public AccessStatus getAccessStatus() {
        return getStatus();
    }

    /** When the access expires, for display. */
    public String getExpirationText(Context context) {
        return getTillDateDisplay(context);
    }
}
