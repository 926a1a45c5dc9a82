/*
 * Foreground helper service driven by two intent actions. "heartbeat" puts this service in the
 * foreground with a notification whose intent starts LocationEngineService, then starts that
 * service with the same action. That service goes foreground itself and sends "shutdown" back.
 * "shutdown" checks the running services on a background thread once a second until both are in
 * the foreground or 60 seconds pass, then drops this service's foreground state and stops it.
 */
package com.draradex.locationengine.apklib;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.draradex.locationengine.apklib.support.EngineUtils;

import java.util.List;

public class LocationEngineHeartbeatService extends Service {

	public LocationEngineHeartbeatService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null)
			action = intent.getAction();
		if ("heartbeat".equals(action)) {
			Context context = this;
			Intent criticalServiceIntent = new Intent(context, LocationEngineService.class);
			int requestCode = 123797695 + 1;
			PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, criticalServiceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = EngineUtils.buildNotification("LocationEngineHeartbeatService", context, pendingIntent);
			// If no notification can be built, the service neither enters the foreground nor
			// starts the engine service.
			if (notification != null) {
				startForeground(1934339, notification);

				// start the engine service with a heartbeat
				Intent engineServiceIntent = new Intent(this, LocationEngineService.class);
				engineServiceIntent.setAction("heartbeat");
				startService(engineServiceIntent);
			}
		} else if ("shutdown".equals(action)) {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			String engineServiceName = LocationEngineService.class.getName();
			String heartbeatServiceName = LocationEngineHeartbeatService.class.getName();
			String packageName = getPackageName();
			long t = System.currentTimeMillis();
			final String name = "LocationEngineHeartbeatServiceShutdownThread" + t;

			// Polling runs on its own HandlerThread, so the one-second waits do not block the main
			// thread; the start time in the name keeps threads from separate shutdowns apart.
			HandlerThread thread = new HandlerThread(name);
			thread.start();

			new Handler(thread.getLooper()) {
				@Override
				public final void handleMessage(Message msg) {
					List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
					boolean stopped = false;

					int n = list != null ? list.size() : 0;
					int[] engineServiceForeground = null;
					int[] heartbeatServiceForeground = null;
					if (n > 0) {
						for (int i = 0; i < n; i++) {
							ActivityManager.RunningServiceInfo info = list.get(i);
							ComponentName componentName = info.service;
							String pkgName = componentName.getPackageName();
							if (packageName.equals(pkgName)) {
								String serviceName = componentName.getClassName();
								if (engineServiceName.equals(serviceName)) {
									// One-element arrays hold three states: null means not
									// running, [1] means foreground, [0] means running in the
									// background.
									engineServiceForeground = new int[] {info.foreground ? 1 : 0};
								} else if (heartbeatServiceName.equals(serviceName)) {
									heartbeatServiceForeground = new int[] {info.foreground ? 1 : 0};
								}

								// both services found
								if (engineServiceForeground != null && heartbeatServiceForeground != null) {
									if (engineServiceForeground[0] == 1 && heartbeatServiceForeground[0] == 1) {
										stopForeground(true);
										stopped = true;
									}
									break;
								}
							}
						}
					}

					// If either service is not running, polling ends at once. After 60000 ms with
					// both running, for example when the engine service never reaches the
					// foreground, this service drops its own foreground state if it holds one and
					// stops. Otherwise it polls again in 1000 ms.
					if (!stopped) {
						if (engineServiceForeground == null || heartbeatServiceForeground == null) {
							stopped = true;
						} else if (System.currentTimeMillis() - t > 60000) {
							// wait up to 60 seconds
							if (heartbeatServiceForeground[0] == 1) {
								stopForeground(true);
							}
							stopped = true;
						} else {
							// delay for 1 more second
							sendEmptyMessageDelayed(0, 1000);
						}
					}

					if (stopped) {
						// The thread quits before stopSelf, so no further polls run.
						thread.quit();

						stopSelf();
					}
				};
			}.sendEmptyMessage(0);
		}

		// ensure heartbeat is not restarted if already shutdown
		return START_NOT_STICKY;
	}
}
