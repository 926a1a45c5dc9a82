package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher library, which no registry here serves. The app only constructs
 * it, and it does nothing.
 */
public class FirebaseJobDispatcher {
    /**
     * Ignores the driver, unlike the library, which keeps it to schedule jobs.
     */
    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }
}
