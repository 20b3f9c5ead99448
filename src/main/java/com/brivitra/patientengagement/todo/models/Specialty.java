/*
 * Holds a respondent's specialty as value, name and abbreviation strings, read by Gson from JSON
 * and parcelled in that field order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Object containing fields necessary to render of a specialty associated with an individual respondent
 */
public class Specialty implements Parcelable {
    @SerializedName("Value")
    private String value;
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbreviation")
    private String abbreviation;

    /**
     * No-argument constructor for Gson to use when building from JSON.
     */
    public Specialty(){

    }

    /**
     * Only name is exposed; value and abbreviation are kept so they survive parcelling.
     */
    public String getName() {
        return this.name;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeString(abbreviation);
    }

    /**
     * Reads the three strings in the order writeToParcel writes them, because parcels store no
     * field names.
     */
    public Specialty(Parcel in) {
        this.value = in.readString();
        this.name = in.readString();
        this.abbreviation = in.readString();
    }

    public static final Parcelable.Creator<Specialty> CREATOR = new Parcelable.Creator<Specialty>() {
        @Override
        public Specialty createFromParcel(Parcel in) {
            return new Specialty(in);
        }

        @Override
        public Specialty[] newArray(int size) {
            return new Specialty[size];
        }
    };
}
