package com.draradex.locationengine.core.tracking.model;

import com.draradex.locationengine.geo.Bearing;

import java.util.Arrays;

/**
 * A route over road segments, from the home segment to its last one.
 */
public final class Route {

    /**
     * Cached where no route is found within the search radius.
     */
    public static final Route NOT_FOUND = new Route(new EdgeKey[0], null, Double.NaN);

    /**
     * keys of the segments in order, starting with the home segment
     */
    public final EdgeKey[] links;
    public final GraphNode lastNode;

    /**
     * Cost of reaching the start of the last segment from the end of the home one: the turn onto
     * each segment, and the time to cross each segment in between.
     */
    public final double cost;

    private Route(final EdgeKey[] links, final GraphNode lastNode, final double cost) {
        this.links = links;
        this.lastNode = lastNode;
        this.cost = cost;
    }

    public Route(final GraphNode home) {
        this(new EdgeKey[] {home.getId()}, home, 0.0);
    }

    public Route(final Route parent, final GraphNode next) {
        // The home segment's own crossing is never counted, since cost runs from its end. For
        // home, A, B the cost is turn(home, A) + weight(A) + turn(A, B).
        this(append(parent.links, next.getId()), next, parent.cost
                + (parent.links.length > 1 ? Bearing.nodeWeight(parent.lastNode) : 0.0)
                + Bearing.turnPenalty(parent.lastNode, next));
    }

    private static EdgeKey[] append(final EdgeKey[] links, final EdgeKey link) {
        final EdgeKey[] ret = Arrays.copyOf(links, links.length + 1);
        ret[links.length] = link;
        return ret;
    }

    public NodePair getKey() {
        // Only the first and last segments form the key. NOT_FOUND has no links, so this throws on
        // it.
        return new NodePair(this.links[0], this.lastNode.getId());
    }
}
