/*
 * A graph store that attaches to a LocationEngine, which uses one as its database service.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.tracking.store.GraphStore;

public interface TrackerSink extends Attachable<LocationEngine>,
        GraphStore {
}
