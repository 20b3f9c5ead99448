/*
 * Holds one encounter reason, a name and a principal flag, read from the JSON keys "Name" and
 * "IsPrincipal" and passed between Android components as a Parcelable; toString gives the name
 * alone.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class EncounterReason implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("IsPrincipal")
    private boolean principal;

    public boolean isPrincipal() {
        return principal;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The flag goes out as one byte, 1 or 0, after the name; the Parcel constructor must read
        // in this same order.
        dest.writeByte((byte) (principal ? 1 : 0));
    }

    public static final Parcelable.Creator<EncounterReason> CREATOR = new Parcelable.Creator<EncounterReason>() {
        @Override
        public EncounterReason createFromParcel(Parcel in) {
            return new EncounterReason(in);
        }

        @Override
        public EncounterReason[] newArray(int size) {
            return new EncounterReason[size];
        }
    };

    /**
     * Leaves name null and principal false until fields are filled.
     */
    EncounterReason() {
    }

    private EncounterReason(Parcel in) {
        name = in.readString();
        // Any nonzero byte reads back as true.
        principal = in.readByte()!=0;
    }
}
