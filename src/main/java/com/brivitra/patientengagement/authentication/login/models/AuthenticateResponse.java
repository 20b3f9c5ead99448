/*
 * Gson fills the serialized fields by their JSON names. The getters then substitute defaults for
 * missing values: a server error status, no terms, no encryption and an Unknown two-factor status.
 * Gson skips the transient fields; the login workflow sets them through setters as each step
 * completes, including the patient accesses it loads. The nested enums map JSON text or numbers to
 * constants, and their getEnum methods map numbers back by the same values.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON answer of the authenticate web services (password, token and device login). Besides
 * what the server sends, it records which steps of the login workflow (two-factor, expired
 * password, patient accesses, terms, MyChartRef tasks) have already been passed, so the
 * workflow can be re-entered after each asynchronous step.
 */
public class AuthenticateResponse {

    /**
     * A status text Gson does not recognize also parses as null, so getStatus turns it into
     * LoginServerError as well.
     */
    @SerializedName("Status") private LoginStatus _status;
    @SerializedName("AccountID") private String _accountID;
    @SerializedName("HomeURL") private String _homeUrl;
    @SerializedName("Name") private String _name;
    @SerializedName("LegalName") private String _legalName;
    @SerializedName("DisplayName") private String _displayName;
    @SerializedName("ShowTerms") private TermsStatus _showTerms;
    @SerializedName("Ticket") private String _ticket;
    /**
     * Gson matches the JSON value against each constant's SerializedName, so a 1 gives
     * AES128_ENCRYPTION.
     */
    @SerializedName("Method") private TicketEncryptionMethod _method;
    @SerializedName("TicketTimeout") private long _ticketTimeout;
    @SerializedName("DeviceTimeout") private long _deviceTimeout;
    /**
     * A response counts as a patient unless the server sends IsPatient false.
     */
    @SerializedName("IsPatient") private boolean _isPatient = true;
    @SerializedName("ReadOnlyServer") private boolean _readOnlyServer;
    @SerializedName("IsAdmitted") private boolean _isAdmitted;
    @SerializedName("IsInED") private boolean _isInED;
    @SerializedName("ShowNonProductionWarning") private boolean _showNonProductionWarning;
    /**
     * May be null after parsing; getFeatureInformation creates an empty one on first use.
     */
    @SerializedName("FeatureInformation") private AccessInformation _featureInformation;
    /**
     * Each AvailableNNNNFeatures value is checked bit by bit with hasAvailableFeaturesHelper.
     */
    @SerializedName("Available2011Features") private long _available2011Features;
    @SerializedName("Available2012Features") private long _available2012Features;
    @SerializedName("Available2013Features") private long _available2013Features;
    @SerializedName("Available2014Features") private long _available2014Features;
    @SerializedName("Available2015Features") private long _available2015Features;
    @SerializedName("Available2016Features") private long _available2016Features;
    @SerializedName("Available2017Features") private long _available2017Features;
    @SerializedName("Available2018Features") private long _available2018Features;
    @SerializedName("Available2019Features") private long _available2019Features;
    @SerializedName("Available2020Features") private long _available2020Features;
    @SerializedName("Available2021Features") private long _available2021Features;
    /**
     * A missing or unrecognized number parses as null, which getTwoFactorStatus reads as Unknown.
     */
    @SerializedName("TwoFactorStatus") private TwoFactorAuthenticationStatus _twoFactorStatus;
    @SerializedName("TwoFactorAllowedDestinations") private String _twoFactorAllowedDestinations;
    @SerializedName("AllowTrustedDevices") private boolean _allowTrustedDevices;
    @SerializedName("MaskedEmail") private String _maskedEmail;
    @SerializedName("MaskedPhone") private String _maskedPhone;
    @SerializedName("CommunityConsentStatus") private int _communityConsentStatus;
    @SerializedName("IsFinlandEnv") private boolean _isFinlandEnv;
    /**
     * Returned without copying, and null when the JSON has no such array; the same holds for the
     * other array fields.
     */
    @SerializedName("AllowedServiceAreas") private String[] _allowedServiceAreas;
    @SerializedName("NowContextID") private String _nowContextID;
    @SerializedName("AllowedHosts") private String[] _allowedHosts;
    @SerializedName("SsoUsernameForCache") private String _ssoUsernameForCache;
    @SerializedName("IsCareCompanionEnrolled") private boolean _isCareCompanionEnrolled;
    @SerializedName("MyChartBrandingConfigurationUrl") private String _myChartBrandingConfigurationUrl;
    @SerializedName("BannerLogoFileName") private String _bannerLogoFileName;
    /**
     * Its base64 text is built lazily by getPhotoBase64.
     */
    @SerializedName("Photo") private byte[] _photo;
    /**
     * Defaults to 1 when the JSON has no ColorIndex, as for a patient access.
     */
    @SerializedName("ColorIndex") private int _colorIndex = 1;
    @SerializedName("CanRedirectToPasswordReset") private boolean _canRedirectToPasswordReset;
    @SerializedName("MaxPasswordResetTriesReached") private boolean _maxPasswordResetTriesReached;
    @SerializedName("IsUsingBluetoothBeacons") private boolean _isUsingBluetoothBeacons;
    @SerializedName("AuthUsername") private String _authUsername;
    @SerializedName("EducationContentSourceFlags") private String[] _educationContentSourceFlags;

    // Progress of the login workflow on this device; never sent by the server.
    private transient List<PatientAccess> _patientAccesses;
    private transient boolean _twoFactorSuccessful;
    private transient boolean _passwordExpiredSuccessful;
    private transient boolean _termsAndConditionsSuccessful;
    private transient boolean _myChartRefAsyncLoginDone;
    /**
     * Cache for getPhotoBase64; because it is transient, it is never read from or written to JSON.
     */
    private transient String _base64Photo;

    /**
     * Gson calls this no-argument constructor, so the field initializers for _isPatient and
     * _colorIndex apply to parsed responses.
     */
    public AuthenticateResponse() {

    }

    /**
     * A missing status is read as a server error.
     */
    public LoginStatus getStatus() {
        return _status == null ? LoginStatus.LoginServerError : _status;
    }

    public String getAccountID() {
        return _accountID;
    }

    public String getHomeUrl() {
        return _homeUrl;
    }

    public String getName() {
        return _name;
    }

    public String getLegalName() {
        return _legalName;
    }

    public String getDisplayName() {
        return _displayName;
    }

    /**
     * A missing value means the terms need not be shown.
     */
    public TermsStatus getShowTerms() {
        return _showTerms == null ? TermsStatus.DoNotShow : _showTerms;
    }

    public String getTicket() {
        return _ticket;
    }

    /**
     * A missing method means the ticket is not encrypted.
     */
    public TicketEncryptionMethod getMethod() {
        return _method == null ? TicketEncryptionMethod.NO_ENCRYPTION : _method;
    }

    public long getTicketTimeout() {
        return _ticketTimeout;
    }

    public long getDeviceTimeout() {
        return _deviceTimeout;
    }

    public boolean isPatient() {
        return _isPatient;
    }

    public boolean isReadOnlyServer() {
        return _readOnlyServer;
    }

    public boolean isAdmitted() {
        return _isAdmitted;
    }

    public boolean isInED() {
        return _isInED;
    }

    public boolean isShowNonProductionWarning() {
        return _showNonProductionWarning;
    }

    /**
     * Never null: a response without feature information has empty feature lists.
     */
    public AccessInformation getFeatureInformation() {
        // Created on first use and kept, so later calls return the same object and changes to its
        // lists persist.
        if (_featureInformation == null) {
            _featureInformation = new AccessInformation();
        }
        return _featureInformation;
    }

    public long getAvailable2011Features() {
        return _available2011Features;
    }

    public long getAvailable2012Features() {
        return _available2012Features;
    }

    public long getAvailable2013Features() {
        return _available2013Features;
    }

    public long getAvailable2014Features() {
        return _available2014Features;
    }

    public long getAvailable2015Features() {
        return _available2015Features;
    }

    public long getAvailable2016Features() {
        return _available2016Features;
    }

    public long getAvailable2017Features() {
        return _available2017Features;
    }

    public long getAvailable2018Features() {
        return _available2018Features;
    }

    public long getAvailable2019Features() {
        return _available2019Features;
    }

    public long getAvailable2020Features() {
        return _available2020Features;
    }

    public long getAvailable2021Features() {
        return _available2021Features;
    }

    /**
     * True when every bit of the feature value is set in the given available-features flags.
     */
    public boolean hasAvailableFeaturesHelper(long availableFeatures, long feature) {
        // Example: flags 0b1011 with feature 0b0011 give 0b0011, so true; feature 0b0100 gives 0,
        // so false. A feature of 0 always gives true. The method reads no fields.
        return (availableFeatures & feature) == feature;
    }

    /**
     * A missing status is read as Unknown.
     */
    public TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return _twoFactorStatus == null ? TwoFactorAuthenticationStatus.Unknown : _twoFactorStatus;
    }

    public String getTwoFactorAllowedDestinations() {
        return _twoFactorAllowedDestinations;
    }

    public boolean isAllowTrustedDevices() {
        return _allowTrustedDevices;
    }

    public String getMaskedEmail() {
        return _maskedEmail;
    }

    public String getMaskedPhone() {
        return _maskedPhone;
    }

    public int getCommunityConsentStatus() {
        return _communityConsentStatus;
    }

    public boolean isFinlandEnv() {
        return _isFinlandEnv;
    }

    public String[] getAllowedServiceAreas() {
        return _allowedServiceAreas;
    }

    public String getNowContextID() {
        return _nowContextID;
    }

    public String[] getAllowedHosts() {
        return _allowedHosts;
    }

    public String getSsoUsernameForCache() {
        return _ssoUsernameForCache;
    }

    public boolean isCareCompanionEnrolled() {
        return _isCareCompanionEnrolled;
    }

    public String getMyChartBrandingConfigurationUrl() {
        return _myChartBrandingConfigurationUrl;
    }

    public String getBannerLogoFileName() {
        return _bannerLogoFileName;
    }

    public byte[] getPhoto() {
        return _photo;
    }

    /**
     * The photo as base64 text; an empty string when there is no photo.
     */
    public String getPhotoBase64() {
        // Encoded on the first call and cached. A null photo is cached as an empty string, so it
        // is not re-checked. Base64.DEFAULT wraps lines at 76 characters and ends with a newline.
        if (_base64Photo == null) {
            _base64Photo = _photo != null ? Base64.encodeToString(_photo, Base64.DEFAULT) : "";
        }
        return _base64Photo;
    }

    public int getColorIndex() {
        return _colorIndex;
    }

    public boolean canRedirectToPasswordReset() {
        return _canRedirectToPasswordReset;
    }

    public boolean isMaxPasswordResetTriesReached() {
        return _maxPasswordResetTriesReached;
    }

    public boolean isUsingBluetoothBeacons() {
        return _isUsingBluetoothBeacons;
    }

    public String getAuthUsername() {
        return _authUsername;
    }

    public void setAuthUsername(String authUsername) {
        // The only serialized field that has a setter.
        _authUsername = authUsername;
    }

    public String[] getEducationContentSourceFlags() {
        return _educationContentSourceFlags;
    }

    /**
     * Null until the patient access step of the login has run.
     */
    public List<PatientAccess> getPatientAccesses() {
        return _patientAccesses;
    }

    /**
     * Stored as given, including null, which makes getPatientAccesses report the step as not yet
     * run.
     */
    public void setPatientAccesses(List<PatientAccess> patientAccesses) {
        _patientAccesses = patientAccesses;
    }

    public boolean isTwoFactorSuccessful() {
        return _twoFactorSuccessful;
    }

    public void setTwoFactorSuccessful(boolean twoFactorSuccessful) {
        _twoFactorSuccessful = twoFactorSuccessful;
    }

    public boolean isPasswordExpiredSuccessful() {
        return _passwordExpiredSuccessful;
    }

    public void setPasswordExpiredSuccessful(boolean passwordExpiredSuccessful) {
        _passwordExpiredSuccessful = passwordExpiredSuccessful;
    }

    public boolean isTermsAndConditionsSuccessful() {
        return _termsAndConditionsSuccessful;
    }

    public void setTermsAndConditionsSuccessful(boolean termsAndConditionsSuccessful) {
        _termsAndConditionsSuccessful = termsAndConditionsSuccessful;
    }

    public boolean isMyChartRefAsyncLoginDone() {
        return _myChartRefAsyncLoginDone;
    }

    public void setMyChartRefAsyncLoginDone(boolean myChartRefAsyncLoginDone) {
        _myChartRefAsyncLoginDone = myChartRefAsyncLoginDone;
    }

    /**
     * The result of a login attempt, sent by name.
     */
    public enum LoginStatus {
        /**
         * The text must equal a constant's name exactly, case included. Unknown text parses as
         * null, and getStatus turns that into LoginServerError.
         */
        Success,
        Failed,
        PasswordExpired,
        LoginInactive,
        LoginDeleted,
        LoginExpired,
        UnauthorizedWebsite,
        NonHomeAccess,
        ReHomeOrMergeInProgress,
        RemotelyAuthorized,
        RemoteAuthorizationFailed,
        RemoteProxyLogin,
        RemoteProxySelfLogin,
        PointerMisMatch,
        ProxyOnly,
        MaxAttemptsExceeded,
        RedirectToHome,
        LoginServerError,
        AppVersionTooLow,
        SecondaryLoginUnknownError,
        SecondaryLoginInvalidAuthToken,
        SecondaryLoginPasswordChanged,
        SecondaryLoginDeviceInActive,
        SecondaryLoginDeviceNotFound
    }

    /**
     * Whether the terms and conditions have to be shown before the login completes.
     */
    public enum TermsStatus {
        /**
         * Parsed by name like LoginStatus; unknown text becomes null, which getShowTerms turns
         * into DoNotShow.
         */
        DoNotShow,
        ShowNew,
        ShowUpdated
    }

    /**
     * How the ticket is encrypted; sent as its number.
     */
    public enum TicketEncryptionMethod {
        /**
         * Gson matches the SerializedName text, so both a JSON 0 and "0" map here. The number
         * passed to the constructor must equal that text for getEnum to agree with parsing.
         */
        @SerializedName("0") NO_ENCRYPTION(0),
        @SerializedName("1") AES128_ENCRYPTION(1);

        private final int _value;

        TicketEncryptionMethod(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * A number with no matching method is read as no encryption.
         */
        public static TicketEncryptionMethod getEnum(int value) {
            // A linear scan over values(). For example, getEnum(1) returns AES128_ENCRYPTION,
            // while getEnum(7) finds no match and returns NO_ENCRYPTION.
            for (TicketEncryptionMethod method : values()) {
                if (method.getValue() == value) {
                    return method;
                }
            }
            return NO_ENCRYPTION;
        }
    }

    /**
     * The two-factor state of the login; sent as its number.
     */
    public enum TwoFactorAuthenticationStatus {
        /**
         * Parsing goes by these SerializedName strings and getEnum goes by _value; both must agree
         * for a constant to round-trip.
         */
        @SerializedName("0") Unknown(0),
        @SerializedName("1") CodeSent(1),
        @SerializedName("2") NotRequired(2),
        @SerializedName("3") NoDestinations(3),
        @SerializedName("4") InvalidDestination(4),
        @SerializedName("5") Disabled(5),
        @SerializedName("6") MustChooseDestination(6),
        @SerializedName("7") CouldNotObtainLock(7),
        @SerializedName("8") EnrollmentRequired(8);

        private final int _value;

        TwoFactorAuthenticationStatus(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any number without a matching constant is read as Unknown.
         */
        public static TwoFactorAuthenticationStatus getEnum(int value) {
            // For example, getEnum(6) returns MustChooseDestination, while getEnum(-1) or
            // getEnum(9) reach the fallback.
            for (TwoFactorAuthenticationStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return Unknown;
        }
    }
}
