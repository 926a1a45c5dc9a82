package com.draradex.locationengine.apklib.deviceservice;

import android.content.Context;

import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;

/**
 * Creates the controller over the device data services: activity recognition and device holding.
 */
public class DeviceServiceFactory extends ComponentHolder {

	public DeviceServiceFactory(EngineComponents engine, Context context) {
		super(engine);
	}

	@Override
	public Lifecycle createController(EngineComponents components, LocationEngineService service, LocationEventHandler engine) {
		// the activity and device holding controller comes with the work on those events
		return null;
	}
}
