package com.draradex.locationengine.geofence;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.geofence.store.GeofenceStore;

/**
 * What the geofence states share: the engine components, the store of watched geofences and the
 * one geofence service, attached here, that runs the fix cycle over them.
 */
public final class GeofenceParams extends ComponentHolder {

    public final GeofenceStore store;

    public final GeofenceService service;

    public GeofenceParams(EngineComponents components, GeofenceStore store) {
        super(components);
        this.store = store;
        // one fix a minute while nothing hints at a boundary
        this.service = new GeofenceService(60000L);
        // Attached last, once store is set, since the service is given this holder.
        this.service.attachTo(this);
    }
}
