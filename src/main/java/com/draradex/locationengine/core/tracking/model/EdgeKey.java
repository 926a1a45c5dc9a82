package com.draradex.locationengine.core.tracking.model;

/**
 * Identity of a directed road segment: the ids of its start and end nodes.
 */
public final class EdgeKey {

    /**
     * Direction counts: (a, b) and (b, a) are different keys.
     */
    public final long startNodeId;
    public final long endNodeId;

    public EdgeKey(final long startNodeId, final long endNodeId) {
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof EdgeKey)) {
            return false;
        }
        final EdgeKey that = (EdgeKey) o;
        return this.startNodeId == that.startNodeId && this.endNodeId == that.endNodeId;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(this.startNodeId) + Long.hashCode(this.endNodeId);
    }

    /**
     * Also the key the geom cache keeps the segment under.
     */
    @Override
    public String toString() {
        // For ids 12 and 34 this gives "12-34".
        return this.startNodeId + "-" + this.endNodeId;
    }
}
