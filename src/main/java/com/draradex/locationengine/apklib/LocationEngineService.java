/*
 * Long-running service hosting the LocationEventHandler engine and the lifecycle services built
 * from the application's component holders. onCreate makes sure a LocationEngineApplication
 * exists, falling back to DefaultLocationEngineApplication. onStartCommand builds the engine and
 * services once, registers passive location updates that fire the heartbeat receiver, and keeps
 * the service in the foreground. onDestroy shuts everything down and cancels the heartbeat. The
 * "heartbeat" action takes over foreground state from LocationEngineHeartbeatService and then
 * tells it to shut down.
 */
package com.draradex.locationengine.apklib;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.draradex.logging.ExceptionLog;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.EngineProperties;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;
import com.draradex.locationengine.apklib.support.EngineUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class LocationEngineService extends Service {
	LocationEngineBinder binder = new LocationEngineBinder(this);
	/**
	 * Set to this in onCreate and cleared in onDestroy.
	 */
	LocationEngineService activeInstance;

	/**
	 * Stays null until onStartCommand finds the application initialized with at least one holder;
	 * non-null means setup has run.
	 */
	public LocationEventHandler engine;

	/**
	 * Holds references to running services.
	 */
	public Map<Class<? extends Lifecycle>, Lifecycle> services = new ConcurrentHashMap<Class<? extends Lifecycle>, Lifecycle>();
	
	/**
	 * Kept so onDestroy can remove the passive updates from the same manager they were registered
	 * on.
	 */
	LocationManager locationManager;

	/**
	 * Retrieves the service instance for the specified {@link Lifecycle}.
	 *
	 * @param type The type of the service to retrieve.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends Lifecycle> T getService(Class<T> type) {
		// Returns null after onDestroy or when nothing is registered under exactly this class,
		// since keys are each service's getClass().
		Map<Class<? extends Lifecycle>, Lifecycle> s = services;
		return s != null ? (T) s.get(type) : null;
	}

	@Override
	public void onCreate() {
		new StringBuilder("[").append(instanceTag()).append("]onCreate");

		if (activeInstance == null) {
			super.onCreate();

			activeInstance = this;

			// The application constructor assigns instance as its last step, so a failure partway
			// through leaves it null and the check below reports it.
			if (LocationEngineApplication.instance == null) {
				try {
					// best effort attempt to initialize app
					new DefaultLocationEngineApplication(this);
				} catch (Exception e) {
					Log.e("LocationEngineService", "Initialization error: cannot instantiate com.draradex.locationengine.apklib.DefaultLocationEngineApplication", e);
				}
				if (LocationEngineApplication.instance == null) {
					Log.e("LocationEngineService", "Initialization error: com.draradex.locationengine.apklib.LocationEngineApplication not loaded");
				} else {
					Log.i("LocationEngineService", "com.draradex.locationengine.apklib.DefaultLocationEngineApplication loaded");
				}
			}
		} else {
			new StringBuilder("[").append(instanceTag()).append("]onCreate on existing instance");
		}
	}

	private String instanceTag() {
		return super.hashCode() + "|" + getApplication().hashCode();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		new StringBuilder("[").append(instanceTag()).append("]onDestroy");

		super.onDestroy();

		// The engine shuts down before the services. services is then set to null, so later
		// getService calls return null and onStartCommand returns early.
		binder = null;

		if (engine != null) {
			engine.shutdown();
			engine = null;
		}

		activeInstance = null;

		if (services != null) {
			stopServices();
			services = null;
		}
		
		// FLAG_NO_CREATE returns the existing pending intent or null, so only a heartbeat
		// registered earlier is removed and cancelled.
		PendingIntent pendingIntent = heartbeatIntent(PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			if (locationManager != null) {
				int permCheck = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
						Process.myPid(), Process.myUid());
				if (permCheck == PackageManager.PERMISSION_GRANTED) {
					try {
						locationManager.removeUpdates(pendingIntent);
					} catch (Exception e) {
						ExceptionLog.logException("LocationEngineService", e);
					}
				} else {
					Logger.getLogger("LocationEngineService");
				}
			}

			pendingIntent.cancel();
		}

		locationManager = null;
	}

	/**
	 * The same receiver intent and request code are used in onStartCommand and onDestroy, so both
	 * resolve to one PendingIntent. From API 12 the flag lets the broadcast reach the receiver
	 * while the package is in the stopped state.
	 */
	private PendingIntent heartbeatIntent(int flags) {
		Intent heartbeatIntent = new Intent(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			heartbeatIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
        return PendingIntent.getBroadcast(this, 123797697, heartbeatIntent, flags);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new StringBuilder("[").append(instanceTag()).append("]onStartCommand");

		LocationEngineApplication app = LocationEngineApplication.instance;
		
		// be sure app is successfully initialized
		EngineComponents appComponents = app != null ? app.components : null;
		List<ComponentHolder> appServices = app != null ? app.services : null;
		Map<Class<? extends Lifecycle>, Lifecycle> serviceMap = services;
		EngineProperties engineProperties = appComponents != null ? appComponents.locationEngineProperties : null;
		// If anything is missing, the method does nothing and returns START_STICKY, so the system
		// restarts the service and it tries again.
		if (app == null || appComponents == null || appServices == null || serviceMap == null || engineProperties == null) {
			return START_STICKY;
		}

		// With zero holders the engine stays null, so the location and heartbeat setup below
		// repeats on every start command.
		if (engine == null) {
			// the application components used by the engine are available
			
			// instantiate the engine within the service
			int n = appServices.size();
			if (n > 0) {
				// An intent carrying processKilled=true stores "1", as does a null intent. An
				// intent without the extra stores "0". The heartbeat receiver always sets the
				// extra to true.
				int processKilled = intent != null && !intent.getBooleanExtra("processKilled", false) ? 0 : 1;
				appComponents.locationEngineSimpleDataStore.setProperty("processKilled", String.valueOf(processKilled));
				
				engine = new LocationEventHandler(appComponents);
				// Shuts down and clears any previously registered services before the new set is
				// built.
				stopServices();

				for (int i = 0; i < n; i++) {
					ComponentHolder holder = appServices.get(i);
					// Holders with null components produce no service. A service whose class
					// matches an earlier one replaces it in the map.
					Lifecycle service = holder.components != null
							? holder.createController(holder.components, this, engine) : null;
					if (service != null) {
						serviceMap.put(service.getClass(), service);
					}
				}
				// The engine starts only after every service has been registered.
				engine.start();
			}

	        if (locationManager == null) {
	            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        }

	        if (locationManager != null) {
				int permCheck = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
						Process.myPid(), Process.myUid());
				if (permCheck == PackageManager.PERMISSION_GRANTED) {
					try {
						ComponentName receiver = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
						PackageManager pm = getPackageManager();
						// The receiver is enabled at runtime so heartbeat broadcasts reach it;
						// DONT_KILL_APP keeps the process running while the setting changes.
						pm.setComponentEnabledSetting(receiver,
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
						@SuppressWarnings("deprecation")
						PendingIntent heartbeatIntent = heartbeatIntent(PendingIntent.FLAG_UPDATE_CURRENT);
		
						// passive location updates trigger the heartbeat
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, heartbeatIntent);
					} catch (Exception e) {
						ExceptionLog.logException("LocationEngineService", e);
					}
				} else {
					Logger.getLogger("LocationEngineService");
				}
			}
	        
	        // start the heartbeat service below Oreo unless configured as a background service
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !engineProperties.getBoolean("background_service")) {
				// Only below Android O, and only when background_service is not true, does a
				// separate helper service start.
				Intent criticalServiceIntent = new Intent(this, LocationEngineHeartbeatService.class);
				criticalServiceIntent.setAction("heartbeat");
				startService(criticalServiceIntent);
			}
		}

		// foreground service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O the service enters the foreground on every start command, which a
			// start through startForegroundService requires.
			Context context = this;
			Intent criticalServiceIntent = new Intent(context, LocationEngineService.class);
			int requestCode = 123797695 + 1;
			PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, criticalServiceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = EngineUtils.buildNotification("LocationEngineService", context, pendingIntent);
			if (notification != null) {
				startForeground(1934339, notification);
			}
		}

		String action = intent != null ? intent.getAction() : null;
		// After going foreground, the service sends "shutdown" so the helper can release its own
		// foreground state once both services are in the foreground.
		if ("heartbeat".equals(action)) {
			Context context = this;
			Intent criticalServiceIntent = new Intent(context, LocationEngineService.class);
			int requestCode = 123797695 + 1;
			PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, criticalServiceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = EngineUtils.buildNotification("LocationEngineService", context, pendingIntent);
			if (notification != null) {
				startForeground(1934339, notification);

				// start the heartbeat shutdown
				Intent heartbeatService = new Intent(this, LocationEngineHeartbeatService.class);
				heartbeatService.setAction("shutdown");
				startService(heartbeatService);
			}
		}

		return START_STICKY;
	}
	
	/**
	 * Each lifecycle is shut down, then removed through the iterator while the map is locked, so
	 * the map ends empty.
	 */
	public final void stopServices() {
		Map<Class<? extends Lifecycle>, Lifecycle> s = services;
		if (s != null) {
			Collection<Lifecycle> lifecycles = s.values();
			synchronized (s) {
				for (Iterator<Lifecycle> i = lifecycles.iterator(); i.hasNext(); ) {
					Lifecycle lifecycle = i.next();
					lifecycle.shutdown();
					i.remove();
				}
			}
		}
	}
}
