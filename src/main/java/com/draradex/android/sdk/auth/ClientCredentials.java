package com.draradex.android.sdk.auth;

/**
 * The client id and API key an app was given for the SDK.
 */
public class ClientCredentials {
    public String clientId;
    public String apiKey;

    public ClientCredentials(final String clientId, final String apiKey) {
        this.clientId = clientId;
        this.apiKey = apiKey;
    }

    /**
     * Both must be given. Whether they are licensed is for the licence server to say.
     */
    public boolean isValid() {
        // trim makes a value of only spaces, such as "  ", count as missing.
        return clientId != null && clientId.trim().length() > 0 && apiKey != null && apiKey.trim().length() > 0;
    }
}
