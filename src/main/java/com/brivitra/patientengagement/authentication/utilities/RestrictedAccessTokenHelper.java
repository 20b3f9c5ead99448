/*
 * Stores, reads and removes restricted-access credentials for each token type through the
 * reference component API from ComponentAPIProvider. Each type keeps three entries (token,
 * username and organization ID) under keys built from a fixed prefix, a field segment and the
 * type's value. saveTokens opens the store with a Context before writing. loadTokens returns an
 * object only when all three entries are non-blank, and isUsernameValid builds on it. Without the
 * API, each public method returns null or false or does nothing, except that clearTokens still
 * resets AuthSessionState first.
 */
package com.brivitra.patientengagement.authentication.utilities;

import android.content.Context;

import com.brivitra.patientengagement.authentication.models.RestrictedAccessTokenImpl;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class RestrictedAccessTokenHelper {

    public static RestrictedAccessTokenImpl loadTokens(IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType) {
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefAPI == null) return null;
        // The token is read with the flag set to true and the other two with false, matching the
        // flags saveTokens writes them with.
        String token = myChartRefAPI.buildMyChartRefUrl(getTokenKey(restrictedAccessTokenType), true);
        String username = myChartRefAPI.buildMyChartRefUrl(getUsernameKey(restrictedAccessTokenType), false);
        String orgId = myChartRefAPI.buildMyChartRefUrl(getOrgIdKey(restrictedAccessTokenType), false);
        // A partial set counts as no tokens at all; for example, a saved token with a blank
        // organization ID gives null.
        if (!StringUtils.isBlank(token) && !StringUtils.isBlank(username) && !StringUtils.isBlank(orgId)) {
            return new RestrictedAccessTokenImpl(restrictedAccessTokenType, token, username, orgId);
        } else {
            return null;
        }
    }

    private static String getTokenKey(IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType) {
        // For a type whose getValue() is X, the key ends in #restricted_access_tokens#X#. The
        // three field segments keep each type's entries apart.
        return "com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities.#restricted_access_tokens#" + restrictedAccessTokenType.getValue() + "#";
    }

    private static String getOrgIdKey(IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType) {
        return "com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities.#restricted_access_token_orgid#" + restrictedAccessTokenType.getValue() + "#";
    }

    private static String getUsernameKey(IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType) {
        return "com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities.#restricted_access_token_username#" + restrictedAccessTokenType.getValue() + "#";
    }

    public static boolean isUsernameValid(IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType, String username) {
        // This is checked before loadTokens, which also returns null without the API, so both
        // paths give false.
        if (ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class) == null)
            return false;
        RestrictedAccessTokenImpl tokenObj = loadTokens(restrictedAccessTokenType);
        if (tokenObj == null || !tokenObj.isValid()) {
            return false;
        }
        // A blank username only asks whether a valid token exists for the type.
        if (StringUtils.isBlank(username)) {
            return true;
        }
        return StringUtils.equalsNullSafe(tokenObj.getToken(), username);
    }

    public static void clearTokens(IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType) {
        // Session data is cleared even when the component API is missing and the stored entries
        // cannot be reached.
        AuthSessionState.getInstance().clear();
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api == null) return;
        // Each of the three keys for this type is passed to the API in turn.
        api.setMyChartRefToken(getTokenKey(restrictedAccessTokenType));
        api.setMyChartRefToken(getUsernameKey(restrictedAccessTokenType));
        api.setMyChartRefToken(getOrgIdKey(restrictedAccessTokenType));
    }

    public static void saveTokens(Context context, IAuthenticationComponentAPI.RestrictedAccessTokenType restrictedAccessTokenType, String token, String username, String orgid) {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api == null) return;
        // The store is opened with the context before any write; loadTokens does not open it.
        api.openMyChartRef(context);
        // Arguments here are value, key and flag, unlike the key-then-flag order of the read calls
        // in loadTokens.
        api.saveMyChartRefSettings(token, getTokenKey(restrictedAccessTokenType), true);
        api.saveMyChartRefSettings(username, getUsernameKey(restrictedAccessTokenType), false);
        api.saveMyChartRefSettings(orgid, getOrgIdKey(restrictedAccessTokenType), false);
    }

}
