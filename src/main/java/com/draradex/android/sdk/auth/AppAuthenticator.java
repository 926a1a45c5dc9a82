package com.draradex.android.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Checks the app's credentials with the licence server. The API object checks them locally when it
 * is built, and calls verify for each request that needs the licence.
 */
public class AppAuthenticator {
    public boolean authenticated;
    public ClientCredentials credentials;
    public final AuthState state = new AuthState();
    public final SharedPreferences storage;

    public AppAuthenticator(final Context context) {
        this.storage = context.getSharedPreferences("DraradexAuth", Context.MODE_PRIVATE);
    }

    /**
     * Online, the licence server's answer is kept with its time; offline, the last answer kept
     * stands. Only an authorized state passes.
     */
    public boolean verify(final boolean online) {
        if (online) {
            // credentials must be set before an online call, since both fields are read here.
            state.status = LicenceServer.verify(credentials.clientId, credentials.apiKey)
                    ? AuthState.AuthStatus.AUTHORIZED : AuthState.AuthStatus.UNAUTHORIZED;
            // Seconds, as AuthState keeps them: 1,700,000,000,123 ms is stored as 1,700,000,000.
            state.timestamp = System.currentTimeMillis() / 1000;
            // Stored before the result is returned, so the answer is kept even if the caller then
            // fails.
            state.write(storage);
        }
        // Offline, with no answer yet in this object, the status is still UNKNOWN, so this returns
        // false.
        return state.status == AuthState.AuthStatus.AUTHORIZED;
    }
}
