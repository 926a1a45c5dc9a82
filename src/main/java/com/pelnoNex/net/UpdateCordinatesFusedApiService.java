package com.pelnoNex.net;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the alarm that the login screen sets: refreshes the stored coordinates.
 */
public class UpdateCordinatesFusedApiService extends IntentService {

    public UpdateCordinatesFusedApiService() {
        // The name labels the worker thread that onHandleIntent runs on.
        super("UpdateCordinatesFusedApiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new FusedLocation(this);
    }
}
