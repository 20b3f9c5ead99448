/*
 * Parcelable holder for a category. Gson fills its value, title and abbreviation from JSON under
 * the serialized names, and they are written to a Parcel in a fixed order.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Category data bundle.
 */
public class Category implements Parcelable {

    @SerializedName("Value")
    private String value;

    @SerializedName("Title")
    private String title;

    @SerializedName("Abbreviation")
    private String abbreviation;

    public Category() {
    }

    /**
     * A blank value yields -1 rather than throwing. Otherwise the text is parsed, so "12" gives 12
     * and a non-numeric value throws NumberFormatException.
     */
    public int getValueInt() {
        if (StringUtils.isBlank(this.value)) {
            return -1;
        } else {
            return Integer.parseInt(this.value);
        }
    }

    public void setValue(int value) {
        this.value = String.valueOf(value);
    }

//************** Parcelable Functions ***********************//

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(title);
        dest.writeString(abbreviation);
    }

    /**
     * Reads in the same order that writeToParcel writes: value, title, abbreviation.
     */
    public Category(Parcel in) {
        value = in.readString();
        title = in.readString();
        abbreviation = in.readString();
    }
}
