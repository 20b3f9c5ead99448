/*
 * Groups a questionnaire respondent's relationship, PCP type and specialty, filled by Gson from
 * JSON and parcelled as three nested Parcelable objects. Each getter returns the stored object,
 * which is null when the JSON lacked that key.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

/**
 * Object containing fields needed to render respondent relationship information for a questionnaire task from the To Do list
 */
public class RoleInfo implements Parcelable {

    @SerializedName("Relationship")
    private Relationship relationship;

    @SerializedName("PCPType")
    private PcpType pcpType;

    @SerializedName("Specialty")
    private Specialty specialty;

    public PcpType getPcpType() {
        return this.pcpType;
    }

    public Relationship getRelationship() {
        return this.relationship;
    }

    public Specialty getSpecialty() {
        return this.specialty;
    }

    public RoleInfo(){}

    /**
     * Reads relationship, pcpType, then specialty, the order writeToParcel writes them. Each read
     * is given a class loader so the nested object can be re-created.
     */
    public RoleInfo(Parcel in){
        this.relationship = in.readParcelable(Relationship.class.getClassLoader());
        this.pcpType = in.readParcelable(PcpType.class.getClassLoader());
        this.specialty = in.readParcelable(Category.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null members are written as null markers and come back as null.
        dest.writeParcelable(relationship, flags);
        dest.writeParcelable(pcpType, flags);
        dest.writeParcelable(specialty, flags);
    }
    public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };
}
