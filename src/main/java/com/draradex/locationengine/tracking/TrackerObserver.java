package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.tracking.store.GeomStorage;

/**
 * interface for the geom storage service
 */
public interface TrackerObserver extends Attachable<LocationEngine>,
        GeomStorage {
}
