/*
 * Extends the listable provider with a role description, an about-me statement and question-answer
 * pairs, read from the JSON keys named in the annotations. Its package-private getters expose them
 * to classes in the same package. Its parcel methods append the three values after all the
 * parent's fields.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Encounter specific listable provider data, 2018 version with about-me and role details.
 */
public class EncounterSpecificListableProvider2018 extends EncounterSpecificListableProvider {

    @SerializedName("RoleDescription")
    private final String roleDescription;

    @SerializedName("AboutMeStatement")
    private final String aboutMeStatement;

    @SerializedName("AboutMeQuestions")
    private final EncounterSpecificProviderBioDetails.QuestionAnswerPair[] aboutMeQuestions;

    EncounterSpecificProviderBioDetails.QuestionAnswerPair[] getAboutMeQuestions() {
        return aboutMeQuestions;
    }

    String getAboutMeStatement() {
        return aboutMeStatement;
    }

    String getRoleDescription() {
        return roleDescription;
    }

    public static final Parcelable.Creator<EncounterSpecificListableProvider2018> CREATOR = new Parcelable.Creator<EncounterSpecificListableProvider2018>() {
        @Override
        public EncounterSpecificListableProvider2018 createFromParcel(Parcel in) {
            return new EncounterSpecificListableProvider2018(in);
        }

        @Override
        public EncounterSpecificListableProvider2018[] newArray(int size) {
            return new EncounterSpecificListableProvider2018[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Written as statement, role description, then questions; the Parcel constructor reads
        // them in exactly this order, so swapping the two strings here alone would exchange their
        // values.
        parcel.writeString(aboutMeStatement);
        parcel.writeString(roleDescription);
        parcel.writeTypedArray(aboutMeQuestions, i);
    }

    private EncounterSpecificListableProvider2018(Parcel in) {
        super(in);
        aboutMeStatement = in.readString();
        roleDescription = in.readString();
        aboutMeQuestions = in.createTypedArray(EncounterSpecificProviderBioDetails.QuestionAnswerPair.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
