/*
 * Presents the authenticated account as the session user. It holds the ticket used in request
 * tokens and judges when that ticket expires. The constructor wraps the response's ticket in an
 * EncryptedTicket and stamps createdTime. storeToken replaces the ticket and restamps the time,
 * and isTokenExpired measures the response's timeout from that stamp. Patient, nickname and
 * security points are read through the user model in AuthSessionState. Several string getters come
 * from component APIs through ComponentAPIProvider and return null when that component is absent.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.authentication.utilities.AuthSessionState;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PersonColorHelper;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.Date;

/**
 * User model for an authenticated session. The ticket and the creation time are set when it is
 * constructed and again when a new ticket is stored.
 */
public class AuthenticatedUser implements IPEUser {
    /**
     * Supplies username, ticket timeout, home URL, account ID and display name.
     */
    AuthenticateResponse authenticateResponse;
    IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry;
    /**
     * Current ticket, held in encrypted form when the response's method calls for it. storeToken
     * replaces its value in place.
     */
    EncryptedTicket ticket;
    /**
     * Start of the expiry window; storeToken resets it.
     */
    Date createdTime;

    public AuthenticatedUser(AuthenticateResponse authenticateResponse, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        this.authenticateResponse = authenticateResponse;
        this.phonebookEntry = phonebookEntry;
        ticket = new EncryptedTicket(authenticateResponse.getTicket(), authenticateResponse.getMethod());
        // Stamped when the object is built, so the timeout counts from construction rather than
        // from when the server issued the ticket.
        createdTime = new Date();
    }

    @Override
    public String getAccessToken() {
        // Returns the response's auth username, the same value that opens the string built by
        // getToken.
        return authenticateResponse.getAuthUsername();
    }

    @Override
    public String getRefreshToken() {
        // Returns the application component's language string, or null when no application
        // component is registered.
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null) return api.getLanguage();
        return null;
    }

    @Override
    public String getSessionId() {
        // Returns the application component's app version, which DeviceInfo sends as its App
        // value. Null without that component.
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null) return api.getAppVersion();
        return null;
    }

    @Override
    public String getToken(TokenType type) {
        if (type == TokenType.MyChart) {
            // Joins username, stored ticket and method value with colons, as in user:ticket:value.
            // With AES128 the ticket part is the encrypted form.
            return String.format("%s:%s:%s", authenticateResponse.getAuthUsername(), ticket.getTicket(), ticket.getEncryptionMethod().getValue());
        }
        // Every other token type gets null.
        return null;
    }

    /**
     * The timeout is in milliseconds, less a minute of margin. For example, a 600000 ms timeout
     * expires 540000 ms after construction or the last stored ticket. Storing a new ticket resets createdTime.
     */
    @Override
    public boolean isTokenExpired() {

        // Treat the ticket as expired one minute before its timeout
        long ticketDuration = authenticateResponse.getTicketTimeout() - 60 * 1000L;
        // For example, a 30000 ms timeout gives a duration of -30000, so the expiry lies before
        // createdTime and the ticket reads as expired at once.
        long createdTimeInMilliseconds = createdTime.getTime();
        long expiryTime = createdTimeInMilliseconds + ticketDuration;
        Date expiryDate = new Date();
        expiryDate.setTime(expiryTime);
        Date currentTime = new Date();
        // The test is strictly after, so at the exact expiry millisecond the ticket still counts
        // as valid.
        return currentTime.after(expiryDate);
    }

    @Override
    public void storeToken(String newToken, TokenType type) {
        if (type == TokenType.MyChart) {
            // setTicket encrypts when the method is AES128, so the new token should be passed in
            // plain form.
            ticket.setTicket(newToken);
            // Restamping restarts the expiry window. Other token types leave both the ticket and
            // the time untouched.
            createdTime = new Date();
        }
    }

    @Override
    public String getUsername() {
        // Returns the ref component's session id, or null when that component is not registered.
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) return api.getMyChartRefSessionId();
        return null;
    }

    @Override
    public IPEPatient getPatient() {
        // Read from AuthSessionState on each call, so it reflects whatever user model the session
        // holds at that moment.
        return AuthSessionState.getInstance().getUserModel();
    }


    @Override
    public boolean hasSecurityPoint(String securityPointGuid) {
        // Calls getPatient twice; without a patient, no security point is granted.
        if (getPatient() != null) return getPatient().hasSecurityPoint(securityPointGuid);
        return false;
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {

        if (urlType == UrlType.Interconnect) {
            if (!StringUtils.isBlank(authenticateResponse.getHomeUrl())) {
                return authenticateResponse.getHomeUrl();
            }
            // Falls back to the phonebook entry's description when the home URL is blank. Types
            // other than Interconnect give null.
            return phonebookEntry.getDescription();
        }
        return null;
    }

    @Override
    public String getNickname(Context context, boolean prioritizeFullname) {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public String getIdentifier() {
        // Read from the response on each call, unlike AuthenticatedPatient, which copies the
        // account ID at construction.
        return authenticateResponse.getAccountID();
    }

    @Override
    public String getNickname() {
        IPEPerson patient = getPatient();
        if (patient != null) {
            // Delegates to the session patient; returns null when there is none.
            return patient.getNickname();
        }
        return null;
    }

    @Override
    public String getFullname() {
        // Returns the response's display name directly, without the patient's name fallbacks.
        return authenticateResponse.getDisplayName();
    }

    @Override
    public int getColor(Context context) {
        ErrorUtil.throwIfApplicationLocked();
        return 0;
    }

    @Override
    public int getTextColor(Context context) {
        // Delegates to PersonColorHelper, passing this user.
        return PersonColorHelper.getPersonColor(this, context);
    }

    @Override
    public Bitmap getPhoto(Context context) {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public void updatePhoto(Bitmap newPhoto) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public void updateNickname(String newNickname) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public void updateColorIndex(int newColorIndex) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public Bitmap getPhoto(Context context, boolean includeAvatar) {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }
}
