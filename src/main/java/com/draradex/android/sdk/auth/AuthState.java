package com.draradex.android.sdk.auth;

import android.content.SharedPreferences;

/**
 * The last answer of the licence server for one pair of credentials, kept in the authenticator's
 * storage. The timestamp is in seconds.
 */
public class AuthState {
    public enum AuthStatus {
        UNKNOWN,
        AUTHORIZED,
        UNAUTHORIZED
    }

    public String clientId;
    public String apiKey;
    public AuthStatus status = AuthStatus.UNKNOWN;
    public long timestamp;

    /**
     * Returns false when nothing was written yet, leaving the fields as they are.
     */
    public boolean read(final SharedPreferences storage) {
        // status is the marker of a written state, since write always stores it.
        final String status = storage.getString("status", null);
        if (status == null) {
            return false;
        }
        this.clientId = storage.getString("clientId", null);
        this.apiKey = storage.getString("apiKey", null);
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, such
        // as one renamed since it was written.
        this.status = AuthStatus.valueOf(status);
        // 0 when no timestamp was ever written.
        this.timestamp = storage.getLong("timestamp", 0);
        return true;
    }

    public void write(final SharedPreferences storage) {
        // status must not be null, since its name is stored. apply changes the in-memory
        // preferences at once and writes to disk in the background.
        storage.edit()
                .putString("clientId", clientId)
                .putString("apiKey", apiKey)
                .putString("status", status.name())
                .putLong("timestamp", timestamp)
                .apply();
    }
}
