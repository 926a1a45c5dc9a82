/*
 * A route cache keyed by a node pair that is also an engine callback; the engine attaches it last,
 * as its route cache service.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.tracking.model.NodePair;
import com.draradex.locationengine.core.tracking.model.Route;

public interface TrackerStore extends EngineCallback {


    public Route getRoute(final NodePair routingCoords);

    public void putRoute(final NodePair routingCoords, final Route route);
}
