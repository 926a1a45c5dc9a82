package com.draradex.locationengine.apklib.cache;

import android.content.Context;

import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;

/**
 * Creates the controller of the in-vehicle tracking engine.
 */
public class LocationEngineServiceFactory extends ComponentHolder {

	public LocationEngineServiceFactory(EngineComponents engine, Context context) {
		super(engine);
	}

	@Override
	public Lifecycle createController(EngineComponents components, LocationEngineService service, LocationEventHandler engine) {
		// the tracking controller comes with the work on in-vehicle location updates
		return null;
	}
}
