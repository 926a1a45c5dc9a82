package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.draradex.locationengine.apklib.LocationEngineService;

/**
 * Starts the engine service again after a reboot, so the requests it keeps are served again. The
 * API object enables this receiver and disables it at shutdown.
 */
public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final Intent service = new Intent(context, LocationEngineService.class);
            // From Android 8 (API 26), an app in the background must start the service with
            // startForegroundService. The service then has to call startForeground within a few
            // seconds, or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }
}
