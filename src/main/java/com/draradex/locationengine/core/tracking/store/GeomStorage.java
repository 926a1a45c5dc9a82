package com.draradex.locationengine.core.tracking.store;

import com.draradex.geo.BoundingBox;

/**
 * Keeps the road tiles in the graph store.
 */
public interface GeomStorage {

    /**
     * Stores each tile of the area that the graph store does not hold yet.
     */
    void loadTiles(BoundingBox area);
}
