package com.draradex.locationengine.core.service.store;

import com.draradex.locationengine.core.service.model.Node;
import com.draradex.locationengine.core.tracking.model.GraphNode;

/**
 * Writes one road tile at a time: its nodes by their index in the tile, then its segments between
 * them.
 */
public interface GeomWriter {

    void startTile(String quadkey);

    /**
     * nodeIndex is the node's place in the current tile. saveSegment refers to nodes by these
     * indices.
     */
    void saveNode(Node node, int nodeIndex);

    /**
     * Both indices must name nodes already saved in the same tile.
     */
    void saveSegment(GraphNode segment, int startNodeIndex, int endNodeIndex);

    /**
     * Keeps the tile when commit is true, else drops it.
     */
    void endTile(boolean commit);
}
