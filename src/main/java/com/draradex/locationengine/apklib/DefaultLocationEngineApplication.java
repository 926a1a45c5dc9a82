/*
 * Supplies the controller, device and location engine service factories. The base constructor
 * stores them, and LocationEngineService turns each one into a running service in this list order.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;

import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.apklib.controller.ControllerServiceFactory;
import com.draradex.locationengine.apklib.cache.LocationEngineServiceFactory;
import com.draradex.locationengine.apklib.deviceservice.DeviceServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultLocationEngineApplication extends LocationEngineApplication {

	public DefaultLocationEngineApplication(Context context) {
		super(context);
	}

	@Override
	protected final List<ComponentHolder> createServices(EngineComponents components, Context context) {
		List<ComponentHolder> services = new ArrayList<ComponentHolder>(3);
		services.add(new ControllerServiceFactory(components, context));
		services.add(new DeviceServiceFactory(components, context));
		services.add(new LocationEngineServiceFactory(components, context));

		return services;
	}
}
