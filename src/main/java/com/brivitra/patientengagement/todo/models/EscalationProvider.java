/*
 * Holds one provider as read from JSON through Gson field names, and carries it between Android
 * components as a Parcelable. getSpecialtyText and getProviderRoleText walk the role, specialty
 * and department lists in a fixed fallback order and return the first non-blank name, or an empty
 * string. The first entry of orgInfos is treated as the main organization by getOrgInfo and
 * isPrimaryOrgFlag. writeToParcel and the Parcel constructor must stay in step: four flags as one
 * boolean array, then the name, then four lists in the same order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EscalationProvider implements Parcelable{
    @SerializedName("ObjectID")
    private String objectId;

    @SerializedName("IsPCP")
    private boolean isPcp;

    @SerializedName("PcpType")
    private String pcpType;

    @SerializedName("Name")
    private String name;

    @SerializedName("CanDirectSchedule")
    private boolean canDirectSchedule;

    @SerializedName("CanRequestAppointment")
    private boolean canRequestAppointment;

    @SerializedName("CanMessage")
    private boolean canMessage;

    @SerializedName("PhotoURL")
    private String photoUrl;

    @SerializedName("OOCEndDate")
    private String oocEndDate;

    @SerializedName("HasPhotoOnBlob")
    private boolean hasPhotoOnBlob;

    private String photoId;

    /**
     * Final and created empty here; the public constructor and the Parcel constructor add to this
     * same list.
     */
    @SerializedName("orgInfo")
    private final List<OrganizationInfo> orgInfos = new ArrayList<>();

    /**
     * Set by the public constructor and carried through the parcel as the fourth boolean.
     */
    private boolean isAnonymousFlag;

    @SerializedName("ProviderRoles")
    private List<RoleInfo> providerRoles = new ArrayList<>();

    @SerializedName("Specialties")
    private ArrayList<Specialty> specialties= new ArrayList<>(1);

    @SerializedName("Departments")
    private List<Department> departments = new ArrayList<>();

    public static final Creator<EscalationProvider> CREATOR = new Creator<EscalationProvider>() {
        @Override
        public EscalationProvider createFromParcel(Parcel in) {
            return new EscalationProvider(in);
        }

        @Override
        public EscalationProvider[] newArray(int size) {
            return new EscalationProvider[size];
        }
    };

    private List<Department> getDepartments() {
        return departments;
    }

    private List<RoleInfo> getProviderRoles() {
        return providerRoles;
    }

    private ArrayList<Specialty> getSpecialties() {
        return specialties;
    }

    /**
     * Builds a provider that was not read from JSON. Text fields start as empty strings rather
     * than null, so getName and the other text getters return "". orgInfos gets exactly one entry
     * wrapped from the given organization, which getOrgInfo then returns.
     */
    public EscalationProvider(String objectId, PEOrganizationInfo pscOrganizationInfo, boolean isAnonymous) {
        this.objectId = objectId;
        this.pcpType = "";
        this.name = "";
        this.photoUrl = "";
        this.oocEndDate = "";
        this.isAnonymousFlag = isAnonymous;
        orgInfos.add(new OrganizationInfo(pscOrganizationInfo));
    }

    public boolean canMessage() {
        return canMessage;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getOocEndDate() {
        return oocEndDate;
    }

    public List<OrganizationInfo> getOrgInfos() {
        return orgInfos;
    }

    /**
     * Returns the first organization, or null when the list is empty; isPrimaryOrgFlag checks for
     * that null.
     */
    public OrganizationInfo getOrgInfo() {
        if (getOrgInfos().size() > 0) {
            return getOrgInfos().get(0);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPcpType() {
        return pcpType;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Tries three sources in order and returns the first specialty name that is not blank:
     * specialties on provider roles, then the provider's own specialties, then department
     * specialties. For example, if no role has a specialty and specialties holds a blank name
     * followed by a named one, the second name is returned. Returns an empty string when every
     * source is empty or blank.
     */
    public CharSequence getSpecialtyText() {
        List<RoleInfo> providerRoles = getProviderRoles();
        if (providerRoles != null && providerRoles.size() > 0) {
            for (RoleInfo roleInfo : providerRoles) {
                Specialty specialty = roleInfo.getSpecialty();

                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        List<Specialty> specialties = getSpecialties();
        if (specialties != null && specialties.size() > 0) {
            for (Specialty specialty : specialties) {
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        List<Department> departments = getDepartments();
        if (departments != null && departments.size() > 0) {
            for (Department department : departments) {
                Specialty specialty = department.getSpecialty();
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        return "";
    }

    /**
     * Looks at each role in order. For a role, a non-blank relationship name wins; otherwise a PCP
     * type whose value is "1" gives the localized PCP label; otherwise a non-blank PCP type name
     * is used. The first role that yields any of these decides the result, and with no match it
     * returns an empty string.
     */
    public CharSequence getProviderRoleText(Context context) {
        List<RoleInfo> providerRoles = getProviderRoles();
        if (providerRoles != null && providerRoles.size() > 0) {
            for (RoleInfo roleInfo : providerRoles) {
                Relationship relationship = roleInfo.getRelationship();
                if (relationship != null && !StringUtils.isBlank(relationship.getName())) {
                    return roleInfo.getRelationship().getName();
                }

                PcpType pcpType = roleInfo.getPcpType();
                if (pcpType != null) {
                    // A value of "1" is shown with the app's own PCP string instead of the
                    // server-supplied name.
                    if ("1".equals(pcpType.getValue())) {
                        return context.getString(R.string.wp_todo_change_provider_pcp);
                    } else if (!StringUtils.isBlank(pcpType.getName())) {
                        return pcpType.getName();
                    }
                }
            }
        }

        return "";
    }

    public boolean hasPhotoOnBlob(){
        return hasPhotoOnBlob;
    }

    /**
     * Reports the external flag of the first organization, and false when there is none.
     */
    public boolean isPrimaryOrgFlag() {
        if (getOrgInfo() != null) {
            return getOrgInfo().getExternal();
        }

        return false;
    }

    public boolean isPcp() {
        return isPcp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes four flags, the name, then four lists; the Parcel constructor reads in this exact
     * order, so a change here must be mirrored there. Fields not written here come back with their
     * default values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Positions 0 to 3 here match the indices the Parcel constructor assigns from.
        dest.writeBooleanArray(new boolean[]{canDirectSchedule,canRequestAppointment, canMessage, isAnonymousFlag});
        dest.writeString(name);
        dest.writeList(providerRoles);
        dest.writeList(orgInfos);
        dest.writeList(specialties);
        dest.writeList(departments);
    }

    public EscalationProvider(Parcel in) {
        // The length must equal the four flags written, since readBooleanArray fills a
        // preallocated array of the same length.
        boolean[] boolArray = new boolean[4];
        in.readBooleanArray(boolArray);
        canDirectSchedule = boolArray[0];
        canRequestAppointment = boolArray[1];
        canMessage = boolArray[2];
        isAnonymousFlag = boolArray[3];
        name = in.readString();
        // Lists are read into the lists created by the field initializers, which exist before this
        // constructor body runs.
        in.readList(providerRoles, RoleInfo.class.getClassLoader());
        in.readList(orgInfos, OrganizationInfo.class.getClassLoader());
        in.readList(specialties, Category.class.getClassLoader());
        in.readList(departments, Department.class.getClassLoader());
    }

}
