/*
 * Adds the free-text parts of a provider's bio page to the encounter-specific base data and
 * flattens them into label and text pairs for display. Instances are built from an
 * EncounterSpecificListableProvider2018 or from a Parcel. The parcel layout appends three fields
 * after everything the base class writes.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Pair;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Details shown on a provider's bio page.
 */
public class EncounterSpecificProviderBioDetails extends EncounterSpecificProviderBase {

    /**
     * One question and answer from the provider's about-me section, read from JSON or from a
     * parcel that holds the question first.
     */
    static class QuestionAnswerPair implements Parcelable {
        @SerializedName("Question")
        final String question;
        @SerializedName("Answer")
        final String answer;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(question);
            dest.writeString(answer);
        }

        static final Parcelable.Creator<QuestionAnswerPair> CREATOR = new Parcelable.Creator<QuestionAnswerPair>() {
            @Override
            public QuestionAnswerPair createFromParcel(Parcel source) {
                return new QuestionAnswerPair(source);
            }
            @Override
            public QuestionAnswerPair[] newArray(int size) {
                return new QuestionAnswerPair[size];
            }
        };

        private QuestionAnswerPair(Parcel source) {
            question = source.readString();
            answer = source.readString();
        }
    }

    @SerializedName("AboutMeStatement")
    private final String aboutMeStatement;

    @SerializedName("AboutMeQuestions")
    private final QuestionAnswerPair[] aboutMeQuestions;

    @SerializedName("RoleDescription")
    private final String roleDescription;


    /**
     * Gets a list of all the role's details and about me text and questions for the User
     *
     * @param context The Context of the app.
     * @param patientContext The patient whose nickname is used in proxy labels.
     * @return an ArrayList of Pair objects, with the label (or question) in the first
     * index and the text (or answer) in the second index.
     */
    public ArrayList<Pair<String, String>> getBioDetails(Context context, PatientContext patientContext) {
        // The list keeps a fixed order: the about-me statement, then the role description, then
        // the question pairs in array order. Empty entries are left out, so the list may be empty
        // but is not null.
        ArrayList<Pair<String, String>> details = new ArrayList<>();

        if (!StringUtils.isNullOrEmpty(aboutMeStatement)) {
            details.add(new Pair<>(context.getResources().getString(R.string.wp_care_team_bio_about_me_label), aboutMeStatement.trim()));
        }

        //Handle the role description
        String formattedRoleDescription = null;
        if (roleDescription != null) {
            // Html.fromHtml strips the markup, so a description that holds only tags becomes empty
            // and fails the next check.
            formattedRoleDescription = Html.fromHtml(roleDescription).toString();        //this description can also use some HTML tags
        }
        if(!StringUtils.isNullOrEmpty(formattedRoleDescription)) {
            //use the proxy label when the patient has a nickname
            String descLabel = patientContext.isProxy() && patientContext.getPatient() != null && !StringUtils.isNullOrEmpty(patientContext.getPatient().getNickname())
                    ? context.getResources().getString(R.string.wp_care_team_bio_role_description_label_proxy, patientContext.getPatient().getNickname())
                    : context.getResources().getString(R.string.wp_care_team_bio_role_description_label);
            details.add(new Pair<>(descLabel, formattedRoleDescription));
        }

        //handle the about me questions and answers
        if (aboutMeQuestions != null) {
            for (QuestionAnswerPair qa : aboutMeQuestions) {
                // A pair is kept only when both sides are non-empty, and both sides are trimmed.
                // Example: question "Hobbies " with answer " Hiking" becomes ("Hobbies",
                // "Hiking").
                if (!StringUtils.isNullOrEmpty(qa.question) && !StringUtils.isNullOrEmpty(qa.answer)) {
                    details.add(new Pair<>(qa.question.trim(), qa.answer.trim()));
                }
            }
        }

        return details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: base fields, then statement, role description and
     * the typed question array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(aboutMeStatement);
        dest.writeString(roleDescription);
        dest.writeTypedArray(aboutMeQuestions, flags);
    }

    /**
     * The base copy constructor fills the shared fields; the question array is kept by reference,
     * not copied.
     */
    public EncounterSpecificProviderBioDetails(EncounterSpecificListableProvider2018 source) {
        super(source);
        aboutMeStatement = source.getAboutMeStatement();
        roleDescription = source.getRoleDescription();
        aboutMeQuestions = source.getAboutMeQuestions();
    }

    private EncounterSpecificProviderBioDetails(Parcel source) {
        super(source);
        aboutMeStatement = source.readString();
        roleDescription = source.readString();
        // createTypedArray rebuilds each pair through QuestionAnswerPair.CREATOR, matching
        // writeTypedArray above.
        aboutMeQuestions = source.createTypedArray(QuestionAnswerPair.CREATOR);
    }

    public static final Parcelable.Creator<EncounterSpecificProviderBioDetails> CREATOR = new Parcelable.Creator<EncounterSpecificProviderBioDetails>() {
        @Override
        public EncounterSpecificProviderBioDetails createFromParcel(Parcel source) {
            return new EncounterSpecificProviderBioDetails(source);
        }
        @Override
        public EncounterSpecificProviderBioDetails[] newArray(int size) {
            return new EncounterSpecificProviderBioDetails[size];
        }
    };
}
