package com.draradex.locationengine.apklib.cache;

import com.draradex.locationengine.core.tracking.model.NodePair;
import com.draradex.locationengine.core.tracking.model.Route;
import com.draradex.locationengine.tracking.TrackerStore;

/**
 * Keeps the routes solved between two road segments, and Route.NOT_FOUND where none was found.
 */
public final class RouteCacheService extends Cache<NodePair, Route> implements TrackerStore {

    public RouteCacheService() {
        // Keys are pairs of road segments. Keeping Route.NOT_FOUND too means a failed search is
        // answered from the cache.
        super("DefaultRouteCacheService");
    }

    /**
     * A miss and Route.NOT_FOUND mean different things: not yet solved, or solved with no route.
     */
    @Override
    public Route getRoute(NodePair key) {
        return get(key);
    }

    @Override
    public void putRoute(NodePair key, Route route) {
        put(key, route);
    }
}
