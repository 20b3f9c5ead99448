package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Restricted access token holding the tokens received at restricted access login.
 */
public class RestrictedAccessTokenImpl implements IAuthenticationComponentAPI.IRestrictedAccessToken {
    private String accountId;
    private String refreshToken;
    private String token;

    /**
     * tokenType is not stored.
     */
    public RestrictedAccessTokenImpl(IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType, String token, String tokenId, String refreshToken) {
        this.token = token;
        this.accountId = tokenId;
        this.refreshToken = refreshToken;
    }

    /**
     * Returns the refresh token; the primary token is available through getPrimaryToken.
     */
    @Override
    public String getToken() {
        return refreshToken;
    }

    @Override
    public String getTokenId() {
        return accountId;
    }

    /**
     * Valid only when the token, account id and refresh token are all non-blank.
     */
    @Override
    public boolean isValid() {
        boolean valid = false;
        if (!StringUtils.isBlank(token) && !StringUtils.isBlank(accountId) && !StringUtils.isBlank(refreshToken)) {
            valid = true;
        }
        return valid;
    }

    public String getPrimaryToken() {
        return token;
    }

    /**
     * The token sent as the credential of a restricted access (device token) login.
     */
    public String getLoginToken() {
        return getPrimaryToken();
    }

    /**
     * The username the tokens were saved with (kept as the token id).
     */
    public String getLoginUsername() {
        return getTokenId();
    }

    /**
     * The server (organization) the tokens belong to (kept in the refresh token slot).
     */
    public String getServerId() {
        return refreshToken;
    }

    /**
     * createRestrictedAccessToken stores the organization's identifier in the refresh token slot.
     */
    @Override
    public String getOrganizationIdentifier() {
        return refreshToken;
    }

    /**
     * The user the token was created for: the username kept as the account (token) id.
     */
    @Override
    public String getUserIdentifier() {
        return accountId;
    }
}
