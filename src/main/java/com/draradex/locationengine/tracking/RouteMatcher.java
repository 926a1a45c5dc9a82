package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.service.model.Node;
import com.draradex.locationengine.core.tracking.model.GraphNode;
import com.draradex.locationengine.core.tracking.model.LatLng;
import com.draradex.locationengine.core.tracking.model.LocationQuery;
import com.draradex.locationengine.core.tracking.model.NodePair;
import com.draradex.locationengine.core.tracking.model.PathState;
import com.draradex.locationengine.core.tracking.model.Route;
import com.draradex.locationengine.core.tracking.routing.RouteSolver;
import com.draradex.locationengine.geo.AngleUtil;
import com.draradex.locationengine.geo.Bearing;
import com.draradex.locationengine.geo.GreatCircle;
import com.draradex.locationengine.model.LocationFix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Matches fixes to the roads. The road segments near a fix are its candidates, each scored by how
 * far the fix lies from it and by the cost of the route to it from the best state matched for the
 * fix before (a hidden Markov model, solved one fix at a time). A fix off every road is kept as it
 * is, and starts a new path.
 */
final class RouteMatcher {

    /**
     * segments farther from the fix, in meters, are no candidates
     */
    static final double CANDIDATE_DISTANCE = 50.0;

    /**
     * least deviation of a fix's position, in meters
     */
    static final double MIN_SIGMA = 5.0;

    /**
     * route cost, in seconds, that weighs as much as one unit of log likelihood
     */
    static final double BETA = 10.0;

    /**
     * how far, in meters, a fix may fall back along the segment of the state before
     */
    static final double BACKTRACK = 5.0;

    /**
     * above this speed, in meters per second, the vehicle is driving and routes are solved up to
     * the active route cost, in seconds
     */
    static final double ACTIVE_SPEED = 5.0;
    static final double ACTIVE_ROUTE_COST = 300.0;

    /**
     * How long, in milliseconds, a match may wait for later fixes; with 0 the best match of each
     * fix is published at once.
     */
    final long maxLatency = 0;

    final LocationEngine engine;

    /**
     * states matched for the fix before
     */
    List<PathState> states = new ArrayList<>();

    RouteMatcher(final LocationEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns the most likely state for the fix, linked to its previous state and the route
     * between them.
     */
    List<PathState> match(final LocationQuery query) {
        final LocationFix fix = query.fix;
        final RouteSolver solver = this.engine.roadDataService;
        // This sets the solver's search limit from the fix's speed. It must run before the routes
        // below are computed.
        solver.updateState(fix.speed, ACTIVE_SPEED, ACTIVE_ROUTE_COST);

        final LatLng point = new LatLng(Math.toRadians(fix.latitude), Math.toRadians(fix.longitude));
        // A floor on sigma: an accuracy of 3 m, or of 0, gives a sigma of 5 m.
        final double sigma = Math.max(fix.accuracy, MIN_SIGMA);
        final List<PathState> candidates = new ArrayList<>();
        final List<GraphNode> nodes = new ArrayList<>();
        // The box reaches farther than 50 m at its corners, and a segment in it may pass farther
        // than that from the fix, so the distance is checked again.
        for (final GraphNode segment : this.engine.geomTracker.findNodesNear(CANDIDATE_DISTANCE)) {
            final PathState state = project(fix, point, segment);
            if (state.distance <= CANDIDATE_DISTANCE) {
                state.score = AngleUtil.gaussianExponent(state.distance, sigma);
                candidates.add(state);
                // nodes stays index-aligned with candidates, one entry per segment kept.
                nodes.add(segment);
            }
        }

        // the best previous state of each candidate, and the route from it
        final double[] best = new double[candidates.size()];
        // Negative infinity means no previous state reaches the candidate yet, so any route found
        // wins.
        Arrays.fill(best, Double.NEGATIVE_INFINITY);
        for (final PathState previous : this.states) {
            // A state off every road has no segment to route from.
            if (previous.node == null) {
                continue;
            }
            // a move along the previous state's own segment needs no search
            final List<GraphNode> destinations = new ArrayList<>(nodes);
            // Equality is by segment key, so this drops the candidate on the previous state's
            // segment; the same-segment branch handles it.
            destinations.remove(previous.node);
            // Routes are looked up by key below, so they must be computed for this previous state
            // first.
            solver.computeRoutes(previous.node, destinations);
            for (int i = 0; i < best.length; i++) {
                final PathState state = candidates.get(i);
                final Route route;
                if (previous.node.equals(state.node)) {
                    // A move along one segment is allowed if it falls back no more than 5 m. From
                    // 40 m along, 36 m passes and 34 m does not. The home-only route costs 0.
                    route = state.distanceBeforeNode >= previous.distanceBeforeNode - BACKTRACK
                            ? new Route(previous.node) : null;
                }
                else {
                    route = this.engine.routeCacheService.getRoute(new NodePair(previous.node.getId(), state.node.getId()));
                }
                // Null and NOT_FOUND both mean unreachable. Transition score: a previous score of
                // -1 with a 20 s route gives -1 - 20/10 = -3.
                if (route != null && route != Route.NOT_FOUND && previous.score - route.cost / BETA > best[i]) {
                    best[i] = previous.score - route.cost / BETA;
                    // Only the best previous state and its route are kept for each candidate.
                    state.previous = previous;
                    state.route = route;
                }
            }
        }

        // Candidates that no route reaches are dropped, unless none is reached: then the path
        // starts anew.
        List<PathState> matched = new ArrayList<>();
        for (int i = 0; i < best.length; i++) {
            final PathState state = candidates.get(i);
            if (state.previous != null) {
                state.score += best[i];
                // Straight-line distance between matched points, not the length of the route
                // between them.
                state.distanceFromStart = state.previous.distanceFromStart
                        + GreatCircle.distance(state.previous.point, state.point);
                matched.add(state);
            }
        }
        if (matched.isEmpty()) {
            // No candidate was reached, so all are kept with no previous and start a new path with
            // distanceFromStart 0.
            matched = candidates;
        }
        if (matched.isEmpty()) {
            // Nothing lies within 50 m, so the fix itself is the state, with no segment.
            matched.add(new PathState(fix, null, point));
        }

        // only the states of one fix back are kept
        for (final PathState previous : this.states) {
            // This cuts the chain behind the old states, so at most one step of history stays
            // linked.
            previous.previous = null;
        }
        this.states = matched;

        PathState result = matched.get(0);
        for (final PathState state : matched) {
            // A strict comparison, so on a tie the earliest state wins.
            if (state.score > result.score) {
                result = state;
            }
        }
        final double top = result.score;
        for (final PathState state : matched) {
            // The best score becomes 0, which keeps scores from drifting toward negative infinity
            // over a long path. Scores of -2 and -5 become 0 and -3.
            state.score -= top;
        }
        // Only the best state is returned, since maxLatency is 0.
        return Collections.singletonList(result);
    }

    /**
     * The state for the point of the segment nearest the fix, found in a plane tangent at the
     * segment's start.
     */
    private static PathState project(final LocationFix fix, final LatLng point, final GraphNode segment) {
        final Node a = segment.startNode;
        final Node b = segment.endNode;
        // scale[0] and scale[1] turn radian differences in latitude and longitude into plane
        // distances near a.
        final double[] scale = GreatCircle.distanceDerivative(a);
        final double bx = (b.lng - a.lng) * scale[1];
        final double by = (b.lat - a.lat) * scale[0];
        final double px = (point.lng - a.lng) * scale[1];
        final double py = (point.lat - a.lat) * scale[0];
        final double lengthSquared = bx * bx + by * by;
        // t is clamped to the segment, 0 at its start and 1 at its end. A zero-length segment
        // gives t = 0, its start node.
        final double t = lengthSquared > 0.0 ? Math.min(1.0, Math.max(0.0, (px * bx + py * by) / lengthSquared)) : 0.0;

        final PathState state = new PathState(fix, segment,
                new LatLng(a.lat + t * (b.lat - a.lat), a.lng + t * (b.lng - a.lng)));
        final double length = Bearing.segmentLength(segment);
        // With t = 0.25 on an 80 m segment, this is 20 m before and 60 m after.
        state.distanceBeforeNode = t * length;
        state.distanceAfterNode = length - state.distanceBeforeNode;
        // Measured on the sphere, not in the tangent plane.
        state.distance = GreatCircle.distance(point, state.point);
        return state;
    }
}
