/*
 * Holds a name/value pair that Gson fills from the JSON fields "Name" and "Value" and that Android
 * passes between components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same order, name then value.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Parameter implements Parcelable {
    @SerializedName("Name")
    protected String name;
    @SerializedName("Value")
    protected String value;

    /**
     * Parcelable requires this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Produces "name=value"; a null part prints as "null".
        return getName() + "=" + getValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
    }

    public Parameter(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
    }
}
