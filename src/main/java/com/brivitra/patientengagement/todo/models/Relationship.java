/*
 * Holds a respondent relationship's value, name and abbreviation, read by Gson from JSON and
 * parcelled as three strings.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Object containing fields necessary to render of a relationship associated with an individual respondent
 */
public class Relationship implements Parcelable {
    @SerializedName("Value")
    private String value;
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbreviation")
    private String abbreviation;

    /**
     * Only name is exposed; value and abbreviation are kept so they survive parcelling.
     */
    public String getName() {return name;}

    /**
     * No-argument constructor for Gson to use when building from JSON.
     */
    public Relationship() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes value, name, then abbreviation. The Parcel constructor must read in this same order,
     * because parcels carry no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeString(abbreviation);
    }

    public Relationship(Parcel in) {
        this.value = in.readString();
        this.name = in.readString();
        this.abbreviation = in.readString();
    }

    public static final Parcelable.Creator<Relationship> CREATOR = new Parcelable.Creator<Relationship>() {
        @Override
        public Relationship createFromParcel(Parcel in) {
            return new Relationship(in);
        }

        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };
}
