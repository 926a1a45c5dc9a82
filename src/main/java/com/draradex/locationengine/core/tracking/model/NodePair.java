package com.draradex.locationengine.core.tracking.model;

/**
 * Key of a route: the segment it starts on and the segment it ends on.
 */
public final class NodePair {

    public final EdgeKey start;
    public final EdgeKey end;

    public NodePair(final EdgeKey start, final EdgeKey end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof NodePair)) {
            return false;
        }
        final NodePair that = (NodePair) o;
        // Order matters: the route from segment a to b has a different key from the one from b to
        // a.
        return this.start.equals(that.start) && this.end.equals(that.end);
    }

    @Override
    public int hashCode() {
        return 31 * this.start.hashCode() + this.end.hashCode();
    }
}
