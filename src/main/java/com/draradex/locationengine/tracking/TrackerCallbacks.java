/*
 * An edge lookup that is also an engine callback; the engine uses one as its cache service.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.tracking.store.EdgeLookup;

public interface TrackerCallbacks extends EdgeLookup, EngineCallback {
}
