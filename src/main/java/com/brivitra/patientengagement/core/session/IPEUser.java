package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * Holds the tokens for a session. ContextProvider finds a user by getIdentifier().
 */
public interface IPEUser extends IPEPerson {
    void storeToken(String token, TokenType tokenType);
    String getToken(TokenType tokenType);
    String getAccessToken();
    String getRefreshToken();
    String getSessionId();
    boolean isTokenExpired();
    String getUsername();
    /**
     * PatientContext.isPatientChanged compares this instance by reference with the patient the
     * context resolves to.
     */
    IPEPatient getPatient();

    /**
     * Check if the user has a security point
     *
     * @param securityPoint A security point code
     * @return {true} if the user has the security point, {false} otherwise
     */
    boolean hasSecurityPoint(String securityPoint);

    /**
     * @return the locale the user's requests are made in (X-Epic-Locale), e.g. "en-US".
     */
    default String getLocale() {
        return LocaleUtil.getMyChartLocale().toLanguageTag();
    }

    /**
     * @return the language the user's web sessions are shown in.
     */
    default String getLanguage() {
        return LocaleUtil.getMyChartLocaleOrDefault().toLanguageTag();
    }

    /**
     * @return the id by which the server knows this device for this user (X-Epic-DeviceID).
     */
    default String getDeviceId() {
        return DeviceUtil.getUserIdentifier(this);
    }

    /**
     * @return whether the web session keep-alive is turned off for this user.
     */
    default boolean isKeepAliveSuppressed() {
        return false;
    }
}
