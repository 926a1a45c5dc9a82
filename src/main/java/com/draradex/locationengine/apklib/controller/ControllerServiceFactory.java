/*
 * Builds the engine's client-facing controller. The constructor hands the shared components to
 * ComponentHolder, and createController wraps the service, components and event handler in a new
 * ControllerService, returned as its Lifecycle.
 */
package com.draradex.locationengine.apklib.controller;

import android.content.Context;

import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;

/**
 * Creates the {@link ControllerService} that takes the clients' requests and hands events to them.
 */
public class ControllerServiceFactory extends ComponentHolder {

	public ControllerServiceFactory(EngineComponents components, Context context) {
		super(components);
	}

	@Override
	public Lifecycle createController(EngineComponents components, LocationEngineService service, LocationEventHandler engine) {
		// Each call makes a fresh ControllerService. Its caller tears it down through the
		// Lifecycle chain, where shutdown, dispose and release fall through to reset.
		return new ControllerService(service, components, engine);
	}
}
