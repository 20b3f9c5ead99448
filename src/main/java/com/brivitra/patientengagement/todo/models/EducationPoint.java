package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

public class EducationPoint implements Parcelable {

    @SerializedName("EducationPointID")
    private String educationPointId;

    @SerializedName("EducationPointStatus")
    private Category educationPointStatus;

    @SerializedName("EducationPointInstant")
    private String educationPointInstant;

    /**
     * @return The ID of the education point
     */
    public String getEducationPointId() {
        return educationPointId;
    }

    /**
     * @return The instant of the education point, the key of this assignment of the education
     */
    public String getEducationPointInstant() {
        return educationPointInstant;
    }

    /**
     * @return The status of the education point
     */
    public EducationPointStatus getStatus() {
        // Throws if the status category was missing from the data; an unmatched value becomes
        // GENERIC.
        return EducationPointStatus.fromCategoryValue(educationPointStatus.getValueInt());
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ID comes before the status category, matching the order read in the Parcel
        // constructor.
        out.writeString(educationPointId);
        out.writeParcelable(educationPointStatus, flags);
        out.writeString(educationPointInstant);
    }

    public static final Creator<EducationPoint> CREATOR = new Creator<EducationPoint>() {
        public EducationPoint createFromParcel(Parcel in) {
            return new EducationPoint(in);
        }

        public EducationPoint[] newArray(int size) {
            return new EducationPoint[size];
        }
    };

    public EducationPoint(Parcel in) {
        educationPointId = in.readString();
        educationPointStatus = in.readParcelable(Category.class.getClassLoader());
        educationPointInstant = in.readString();
    }

    /**
     * Enum representing the different possible status states on an education point
     */
    public enum EducationPointStatus {
        /**
         * Values are the category numbers received for each status; other numbers fall back to
         * GENERIC in fromCategoryValue.
         */
        GENERIC(0),
        UNDERSTAND(2),
        QUESTIONS(4);


        private final long _val;

        private EducationPointStatus(long val) {
            _val = val;
        }

        public long getLongValue() {
            return _val;
        }

        /**
         * Returns the status matching the given category value, or GENERIC if none matches
         */
        public static EducationPointStatus fromCategoryValue(long catVal){
            EducationPointStatus retVal = EducationPointStatus.GENERIC;

            for (EducationPointStatus ep: EducationPointStatus.values())
            {
                if (ep.getLongValue() == catVal)
                {
                    retVal = ep;
                    break;
                }
            }

            return retVal;
        }
    }
}
