/*
 * Restarts LocationEngineService with processKilled=true when the heartbeat broadcast from the
 * passive location updates arrives, at most once per 300000 ms. From Android O it uses
 * startForegroundService, which obliges the service to enter the foreground.
 */
package com.draradex.locationengine.apklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The heartbeat that starts {@link LocationEngineService} if it stops.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static, so the limit holds across receiver instances. It starts at 0 in each process, so the
	 * first broadcast after a process start always passes.
	 */
	static long lastHeartbeatTime;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		new StringBuilder("onReceive:").append(intent.getAction());

		long now = System.currentTimeMillis();
		if (now - lastHeartbeatTime >= 300000L) { // at most once every 5 minutes
			lastHeartbeatTime = now;
			Intent serviceIntent = new Intent(context, LocationEngineService.class);
			serviceIntent.putExtra("processKilled", true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
		}
	}
}
