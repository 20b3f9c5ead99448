/*
 * Holds one patient's access record, built in one of two ways: Gson fills the fields from JSON
 * keys named in the SerializedName annotations, or the AuthenticateResponse constructor copies
 * values from a login response. There are no setters, so these two paths are the only places
 * values are set. Every getter returns its field as stored, except getPhotoBase64, which encodes
 * the photo bytes on first call and keeps the text for later calls.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public class PatientAccess {
    @SerializedName("AccountID") private String _accountID;
    @SerializedName("NowContextID")private String _nowContextID;
    @SerializedName("FeatureInformation") private AccessInformation _featureInformation;
    @SerializedName("HomeURL")private String _homeURL;
    @SerializedName("IsAdmitted")private boolean _isAdmitted;
    @SerializedName("IsCareCompanionEnrolled")private boolean _isCareCompanionEnrolled;
    @SerializedName("IsInED")private boolean _isInED;
    @SerializedName("IsSelfProxy")private boolean _isSelfProxy;
    @SerializedName("InternalPatientID")private String _internalPatientID;
    @SerializedName("Name")private String _name;
    @SerializedName("LegalName")private String _legalName;
    @SerializedName("NeedsDataFromHomeDeployment")private boolean _needsDataFromHomeDeployment;
    @SerializedName("Status")private String _status;
    @SerializedName("TillDate")private String _tillDate;
    @SerializedName("TillDateISO")private String _tillDateISO;
    @SerializedName("Photo")private byte[] _photo;
    @SerializedName("DisplayName")private String _displayName;
    @SerializedName("AllowedServiceAreas")private String[] _allowedServiceAreas;
    /**
     * Defaults to 1 when the no-argument constructor is used and the JSON has no ColorIndex key;
     * the response constructor always overwrites it.
     */
    @SerializedName("ColorIndex") private int _colorIndex = 1;

    /**
     * Cache for getPhotoBase64: null means not yet computed, while an empty string means computed
     * with no photo present.
     */
    private String _base64Photo;

    public PatientAccess() {

    }

    public String getAccountID() {
        return _accountID;
    }

    public String[] getAllowedServiceAreas() {
        return _allowedServiceAreas;
    }

    public int getColorIndex() {
        return _colorIndex;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public AccessInformation getFeatureInformation() {
        return _featureInformation;
    }

    public String getHomeURL() {
        return _homeURL;
    }

    public String getInternalPatientID() {
        return _internalPatientID;
    }

    public String getLegalName() {
        return _legalName;
    }

    public String getName() {
        return _name;
    }

    public String getNowContextID() {
        return _nowContextID;
    }

    public byte[] getPhoto() {
        return _photo;
    }

    /**
     * With Base64.DEFAULT, Android's encoder breaks lines every 76 characters and ends the text
     * with a newline.
     */
    public String getPhotoBase64() {
        if (_base64Photo != null) {
            return _base64Photo;
        }

        if (getPhoto() != null) {
            _base64Photo = Base64.encodeToString(getPhoto(), Base64.DEFAULT);
        } else {
            // Caching an empty string for a missing photo lets later calls return at once instead
            // of checking the bytes again.
            _base64Photo = "";
        }

        return _base64Photo;
    }

    public String getStatus() {
        return _status;
    }

    public String getTillDate() {
        return _tillDate;
    }

    public String getTillDateISO() {
        return _tillDateISO;
    }

    public boolean isAdmitted() {
        return _isAdmitted;
    }

    public boolean isCareCompanionEnrolled() {
        return _isCareCompanionEnrolled;
    }

    public boolean isInED() {
        return _isInED;
    }

    public boolean isNeedsDataFromHomeDeployment() {
        return _needsDataFromHomeDeployment;
    }

    public boolean isSelfProxy() {
        return _isSelfProxy;
    }

    /**
     * Copies identity, feature and photo fields from the response, then sets the rest to fixed
     * values: status "active", no till dates and no home-deployment data needed.
     * _internalPatientID and _isSelfProxy are not set, so they stay null and false.
     */
    public PatientAccess(AuthenticateResponse response) {
        _accountID = response.getAccountID();
        _featureInformation = response.getFeatureInformation();
        _homeURL = response.getHomeUrl();
        _isAdmitted = response.isAdmitted();
        _isInED = response.isInED();
        _name = response.getName();
        _legalName = response.getLegalName();

        _needsDataFromHomeDeployment = false;
        _status = "active";

        _tillDate = null;
        _tillDateISO = null;

        _photo = response.getPhoto();
        _displayName = response.getDisplayName();
        _allowedServiceAreas = response.getAllowedServiceAreas();
        _nowContextID = response.getNowContextID();

        _isCareCompanionEnrolled = response.isCareCompanionEnrolled();

        _colorIndex = response.getColorIndex();
    }
}
