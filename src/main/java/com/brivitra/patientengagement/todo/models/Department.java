/*
 * Holds a department's specialty and its time-zone string, and carries both across a Parcel,
 * specialty first and time zone second. Only the Parcel constructor is declared, so the
 * specialty's class loader is needed to rebuild the nested Specialty.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Department implements Parcelable {
    @SerializedName("TimeZone")
    private String timeZone;

    @SerializedName("Specialty")
    private Specialty specialty;

    /**
     * @return The specialty information for the department
     */
    public Specialty getSpecialty() {
        return specialty;
    }

    /**
     * @return The time zone for the department
     */
    public String getTimeZone() {
        return timeZone;
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The specialty-then-time-zone order here must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(specialty, flags);
        out.writeString(timeZone);
    }

    public static final Creator<Department> CREATOR = new Creator<Department>() {
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    public Department(Parcel in) {
        specialty = in.readParcelable(Specialty.class.getClassLoader());
        timeZone = in.readString();
    }
}
