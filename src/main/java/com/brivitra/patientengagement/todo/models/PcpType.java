/*
 * Holds a respondent's PCP type as three strings, set by Gson from JSON or by a Parcel, which
 * writes and reads them in the order pcpGeneral, name, value.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Object containing fields necessary to render of PCP-type associated with an individual respondent
 */
public class PcpType implements Parcelable {
    /**
     * The fields start as empty strings. When Gson uses the no-argument constructor, any key
     * missing from the JSON reads as an empty string rather than null.
     */
    @SerializedName("PCPGeneral")
    private String pcpGeneral = "";
    @SerializedName("Name")
    private String name = "";
    @SerializedName("Value")
    private String value = "";

    public PcpType() {

    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pcpGeneral);
        dest.writeString(name);
        dest.writeString(value);
    }

    /**
     * Reads in the same order writeToParcel writes; swapping these lines would put name into
     * value.
     */
    public PcpType(Parcel in) {
        this.pcpGeneral = in.readString();
        this.name = in.readString();
        this.value = in.readString();
    }

    public static final Parcelable.Creator<PcpType> CREATOR = new Parcelable.Creator<PcpType>() {
        @Override
        public PcpType createFromParcel(Parcel in) {
            return new PcpType(in);
        }

        @Override
        public PcpType[] newArray(int size) {
            return new PcpType[size];
        }
    };
}
