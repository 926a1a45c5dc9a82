package com.draradex.locationengine.apklib;

import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;

/**
 * Holds the engine components for one part of the engine and creates its controller when a
 * {@link LocationEngineService} starts the engine.
 */
public abstract class ComponentHolder extends com.draradex.locationengine.core.ComponentHolder {

	/**
	 * Subclasses get these components again in createController, together with the service and the
	 * engine.
	 */
	protected ComponentHolder(EngineComponents components) {
		super(components);
	}

	/**
	 * Returns the controller the service keeps under its class, or null for none.
	 */
	public abstract Lifecycle createController(EngineComponents components, LocationEngineService service, LocationEventHandler engine);
}
