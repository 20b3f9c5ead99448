package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Identifies the type of an appointment.
 */
public class VisitType implements Parcelable {
    @SerializedName("Name")
    private String name;


    /**
     * Creates an instance of a VisitType.
     */
    public VisitType() {
        // Defaults to empty so getName has a value when Gson omits Name, since Gson may call this
        // constructor.
        name = "";
    }

    /**
     * Retrieves the name of this VisitType.
     * @return The name of this VisitType, or an empty string if not known.
     */
    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public VisitType(Parcel src) {
        // Can set null even though getName is annotated as non-null.
        name = src.readString();
    }

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
}
