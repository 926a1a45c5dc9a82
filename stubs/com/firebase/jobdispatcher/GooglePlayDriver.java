package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for the job dispatcher library's driver, which no registry here serves. The app only
 * constructs it, and it does nothing.
 */
public class GooglePlayDriver {
    /**
     * Ignores the context, unlike the library's driver.
     */
    public GooglePlayDriver(Context context) {
    }
}
