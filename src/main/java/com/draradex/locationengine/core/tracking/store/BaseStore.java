package com.draradex.locationengine.core.tracking.store;

import com.draradex.locationengine.core.service.model.Node;
import com.draradex.locationengine.core.tracking.model.GraphNode;

/**
 * The writing side of a graph store: tiles are written one at a time, and dropped by quadkey.
 */
public interface BaseStore {

    /**
     * Size of the store, in bytes.
     */
    long getSize();

    /**
     * Begins a tile. The saves that follow belong to it until setActive ends it.
     */
    void startTile(String quadKey);

    void saveNode(Node node, int nodeIndex);

    void saveSegment(GraphNode segment, int startNodeIndex, int endNodeIndex);

    /**
     * Ends the tile being written: keeps it when active is true, else drops it.
     */
    void setActive(boolean active);

    void deleteQuadkey(String quadkey);
}
