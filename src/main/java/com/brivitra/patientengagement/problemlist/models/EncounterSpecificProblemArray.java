/*
 * Wraps the JSON ProblemList array of encounter problems so Gson can deserialize the whole list
 * and a Parcel can carry it as one object. Parceling hands each element to
 * EncounterSpecificProblem's own CREATOR and writeToParcel.
 */
package com.brivitra.patientengagement.problemlist.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class EncounterSpecificProblemArray implements Parcelable {

    @SerializedName("ProblemList")
    private final EncounterSpecificProblem[] problems;

    public EncounterSpecificProblem[] getProblems(){
       return problems;
    }

    /**
     * Rebuilds the array with the element CREATOR, so it must mirror the writeTypedArray call in
     * writeToParcel.
     */
    private EncounterSpecificProblemArray(Parcel in) {
        problems = in.createTypedArray(EncounterSpecificProblem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(problems, flags);
    }

    public static final Creator<EncounterSpecificProblemArray> CREATOR = new Creator<EncounterSpecificProblemArray>() {
        @Override
        public EncounterSpecificProblemArray createFromParcel(Parcel in) {
            return new EncounterSpecificProblemArray(in);
        }

        @Override
        public EncounterSpecificProblemArray[] newArray(int size) {
            return new EncounterSpecificProblemArray[size];
        }
    };
}
