/*
 * Holds a tutorial's id, its ordered step models and the patient it is shown for, and passes the
 * steps between Android components as a Parcelable. Gson fills the id and steps through their
 * serialized names, and callers attach the patient with setPatientContext.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PETutorialUIModel implements Parcelable {

    @SerializedName("tutorialId")
    private String tutorialId;
    private PatientContext patientContext;
    @SerializedName("tutorialSteps")
    private List<PETutorialStepUIModel> tutorialSteps;

    public String getTutorialId() { return tutorialId; }

    public PatientContext getPatientContext() { return patientContext; }

    List<PETutorialStepUIModel> getTutorialSteps() { return tutorialSteps; }

    public void setPatientContext(PatientContext patientContext ) { this.patientContext = patientContext; }

    PETutorialUIModel(List<PETutorialStepUIModel> tutorialSteps) {
        this.tutorialSteps = tutorialSteps;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the step list is written. A copy rebuilt by CREATOR therefore has a null tutorialId and
     * patientContext.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.tutorialSteps);
    }

    /**
     * This must read in the same order that writeToParcel writes. Each step is rebuilt through
     * PETutorialStepUIModel.CREATOR.
     */
    private PETutorialUIModel(Parcel in) {
        this.tutorialSteps = in.createTypedArrayList(PETutorialStepUIModel.CREATOR);
    }

    public static final Parcelable.Creator<PETutorialUIModel> CREATOR = new Parcelable.Creator<PETutorialUIModel>() {
        @Override
        public PETutorialUIModel createFromParcel(Parcel source) {
            return new PETutorialUIModel(source);
        }

        @Override
        public PETutorialUIModel[] newArray(int size) {
            return new PETutorialUIModel[size];
        }
    };
}
