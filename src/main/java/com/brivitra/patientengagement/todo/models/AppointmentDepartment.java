/*
 * Holds a department's ID, name, display address and time-zone string as filled by Gson, and
 * carries all four across a Parcel in a fixed order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AppointmentDepartment implements Parcelable {
    @SerializedName("ID")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("DisplayAddress")
    private String displayAddress;

    @SerializedName("TimeZone")
    private String timeZone;


    /**
     * A department built here starts with empty strings, so Appointment's blank check and name
     * lookup see "" rather than null.
     */
    public AppointmentDepartment() {
        this.id = "";
        this.name = "";
        this.displayAddress = "";
        this.timeZone = "";
    }

    /**
     * @return The time zone for the department
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @return The name of the department
     */
    public String getName() {
        return name;
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order ID, name, address, time zone; the Parcel constructor must read in
     * exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(displayAddress);
        out.writeString(timeZone);

    }

    public static final Creator<AppointmentDepartment> CREATOR = new Creator<AppointmentDepartment>() {
        public AppointmentDepartment createFromParcel(Parcel in) {
            return new AppointmentDepartment(in);
        }

        public AppointmentDepartment[] newArray(int size) {
            return new AppointmentDepartment[size];
        }
    };


    /**
     * Reads back in the written order; swapping any two reads would put values into the wrong
     * fields.
     */
    public AppointmentDepartment(Parcel in) {
        id = in.readString();
        name = in.readString();
        displayAddress = in.readString();
        timeZone = in.readString();

    }
}
