package com.draradex.locationengine.core.tracking.store;

import com.draradex.geo.GeoPath;

/**
 * Keeps the road tiles in the graph store.
 */
public interface GeomStorage {

    /**
     * Stores each tile of the area that the graph store does not hold yet.
     */
    void loadTiles(GeoPath area);
}
