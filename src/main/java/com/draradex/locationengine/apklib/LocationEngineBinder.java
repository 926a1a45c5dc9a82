package com.draradex.locationengine.apklib;

import android.os.Binder;

/**
 * The binder of a {@link LocationEngineService} in the same process; it hands out the service itself.
 */
public class LocationEngineBinder extends Binder {
	/**
	 * The same object as the service, so it can only be used in the service's own process.
	 */
	public final LocationEngineService service;

	/**
	 * Package-private, so only classes of this package create it.
	 */
	LocationEngineBinder(LocationEngineService service) {
		this.service = service;
	}
}
