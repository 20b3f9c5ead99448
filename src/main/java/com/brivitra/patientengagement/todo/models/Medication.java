/*
 * Holds one medication as read from JSON through Gson keys, including names, instructions, dosage
 * text, an anticoagulation flag and patient-friendly names, and carries it as a Parcelable.
 * Identity rests on medicationId alone. equals and hashCode both ignore every other field, so two
 * entries with the same id, or both with null ids, are equal and hash alike.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Medication implements Parcelable {

    @SerializedName("Name")
    private String name;

    @SerializedName("Instructions")
    private String instructions;

    @SerializedName("MdlName")
    private String mdlName;

    @SerializedName("ProductName")
    private String productName;

    @SerializedName("CommonBrandName")
    private String commonBrandName;

    @SerializedName("IsAnticoagOrder")
    private boolean isAnticoagOrder;

    @SerializedName("DosageInfo")
    private String dosageInfo;

    @SerializedName("ID")
    private String medicationId;

    @SerializedName("ShortName")
    private String shortName;

    @SerializedName("PatientFriendlyName")
    private ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<PatientFriendlyName>();

    public static final Creator<Medication> CREATOR = new Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    public String getMedicationId() {
        return medicationId;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getMdlName() {
        return mdlName;
    }

    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        return patientFriendlyNames;
    }

    public String getProductName(){
        return productName;
    }

    /**
     * Requires the exact Medication class, so an instance of a subclass never equals a Medication.
     * Ids are then compared, with two null ids counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (Medication.class != obj.getClass()) {
            return false;
        }

        Medication medicationToCompare = (Medication) obj;

        if (medicationId == null) {
            if (medicationToCompare.getMedicationId() != null) {
                return false;
            }
        } else if (!medicationId.equals(medicationToCompare.getMedicationId())) {
            return false;
        }

        return true;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isAnticoagOrder() {
        return isAnticoagOrder;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses only medicationId, matching equals; a null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((medicationId == null) ? 0 : medicationId.hashCode());
        return result;
    }

    /**
     * Returns only the name, which is null when no name was set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Writes eight strings, then the flag as a one-element boolean array, then the friendly-name
     * list; the Parcel constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(commonBrandName);
        dest.writeString(shortName);
        dest.writeString(mdlName);
        dest.writeString(dosageInfo);
        dest.writeString(instructions);
        dest.writeString(medicationId);
        dest.writeString(name);
        dest.writeBooleanArray(new boolean[] { isAnticoagOrder });
        dest.writeList(patientFriendlyNames);
    }

    /**
     * Leaves every field unset except the empty friendly-name list created by its initializer.
     */
    public Medication() {

    }

    public Medication(Parcel in) {
        this.productName = in.readString();
        this.commonBrandName = in.readString();
        this.shortName = in.readString();
        this.mdlName = in.readString();
        this.dosageInfo = in.readString();
        this.instructions = in.readString();
        this.medicationId = in.readString();
        this.name = in.readString();

        // Length 1 matches the one-element array written in writeToParcel.
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        this.isAnticoagOrder = boolArray[0];
        // Reads into the list created by the field initializer, using PatientFriendlyName's class
        // loader to rebuild the elements.
        in.readList(patientFriendlyNames, PatientFriendlyName.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
