/*
 * Holds one test result record, which Gson fills from server JSON. It exposes the values to list
 * UI and, through IProviderImageDataSource, supplies the provider photo URL, blob flag and
 * provider id. As a Parcelable, writeToParcel and the private Parcel constructor must move sixteen
 * values in the same order, ending with the nested OrganizationInfo. Booleans go as "TRUE"/"FALSE"
 * strings, the result date as its millisecond count in a string (empty when absent) and the result
 * type as a Serializable enum. The nested ResultType enum maps the numeric JSON codes and chooses
 * the unread indicator style.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Keep
public class TestResult implements IProviderImageDataSource, Parcelable{

    @SerializedName("ObjectID")
    private final String objectId;
    public String getObjectId() {
        return objectId;
    }

    @SerializedName("Name")
    private final String name;
    public String getName() {
        return name;
    }

    /**
     * No getter in this class exposes this value. It is only kept and carried through the parcel,
     * as are status and resultTimeNull.
     */
    @SerializedName("DAT")
    private final String dateText;

    @SerializedName("OrderedBy")
    private final String orderedBy;
    public String getOrderedBy() {
        return orderedBy;
    }

    @SerializedName("Status")
    private final String status;

    @SerializedName("IsAbnormal")
    private final boolean abnormal;
    /**
     * The primitive field is boxed on return, so callers never get null.
     */
    public Boolean getAbnormal() {
        return abnormal;
    }

    /**
     * Gson maps the numeric codes in ResultType; the getter returns UNKNOWN if the field is absent or unmapped.
     */
    @SerializedName("ResultType")
    private ResultType resultType = ResultType.UNKNOWN;
    public ResultType getResultType() {
        return resultType != null ? resultType : ResultType.UNKNOWN;
    }

    @SerializedName("IsResultTimeNull")
    private final boolean resultTimeNull;

    /**
     * This field is not final so setRead can change it in place, and writeToParcel carries the
     * current value.
     */
    @SerializedName("Read")
    private boolean read;
    public Boolean getRead() {
        return read;
    }
    public void setRead(boolean read) {
        this.read = read;
    }

    @SerializedName("Organization")
    private final OrganizationInfo organization;
    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @SerializedName("PreviewBody")
    private final String previewBody;
    public String getPreviewBody() {
        return previewBody;
    }

    @SerializedName("PreviewName")
    private final String previewName;
    public String getPreviewName() {
        return previewName;
    }

    @SerializedName("PreviewProviderPhotoURL")
    private final String previewProviderPhotoUrl;
    @Override
    public String getImageURL() {
        return previewProviderPhotoUrl;
    }

    @SerializedName("HasPreviewProviderPhotoOnBlob")
    private final Boolean hasPreviewProviderPhotoOnBlob;
    /**
     * A payload without this field counts as no photo on the blob.
     */
    @Override
    public boolean hasImageOnBlob() {
        return Boolean.TRUE.equals(hasPreviewProviderPhotoOnBlob);
    }

    @SerializedName("PreviewProviderID")
    private final String previewProviderId;
    @Override
    public String getProviderID() {
        return previewProviderId;
    }

    @SerializedName("HideDetails")
    private final boolean hideDetails;
    public boolean isHideDetails() {
        return hideDetails;
    }

    /**
     * Because getResultDate returns this as a java.util.Date, AdjustedLocalDate is a Date subtype.
     * The field stays null when neither the payload nor the parcel had a date.
     */
    @SerializedName("ResultDate")
    private AdjustedLocalDate resultDate;
    public Date getResultDate() {
        // The stored object itself is returned, so callers share it with this instance.
        return resultDate;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.objectId);
        parcel.writeString(this.name);
        parcel.writeString(this.dateText);
        parcel.writeString(this.orderedBy);
        parcel.writeString(this.status);
        parcel.writeString(this.abnormal ? "TRUE" : "FALSE");
        // The enum goes through Java serialization. A null resultType is written as null and read
        // back as null, and getResultType then falls back to UNKNOWN.
        parcel.writeSerializable(this.resultType);
        parcel.writeString(this.resultTimeNull ? "TRUE" : "FALSE");
        parcel.writeString(this.read ? "TRUE" : "FALSE");
        // A null Boolean field is written as FALSE.
        parcel.writeString(Boolean.TRUE.equals(this.hasPreviewProviderPhotoOnBlob) ? "TRUE" : "FALSE");
        parcel.writeString(this.hideDetails ? "TRUE" : "FALSE");
        // For example, a date with getTime() 1000 is written as "1000", and a null date is written
        // as "". The constructor skips the empty string and leaves resultDate null.
        parcel.writeString(resultDate != null ? resultDate.getTime() + "" : "");
        parcel.writeString(this.previewBody);
        parcel.writeString(this.previewName);
        parcel.writeString(this.previewProviderPhotoUrl);
        parcel.writeString(this.previewProviderId);
        parcel.writeParcelable(this.organization, i);
    }

    @SuppressWarnings("unused")
    public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel parcel) {
            return new TestResult(parcel);
        }

        @Override
        public TestResult[] newArray(int i) {
            return new TestResult[i];
        }
    };

    /**
     * Reads must follow writeToParcel exactly: the text fields, the five flags with the result
     * type after the first flag, the date string, the four preview strings and finally the
     * organization.
     */
    private TestResult(Parcel parcel) {
        this.objectId = parcel.readString();
        this.name = parcel.readString();
        this.dateText = parcel.readString();
        this.orderedBy = parcel.readString();
        this.status = parcel.readString();
        this.abnormal = "TRUE".equals(parcel.readString());
        this.resultType = (ResultType) parcel.readSerializable();
        this.resultTimeNull = "TRUE".equals(parcel.readString());
        this.read = "TRUE".equals(parcel.readString());
        // Here the nullable Boolean always becomes TRUE or FALSE, so a copy rebuilt from a parcel
        // never holds null in this field.
        this.hasPreviewProviderPhotoOnBlob = "TRUE".equals(parcel.readString());
        this.hideDetails = "TRUE".equals(parcel.readString());
        String resultDateText = parcel.readString();
        // Null or empty text leaves resultDate null. Any other text is parsed as milliseconds into
        // an AdjustedLocalDate.
        if(!StringUtils.isNullOrEmpty(resultDateText)) {
            resultDate = new AdjustedLocalDate(Long.parseLong(resultDateText));
        }
        this.previewBody = parcel.readString();
        this.previewName = parcel.readString();
        this.previewProviderPhotoUrl = parcel.readString();
        this.previewProviderId = parcel.readString();
        // OrganizationInfo's class loader lets the nested object's CREATOR be found.
        this.organization = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * Gson matches the code in the payload to a constant by its SerializedName. For example, 2
     * maps to IMAGING, and a code with no match leaves the field null.
     */
    public enum ResultType {
        @SerializedName("0")
        UNKNOWN,

        @SerializedName("1")
        LAB,

        @SerializedName("2")
        IMAGING,

        @SerializedName("3")
        PROCEDURE,

        @SerializedName("4")
        OTHER;

        /**
         * IMAGING, PROCEDURE and OTHER each get their own style. LAB, UNKNOWN and any other case
         * share the lab style.
         */
        public UnreadIndicatorView.UnreadIndicatorStyle getUnreadIndicatorStyle() {
            switch (this) {
                case IMAGING:
                    return UnreadIndicatorView.UnreadIndicatorStyle.IMAGING_RESULT;
                case PROCEDURE:
                    return UnreadIndicatorView.UnreadIndicatorStyle.PROCEDURE_RESULT;
                case OTHER:
                    return UnreadIndicatorView.UnreadIndicatorStyle.OTHER_RESULT;
                case LAB:
                case UNKNOWN:
                default:
                    return UnreadIndicatorView.UnreadIndicatorStyle.LAB_RESULT;
            }
        }
    }
}
