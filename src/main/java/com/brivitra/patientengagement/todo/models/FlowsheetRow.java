/*
 * Holds one flowsheet row, with its identifier, threshold value and unit, read from JSON by Gson
 * keys and passed between Android components as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FlowsheetRow implements Parcelable {

    public static final Creator<FlowsheetRow> CREATOR = new Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel in) {
            return new FlowsheetRow(in);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };

    @SerializedName("FloId")
    private String flowsheetId;

    /**
     * No getter exposes this value, yet it is written to and read from the parcel with the others.
     */
    @SerializedName("FloIdentifier")
    private String floIdentifier;

    @SerializedName("ThresholdValue")
    private String thresholdValue;

    @SerializedName("Unit")
    private String unit;


    public String getFlowsheetId() {
        return flowsheetId;
    }

    public String getThresholdValue() {
        return thresholdValue;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Writes the four strings in a fixed order that the Parcel constructor reads back one for one;
     * reordering either side would swap field values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(flowsheetId);
        dest.writeString(floIdentifier);
        dest.writeString(thresholdValue);
        dest.writeString(unit);
    }

    public FlowsheetRow(Parcel in) {
        this.flowsheetId = in.readString();
        this.floIdentifier = in.readString();
        this.thresholdValue = in.readString();
        this.unit = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
