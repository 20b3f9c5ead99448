/*
 * Holds one organization's details, which Gson fills from JSON and which are exposed through
 * IOrganizationInfo. The link status is not read from the payload and is always 0. As a
 * Parcelable, writeToParcel and the Parcel constructor move six values in the same order: the
 * boolean goes as a "TRUE"/"FALSE" string and the refresh date as epoch milliseconds.
 * toPEOrganizationInfo copies every value into the core PEOrganizationInfo model.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Keep
public class OrganizationInfo implements IOrganizationInfo, Parcelable{

    @SerializedName("OrganizationName")
    private final String organizationName;
    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @SerializedName("IsExternal")
    private final boolean external;
    @Override
    public boolean isExternal() {
        return external;
    }

    @SerializedName("OrganizationID")
    private final String organizationId;

    /**
     * No payload field backs this. Every instance returns 0, and toPEOrganizationInfo passes that
     * 0 on.
     */
    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    @SerializedName("LogoUrl")
    private final String logoUrl;

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @SerializedName("OrganizationLinkType")
    private final int organizationLinkType;

    @Override
    public int getOrganizationLinkType() {
        return organizationLinkType;
    }

    @SerializedName("LastRefreshDate")
    private final Date lastRefreshDate;

    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.organizationName);
        parcel.writeString(this.external ? "TRUE" : "FALSE");
        parcel.writeString(this.organizationId);
        parcel.writeString(this.logoUrl);
        parcel.writeInt(this.organizationLinkType);
        // A missing date is written as -1, and the constructor maps -1 back to null. For example,
        // a date with getTime() 5000 is written as 5000 and read back as new Date(5000).
        parcel.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel parcel) {
            return new OrganizationInfo(parcel);
        }

        @Override
        public OrganizationInfo[] newArray(int i) {
            return new OrganizationInfo[i];
        }
    };

    /**
     * This constructor must read the values in exactly the order writeToParcel wrote them: name,
     * external flag, id, logo URL, link type, then date. A change on one side needs the same
     * change on the other.
     */
    public OrganizationInfo(Parcel parcel) {
        this.organizationName = parcel.readString();
        // Only the exact string "TRUE" gives true. Null or any other text gives false.
        this.external = "TRUE".equals(parcel.readString());
        this.organizationId = parcel.readString();
        this.logoUrl = parcel.readString();
        this.organizationLinkType = parcel.readInt();

        long refreshDate = parcel.readLong();
        this.lastRefreshDate = refreshDate != -1 ? new Date(refreshDate) : null;
    }

    /**
     * The arguments follow PEOrganizationInfo's constructor order: id, name, logo URL, link status
     * (always 0 here), external flag, link type and refresh date.
     */
    public PEOrganizationInfo toPEOrganizationInfo() {
        return new PEOrganizationInfo(this.organizationId, this.organizationName, this.logoUrl, this.getLinkStatus(), this.external, this.organizationLinkType, this.lastRefreshDate);
    }
}
