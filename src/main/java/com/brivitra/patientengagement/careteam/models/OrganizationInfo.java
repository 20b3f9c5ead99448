/*
 * Describes one organization by id, name, logo address and an external flag, read from JSON or a
 * Parcel and exposed through IOrganizationInfo. The string getters return "" instead of null. Link
 * status, link type and last refresh date are fixed values, not stored data.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Information about an organization.
 */

public class OrganizationInfo implements IOrganizationInfo, Parcelable {
    @SerializedName("OrganizationID")
    private final String organizationId;

    @SerializedName("IsExternal")
    private final boolean external;

    @SerializedName("OrganizationName")
    private final String organizationName;

    @SerializedName("LogoUrl")
    private final String logoUrl;

    /**
     * Every string starts empty rather than null.
     */
    public OrganizationInfo() {
        this.organizationId = "";
        this.external = false;
        this.organizationName = "";
        this.logoUrl = "";
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }

    /**
     * A JSON null or a null read back from a parcel leaves the field null, and the getter turns
     * that into "".
     */
    @Override
    public String getLogoUrl() {
        return logoUrl != null ? logoUrl : "";
    }

    @Override
    public String getOrganizationID() {
        return organizationId != null ? organizationId : "";
    }

    @Override
    public String getOrganizationName() {
        return organizationName != null ? organizationName : "";
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; the external flag takes one byte, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(organizationId);
        parcel.writeByte((byte) (external ? 1 : 0));
        parcel.writeString(organizationName);
        parcel.writeString(logoUrl);
    }

    private OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        external = in.readByte() != 0;
        organizationName = in.readString();
        logoUrl = in.readString();
    }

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
}
