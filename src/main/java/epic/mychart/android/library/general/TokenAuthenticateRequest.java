/*
 * Fills the base request with AuthenticateTokenRequest as the root tag and Token as the credential
 * element; unlike the password request, the caller sets the UsernameEncrypted flag.
 */
package epic.mychart.android.library.general;

/**
 * Authentication request that uses a token as the credential.
 */
public class TokenAuthenticateRequest extends AuthenticationRequest {

    public TokenAuthenticateRequest(String username, String token, String webSiteName, boolean isUsernameEncrypted) {
        super(username, token, webSiteName, isUsernameEncrypted);
    }

    @Override
    String getRequestName() {
        return "AuthenticateTokenRequest";
    }

    @Override
    String getCredentialElementName() {
        return "Token";
    }

}
