package com.draradex.locationengine.apklib;

import android.content.Context;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.apklib.concurrent.LooperRunnerServiceFactory;
import com.draradex.locationengine.apklib.concurrent.NetworkRunnerServiceFactory;
import com.draradex.locationengine.apklib.concurrent.ScheduledRunnerServiceFactory;
import com.draradex.locationengine.apklib.device.AccelDataService;
import com.draradex.locationengine.apklib.device.BatteryDataService;
import com.draradex.locationengine.apklib.device.DefaultWifiScanDataService;
import com.draradex.locationengine.apklib.device.GpsDataService;
import com.draradex.locationengine.apklib.device.LocationDataService;
import com.draradex.locationengine.apklib.device.NetworkDataService;
import com.draradex.locationengine.apklib.device.PassiveDataService;
import com.draradex.locationengine.apklib.device.ProximityDataService;
import com.draradex.locationengine.apklib.device.SensorDataService;
import com.draradex.locationengine.apklib.device.SignificantMotionDataService;
import com.draradex.locationengine.apklib.device.WakeLockDataService;

import java.util.List;

/**
 * Derive from this class to capture a singleton instance holding the {@link EngineComponents}
 * used by a {@link LocationEngineService} instance.
 */
public abstract class LocationEngineApplication {
	/**
	 * Set only at the end of a constructor that completed. If construction throws, it stays at its
	 * previous value.
	 */
	public static LocationEngineApplication instance;
	
	/**
	 * Holds a reference to the global {@link EngineComponents}.
	 */
	public final EngineComponents components;
	
	/**
	 * Holds references to loaded services.
	 */
	final List<ComponentHolder> services;
	
	/**
	 * Captures the single {@link LocationEngineApplication} instance and makes it
	 * available to {@link LocationEngineService} instances.
	 * 
	 * @param context the context whose application {@link Context} is used to create the components.
	 */
	protected LocationEngineApplication(Context context) {
		// Components get the application context, so they do not hold on to the service or
		// activity passed in.
		Context applicationContext = context.getApplicationContext();
		EngineComponents.Builder builder = new EngineComponents.Builder();

		// Components are built disabled.
		builder.enabled = false;
		builder.accelDataService = new AccelDataService(applicationContext);
		builder.batteryDataService = new BatteryDataService(applicationContext);
		builder.errorDataService = new ErrorDataService<ComponentAccessor>();
		builder.locationDataService = new LocationDataService(applicationContext);
		builder.locationEngineProperties = new AssetPropertiesStore(applicationContext);
		builder.locationEngineSimpleDataStore = new PreferencesStore(applicationContext);
		builder.locationGroundTruthDataService = new GpsDataService(applicationContext);
		builder.networkLocationDataService = new NetworkDataService(applicationContext);
		builder.passiveLocationDataService = new PassiveDataService(applicationContext);
		builder.proximityDataService = new ProximityDataService(applicationContext);
		builder.networkLocationRunnerServiceFactory = new NetworkRunnerServiceFactory(applicationContext);
		builder.runnerServiceFactory = new LooperRunnerServiceFactory(applicationContext);
		builder.scheduledRunnerServiceFactory = new ScheduledRunnerServiceFactory(applicationContext);
		builder.sensorDataService = new SensorDataService(applicationContext);
		builder.significantMotionDataService = new SignificantMotionDataService(applicationContext);
		builder.wakeLockDataService = new WakeLockDataService(applicationContext);
		builder.wifiScanDataService = new DefaultWifiScanDataService(applicationContext);
		// Built before createServices, which needs the finished components.
		components = new EngineComponents(builder, (byte) 0);
		
		// The subclass hook runs inside this constructor, before this class has finished its own
		// initialization.
		services = createServices(components, applicationContext);
		
		// initialize in the context of the application
		ClientDatabase.getInstance(applicationContext);

		// Published last, so LocationEngineService never sees a half-built application.
		instance = this;
	}

	/**
	 * Create services that can access the {@link EngineComponents}.
	 * 
	 * @param components the {@link EngineComponents} which services can use.
	 * @return a list of services.
	 */
	protected abstract List<ComponentHolder> createServices(EngineComponents components, Context context);
}
