package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the instance-id service, which no registry here serves and which is not rebuilt:
 * it hands out one random token for the life of the installed app's process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * A new token for each process, unlike the service's, which persists across restarts.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
