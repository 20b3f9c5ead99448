/*
 * Models a care provider that can be filled in several ways: from XML by readFromXml, from JSON
 * through the Gson field names, from a Parcel, or by copying another provider. It then answers
 * what the app can do with that provider: message them, schedule directly, or request an
 * appointment. Each of those abilities is true when its organization-to-provider-ID map has any
 * entry, and otherwise falls back to its boolean flag. The matching get…Id and get…Organization
 * methods take the map's first entry, or fall back to this provider's own id and first
 * organization. forDirectSchedule and forMessage return copies whose id and single organization
 * are rewritten for that one action, and equality, hashing and the first step of sorting go by id.
 */
package epic.mychart.android.library.sharedmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.clinical.RoleInfo;
import epic.mychart.android.library.clinical.VisitType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Named;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The one object serves several callers at once: image loading uses its cache key and URL, the
 * appointment component uses its availability and organization, and the general provider API uses
 * the rest. All of these methods read the fields below rather than keeping state of their own.
 */
public class Provider implements IParcelable, Named, Comparable<Provider>, IWPProvider, ProviderImageRequest, IAppointmentComponentAPI.IAppointmentProvider {
    /**
     * Filled by readFromXml from the DepartmentIDs element, by the copy constructor and by the
     * Parcel. The field is final, so only the list's contents ever change.
     */
    private final ArrayList<String> departmentIds = new ArrayList<>();
    private boolean pcp;
    private boolean canRequestCustomAppointment;
    private boolean hasNoProviderRecord;
    /**
     * When true, getName converts the stored name from HTML to plain text before returning it.
     */
    private boolean nameEncrypted = false;
    private boolean idEncrypted = false;



    /**
     * Care-team visibility. The SerializedName values let Gson map the JSON strings "0" and "1"
     * onto the constants, while the int values are what the Parcel and the XML text carry.
     */
    public enum ProviderCareTeamStatus {
        @SerializedName("0") NoStatus(0),
        @SerializedName("1") Hidden(1);

        private int _value;

        ProviderCareTeamStatus(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Linear search over the constants that returns null for any value other than 0 or 1.
         * isCareTeamHidden compares with ==, so a null status reads as not hidden.
         */
        public static ProviderCareTeamStatus fromValue(int value) {
            for (ProviderCareTeamStatus status : ProviderCareTeamStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }
    }

    private enum ProviderType {
        ERROR(-1),
        UNKNOWN(0),
        PROVIDER(1),
        RESOURCE(2),
        CLASS(3);

        private int value;

        ProviderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the enum's built-in valueOf(String) with an int lookup. An unmatched number,
         * such as 7, yields ERROR rather than null or an exception.
         */
        public static ProviderType valueOf(int n) {
            for (ProviderType type : ProviderType.values()) {
                if (type.getValue() == n) {
                    return type;
                }
            }
            return ERROR;
        }
    }

    /**
     * Read first by getDisplayRole (for the specialty) and by getRoleName (for the relationship or
     * PCP type). readFromXml appends to this list rather than replacing it.
     */
    @SerializedName("ProviderRoles")
    private List<RoleInfo> providerRoles = new ArrayList<>();
    private List<VisitType> schedulableVisitTypes = new ArrayList<>();
    @SerializedName("Departments")
    private List<Department> departments = new ArrayList<>();
    private String infoBlurbUrl = "";
    private String webPageUrl = "";

    private final ArrayList<Category> languages = new ArrayList<>(1);
    @SerializedName("ObjectID")
    private String id = "";
    @SerializedName("Name")
    private String name = "";
    @SerializedName("PhotoURL")
    private String photoUrl = "";
    /**
     * Final. The no-arg, IWPProvider and long constructors create it empty, the Parcel constructor
     * reads it, and the copy constructor shares the source's object. readFromXml fills it in
     * place.
     */
    private final Category sex;
    @SerializedName("Specialties")
    private final ArrayList<Category> specialties = new ArrayList<>(1);
    private String departmentName = "";
    private String phone = "";
    private String pcpType = "";
    /**
     * Kept as text exactly as received, and parsed into a Date only by getOutOfContactEndDate.
     */
    private String outOfContactEndDate = "";
    private String address = "";

    /**
     * isAvailable returns canDirectSchedulePrivate as is. The three is…Available methods consult
     * these flags only when the matching organization map is empty.
     */
    @SerializedName("CanDirectSchedule") private boolean canDirectSchedulePrivate = false;
    @SerializedName("CanRequestAppointment") private boolean canRequestAppointmentPrivate = false;
    @SerializedName("CanMessage") private boolean canMessagePrivate = false;
    @SerializedName("IsNewSchedulingEnabled") private boolean isNewSchedulingEnabledPrivate = false;
    @SerializedName("HasPhotoOnBlob") private boolean hasPhotoOnBlobPrivate;
    @SerializedName("HasAccessToCommCenter") private boolean hasAccessToCommCenterPrivate;

    /**
     * Stays null unless Gson, XML or the Parcel sets it; writeToParcel substitutes NoStatus for
     * null.
     */
    @SerializedName("ProviderCareTeamStatus")
    private ProviderCareTeamStatus careTeamStatus;

    /**
     * The provider's organizations. getOrganization treats element 0 as the default organization
     * for cache keys, fallbacks and isOrganizationEnabled. setOrganizations replaces the contents
     * of this final list.
     */
    @SerializedName("orgInfo") private final List<OrganizationInfo> organizationsPrivate = new ArrayList<>();
    private final Department department;

    /**
     * Maps each organization to this provider's ID within that organization, for messaging. Gson
     * builds it from a JSON list through ListToMapAdapter, and XML fills it through
     * parseOrganizationMap. A non-empty map makes messaging available whatever canMessagePrivate
     * says.
     */
    @SerializedName("MessageOrgsWithProvIDs")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<OrganizationInfo,String> messageOrgsWithProvIds = new HashMap<>();

    @SerializedName("DirectScheduleOrgsWithProvIDs")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<OrganizationInfo,String> directScheduleOrgsWithProvIds = new HashMap<>();

    @SerializedName("RequestAppointmentOrgsWithProvIDs")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<OrganizationInfo,String> requestAppointmentOrgsWithProvIds = new HashMap<>();
    
    /**
     * Preferred over photoUrl by getPhotoUrl whenever it is non-empty. Set only by the long
     * constructor, the copy constructor and the Parcel.
     */
    private String blobPhotoUrl;

    /**
     * Unlike isDirectScheduleAvailable, this ignores directScheduleOrgsWithProvIds and reports
     * only the raw flag.
     */
    @Override
    public boolean isAvailable() {
        return canDirectSchedulePrivate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Builds the image-cache key from the trimmed id together with the first organization, which
     * is null when the list is empty.
     */
    @Override
    public String getCacheKey() {
        return BitmapCache.providerKeyForOrg(getSerId(), getOrganization());
    }

    @Override
    public String getImageUrl() {
        return getPhotoUrl();
    }

    /**
     * Picks the appointment organization by priority: direct schedule first, then request
     * appointment, then the first listed organization. A null result becomes an empty
     * OrganizationInfo, so the conversion to PEOrganizationInfo always has an object to read.
     */
    @Override
    public PEOrganizationInfo getOrganizationInfo() {
        OrganizationInfo orgInfo;
        if (isDirectScheduleAvailable()) {
            orgInfo = getDirectScheduleOrganization();
        }
        else if (isRequestAppointmentAvailable()) {
            orgInfo = getRequestAppointmentOrganization();
        }
        else{
            orgInfo = getOrganization();
        }
        if (orgInfo == null) {
            orgInfo = new OrganizationInfo();
        }
        return new PEOrganizationInfo(orgInfo.getOrganizationId(), orgInfo.getOrganizationName(), orgInfo.getImageUrl(), orgInfo.getLinkStatus().getValue(), orgInfo.getExternal());
    }

    /**********************************************************************************************
     * BEGIN IParcelable
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel parcel) {
            return new Provider(parcel);
        }


        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    /**
     * The write order here is exactly the read order in Provider(Parcel). Adding, removing or
     * reordering a field on one side without the other shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.departmentIds);
        dest.writeString(this.id);
        // Eleven flags travel in one array. The reader allocates exactly 11 slots and reads them
        // by index, so length and positions must match there.
        dest.writeBooleanArray(new boolean[]{
                this.pcp,
                this.canDirectSchedulePrivate,
                this.canRequestAppointmentPrivate,
                this.canMessagePrivate,
                this.canRequestCustomAppointment,
                this.hasNoProviderRecord,
                this.nameEncrypted,
                this.isNewSchedulingEnabledPrivate,
                this.hasPhotoOnBlobPrivate,
                this.hasAccessToCommCenterPrivate,
                this.idEncrypted
        });
        dest.writeString(this.name);
        dest.writeString(this.photoUrl);
        dest.writeParcelable(this.sex, flags);
        dest.writeString(this.departmentName);
        dest.writeString(this.phone);
        dest.writeString(this.pcpType);
        dest.writeString(this.outOfContactEndDate);
        dest.writeString(this.address);
        dest.writeTypedList(this.languages);
        dest.writeTypedList(this.specialties);
        dest.writeParcelable(this.department, flags);
        dest.writeString(this.blobPhotoUrl);
        dest.writeList(this.providerRoles);
        dest.writeList(this.schedulableVisitTypes);
        dest.writeList(this.departments);
        dest.writeString(this.infoBlurbUrl);
        dest.writeString(this.webPageUrl);
        dest.writeList(this.organizationsPrivate);
        // A null status is written as NoStatus (0) so that a byte is always present. After a round
        // trip, a provider that had no status reads back as NoStatus rather than null.
        ProviderCareTeamStatus careTeamStatus = this.careTeamStatus != null ? this.careTeamStatus : ProviderCareTeamStatus.NoStatus;
        dest.writeByte((byte)careTeamStatus.getValue());
        // The three maps are written in this order; the reader restores them in the same order,
        // each into its already created map.
        dest.writeMap(messageOrgsWithProvIds);
        dest.writeMap(directScheduleOrgsWithProvIds);
        dest.writeMap(requestAppointmentOrgsWithProvIds);
    }

    /**
     * Both final members get fresh empty objects, which readFromXml later fills in place.
     */
    public Provider(){
        this.sex = new Category();
        this.department = new Department();
    }

    public boolean hasAccessToCommCenter() {
        return hasAccessToCommCenterPrivate;
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. Here the final sex and department
     * come from the parcel instead of being created empty.
     */
    public Provider(Parcel in) {
        in.readStringList(this.departmentIds);
        this.id = in.readString();
        // Must match the 11 entries written by writeToParcel; index 0 is pcp and index 10 is
        // idEncrypted.
        boolean[] booleans = new boolean[11];
        in.readBooleanArray(booleans);
        this.pcp = booleans[0];
        this.canDirectSchedulePrivate = booleans[1];
        this.canRequestAppointmentPrivate = booleans[2];
        this.canMessagePrivate = booleans[3];
        this.canRequestCustomAppointment = booleans[4];
        this.hasNoProviderRecord = booleans[5];
        this.nameEncrypted = booleans[6];
        this.isNewSchedulingEnabledPrivate = booleans[7];
        this.hasPhotoOnBlobPrivate = booleans[8];
        this.hasAccessToCommCenterPrivate = booleans[9];
        this.idEncrypted = booleans[10];
        this.name = in.readString();
        this.photoUrl = in.readString();
        this.sex = in.readParcelable(epic.mychart.android.library.customobjects.Category.class.getClassLoader());
        this.departmentName = in.readString();
        this.phone = in.readString();
        this.pcpType = in.readString();
        this.outOfContactEndDate = in.readString();
        this.address = in.readString();
        in.readTypedList(this.languages, epic.mychart.android.library.customobjects.Category.CREATOR);
        in.readTypedList(this.specialties, epic.mychart.android.library.customobjects.Category.CREATOR);
        this.department = in.readParcelable(Department.class.getClassLoader());
        this.blobPhotoUrl = in.readString();
        in.readList(this.providerRoles, RoleInfo.class.getClassLoader());
        in.readList(this.schedulableVisitTypes, VisitType.class.getClassLoader());
        in.readList(this.departments, Department.class.getClassLoader());
        this.infoBlurbUrl = in.readString();
        this.webPageUrl = in.readString();
        in.readList(this.organizationsPrivate, OrganizationInfo.class.getClassLoader());
        // fromValue turns the written 0 or 1 back into its constant.
        this.careTeamStatus = ProviderCareTeamStatus.fromValue(in.readByte());
        in.readMap(messageOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
        in.readMap(directScheduleOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
        in.readMap(requestAppointmentOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
    }

    /**********************************************************************************************
     * END IParcelable
     **********************************************************************************************/

    public boolean isNewSchedulingEnabled() {
        return isNewSchedulingEnabledPrivate;
    }

    /**
     * Builds a provider from any IWPProvider, with one organization: the source's messaging
     * organization. The end date is stored as text, so the Date is formatted with the pattern
     * yyyy-MM-dd.
     */
    public Provider(IWPProvider provider) {
        this.sex = new Category();
        this.department = new Department();
        this.id = provider.getId();
        this.name = provider.getName();
        this.pcpType = provider.getPcpType();
        this.pcp = provider.isPcp();
        this.outOfContactEndDate = DateUtil.formatWithPattern(provider.getOutOfContactEndDate(), "yyyy-MM-dd");
        this.photoUrl = provider.getPhotoUrl();
        this.organizationsPrivate.clear();
        this.organizationsPrivate.add(new OrganizationInfo(provider.getPEOrganizationForMessage()));
    }

    /**
     * Copies only the fields assigned here; the rest keep their defaults. Department ids and
     * organizations go into this object's own lists. sex, department and all three organization
     * maps are the same objects as the source's, so a change made through either provider,
     * including parseOrganizationMap clearing a map, shows in both.
     */
    public Provider(Provider provider) {
        this.departmentIds.addAll(provider.departmentIds);
        this.id = provider.id;
        this.pcp = provider.pcp;
        this.canDirectSchedulePrivate = provider.canDirectSchedulePrivate;
        this.canRequestAppointmentPrivate = provider.canRequestAppointmentPrivate;
        this.canMessagePrivate = provider.canMessagePrivate;

        this.name = provider.name;
        this.photoUrl = provider.photoUrl;
        this.sex = provider.sex;
        this.departmentName = provider.departmentName;
        this.pcpType = provider.pcpType;
        this.department = provider.department;

        this.blobPhotoUrl = provider.blobPhotoUrl;

        this.organizationsPrivate.addAll(provider.organizationsPrivate);
        this.careTeamStatus = provider.careTeamStatus;

        this.messageOrgsWithProvIds = provider.messageOrgsWithProvIds;
        this.directScheduleOrgsWithProvIds = provider.directScheduleOrgsWithProvIds;
        this.requestAppointmentOrgsWithProvIds = provider.requestAppointmentOrgsWithProvIds;
    }

    /**
     * Builds a provider from flat values. isExternal becomes the single organization, and
     * pcpTypeName with relationshipName go into a single RoleInfo, which getRoleName and
     * getDisplayRole later read.
     */
    public Provider(String id, String name, String photoUrl, String blobPhotoUrl, String outOfContactEndDate,
                    boolean canMessage, boolean nameEncrypted, boolean hasPhotoOnBlob, boolean pcp, String pcpType, boolean isExternal, String pcpTypeName, String relationshipName, boolean idEncrypted) {
        this.sex = new Category();
        this.department = new Department();
        setObjectId(id);
        setName(name);
        setPhotoUrl(photoUrl);
        this.blobPhotoUrl = blobPhotoUrl;
        setOutOfContactEndDate(outOfContactEndDate);
        this.canMessagePrivate = canMessage;
        this.nameEncrypted = nameEncrypted;
        this.hasPhotoOnBlobPrivate = hasPhotoOnBlob;
        this.pcp = pcp;
        setPcpType(pcpType);
        // Clearing first guarantees exactly one organization, so getOrganization returns this one.
        OrganizationInfo organizationInfo = new OrganizationInfo(isExternal);
        this.organizationsPrivate.clear();
        this.organizationsPrivate.add(organizationInfo);
        Category pcpTypeCategory = new Category();
        pcpTypeCategory.setName(pcpTypeName);
        Category relationshipTypeCategory = new Category();
        relationshipTypeCategory.setName(relationshipName);
        RoleInfo roleInfoObj = new RoleInfo(pcpTypeCategory,relationshipTypeCategory);
        providerRoles.clear();
        providerRoles.add(roleInfoObj);
        setIdEncrypted(idEncrypted);
    }

    /**
     * Delegates to the no-arg constructor first so that the final sex and department are still
     * assigned.
     */
    public Provider(boolean nameEncrypted) {
        this();
        this.nameEncrypted = nameEncrypted;
    }

    /**********************************************************************************************
     * Accessors and Mutators (special parsing)
     **********************************************************************************************/

    private List<RoleInfo> getProviderRoles() {
        return providerRoles;
    }

    private ArrayList<Category> getSpecialties() {
        return specialties;
    }

    private void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    private void setObjectId(String objectId) {
        this.id = objectId;
    }

    private void setIdEncrypted(boolean idEncrypted) {
        this.idEncrypted = idEncrypted;
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case. "1", "yes" and null all give
     * false.
     */
    private void setPcp(String isPcp) {
        this.pcp = Boolean.parseBoolean(isPcp);
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setOutOfContactEndDate(String outOfContactEndDate) {
        this.outOfContactEndDate = outOfContactEndDate;
    }

    /**
     * Reads key/value pairs until the end of outerTag or the document. Each innerTag start parses
     * a new OrganizationInfo, and each valueTag start maps the most recent one to the element's
     * text. A value before any key is stored under the empty OrganizationInfo created up front.
     * For example, key A, value 11, key B, value 22 gives {A=11, B=22}. The passed map is cleared
     * and refilled rather than replaced, and a null map yields a new HashMap.
     */
    private Map<OrganizationInfo,String> parseOrganizationMap(String outerTag, String innerTag, String valueTag, XmlPullParser xmlParser, Map<OrganizationInfo,String> value) throws XmlPullParserException, IOException {
        if (value == null) {
            value = new HashMap<>();
        }
        else {
            value.clear();
        }

        // Steps past the outer start tag that readFromXml already matched before pairs are looked
        // for.
        int parseEventType = xmlParser.next();
        OrganizationInfo currentOrgInfo = new OrganizationInfo();

        while (true) {
            if (parseEventType == XmlPullParser.END_TAG && XmlUtils.getTagName(xmlParser).equalsIgnoreCase(outerTag) ||
                    parseEventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            else if (parseEventType == XmlPullParser.START_TAG && XmlUtils.getTagName(xmlParser).equalsIgnoreCase(innerTag)) {
                currentOrgInfo = new OrganizationInfo();
                currentOrgInfo.readFromXml(xmlParser, innerTag);
            }
            else if (parseEventType == XmlPullParser.START_TAG && XmlUtils.getTagName(xmlParser).equalsIgnoreCase(valueTag)) {
                // nextText leaves the parser on the value's end tag, so the next() below moves on
                // to the following element.
                value.put(currentOrgInfo, xmlParser.nextText());
            }

            parseEventType = xmlParser.next();

        }

        return value;
    }

    private void setPcpType(String pcpType) {
        this.pcpType = pcpType;
    }

    private void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    private void setProviderType(String providerType) {
        try {
            ProviderType.valueOf(Integer.parseInt(providerType));
        } catch (Exception e) {
            ProviderType type = ProviderType.ERROR;
        }
    }

    private void setWaitTimeSeconds(String waitTimeSeconds) {
        try {
            Integer.parseInt(waitTimeSeconds);
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Setter for the phone number of the physician.
     *
     * @param phone string containing phone for physician
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the {@link Department} objects associated with the Provider.
     *
     * @return A list of Department objects containing Department information.
     */
    private List<Department> getDepartments() {
        return departments;
    }

    public List<OrganizationInfo> getOrganizations() {
        return organizationsPrivate;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns null when direct scheduling is unavailable. Otherwise it returns the provider ID
     * from whichever map entry the iterator yields first, or this object's own id when the map is
     * empty but the flag is true.
     */
    public String getDirectScheduleId() {
        if (!isDirectScheduleAvailable()) {
            return null;
        }

        if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return directScheduleOrgsWithProvIds.entrySet().iterator().next().getValue();
        }

        return getId();
    }

    /**
     * Same rule as getDirectScheduleId, using the messaging map and the canMessage flag.
     */
    public String getMessageId() {
        if (!isMessageAvailable()) {
            return null;
        }

        if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return messageOrgsWithProvIds.entrySet().iterator().next().getValue();
        }

        return getId();
    }

    /**
     * Same rule as getDirectScheduleId, using the request-appointment map and flag.
     */
    public String getRequestAppointmentId() {
        if (!isRequestAppointmentAvailable()) {
            return null;
        }

        if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getValue();
        }

        return getId();
    }

    /**
     * Returns the first non-blank specialty name, checking three sources in order: each role's
     * specialty, the provider's own specialties, then each department's specialty. Returns an
     * empty string when none has one.
     */
    public CharSequence getDisplayRole() {
        List<RoleInfo> roles = getProviderRoles();
        if (roles != null && !roles.isEmpty()) {
            for (RoleInfo role : roles) {
                Category specialty = role.getSpecialty();
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }
        List<Category> specialties = getSpecialties();
        if (specialties != null && !specialties.isEmpty()) {
            for (Category specialty : specialties) {
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }
        List<Department> departments = getDepartments();
        if (departments != null && !departments.isEmpty()) {
            for (Department department : departments) {
                Category specialty = department.getSpecialty();
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        return "";
    }

    /**
     * Checks roles in order. A non-blank relationship name wins; otherwise the PCP type is tried.
     * A role with neither passes to the next role, and if no role answers the result is an empty
     * string.
     */
    public CharSequence getRoleName(Context context) {
        List<RoleInfo> roles = getProviderRoles();
        if (roles != null && !roles.isEmpty()) {
            for (RoleInfo role : roles) {
                if (role.getRelationship() != null && !StringUtils.isBlank(role.getRelationship().getName())) {
                    return role.getRelationship().getName();
                }else  if (role.getPcpType() != null){
                    // A PCP type id of "1" gives the localized PCP label instead of the type's own
                    // name.
                    if ("1".equals(role.getPcpType().getId())) {
                        return context.getString(R.string.wp_provider_pcp);
                    } else  if (!StringUtils.isBlank(role.getPcpType().getName())) {
                        return role.getPcpType().getName();
                    }
                }
            }
        }

        return "";
    }


    /**
     * Returns a copy prepared for scheduling. If direct scheduling is available, the copy's id and
     * sole organization come from the direct-schedule map; otherwise, if requesting is available,
     * they come from the request map. When neither is available, the copy is returned unchanged.
     * Because the copy has its own organization list, the original keeps its organizations.
     */
    public Provider forDirectSchedule() {
        Provider directSchedulableProvider = new Provider(this);
        List<OrganizationInfo> organizations = new ArrayList<>();
        if (directSchedulableProvider.isDirectScheduleAvailable()) {
            directSchedulableProvider.setProviderId(directSchedulableProvider.getDirectScheduleId());
            organizations.add(directSchedulableProvider.getDirectScheduleOrganization());
            directSchedulableProvider.setOrganizations(organizations);
        }
        else if (directSchedulableProvider.isRequestAppointmentAvailable()) {
            directSchedulableProvider.setProviderId(directSchedulableProvider.getRequestAppointmentId());
            organizations.add(directSchedulableProvider.getRequestAppointmentOrganization());
            directSchedulableProvider.setOrganizations(organizations);
        }
        return directSchedulableProvider;
    }

    /**
     * Returns a copy prepared for messaging: its id becomes getMessageId and its sole organization
     * becomes getMessageOrganization. When messaging is unavailable, that id is null and the
     * organization is a new empty OrganizationInfo.
     */
    public Provider forMessage() {
        Provider messageableProvider = new Provider(this);
        messageableProvider.setProviderId(messageableProvider.getMessageId());
        List<OrganizationInfo> organizations = new ArrayList<>();
        organizations.add(messageableProvider.getMessageOrganization());
        messageableProvider.setOrganizations(organizations);

        return messageableProvider;
    }

    /**
     * True only when a first organization exists and is marked external.
     */
    public boolean isOrganizationEnabled() {
        return (getOrganization() != null && getOrganization().getExternal());
    }

    public boolean isCareTeamHidden() {
        return careTeamStatus == ProviderCareTeamStatus.Hidden;
    }

    /**
     * Identity rests on the id alone, so two providers with the same id but different names or
     * organizations are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Provider)) {
            return false;
        }

        return ((Provider) other).getId().equals(getId());
    }

    /**
     * Hashes the id, matching equals.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean isIdEncrypted() {
        return idEncrypted;
    }

    @Override
    public boolean isPcp() {
        return pcp;
    }

    /**
     * Example: an empty map with canDirectSchedulePrivate false gives false, while a single map
     * entry gives true even when the flag is false.
     */
    public boolean isDirectScheduleAvailable() {
        if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return true;
        }

        return canDirectSchedulePrivate;
    }

    public boolean isMessageAvailable() {
        if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return true;
        }

        return canMessagePrivate;
    }

    public boolean isRequestAppointmentAvailable(){

        if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return true;
        }

        return canRequestAppointmentPrivate;
    }

    /**
     * Equal ids return 0 first. PCPs sort ahead of non-PCPs, and within each group names are
     * compared with a collator for the app's locale, so the order follows that language's rules
     * rather than raw character codes.
     */
    @Override
    public int compareTo(Provider another) {
        if (equals(another)) {
            return 0;
        }

        if (pcp && !another.isPcp()) {
            return -1;
        }
        if (another.isPcp() && !pcp) {
            return 1;
        }

        // Locale-aware name comparison
        Collator collator = Collator.getInstance(LocaleUtil.getLocale());
        // Canonical decomposition makes a precomposed accented letter compare equal to the same
        // letter followed by a combining accent.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // Secondary strength counts accent differences but ignores case. So "smith" and "Smith"
        // compare as 0 even when their ids differ.
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(getName(), another.getName());
    }

    @Override
    public String getId() {
        return id;
    }

    public void setProviderId(String providerId) {
        this.id = providerId;
    }

    /**
     * Prefers the department's display address, then the department's address text if non-blank,
     * then this provider's own address field.
     */
    public String getDepartmentLabel() {
        if (department != null) {
            if (!StringUtils.isBlank(department.getDisplayAddress())) {
                return department.getDisplayAddress();
            }

            if (department.getAddress() != null && !StringUtils.isBlank((department.getAddress().toString()))) {
                return department.getAddress().toString();
            }
        }

        return address;
    }

    public Department getDepartment() {
        return department;
    }

    public ArrayList<String> getDepartmentIds() {
        return departmentIds;
    }

    /**
     * The department's non-blank name wins over the departmentName read from XML.
     */
    public String getDepartmentName() {
        if (department != null && !StringUtils.isBlank(department.getName())) {
            return department.getName();
        }

        return departmentName;
    }

    /**
     * Returns a new empty OrganizationInfo when direct scheduling is unavailable. Otherwise it
     * returns the key of the iterator's first map entry, or the first listed organization when the
     * map is empty, which is null if there are no organizations.
     */
    public OrganizationInfo getDirectScheduleOrganization() {
        if (!isDirectScheduleAvailable()) {
            return new OrganizationInfo();
        }

        if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return directScheduleOrgsWithProvIds.entrySet().iterator().next().getKey();
        }

        return getOrganization();
    }

    public OrganizationInfo getMessageOrganization() {
        if (!isMessageAvailable()) {
            return new OrganizationInfo();
        }

        if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return messageOrgsWithProvIds.entrySet().iterator().next().getKey();
        }

        return getOrganization();
    }

    public OrganizationInfo getRequestAppointmentOrganization() {
        if (!isRequestAppointmentAvailable()) {
            return new OrganizationInfo();
        }

        if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getKey();
        }

        return getOrganization();
    }

    /**
     * Answers with the hasPhotoOnBlob flag taken from XML, Gson or the Parcel.
     */
    @Override
    public boolean usesSerId()
    {
        return this.hasPhotoOnBlobPrivate;
    }

    /**
     * The date is kept as text and parsed on each call using the server date format.
     */
    @Override
    public Date getOutOfContactEndDate() {
        return DateUtil.parseDate(this.outOfContactEndDate, DateUtil.DateFormatType.SERVER_DATE);
    }

    @Override
    public String getPcpType() {
        return pcpType;
    }

    @Override
    public String getPhotoUrl() {
        // A non-empty blob URL takes precedence over the plain photo URL.
        if (!StringUtilities.isEmpty(blobPhotoUrl)) {
            return blobPhotoUrl;
        }
        return photoUrl;
    }

    @Override
    public OrganizationInfo getOrganization() {
        if (getOrganizations().size() > 0) {
            return getOrganizations().get(0);
        }
        return null;
    }

    /**
     * Chooses the messaging organization when messaging is available, otherwise the first listed
     * organization. A null falls back to an empty OrganizationInfo before conversion.
     */
    @Override
    public PEOrganizationInfo getPEOrganizationForMessage() {
        OrganizationInfo orgInfo;
        if (this.isMessageAvailable()) {
            orgInfo = this.getMessageOrganization();
        } else {
            orgInfo = this.getOrganization();
        }
        if(orgInfo == null) {
            orgInfo = new OrganizationInfo();
        }

        return new PEOrganizationInfo(orgInfo.getOrganizationId(), orgInfo.getOrganizationName(), orgInfo.getImageUrl(),
                                      orgInfo.getLinkStatus().getValue(),
                                      orgInfo.getExternal());
    }

    /**
     * Replaces the contents rather than the list, so the final field keeps its identity. The
     * elements are copied in, so later changes to the passed list do not affect this provider.
     */
    public void setOrganizations(List<OrganizationInfo> organizations)
    {
        organizationsPrivate.clear();
        organizationsPrivate.addAll(organizations);
    }

    /**
     * Trimmed id; trimOrEmpty turns a null id into text, so the cache key always has a string.
     */
    @Override
    public String getSerId() {
        return StringUtilities.trimOrEmpty(getId());
    }

    @Override
    public String getName() {
        if (nameEncrypted) {
            return StringUtilities.fromHtmlToText(name);
        }
        return name;
    }

    /**
     * Walks parser events until the end of xmlTag, dispatching each start tag by its lower-cased
     * name. Plain values are read with nextText, while nested elements are handed to parsers that
     * consume up to their own closing tag. Tags not listed are skipped one event at a time.
     * Languages, specialties, departments, roles and visit types are appended, so they accumulate
     * across calls; organizations and the three maps are replaced.
     */
    @Override
    public void readFromXml(XmlPullParser xmlParser, String xmlTag) throws XmlPullParserException, IOException {
        int parseEventType = xmlParser.next();

        while (XmlUtils.isInsideTag(xmlParser, parseEventType, xmlTag)) {
            if (parseEventType == XmlPullParser.START_TAG) {
                // Locale.US keeps lower-casing independent of the device language; under a Turkish
                // locale, for example, "ID" would lower-case to a dotless-i string that no case
                // here matches.
                String tagString = XmlUtils.getTagName(xmlParser).toLowerCase(Locale.US);
                switch(tagString) {
                    // Both id spellings set the same field.
                    case "id":
                    case "objectid":
                        setObjectId(xmlParser.nextText());
                        break;
                    case "name":
                        setName(xmlParser.nextText());
                        break;
                    case "ispcp":
                        setPcp(xmlParser.nextText());
                        break;
                    case "type":
                        setProviderType(xmlParser.nextText());
                        break;
                    case "waittimeseconds":
                        setWaitTimeSeconds(xmlParser.nextText());
                        break;
                    case "hasphotoonblob":
                        hasPhotoOnBlobPrivate = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "providercareteamstatus":
                        // The text is the status's numeric value, such as "1"; non-numeric text
                        // becomes -1, and fromValue returns null for an unknown value.
                        careTeamStatus = ProviderCareTeamStatus.fromValue(StringUtilities.parseIntOrDefault(xmlParser.nextText().trim(), -1));
                        break;
                    case "messageorgswithprovids":
                        // The exact outer tag name is passed so the helper stops at this element's
                        // own end tag.
                        messageOrgsWithProvIds = parseOrganizationMap("MessageOrgsWithProvIDs", "key", "value", xmlParser, messageOrgsWithProvIds);
                        break;
                    case "directscheduleorgswithprovids":
                        directScheduleOrgsWithProvIds = parseOrganizationMap("DirectScheduleOrgsWithProvIDs", "key", "value", xmlParser, directScheduleOrgsWithProvIds);
                        break;
                    case "requestappointmentorgswithprovids":
                        requestAppointmentOrgsWithProvIds = parseOrganizationMap("RequestAppointmentOrgsWithProvIDs", "key", "value", xmlParser, requestAppointmentOrgsWithProvIds);
                        break;
                    case "hasaccesstocommcenter":
                        hasAccessToCommCenterPrivate = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "sex":
                        sex.readFromXml(xmlParser, "Sex");
                        break;
                    case "photourl":
                        setPhotoUrl(xmlParser.nextText());
                        break;
                    case "languages":
                        languages.addAll(XmlUtils.parseList(xmlParser, "Language", "Languages", Category.class).getItems());
                        break;
                    case "specialties":
                        specialties.addAll(XmlUtils.parseList(xmlParser, "Specialty", "Specialties", Category.class).getItems());
                        break;
                    case "department":
                        department.readFromXml(xmlParser, "Department");
                        break;
                    case "departmentids":
                        // Appends each id to the final departmentIds list up to the end of
                        // DepartmentIDs.
                        XmlUtils.readStringList(xmlParser, parseEventType, this.departmentIds, "DepartmentIDs");
                        break;
                    case "departmentname":
                        // Department names arrive as HTML and are stored as plain text.
                        setDepartmentName(StringUtilities.fromHtmlToText(xmlParser.nextText()));
                        break;
                    case "departments":
                        departments.addAll(XmlUtils.parseList(xmlParser, "Department", "Departments", Department.class).getItems());
                        break;
                    case "phone":
                        setPhone(xmlParser.nextText());
                        break;
                    case "pcptype":
                        setPcpType(xmlParser.nextText());
                        break;
                    case "oocenddate":
                        setOutOfContactEndDate(xmlParser.nextText());
                        break;
                    case "address":
                        setAddress(xmlParser.nextText());
                        break;
                    case "candirectschedule":
                        canDirectSchedulePrivate = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "canrequestappointment":
                        canRequestAppointmentPrivate = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "canrequestcustomappointment":
                        canRequestCustomAppointment = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "canmessage":
                        canMessagePrivate = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "hasnoproviderrecord":
                        hasNoProviderRecord = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "isnewschedulingenabled":
                        isNewSchedulingEnabledPrivate = Boolean.parseBoolean(xmlParser.nextText());
                        break;
                    case "schedulablevisittypes":
                        schedulableVisitTypes.addAll(XmlUtils.parseList(xmlParser, "VisitType", "SchedulableVisitTypes", VisitType.class).getItems());
                        break;
                    case "providerroles":
                        providerRoles.addAll(XmlUtils.parseList(xmlParser, "RoleInfo", "ProviderRoles", RoleInfo.class).getItems());
                        break;
                    case "infoblurburl":
                        infoBlurbUrl = xmlParser.nextText();
                        break;
                    case "webpageurl":
                        webPageUrl = xmlParser.nextText();
                        break;
                    case "orginfo":
                    case "organizations":
                        // Either tag fills the organizations. The outer name is passed with its
                        // exact casing so that parseList stops at the matching end tag.
                        String outerTag = tagString.equals("orginfo") ? "orgInfo" : "Organizations";
                        setOrganizations(XmlUtils.parseList(xmlParser, "OrganizationInfo", outerTag, OrganizationInfo.class).getItems());

                }
            }
            // Advancing here also moves past the end tag that nextText left the parser on.
            parseEventType = xmlParser.next();
        }
    }

}
