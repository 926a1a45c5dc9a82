/*
 * A geometry service that the LocationEngine builds from its storage, database and cache services,
 * passing them straight to the GeomService base. Its attach step is empty, so it adds no wiring of
 * its own. The engine attaches those three services itself.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.tracking.store.EdgeLookup;
import com.draradex.locationengine.core.tracking.store.GeomService;
import com.draradex.locationengine.core.tracking.store.GeomStorage;
import com.draradex.locationengine.core.tracking.store.GraphStore;

public final class GeomTracker extends GeomService implements Attachable {

    /**
     * @param storage
     *            geom storage service
     * @param database
     *            geom database service
     * @param cache
     *            geom cache service
     */
    public GeomTracker(
            final GeomStorage storage,
            final GraphStore database,
            final EdgeLookup cache) {

        super(storage, database, cache);
    }

    @Override
    public final void attachTo(final ComponentAccessor accessor) {
        // nothing to attach
    }
}
