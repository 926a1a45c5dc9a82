package com.draradex.locationengine.core.tracking.model;

import com.draradex.locationengine.core.service.model.Node;

/**
 * A directed road segment from its start node to its end node, the unit the router and the
 * matcher work on. Two segments are equal when their keys are.
 */
public class GraphNode {

    public Node startNode;
    public Node endNode;

    /**
     * speed on the segment, in meters per second
     */
    public double speed;

    /**
     * end node ids of the segments that leave this one's end node
     */
    public long[] outgoingNodeIds;

    /**
     * A new key on each call, built from the node ids, so startNode and endNode must be set before
     * the segment is hashed or compared.
     */
    public EdgeKey getId() {
        return new EdgeKey(this.startNode.id, this.endNode.id);
    }

    @Override
    public boolean equals(final Object o) {
        // Speed and outgoing ids play no part in equality.
        return o instanceof GraphNode && getId().equals(((GraphNode) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
