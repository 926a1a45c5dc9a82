package com.draradex.locationengine.apklib;

import com.draradex.locationengine.core.Lifecycle;

import java.util.Map;

/**
 * A controller of the engine that is told when the app shuts the engine down, before the engine and
 * the controllers stop. The data holds "shutdown" = "1".
 */
public interface LocationEngineListener extends Lifecycle {
	/**
	 * ControllerService stops sending events here, before the engine itself stops.
	 */
	void onShutdown(Map<String, Object> data);
}
