/*
 * Holds the top-level response of the test results list, which Gson fills: the result array,
 * paging trackers and a next-page link, plus a visibility string kept only for parceling. The
 * refreshing and organizations fields carry no SerializedName key and are not written to the
 * parcel. A copy rebuilt from a parcel therefore starts with refreshing false and organizations
 * null. Parceling writes the two typed arrays and then the two strings, and the constructor reads
 * them back in that order using each element type's CREATOR.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.IH2GEnabledWebResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
@Keep
public class TestResultListResponse implements IH2GEnabledWebResponse<PEOrganizationInfo>, Parcelable{

    @SerializedName("TestList")
    private final TestResult[] testList;
    public TestResult[] getTestResults() {
        return testList;
    }

    @SerializedName("nextLabMap")
    private final IncrementalLoadingTracker[] incrementalTrackers;
    /**
     * This array is filled from the JSON key nextLabMap. Each element carries its own
     * organization, next item id and done flag.
     */
    public IncrementalLoadingTracker[] getTrackers() {
        return incrementalTrackers;
    }

    @SerializedName("NextLabLink")
    private final String nextLabLink;
    public String getNextLabLink() {
        return nextLabLink;
    }

    @SerializedName("ResultVisibility")
    private final String resultVisibility;

    /**
     * This is state held in memory only. The caller toggles it through the setter, and the flag is
     * lost across parceling.
     */
    private boolean refreshing = false;
    public boolean isRefreshing() {
        return refreshing;
    }
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * The setter fills this list. The class only stores it and returns it through
     * getOrganizations.
     */
    private List<PEOrganizationInfo> organizations;
    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<PEOrganizationInfo> organizations) {
        this.organizations = organizations;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeTypedArray records a null array as a marker, and createTypedArray turns that marker
        // back into null, so a missing array stays null after a round trip.
        parcel.writeTypedArray(this.testList, i);
        parcel.writeTypedArray(this.incrementalTrackers, i);
        parcel.writeString(this.nextLabLink);
        parcel.writeString(this.resultVisibility);
    }

    @SuppressWarnings("unused")
    public static final Creator<TestResultListResponse> CREATOR = new Creator<TestResultListResponse>() {
        @Override
        public TestResultListResponse createFromParcel(Parcel parcel) {
            return new TestResultListResponse(parcel);
        }

        @Override
        public TestResultListResponse[] newArray(int i) {
            return new TestResultListResponse[i];
        }
    };

    private TestResultListResponse(Parcel parcel) {
        this.testList = parcel.createTypedArray(TestResult.CREATOR);
        this.incrementalTrackers = parcel.createTypedArray(IncrementalLoadingTracker.CREATOR);
        this.nextLabLink = parcel.readString();
        this.resultVisibility = parcel.readString();
    }
}
