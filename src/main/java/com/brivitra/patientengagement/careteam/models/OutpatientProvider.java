/*
 * Holds one outpatient care-team provider, read from JSON through the Gson field names and passed
 * between Android components as a Parcel, with the base class's fields written and read first.
 * Each capability (messaging, direct scheduling, requesting appointments) is true when its
 * organization-to-provider-ID map has any entry, and otherwise falls back to the matching boolean
 * flag. The organization and ID getters take the first entry of that map, or fall back to the
 * provider's own organization and ID, and copyForMessaging and copyForScheduling build copies
 * retargeted at them. getSortOptions sets up a locale collator that its comparators read from the
 * shared collator field, so they depend on that call having run first.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OutpatientProvider
        extends BaseParcelableProvider
        implements IListableProvider, IAppointmentComponentAPI.IAppointmentProvider, IMessagingComponentAPI.IMessageProvider {

    //region Parcelable code
    public static final Creator<OutpatientProvider> CREATOR =
            new Creator<OutpatientProvider>() {
                @Override
                public OutpatientProvider createFromParcel(Parcel in) {
                    return new OutpatientProvider(in);
                }

                @Override
                public OutpatientProvider[] newArray(int size) {
                    return new OutpatientProvider[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class's data goes first because the Parcel constructor calls super(in) first;
        // every write below must stay in the same order as the reads in that constructor.
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(roles, flags);
        dest.writeTypedArray(specialties, flags);
        dest.writeTypedArray(departments, flags);
        dest.writeByte((byte) (canMessage ? 1 : 0));
        dest.writeByte((byte) (canRequestAppointment ? 1 : 0));
        dest.writeByte((byte) (isNewSchedulingEnabled ? 1 : 0));
        dest.writeByte((byte) (canDirectSchedule ? 1 : 0));
        dest.writeByte((byte) (canHideProvider ? 1 : 0));
        // A null status is written as the NoStatus byte so a valid value always reaches the
        // Parcel; on reading, whatever ProviderCareTeamStatus.fromValue maps that byte to replaces
        // the original null.
        ProviderCareTeamStatus status = careTeamStatus == null ? ProviderCareTeamStatus.NoStatus : careTeamStatus;
        dest.writeByte((byte) (status.getValue()));
        dest.writeByte((byte) (hasCommCenterAccess ? 1 : 0));
        // The three maps are written in the same order the Parcel constructor reads them: message,
        // then direct schedule, then request appointment.
        dest.writeMap(messageOrgsWithProvIds);
        dest.writeMap(directScheduleOrgsWithProvIds);
        dest.writeMap(requestAppointmentOrgsWithProvIds);
    }

    /**
     * Arrays and maps are copied by reference, so the copy and the source share the same map
     * objects; putting entries into a map on one shows up on the other.
     */
    private OutpatientProvider(OutpatientProvider provider) {
        super(provider);
        roles = provider.roles;
        specialties = provider.specialties;
        departments = provider.departments;
        canMessage = provider.canMessage;
        canRequestAppointment = provider.canRequestAppointment;
        isNewSchedulingEnabled = provider.isNewSchedulingEnabled;
        canDirectSchedule = provider.canDirectSchedule;
        canHideProvider = provider.canHideProvider;
        careTeamStatus = provider.careTeamStatus;
        hasCommCenterAccess = provider.hasCommCenterAccess;
        messageOrgsWithProvIds = provider.messageOrgsWithProvIds;
        directScheduleOrgsWithProvIds = provider.directScheduleOrgsWithProvIds;
        requestAppointmentOrgsWithProvIds = provider.requestAppointmentOrgsWithProvIds;
    }

    /**
     * Instance field initializers run after super(in) and before this body, so the three maps are
     * already empty HashMaps by the time readMap fills them below.
     */
    private OutpatientProvider(Parcel in) {
        super(in);
        roles = in.createTypedArray(RoleInfo.CREATOR);
        specialties = in.createTypedArray(Specialty.CREATOR);
        departments = in.createTypedArray(Department.CREATOR);
        canMessage = in.readByte() != 0;
        canRequestAppointment = in.readByte() != 0;
        isNewSchedulingEnabled = in.readByte() != 0;
        canDirectSchedule = in.readByte() != 0;
        canHideProvider = in.readByte() != 0;
        // The status byte sits between the canHideProvider byte and the hasCommCenterAccess byte;
        // reading it out of order would shift every later field.
        byte value = in.readByte();
        ProviderCareTeamStatus status = ProviderCareTeamStatus.fromValue(value);
        careTeamStatus = status;
        hasCommCenterAccess = in.readByte() != 0;
        // The OrganizationInfo class loader is passed so readMap can rebuild the Parcelable keys;
        // the values are the String provider IDs.
        in.readMap(messageOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
        in.readMap(directScheduleOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
        in.readMap(requestAppointmentOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
    }
    //endregion

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static class RoleInfo implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (relationship, pcpType, specialty) must match the reads in the
            // RoleInfo(Parcel) constructor.
            dest.writeParcelable(relationship, flags);
            dest.writeParcelable(pcpType, flags);
            dest.writeParcelable(specialty, flags);
        }

        public static final Creator<RoleInfo> CREATOR =
                new Creator<RoleInfo>() {

                    @Override
                    public RoleInfo createFromParcel(Parcel source) {
                        return new RoleInfo(source);
                    }

                    @Override
                    public RoleInfo[] newArray(int size) {
                        return new RoleInfo[size];
                    }
                };

        private RoleInfo(Parcel in) {
            // Each readParcelable may yield null when null was written, and isPcp, getPcpType,
            // getRolesText and getSpecialtyName all null-check these fields before use.
            relationship = in.readParcelable(Relationship.class.getClassLoader());
            pcpType = in.readParcelable(PCPType.class.getClassLoader());
            specialty = in.readParcelable(Specialty.class.getClassLoader());
        }

        @SerializedName("Relationship")
        private final Relationship relationship;

        @SerializedName("PCPType")
        private final PCPType pcpType;

        @SerializedName("Specialty")
        private final Specialty specialty;
    }

    /**
     * Base class for the categories which items will fall under.
     */
    private static abstract class Category implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Value is written before name, matching the order of the reads in the Category(Parcel)
         * constructor that every subclass shares.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeString(name);
        }

        /**
         * This constructor is private, but the nested subclasses can still call it because they
         * are declared inside the same outer class.
         */
        private Category(Parcel in) {
            value = in.readString();
            name = in.readString();
        }

        /**
         * For a PCP type, isPcp and getRolesText treat a value of exactly "1" as marking a primary
         * care provider.
         */
        @SerializedName("Value")
        final String value;

        /**
         * For display, getRolesText, getSpecialty and getSpecialtyName use the name and skip any
         * entry whose name is blank.
         */
        @SerializedName("Name")
        final String name;
    }

    @SuppressWarnings("unused")
    private static class Relationship extends Category {
        public static final Creator<Relationship> CREATOR =
                new Creator<Relationship>() {
                    @Override
                    public Relationship createFromParcel(Parcel in) {
                        return new Relationship(in);
                    }

                    @Override
                    public Relationship[] newArray(int size) {
                        return new Relationship[size];
                    }
                };

        private Relationship(Parcel in) {
            super(in);
        }
    }

    @SuppressWarnings("unused")
    private static class PCPType extends Category {
        public static final Creator<PCPType> CREATOR =
                new Creator<PCPType>() {
                    @Override
                    public PCPType createFromParcel(Parcel in) {
                        return new PCPType(in);
                    }

                    @Override
                    public PCPType[] newArray(int size) {
                        return new PCPType[size];
                    }
                };

        private PCPType(Parcel in) {
            super(in);
        }
    }

    @SuppressWarnings("unused")
    private static class Specialty extends Category {
        public static final Creator<Specialty> CREATOR =
                new Creator<Specialty>() {
                    @Override
                    public Specialty createFromParcel(Parcel in) {
                        return new Specialty(in);
                    }

                    @Override
                    public Specialty[] newArray(int size) {
                        return new Specialty[size];
                    }
                };

        private Specialty(Parcel in) {
            super(in);
        }
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static class Department implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (departmentId, name, specialty) matches the reads in the
            // Department(Parcel) constructor.
            dest.writeString(departmentId);
            dest.writeString(name);
            dest.writeParcelable(specialty, flags);
        }

        public static final Creator<Department> CREATOR =
                new Creator<Department>() {

                    @Override
                    public Department createFromParcel(Parcel source) {
                        return new Department(source);
                    }

                    @Override
                    public Department[] newArray(int size) {
                        return new Department[size];
                    }
                };

        private Department(Parcel in) {
            departmentId = in.readString();
            name = in.readString();
            specialty = in.readParcelable(Department.class.getClassLoader());
        }

        @SerializedName("ID")
        private final String departmentId;

        @SerializedName("Name")
        private final String name;

        @SerializedName("Specialty")
        private final Specialty specialty;
    }

    /**
     * Only roles[0] is consulted for a specialty in getSpecialtyName, whereas isPcp, getPcpType
     * and getRolesText scan the whole array; all of them treat a null array as having no roles.
     */
    @SerializedName("ProviderRoles")
    private final RoleInfo[] roles;

    @SerializedName("Specialties")
    private final Specialty[] specialties;

    @SerializedName("Departments")
    private final Department[] departments;

    @SerializedName("CanMessage")
    private final boolean canMessage;

    @SerializedName("CanRequestAppointment")
    private final boolean canRequestAppointment;

    @SerializedName("IsNewSchedulingEnabled")
    private final boolean isNewSchedulingEnabled;

    @SerializedName("CanDirectSchedule")
    private final boolean canDirectSchedule;

    @SerializedName("CanHideProvider")
    private final boolean canHideProvider;

    /**
     * Unlike the other JSON fields, this one is mutable through setCareTeamStatus; it may be null
     * when absent, which isHiddenFromCareTeam treats as not hidden.
     */
    @SerializedName("ProviderCareTeamStatus")
    private ProviderCareTeamStatus careTeamStatus;

    @SerializedName("HasAccessToCommCenter")
    private boolean hasCommCenterAccess;

    /**
     * The JsonAdapter fills this map from the JSON. Because it is a HashMap, the first entry taken
     * by the getters is whatever its iteration order yields, which is unspecified when there are
     * several organizations.
     */
    @JsonAdapter(value = GsonUtil.ListToMapAdapter.class)
    @SerializedName("MessageOrgsWithProvIDs")
    private Map<OrganizationInfo,String> messageOrgsWithProvIds = new HashMap<>();

    @JsonAdapter(value = GsonUtil.ListToMapAdapter.class)
    @SerializedName("DirectScheduleOrgsWithProvIDs")
    private Map<OrganizationInfo,String> directScheduleOrgsWithProvIds = new HashMap<>();

    @JsonAdapter(value = GsonUtil.ListToMapAdapter.class)
    @SerializedName("RequestAppointmentOrgsWithProvIDs")
    private Map<OrganizationInfo,String> requestAppointmentOrgsWithProvIds = new HashMap<>();

    /**
     * This field is assigned only in getSortOptions, and the comparators read it each time they
     * compare, so a later call swaps in a new collator for comparators returned earlier as well.
     */
    private Collator collator;

    @Override
    public ArrayList<ProviderListManager.SortOption> getSortOptions(final Context context) {
        ArrayList<ProviderListManager.SortOption> sortOptions = new ArrayList<>();
        // The collator follows the app's chosen locale, falling back to the default locale.
        collator = Collator.getInstance(LocaleUtil.getMyChartLocaleOrDefault());
        // Canonical decomposition lets a precomposed accented letter compare equal to a base
        // letter followed by a combining accent.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // SECONDARY strength ignores case but keeps accents, so "adams" and "Adams" compare equal
        // while "Rene" and "René" do not.
        collator.setStrength(Collator.SECONDARY);

        // The relevance comparator reports every pair as equal; Collections.sort is stable, so
        // choosing it keeps the providers in their incoming order.
        sortOptions.add(new ProviderListManager.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_relevance_item,
                context.getResources().getString(R.string.wp_care_team_sorting_relevance_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider p1, IListableProvider p2) {
                        return 0;
                    }
                }));

        sortOptions.add(new ProviderListManager.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider p1, IListableProvider p2) {
                        return collator.compare(p1.getName(), p2.getName());
                    }
                }));

        sortOptions.add(new ProviderListManager.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider p1, IListableProvider p2) {
                        String p1role = p1.getRolesText(context);
                        String p2role = p2.getRolesText(context);
                        // Providers with role text sort ahead of those without: a role of "PCP"
                        // against a blank role gives -1 no matter what the names are.
                        if (!StringUtils.isBlank(p1role) && StringUtils.isBlank(p2role)) {
                            return -1;
                        }
                        if (StringUtils.isBlank(p1role) && !StringUtils.isBlank(p2role)) {
                            return 1;
                        }
                        // When both role texts are blank they compare equal here, so the tie falls
                        // through to the name comparison below.
                        int compare = collator.compare(
                                p1role,
                                p2role);
                        if (compare != 0) {
                            return compare;
                        }
                        return collator.compare(p1.getName(), p2.getName());
                    }
                }));

        sortOptions.add(new ProviderListManager.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_specialty_item,
                context.getResources().getString(R.string.wp_care_team_sorting_specialty_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider p1, IListableProvider p2) {
                        // Specialty ordering applies only when both sides are OutpatientProviders;
                        // any other pair is ordered by name alone.
                        if (p1 instanceof OutpatientProvider && p2 instanceof OutpatientProvider) {
                            String specialty1 = ((OutpatientProvider)p1).getSpecialtyName();
                            String specialty2 = ((OutpatientProvider)p2).getSpecialtyName();
                            if (!StringUtils.isBlank(specialty1) && StringUtils.isBlank(specialty2)) {
                                return -1;
                            }
                            if (StringUtils.isBlank(specialty1) && !StringUtils.isBlank(specialty2)) {
                                return 1;
                            }
                            // getSpecialtyName returns "" rather than null when nothing is found,
                            // so two providers without a specialty compare equal here and are then
                            // ordered by name.
                            int compare = collator.compare(specialty1, specialty2);
                            if (compare != 0) {
                                return compare;
                            }
                            return collator.compare(p1.getName(), p2.getName());
                        }
                        return collator.compare(p1.getName(), p2.getName());
                    }
                }));

        return sortOptions;
    }

    @Override
    public boolean isPcp() {
        // The result is true as soon as any role carries the PCP type value "1"; a null array or
        // no match gives false.
        if (roles == null) {
            return false;
        }
        for (RoleInfo role : roles) {
            if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPcpType() {
        if (roles == null) {
            return "";
        }
        // This returns the value of the first role that has one, whether or not it is "1", so it
        // can differ from what isPcp reports; it returns "" when no role has a value.
        for (RoleInfo role : roles) {
            if (role.pcpType != null && role.pcpType.value != null) {
                return role.pcpType.value;
            }
        }
        return "";
    }

    public boolean isExternalOrganization() {
        return getOrganization().isExternal();
    }

    /**
     * Determines whether or not the provider is hidden from the user's care team list
     * @return True the provider is hidden from care team list, false otherwise
     */
    public boolean isHiddenFromCareTeam() {
        // This is an identity comparison with the enum constant, so a null status counts as not
        // hidden.
        return careTeamStatus == ProviderCareTeamStatus.Hidden;
    }

    public boolean isNewSchedulingEnabled() {
        return isNewSchedulingEnabled;
    }

    /**
     * The name of the provider's first named specialty, or null when none is given.
     */
    public String getSpecialty() {
        // Unlike getSpecialtyName, this looks only at the specialties array and skips null or
        // blank entries, returning null rather than "" when nothing matches.
        if (specialties != null) {
            for (Specialty specialty : specialties) {
                if (specialty != null && !StringUtils.isBlank(specialty.name)) {
                    return specialty.name;
                }
            }
        }
        return null;
    }

    public void setCareTeamStatus(ProviderCareTeamStatus status) {
        this.careTeamStatus = status;
    }

    public ProviderCareTeamStatus getCareTeamStatus() {
        return careTeamStatus;
    }

    @Override
    public String getRolesText(final Context context) {
        if (roles != null) {
            // Roles are checked in order, and the first role that yields any text wins. Within a
            // role, the PCP value "1" gives the localized PCP label, then the relationship name is
            // tried, then the PCP type name. If roles[0] has only a relationship name, a later PCP
            // role is never reached.
            for (RoleInfo role : roles) {
                if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) {
                    return context.getResources().getString(R.string.wp_care_team_roles_pcp);
                }
                if (role.relationship != null && !StringUtils.isBlank(role.relationship.name)) {
                    return role.relationship.name;
                }
                if (role.pcpType != null && !StringUtils.isBlank(role.pcpType.name)) {
                    return role.pcpType.name;
                }
            }
        }
        return "";
    }

    @Override
    public String getId() {
        return getProviderID();
    }

    @Override
    public boolean isIdEncrypted() {
        return false;
    }

    @Override
    public String getPhotoUrl() {
        return getImageURL();
    }

    @Override
    public boolean isAvailable() {
        // Availability here means direct scheduling only; request-appointment capability alone
        // does not make a provider available.
        return hasDirectScheduling();
    }

    @Override
    public PEOrganizationInfo getOrganizationInfo() {
        OrganizationInfo orgInfo;
        // The organization is chosen by precedence: the direct-schedule organization, then the
        // request-appointment one, then the provider's own. A null result is replaced by an empty
        // OrganizationInfo so the PEOrganizationInfo is always built from an object.
        if (hasDirectScheduling()) {
            orgInfo = getDirectScheduleOrganization();
        } else if (canRequestAppointmentProvider()) {
            orgInfo = getRequestAppointmentOrganization();
        } else {
            orgInfo = getOrganization();
        }
        if (orgInfo == null) {
            orgInfo = new OrganizationInfo();
        }
        return new PEOrganizationInfo(
                orgInfo.getOrganizationID(),
                orgInfo.getOrganizationName(),
                orgInfo.getLogoUrl(),
                orgInfo.getLinkStatus(),
                orgInfo.isExternal());
    }

    @Override
    public PEOrganizationInfo getPEOrganizationForMessage() {
        OrganizationInfo orgInfo;
        // When messaging is allowed, the messaging organization is used, otherwise the provider's
        // own. A null is replaced by an empty OrganizationInfo before the fields are copied.
        if (canMessageProvider()) {
            orgInfo = getMessageOrganization();
        } else {
            orgInfo = getOrganization();
        }
        if (orgInfo == null) {
            orgInfo = new OrganizationInfo();
        }
        return new PEOrganizationInfo(
                orgInfo.getOrganizationID(),
                orgInfo.getOrganizationName(),
                orgInfo.getLogoUrl(),
                orgInfo.getLinkStatus(),
                orgInfo.isExternal());
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    /**
     * Determines if the provider has direct scheduling capability
     * @return True if they do, false otherwise
     */
    public boolean hasDirectScheduling() {
        // A non-empty map overrides the flag. With canDirectSchedule false but one organization
        // entry the result is true, and the flag decides only when the map is null or empty.
        if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return true;
        }
        return canDirectSchedule;
    }

    /**
     * Determines if the user is able to message the provider
     * @return True if they can, false otherwise
     */
    public boolean canMessageProvider() {
        // Same rule as hasDirectScheduling: any messaging organization entry makes this true, and
        // otherwise canMessage decides.
        if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return true;
        }
        return canMessage;
    }

    /**
     * Determines if the user is able to request appointments with the provider
     * @return True if they can, false otherwise
     */
    public boolean canRequestAppointmentProvider() {
        // Same rule again: any request-appointment entry wins, and otherwise canRequestAppointment
        // decides.
        if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return true;
        }
        return canRequestAppointment;
    }

    /**
     * Determines whether the user is able to hide the provider
     * @return True if they can, false otherwise
     */
    public boolean canHideProvider() {
        return canHideProvider;
    }

    /**
     * Determines whether the comm center features are enabled on the user's role
     * @return True if they are, false otherwise
     */
    public boolean hasCommCenterAccess() {
        return hasCommCenterAccess;
    }

    /**
     * Get the organization the provider can be scheduled with
     * @return The organization
     */
    public OrganizationInfo getDirectScheduleOrganization() {
        // This returns an empty OrganizationInfo instead of null when scheduling isn't allowed, so
        // callers such as copyForScheduling always get an object.
        if (!hasDirectScheduling()) {
            return new OrganizationInfo();
        }
        if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            // The key of the first entry is taken, and getDirectScheduleProviderId takes the value
            // of the first entry from the same unmodified map, so the organization and the ID come
            // from the same pair.
            return directScheduleOrgsWithProvIds.entrySet().iterator().next().getKey();
        }
        // This is reached only when canDirectSchedule is true with an empty or null map, so the
        // provider's primary organization is used.
        return getOrganization();
    }

    /**
     * Get the organization that the provider can be messaged with
     * @return The organization
     */
    public OrganizationInfo getMessageOrganization() {
        // This returns an empty OrganizationInfo when messaging isn't allowed, otherwise the first
        // map key, or the provider's own organization when only the flag is set.
        if (!canMessageProvider()) {
            return new OrganizationInfo();
        }
        if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return messageOrgsWithProvIds.entrySet().iterator().next().getKey();
        }
        return getOrganization();
    }

    /**
     * Get the organization that an appointment with the provider can be requested with
     * @return The organization
     */
    public OrganizationInfo getRequestAppointmentOrganization() {
        // This returns an empty OrganizationInfo when requests aren't allowed, otherwise the first
        // map key, or the provider's own organization when only the flag is set.
        if (!canRequestAppointmentProvider()) {
            return new OrganizationInfo();
        }
        if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getKey();
        }
        return getOrganization();
    }

    /**
     * Get the ID of the provider that can be scheduled with
     * @return The provider ID
     */
    public String getDirectScheduleProviderId() {
        // This returns null rather than an empty ID when scheduling isn't allowed; the
        // organization getter returns an empty object in that same case.
        if (!hasDirectScheduling()) {
            return null;
        }
        if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return directScheduleOrgsWithProvIds.entrySet().iterator().next().getValue();
        }
        // With only the flag set, the provider's own ID is used, which pairs with
        // getDirectScheduleOrganization falling back to the provider's own organization.
        return getId();
    }

    /**
     * Get the ID of the provider that can be messaged
     * @return The provider ID
     */
    public String getMessageProviderId() {
        // This returns null when messaging isn't allowed, otherwise the ID paired with the first
        // messaging organization, or the provider's own ID when only the flag is set.
        if (!canMessageProvider()) {
            return null;
        }
        if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return messageOrgsWithProvIds.entrySet().iterator().next().getValue();
        }
        return getId();
    }

    /**
     * Get the ID of the provider who an appointment can be requested with
     * @return The provider ID
     */
    public String getRequestAppointmentProviderId() {
        // This returns null when requests aren't allowed, otherwise the ID paired with the first
        // request organization, or the provider's own ID when only the flag is set.
        if (!canRequestAppointmentProvider()) {
            return null;
        }
        if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getValue();
        }
        return getId();
    }

    /**
     * Gets the name of this providers specialty.
     * @return The name of the specialty
     */
    public String getSpecialtyName() {
        // The sources are tried in order (the first role's specialty, then the first entry in
        // specialties, then the first department's specialty), and only the first element of each
        // array is looked at. For example, if roles[0] has no specialty and specialties[0] is
        // named "Cardiology", "Cardiology" is returned.
        if (roles != null && roles.length > 0 && roles[0].specialty != null && !StringUtils.isBlank(roles[0].specialty.name)) {
            return roles[0].specialty.name;
        }
        if (specialties != null && specialties.length > 0 && !StringUtils.isBlank(specialties[0].name)) {
            return specialties[0].name;
        }
        if (departments != null && departments.length > 0 && departments[0].specialty != null && !StringUtils.isBlank(departments[0].specialty.name)) {
            return departments[0].specialty.name;
        }
        // "" rather than null is returned, which the specialty comparator relies on to sort
        // providers without a specialty after those with one.
        return "";
    }

    @Override
    public Date getOutOfContactEndDate() {
        // Outpatient providers carry no out-of-contact period, so this is always null.
        return null;
    }

    public OutpatientProvider copyForMessaging() {
        // The copy leaves this instance's ID and organizations untouched. If messaging isn't
        // allowed, the copy's object ID becomes null and its single organization is an empty
        // OrganizationInfo.
        OutpatientProvider provider = new OutpatientProvider(this);
        provider.setObjectId(provider.getMessageProviderId());
        // The message organization is computed before setOrganizations replaces the copy's
        // organizations, so a fallback to getOrganization still sees the original ones.
        provider.setOrganizations(new OrganizationInfo[]{provider.getMessageOrganization()});
        return provider;
    }

    public OutpatientProvider copyForScheduling() {
        // Direct scheduling takes precedence over requesting, matching getOrganizationInfo; when
        // neither is allowed, the copy keeps the original ID and organizations unchanged.
        OutpatientProvider provider = new OutpatientProvider(this);
        if (provider.hasDirectScheduling()) {
            provider.setObjectId(provider.getDirectScheduleProviderId());
            provider.setOrganizations(new OrganizationInfo[]{provider.getDirectScheduleOrganization()});
        } else if (provider.canRequestAppointmentProvider()) {
            provider.setObjectId(provider.getRequestAppointmentProviderId());
            provider.setOrganizations(new OrganizationInfo[]{provider.getRequestAppointmentOrganization()});
        }
        return provider;
    }

}
