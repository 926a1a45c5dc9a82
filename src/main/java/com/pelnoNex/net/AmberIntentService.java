package com.pelnoNex.net;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started with the amber timer: stores the current fix as the coordinates that the amber signals carry.
 */
public class AmberIntentService extends IntentService {

    public AmberIntentService() {
        super("AmberIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new FusedLocation(this);
    }
}
