/*
 * Holds a provider's id, name and department, loaded by Gson from JSON and parcelled with the
 * department as a nested Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Provider implements Parcelable {
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Department")
    private Department department;

    public Provider() {

    }

    public Department getDepartment() {
        return this.department;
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
        dest.writeString(id);
        dest.writeString(name);
        // Writes the department last. It may be null, since writeParcelable records null and
        // readParcelable returns it.
        dest.writeParcelable(department, flags);
    }

    public Provider(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        // Uses Department's class loader so the nested object can be re-created when it is read
        // back.
        this.department = in.readParcelable(Department.class.getClassLoader());
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
