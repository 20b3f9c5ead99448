package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The response of Now/GetCurrentContext: the patient's current "Now" encounter with its features,
 * the kind of context it is, and the onboarding text shown in the welcome popup.
 */
public class NowInfo implements Parcelable {
    @SerializedName("ContextID")
    private String contextId;
    @SerializedName("OnboardingText")
    private String onboardingText;
    @SerializedName("Encounter")
    private NowEncounter encounter;

    public NowEncounter getEncounter() {
        return encounter;
    }

    /**
     * The context of this info; falls back to the encounter's context when the response names
     * none. Null when neither is known.
     */
    public NowContextID getContextId() {
        // The response's own ContextID wins. The encounter's is used only when the response's
        // gives null.
        NowContextID id = NowContextID.getValueFromString(contextId);
        if (id == null && encounter != null) {
            id = encounter.getEncounterType();
        }
        return id;
    }

    public NowContextID getNowType() {
        return getContextId();
    }

    public String getOnboardingText() {
        return onboardingText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in NowInfo(Parcel).
        dest.writeString(contextId);
        dest.writeString(onboardingText);
        dest.writeParcelable(encounter, flags);
    }

    public static final Parcelable.Creator<NowInfo> CREATOR = new Parcelable.Creator<NowInfo>() {
        @Override
        public NowInfo createFromParcel(Parcel in) {
            return new NowInfo(in);
        }

        @Override
        public NowInfo[] newArray(int size) {
            return new NowInfo[size];
        }
    };

    NowInfo() {
    }

    private NowInfo(Parcel in) {
        contextId = in.readString();
        onboardingText = in.readString();
        // The class loader lets the parcel find NowEncounter by the class name writeParcelable
        // stored. A null encounter comes back as null.
        encounter = in.readParcelable(NowEncounter.class.getClassLoader());
    }
}
