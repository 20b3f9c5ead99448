/*
 * Describes one organization by its id, name, external flag, logo URL, link status, link type and
 * last refresh date. An instance can be built from explicit values, copied from an
 * IOrganizationInfo, split out of a caret-delimited string, parsed from XML, or rebuilt from a
 * Parcel, and writeToParcel and the Parcel constructor must keep the same field order. The logo
 * URL doubles as the image URL and, through BitmapCache.keyFor, as the image cache key. The
 * getters at the end return the same values under other names, with isReadOnly and isH2G both
 * following the external flag.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object loaded with Organization information
 */
public class OrganizationInfo implements epic.mychart.android.library.images.CacheableImageRequest, IParcelable {

    /**
     * The SerializedName annotations give the JSON keys Gson uses for these fields.
     */
    @SerializedName("OrganizationID")
    private String organizationId = "";

    @SerializedName("OrganizationName")
    private String organizationName = "";


    //Private members
    @SerializedName("IsExternal")
    private boolean external;

    @SerializedName("LogoUrl")
    private String logoUrl = "";

    /**
     * Link status and link type start at their Blank and Undefined values; lastRefreshDate stays
     * null until set.
     */
    private CommunityUtil.CommunityLinkStatus linkStatus = CommunityUtil.CommunityLinkStatus.Blank;
    private PEOrganizationInfo.OrganizationLinkType organizationLinkType = PEOrganizationInfo.OrganizationLinkType.Undefined;
    private Date lastRefreshDate;

    /**
     * Default constructor
     */
    public OrganizationInfo() {

    }

    public OrganizationInfo(boolean external) {
        this.external = external;
    }

    public OrganizationInfo(String organizationId, String organizationName, boolean external) {
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.external = external;
    }

    public OrganizationInfo(IOrganizationInfo organizationInfo) {
        // Copies every field from the interface, converting its link status and link type values
        // to the local enums through getEnum.
        organizationId = organizationInfo.getOrganizationID();
        organizationName = organizationInfo.getOrganizationName();
        linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(organizationInfo.getLinkStatus());
        logoUrl = organizationInfo.getLogoUrl();
        external = organizationInfo.isExternal();
        organizationLinkType = PEOrganizationInfo.OrganizationLinkType.getEnum(organizationInfo.getOrganizationLinkType());
        lastRefreshDate = organizationInfo.getLastRefreshDate();
    }

    /**
     * Creates a new OrganizationInfo object from a caret-delimited fingerprint string
     * @param fingerPrintInJSON A string that adheres to the following format: <organization id>^<organization name>^<link status>^<organization logo url>
     */
    public OrganizationInfo(String fingerPrintInJSON) {
        // A null string leaves every field at its default, so external stays false.
        if(fingerPrintInJSON == null) {
            return;
        }
        final String pepperRoni = "\\^";
        final int expectedSize = 4;

        // The limit of -1 keeps trailing empty fields: "7^Clinic^2^" splits into four parts with
        // an empty logo URL, while "7^Clinic" gives two parts and leaves the defaults in place.
        String[] fingerPrintArray = fingerPrintInJSON.split(pepperRoni, -1);
        if(fingerPrintArray.length == expectedSize) {
            organizationId = fingerPrintArray[0];
            organizationName = fingerPrintArray[1];
            // A non-numeric third field makes Integer.parseInt throw NumberFormatException out of
            // the constructor.
            linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(Integer.parseInt(fingerPrintArray[2]));
            logoUrl = fingerPrintArray[3];
            // Organizations built from a fingerprint are treated as external
            external = true;
        }
    }

    /**
     * Gets the last refresh date
     * @return The date of the last refresh
     */
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    /**
     * Gets the link status of the organization
     * @return An enumeration representing the status of the link between this organization and the app.
     */
    public CommunityUtil.CommunityLinkStatus getLinkStatus() {
        return linkStatus;
    }

    /**
     * Returns the cache key of the organization's logo URL for use in caching images
     * @return The cache key for the logo
     */
    @Override
    public String getCacheKey(){
        // Derives the key from the logo URL, so two instances with the same logo share a cache
        // entry.
        return BitmapCache.keyFor(getImageUrl());
    }

    /**
     * Returns the organization's unique identifier
     * @return The unique identifier for the organization.
     */
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Returns the link type of the organization
     * @return The type of link between the organization and this app
     */
    public PEOrganizationInfo.OrganizationLinkType getOrganizationLinkType() {
        // A null link type is replaced by Undefined and stored, so callers such as writeToParcel
        // can call getValue on the result.
        if(organizationLinkType == null){
            organizationLinkType = PEOrganizationInfo.OrganizationLinkType.Undefined;
        }
        return organizationLinkType;
    }

    @Override
    public String getImageUrl() {
        return logoUrl;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException {

        String tag;
        int event = xpp.next();

        while (XmlUtils.shouldContinueParsing(xpp, event, parentTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased before the switch, so matching ignores case; unlisted
                // tags are passed over event by event.
                tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));

                switch (tag) {
                    case "organizationid":
                        setOrganizationId(xpp.nextText());
                        break;
                    case "organizationname":
                        setOrganizationName(xpp.nextText());
                        break;
                    case "isexternal":
                        setExternalFromText(xpp.nextText());
                        break;
                    case "logourl":
                        setLogoUrl(xpp.nextText());
                        break;
                    case "organizationlinktype":
                        // Non-numeric text falls back to 0, which is then mapped through getEnum
                        // like any other value.
                        try {
                            setOrganizationLinkType(Integer.parseInt(xpp.nextText()));
                        } catch (Exception ex) {
                            setOrganizationLinkType(0);
                        }
                        break;
                    case "lastrefreshdate":
                        setLastRefreshDate(DateUtil.parseServerDate(xpp.nextText()));
                        break;
                }
            }

            event = xpp.next();
        }
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Returns the primitive flag boxed, so the result is never null.
     */
    public Boolean getExternal() {
        return external;
    }


    public void setLogoUrl(String auxData) {
        this.logoUrl = auxData;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; null or any other text sets
     * false.
     */
    public void setExternalFromText(String EXT_DATA) {
        this.external = Boolean.valueOf(EXT_DATA);
    }

    public void setExternal(boolean config) {
        this.external = config;
    }

    public void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Stores whatever getEnum returns for the int; if that is null, getOrganizationLinkType later
     * replaces it with Undefined.
     */
    public void setOrganizationLinkType(int organizationLinkType) {
        this.organizationLinkType = PEOrganizationInfo.OrganizationLinkType.getEnum(organizationLinkType);
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        // The flag travels as a one-element boolean array that the Parcel constructor unpacks into
        // boolPaq.
        dest.writeBooleanArray(new boolean[]{external});
        dest.writeString(logoUrl);
        // A null link status is written as Blank's value so the reader always finds an int in this
        // slot.
        if(linkStatus != null) {
            dest.writeInt(linkStatus.getValue());
        }
        else {
            dest.writeInt(CommunityUtil.CommunityLinkStatus.Blank.getValue());
        }
        dest.writeInt(getOrganizationLinkType().getValue());
        // A missing date is written as -1; the Parcel constructor treats -1 as no date and leaves
        // lastRefreshDate null.
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
        public OrganizationInfo createFromParcel(android.os.Parcel in) {
            return new OrganizationInfo(in);
        }

        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    public OrganizationInfo(android.os.Parcel in){
        boolean[] boolPaq = new boolean[1];

        organizationId = in.readString();
        organizationName = in.readString();
        in.readBooleanArray(boolPaq);
        external = boolPaq[0];
        logoUrl = in.readString();
        // Ints are mapped back to enums: link status through getEnum directly, link type through
        // setOrganizationLinkType.
        linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(in.readInt());
        setOrganizationLinkType(in.readInt());
        long readLastRefreshDate = in.readLong();
        if(readLastRefreshDate != -1) {
            lastRefreshDate = new Date(readLastRefreshDate);
        }
    }

    // region the same values under the names other callers use

    /** Whether the organization is a linked (outside) organization. */
    /** "Received from <organization>", the line external data shows; just the name without an app context. */
    public String getReceivedFromText() {
        // Reads the application context held statically on MyChartManager; without it the bare
        // name, possibly null, is returned instead of the formatted resource string.
        android.content.Context context = epic.mychart.android.library.customobjects.MyChartManager.applicationContext;
        String name = getOrganizationName();
        if (context == null) {
            return name;
        }
        // A null name is passed to the format as an empty string.
        return context.getString(epic.mychart.android.library.R.string.wp_organization_received_from, name == null ? "" : name);
    }

    /**
     * Boolean.TRUE.equals turns the boxed flag from getExternal back into a primitive.
     */
    public boolean isExternal() {
        return Boolean.TRUE.equals(getExternal());
    }

    /** Whether the organization's data can only be read (a linked organization). */
    public boolean isReadOnly() {
        return isExternal();
    }

    public boolean isH2G() {
        return isExternal();
    }

    public String getOrgId() {
        return getOrganizationId();
    }

    public String getOrgName() {
        return getOrganizationName();
    }

    public String getName() {
        return getOrganizationName();
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * True unless StringUtilities.isEmpty reports the logo URL empty.
     */
    public boolean hasIcon() {
        return !epic.mychart.android.library.utilities.StringUtilities.isEmpty(logoUrl);
    }

    public PEOrganizationInfo.OrganizationLinkType getLinkType() {
        return getOrganizationLinkType();
    }

    // endregion
}
