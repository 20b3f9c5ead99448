/*
 * Holds an e-visit's reason for visit and response flags, and reduces the flags to a single
 * EVisitStatus for display. Gson fills the fields from JSON names, and the fields travel across a
 * Parcel as two strings followed by a five-element boolean array.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class EVisit implements Parcelable {

    @SerializedName("ReasonForVisit")
    private String _reasonForVisit;

    @SerializedName("ReasonForVisitId")
    private String _reasonForVisitId;

    @SerializedName("HasUnreadResponse")
    private boolean _hasUnreadResponse;

    @SerializedName("HasResponsibleProvider")
    private boolean _hasResponsibleProvider;

    @SerializedName("HasAnyResponse")
    private boolean _hasAnyResponse;

    @SerializedName("HasDeletedResponse")
    private boolean _hasDeletedResponse;

    @SerializedName("IsProviderInitiated")
    private boolean _isProviderInitiated;

    public EVisit()
    {
    }

    /**
     * Checks flags in a fixed priority, and hasDocument is only used when all four flags are
     * false. For example, unread and any-response both true gives NEW_MESSAGE, while all flags
     * false with hasDocument true gives SUBMITTED. isProviderInitiated never affects the result.
     */
    public EVisitStatus getEVisitStatus(boolean hasDocument){
        if (this._hasUnreadResponse){
            return EVisitStatus.NEW_MESSAGE;
        }
        else if (this._hasAnyResponse){
            return EVisitStatus.READ_MESSAGE;
        }
        else if (this._hasDeletedResponse){
            return EVisitStatus.DELETED_RESPONSE;
        }
        else if (this._hasResponsibleProvider){
           return EVisitStatus.UNDER_REVIEW;
        }
        else if (hasDocument){
            return EVisitStatus.SUBMITTED;
        }
        else{
            return EVisitStatus.NOT_YET_SUBMITTED;
        }
    }

    public String getReasonForVisit(){
        return this._reasonForVisit;
    }

    public String getReasonForVisitId(){
        return this._reasonForVisitId;
    }

    /**
     * The getters box primitive fields, so they never return null; the setters unbox their
     * argument, so passing null throws NullPointerException.
     */
    public Boolean hasAnyResponse(){
        return this._hasAnyResponse;
    }

    public Boolean hasDeletedResponse(){
        return this._hasDeletedResponse;
    }

    public Boolean hasResponsibleProvider(){
        return this._hasResponsibleProvider;
    }

    public Boolean hasUnreadResponse(){
        return this._hasUnreadResponse;
    }

    public Boolean isProviderInitiated(){
        return this._isProviderInitiated;
    }

    public void setHasAnyResponse(Boolean hasAnyResponse){
        this._hasAnyResponse = hasAnyResponse;
    }

    public void setHasDeletedResponse(Boolean hasDeletedResponse){
        this._hasDeletedResponse = hasDeletedResponse;
    }

    public void setHasResponsibleProvider(Boolean hasResponsibleProvider){
        this._hasResponsibleProvider = hasResponsibleProvider;
    }

    public void setHasUnreadResponse(Boolean hasUnreadResponse){
        this._hasUnreadResponse = hasUnreadResponse;
    }

    public void setIsProviderInitiated(Boolean isProviderInitiated){
        this._isProviderInitiated = isProviderInitiated;
    }

    public void setReasonForVisit(String reasonForVisit){
        this._reasonForVisit = reasonForVisit;
    }

    public void setReasonForVisitId(String reasonForVisitId){
        this._reasonForVisitId = reasonForVisitId;
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ID is written before the reason text, and the constructor reads them in that same
        // order.
        out.writeString(_reasonForVisitId);
        out.writeString(_reasonForVisit);
        // The flag order here (unread, responsible provider, any response, deleted,
        // provider-initiated) fixes the array indexes read back in the constructor.
        out.writeBooleanArray(new boolean[]{
                _hasUnreadResponse,
                _hasResponsibleProvider,
                _hasAnyResponse,
                _hasDeletedResponse,
                _isProviderInitiated
        });
    }

    public static final Creator<EVisit> CREATOR = new Creator<EVisit>() {
        public EVisit createFromParcel(Parcel in) {
            return new EVisit(in);
        }

        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };

    public EVisit(Parcel in) {
        _reasonForVisitId = in.readString();
        _reasonForVisit = in.readString();

        // readBooleanArray needs an array of the written length, so this size must stay at five,
        // matching the written array.
        boolean[] bools = new boolean[5];
        in.readBooleanArray(bools);
        _hasUnreadResponse = bools[0];
        _hasResponsibleProvider = bools[1];
        _hasAnyResponse = bools[2];
        _hasDeletedResponse = bools[3];
        _isProviderInitiated = bools[4];
    }

    @Keep
    public enum EVisitStatus {
        NOT_YET_SUBMITTED,
        SUBMITTED,
        UNDER_REVIEW,
        NEW_MESSAGE,
        READ_MESSAGE,
        DELETED_RESPONSE
    }
}
