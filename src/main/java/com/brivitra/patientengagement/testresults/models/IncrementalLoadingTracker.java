/*
 * Holds one paging cursor that Gson fills from the JSON keys shown: the id of the next item to
 * fetch, the organization it belongs to and whether loading is finished. As a Parcelable,
 * writeToParcel and the private Parcel constructor must handle the fields in the same order
 * (organization, next id, done flag), or a round trip will assign values to the wrong fields.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class IncrementalLoadingTracker implements Parcelable{

    @SerializedName("NextItemID")
    private final String nextItemId;
    public String getNextItemId() {
        return nextItemId;
    }

    @SerializedName("Organization")
    private final OrganizationInfo organization;
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @SerializedName("Done")
    private final boolean done;
    public boolean isDone() {
        return done;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.organization, i);
        parcel.writeString(this.nextItemId);
        // The flag is written as the string "TRUE" or "FALSE". The reader treats anything but
        // exactly "TRUE", including null, as false.
        parcel.writeString(this.done ? "TRUE" :"FALSE");
    }

    @SuppressWarnings("unused")
    public static final Creator<IncrementalLoadingTracker> CREATOR = new Creator<IncrementalLoadingTracker>() {
        @Override
        public IncrementalLoadingTracker createFromParcel(Parcel parcel) {
            return new IncrementalLoadingTracker(parcel);
        }

        @Override
        public IncrementalLoadingTracker[] newArray(int i) {
            return new IncrementalLoadingTracker[i];
        }
    };

    private IncrementalLoadingTracker(Parcel parcel) {
        // OrganizationInfo's class loader is passed so its CREATOR can be found when the nested
        // object is rebuilt.
        this.organization = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
        this.nextItemId = parcel.readString();
        this.done = "TRUE".equals(parcel.readString());
    }
}
