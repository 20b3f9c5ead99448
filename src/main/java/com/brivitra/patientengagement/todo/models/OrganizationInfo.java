/*
 * Carries an organization's id, name and external flag, filled by Gson from JSON or copied from a
 * core IOrganizationInfo, and parcelled for passing between Android components.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

public class OrganizationInfo implements Parcelable {

    @SerializedName("OrganizationID")
    private String organizationId;
    @SerializedName("IsExternal")
    private boolean external;
    @SerializedName("OrganizationName")
    private String organizationName;

    /**
     * No-argument constructor for Gson to use when building the object from JSON.
     */
    public OrganizationInfo(){}

    public String getOrganizationId() {
        return this.organizationId;
    }
    /**
     * Autoboxes the primitive flag, so the result is never null.
     */
    public Boolean getExternal() {
        return this.external;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Writes the name, the flag array, then organizationId, so getOrganizationId survives a
     * round trip through a parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        boolean[] boolArray = new boolean[1];
        boolArray[0] = external;
        dest.writeBooleanArray(boolArray);
        dest.writeString(organizationId);
    }

    /**
     * Copies the three values from the core model; organizationInfo must be non-null because it is
     * dereferenced at once.
     */
    public OrganizationInfo(IOrganizationInfo organizationInfo) {
        this.external = organizationInfo.isExternal();
        this.organizationName = organizationInfo.getOrganizationName();
        this.organizationId = organizationInfo.getOrganizationID();
    }

    /**
     * Reads the name, the flag array, then the id, in the order writeToParcel writes them.
     */
    public OrganizationInfo(Parcel in) {
        // readBooleanArray requires the array length to match what was written, here a single
        // element.
        boolean[] boolArray = new boolean[1];
        this.organizationName = in.readString();
        in.readBooleanArray(boolArray);
        this.external = boolArray[0];
        this.organizationId = in.readString();
    }
    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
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
