// Stand-in for the SDK's licence server, which can't be had. It always refuses: no credentials
// pass the SDK's licence check.
package com.draradex.android.sdk.auth;

public final class LicenceServer {
    private LicenceServer() {
    }

    public static boolean verify(final String clientId, final String apiKey) {
        return false;
    }
}
