// Stand-in for Google Pay's IsReadyToPayRequest (play-services-wallet is not on the build's
// classpath): holds only the request JSON that GooglePayUtil builds.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return json == null ? null : new IsReadyToPayRequest(json);
    }
}
