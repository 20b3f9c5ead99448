/*
 * Authentication request that sends a password, with Authenticate as the root tag, Password as the
 * credential element and username encryption off.
 */
package epic.mychart.android.library.general;

public class PasswordAuthenticateRequest extends AuthenticationRequest {

    public PasswordAuthenticateRequest(String username, String password, String webSiteName) {
        super(username, password, webSiteName, false);
    }

    @Override
    String getRequestName() {
        return "Authenticate";
    }

    @Override
    String getCredentialElementName() {
        return "Password";
    }

}
