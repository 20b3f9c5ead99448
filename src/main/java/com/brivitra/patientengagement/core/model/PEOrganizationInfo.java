/*
 * Holds an organization's identity, name, logo URL, link status, external flag, link type code and
 * last refresh date. These are filled by Gson, by one of several constructors, or from a Parcel.
 * The constructors chain into the seven-argument one, except the caret-delimited string parser and
 * the Parcel reader, which assign fields directly. The logo URL also serves as the image URL for
 * caching, and the link type is kept as a raw int that OrganizationLinkType.getEnum can map.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Implementation of {@link IOrganizationInfo} that contains information about an organization.
 */
public class PEOrganizationInfo implements Parcelable, Serializable, IOrganizationInfo, ICacheableImageDataSource {
    public enum OrganizationLinkType {
        Undefined(0),
        MyChart(1),
        Fhir(2),
        Dxr(3);

        private int mValue;

        OrganizationLinkType(int value) {
            mValue = value;
        }

        /** Gets an OrganizationLinkType from a given int value. If one can not be found, returns {@link OrganizationLinkType#Undefined}. */
        public static OrganizationLinkType getEnum(int code) {
            OrganizationLinkType[] values = OrganizationLinkType.values();
            // Scans all four constants in order, and an unknown code such as 7 falls through to
            // Undefined instead of null.
            for (OrganizationLinkType value : values) {
                if (value.getValue() == code) {
                    return value;
                }
            }
            return Undefined;
        }

        public int getValue() {
            return mValue;
        }
    }

    @SerializedName(value = "OrganizationID")
    private String organizationId;
    @SerializedName(value = "OrganizationName")
    private String organizationName;
    @SerializedName(value = "LogoUrl")
    private String logoUrl;
    @SerializedName(value = "LinkStatus")
    private int linkStatus;
    @SerializedName(value = "IsExternal")
    private boolean external;
    @SerializedName(value = "OrganizationLinkType")
    private int organizationLinkType;
    @SerializedName(value = "RefreshDate")
    private Date refreshDate;

    /**
     * Starts with empty strings, so the getters return "" rather than null. Link status is 0, the
     * object is not external, link type is 0 and there is no refresh date.
     */
    public PEOrganizationInfo() {
        this("", "", "", 0, false);
    }

    public PEOrganizationInfo(String orgInfo){
        if (orgInfo == null) {
            return;
        }

        // A limit of -1 keeps trailing empty fields, so "A^B^2^" still splits into four parts with
        // an empty logo URL.
        String[] splitOrgInfo = orgInfo.split("\\^", -1);
        // Any other part count, like a null input, leaves every field at its Java default (null
        // strings, 0, false) and raises no exception. A non-numeric third part makes parseInt
        // throw.
        if (splitOrgInfo.length == 4) {
            organizationId = splitOrgInfo[0];
            organizationName = splitOrgInfo[1];
            linkStatus = Integer.parseInt(splitOrgInfo[2]);
            logoUrl = splitOrgInfo[3];
            // Objects built from this string form are always marked external.
            external = true;
        }
    }

    public PEOrganizationInfo(IOrganizationInfo orgInfo) {
        // Copies every interface value, including link type and refresh date, through the full
        // constructor.
        this(orgInfo.getOrganizationID(), orgInfo.getOrganizationName(), orgInfo.getLogoUrl(), orgInfo.getLinkStatus(), orgInfo.isExternal(), orgInfo.getOrganizationLinkType(), orgInfo.getLastRefreshDate());
    }

    public PEOrganizationInfo(String organizationId, String organizationName, String logoUrl, int linkStatus, boolean external) {
        this(organizationId, organizationName, logoUrl, linkStatus, external, 0, null);
    }

    public PEOrganizationInfo(String organizationId, String organizationName, String logoUrl, int linkStatus, boolean external, int organizationLinkType, Date refreshDate) {
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.logoUrl = logoUrl;
        this.linkStatus = linkStatus;
        this.external = external;
        this.organizationLinkType = organizationLinkType;
        this.refreshDate = refreshDate;
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public int getLinkStatus() {
        return linkStatus;
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public int getOrganizationLinkType() {
        return organizationLinkType;
    }

    @Override
    public Date getLastRefreshDate() {
        return refreshDate;
    }

    @Override
    public String getImageURL() {
        return logoUrl;
    }

//************** Parcelable Functions ***********************//

    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            return new PEOrganizationInfo(in);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(logoUrl);
        dest.writeInt(linkStatus);
        dest.writeInt(external ? 1 : 0);
        dest.writeInt(organizationLinkType);
        // A null date is written as -1 and the reader maps -1 back to null, so a date at exactly
        // -1 ms also comes back null.
        dest.writeLong(this.refreshDate == null ? -1 : this.refreshDate.getTime());
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; external is true only for the int
     * 1.
     */
    private PEOrganizationInfo(Parcel in) {
        this.organizationId = in.readString();
        this.organizationName = in.readString();
        this.logoUrl = in.readString();
        this.linkStatus = in.readInt();
        this.external = in.readInt() == 1;
        this.organizationLinkType = in.readInt();
        long dateLong = in.readLong();
        if (dateLong != -1) {
            this.refreshDate = new Date(dateLong);
        } else {
            this.refreshDate = null;
        }
    }
}
