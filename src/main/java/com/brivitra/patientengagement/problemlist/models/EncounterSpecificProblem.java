/*
 * Models one diagnosis tied to an encounter. Gson fills it from JSON keys such as ID, Name and
 * IsPrincipal, and it moves between Android components as a Parcelable. It also acts as an inline
 * education source of type DIAGNOSES and offers its id as the source name. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.brivitra.patientengagement.problemlist.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.google.gson.annotations.SerializedName;

public class EncounterSpecificProblem implements Parcelable, IInlineEducationSource {

    @SerializedName("ID")
    private final String id;
    @SerializedName("Name")
    private final String name;
    @SerializedName("IsPrincipal")
    private final boolean principal;
    @SerializedName("IsResolved")
    private final boolean resolved;
    @SerializedName("HasEducationSource")
    private final boolean hasEducationSource;

    @Override
    public String getSourceName() {
        return id;
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
        return InlineEducationContextProvider.InlineEducationType.DIAGNOSES;
    }

    public boolean isPrincipal() {
        return principal;
    }

    @Override
    public boolean isAvailable() {
        // Available when the shared provider has the DIAGNOSES type enabled, or else when the
        // record itself says it has an education source.
        return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType()) || hasEducationSource;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSourceKey() {
        return "";
    }

    /**
     * Reads two strings, then three bytes, matching writeToParcel; any byte other than 0 counts as
     * true.
     */
    private EncounterSpecificProblem(Parcel in) {
        id = in.readString();
        name = in.readString();
        principal = in.readByte() != 0;
        resolved = in.readByte() != 0;
        hasEducationSource = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (principal ? 1 : 0));
        dest.writeByte((byte) (resolved ? 1 : 0));
        dest.writeByte((byte) (hasEducationSource ? 1 : 0));
    }

    /**
     * Parcel uses this to rebuild instances, including the elements of
     * EncounterSpecificProblemArray.
     */
    public static final Creator<EncounterSpecificProblem> CREATOR = new Creator<EncounterSpecificProblem>() {
        @Override
        public EncounterSpecificProblem createFromParcel(Parcel in) {
            return new EncounterSpecificProblem(in);
        }

        @Override
        public EncounterSpecificProblem[] newArray(int size) {
            return new EncounterSpecificProblem[size];
        }
    };
}
