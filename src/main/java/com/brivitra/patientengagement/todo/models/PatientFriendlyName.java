/*
 * Holds the caption, caption type and text of a patient-friendly name, read by Gson from JSON and
 * parcelled as three strings in field order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Object containing a caption and text of a patient-friendly name
 */
public class PatientFriendlyName implements Parcelable {
    @SerializedName("Caption")
    private String caption;
    @SerializedName("CaptionType")
    private String captionType;
    @SerializedName("Text")
    private String text;

    /**
     * No-argument constructor for Gson to use when building from JSON.
     */
    public PatientFriendlyName(){}

    public String getCaptionType() {
        return this.captionType;
    }
    public String getText() {
        return this.text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes caption, captionType, then text, and the Parcel constructor reads in that order. Null
     * strings survive the trip, since writeString and readString both handle null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(caption);
        dest.writeString(captionType);
        dest.writeString(text);
    }

    /**
     * Parcels store no field names, so reordering these reads would shift the values between
     * fields.
     */
    public PatientFriendlyName(Parcel in) {
        this.caption = in.readString();
        this.captionType = in.readString();
        this.text = in.readString();
    }

    public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>() {
        @Override
        public PatientFriendlyName createFromParcel(Parcel in) {
            return new PatientFriendlyName(in);
        }

        @Override
        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };
}
