/*
 * Finds and caches routes between consecutive matched path states on a graph of nodes, then turns
 * a route into timed path segments. configure (usually via attachTo) must run first: it takes the
 * tracker callbacks, the geometry source and the route cache from the engine, and reset drops them
 * again. updateState sets the active flag and the search radius that bounds every route search.
 * findRoute checks the state, then the cache, then runs computeRoutes, a cost-ordered search that
 * writes found routes or a NOT_FOUND marker into the cache. buildSegments walks the route's links
 * and spreads distance and time across each junction.
 */
package com.draradex.locationengine.core.tracking.routing;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.tracking.GeomTracker;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.tracking.TrackerCallbacks;
import com.draradex.locationengine.tracking.TrackerStore;
import com.draradex.locationengine.geo.AngleUtil;
import com.draradex.locationengine.geo.Bearing;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;
import com.draradex.locationengine.core.tracking.model.LatLng;
import com.draradex.locationengine.core.tracking.model.NodePair;
import com.draradex.locationengine.core.tracking.model.PathSegment;
import com.draradex.locationengine.core.tracking.model.PathState;
import com.draradex.locationengine.core.tracking.model.Route;
import com.draradex.locationengine.core.tracking.store.GeomService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A route solver solves for a route between one track point vertex and another.
 * The search will expand along the neighbor links to find the second vertex within a radius threshold.
 * If the neighbor links are not available, then no route will be solved for.
 * <p>
 * Once solved, the route is stored in the route cache.
 * 
 */
public final class RouteSolver
			implements Lifecycle, Attachable
{
	
	/*
	 * FIELDS
	 */
	
	TrackerCallbacks stateListener;
	public GeomTracker source;
	TrackerStore cache;
	
	/**
	 * Set only by updateState; until then searchRadius is 0.0, so computeRoutes keeps only
	 * candidates whose cost is at most zero.
	 */
	public boolean active;
	double searchRadius;
	
	/*
	 * PUBLIC
	 */
	
	public RouteSolver()
	{
	}
	
	/**
	 * Returns false and changes nothing when unconfigured. With speed 12, threshold 5 and distance
	 * 400 the solver turns active with radius 400; with speed 3 it turns inactive and the radius
	 * becomes the threshold, 5.
	 */
	public synchronized boolean updateState(final double speed, final double activeSpeedThreshold,
			final double activeModeDistance)
	{
		// Each field is read once so the null check and the calls below use the same references.
		final TrackerCallbacks stateListener = this.stateListener;
		final TrackerStore cache = this.cache;
		if (stateListener == null || cache == null)
		{
			return false;
		}
		
		final boolean active = (speed > activeSpeedThreshold);
		this.active = active;
		this.searchRadius = (active ? activeModeDistance : activeSpeedThreshold);
		
		stateListener.setActive(active);
		cache.setActive(active);
		
		return active;
	}
	
	/**
	 * Does nothing until a source is configured; synchronized like updateState so the two writes
	 * are not interleaved with it.
	 */
	public synchronized void setPosition(final double latitude, final double longitude)
	{
		final GeomService source = this.source;
		if (source != null)
		{
			source.latitude = latitude;
			source.longitude = longitude;
		}
	}
	
	/**
	 * The engine must be non-null; any of its fields that are null are copied as null and make the
	 * other methods return early.
	 */
	public void configure(final LocationEngine engine)
	{
		this.stateListener = engine.cacheService;
		this.source = engine.geomTracker;
		this.cache = engine.routeCacheService;
	}
	
	/**
	 * Lookup order is the state's own route, then the cache keyed by both node ids, then a
	 * one-destination search. A NOT_FOUND marker comes back as null, but because it stays in the
	 * cache a later call reads it instead of searching again.
	 */
	public final Route findRoute(final PathState end)
	{
		Route route = end.route;
		if (route != null)
		{
			return route;
		}
		
		final PathState start = end.previous;
		// A route needs a previous state and must not cross a break in the track.
		if (start == null || end.isDiscontinuous())
		{
			return null;
		}
		final GraphNode startNode = start.node;
		final GraphNode endNode = end.node;
		
		final TrackerStore cache = this.cache;
		if (cache != null)
		{
			final NodePair key = new NodePair(startNode.getId(), endNode.getId());
			route = cache.getRoute(key);
			if (route == null)
			{
				// route can't be found in the cache
				
				final List<GraphNode> dst = new ArrayList<>(1);
				dst.add(endNode);
				
				this.computeRoutes(startNode, dst);
				
				route = cache.getRoute(key);
			}
			
			if (route != null)
			{
				if (route == Route.NOT_FOUND)
				{
					route = null;
				}
			}
		}
		
		end.route = route;
		
		return route;
	}
	
	/**
	 * Returns null when there is no source, when the route has fewer than two links, or when the
	 * previous state or end node is missing. It returns an empty list when the route has no cost.
	 */
	public final List<PathSegment> buildSegments(final PathState current)
	{
		final GeomService source = this.source;
		List<PathSegment> ret = null;
		if (source == null)
		{
			return ret;
		}
		
		final Route route = this.findRoute(current);
		final EdgeKey[] links = (route != null ? route.links : null);
		final int numLinks = (links != null ? links.length : 0);
		if (numLinks <= 1)
		{
			return ret;
		}
		
		final PathState start = current.previous;
		final GraphNode endNode = current.node;
		if (start == null || endNode == null)
		{
			return ret;
		}
		
		ret = new ArrayList<>();
		
		//
		// time is propagated linearly from the previous matched node to
		// the current one. each link gets half of its weight before its
		// point and the other half plus the vertex weight after it.
		//
		
		final Double routeCost = route.cost;
		if (routeCost == null)
		{
			return ret;
		}
		
		// The time left on the previous node, taken as the distance after it divided by its speed.
		final double prevT = start.getDistanceAfterNode() / start.node.speed;
		
		final double totalTime = current.getDistanceBeforeNode() / endNode.speed + prevT + routeCost;
		double timeScale = 0.0;
		if (totalTime > 0.0)
		{
			// timeScale converts time into distance along the track: if the states are 100 apart
			// and totalTime is 50, the scale is 2. Scales of 0.001 or below are forced to 0.
			timeScale = Math.max(1.0, current.getDistanceFromStart() - start.getDistanceFromStart()) / totalTime;
			if (timeScale <= 0.001)
			{
				timeScale = 0.0;
			}
		}
		
		// Distance offsets start at the scaled time left on the previous node.
		double timeOffset = prevT * timeScale;
		final double distOffset = start.getDistanceFromStart();
		final Long startTimestamp = start.getTimestamp();
		final Long endTimestamp = current.getTimestamp();
		
		// The offset runs from 0 at the previous state to the distance between the two states at
		// the current one, so the time of a point is interpolated by its offset.
		final double timeSpan = (startTimestamp == null || endTimestamp == null ? 0.0 :
				(endTimestamp - startTimestamp) / Math.max(1.0, current.getDistanceFromStart() - start.getDistanceFromStart()));
		Long timestamp;
		
		// Each adjacent pair of links gives one junction segment, so numLinks links yield numLinks
		// - 1 segments.
		for (int i = 1; i < numLinks; ++i)
		{
			final EdgeKey prevLink = links[i - 1];
			final EdgeKey link = links[i];
			
			final GraphNode prevNode = source.findNode(prevLink);
			final GraphNode curNode = source.findNode(link);
			
			final double edgeWeight = Bearing.turnPenalty(prevNode, curNode);
			final double nodeWeight = Bearing.nodeWeight(curNode);
			
			// Half of the turn penalty falls before the junction point.
			timeOffset = timeOffset + timeScale * 0.5 * edgeWeight;
			final double segmentDist = distOffset + timeOffset;
			// With no end timestamp, timeSpan is 0 and every segment gets the start timestamp.
			timestamp = (startTimestamp == null ? null : startTimestamp + (long) (timeOffset * timeSpan));
			
			// The point sits at the end node of the previous link. Its heading halves the turn
			// between the two links, and the last value is the current speed clamped to 5..30.
			final LatLng c = prevNode.endNode;
			final PathSegment segment = new PathSegment(

						c.lat,
						c.lng,

						0.0,
						(prevNode.speed + curNode.speed) * 0.5 / Math.max(1.0, timeScale),
						AngleUtil.wrapAngle(Bearing.bearing(prevNode) + Bearing.angleDifference(prevNode, curNode) * 0.5),
						Math.min(Math.max(5.0, current.getSpeed().doubleValue()), 30.0),
						segmentDist,
						timestamp);
			
			ret.add(segment);
			
			// The other half of the turn penalty and the node weight fall after the point.
			timeOffset = timeOffset + (edgeWeight * 0.5 + nodeWeight) * timeScale;
		}
		
		return ret;
	}
	
	/**
	 * Removes destinations from the caller's list as they are settled. It expands from home in
	 * cost order, never past searchRadius, and caches each route that reaches a destination under
	 * that route's key. When the queue runs dry, the destinations still left are cached as
	 * NOT_FOUND.
	 */
	public final void computeRoutes(final GraphNode home, final List<GraphNode> dst)
	{
		final TrackerStore cache = this.cache;
		if (cache == null)
		{
			return;
		}
		
		//
		// drop destinations whose routes are already cached
		//
		
		int i, j;
		
		int r = dst.size();
		// Walking backwards lets removals happen without skipping any entry that has not been
		// checked yet.
		for (i = r - 1; i >= 0; --i)
		{
			final GraphNode to = dst.get(i);
			final NodePair key = new NodePair(home.getId(), to.getId());
			final Route routeFound = cache.getRoute(key);
			if (routeFound != null)
			{
				dst.remove(i);
				--r;
			}
		}
		if (r <= 0)
		{
			return;
		}
		
		//
		// dijkstra's algorithm to find shortest routes,
		// caching the results
		//
		
		final Set<NodePair> closed = new HashSet<>();
		// The TreeSet treats entries that compare equal as duplicates, so the unique order value
		// keeps routes of equal cost from being dropped.
		final NavigableSet<QueueEntry> entries = new TreeSet<>();
		
		Route route = new Route(home);
		
		int entryCounter = 0;
		
		while (r > 0)
		{
			// The counter also advances for each added entry, which keeps order values unique.
			++entryCounter;
			
			final List<GraphNode> neighbors = this.findNeighbors(route.lastNode);
			final int neighborsSize = (neighbors != null ? neighbors.size() : 0);
			if (neighborsSize > 0)
			{
				for (j = 0; j < neighborsSize; ++j)
				{
					final GraphNode neighbor = neighbors.get(j);
					
					final Route routeT = new Route(route, neighbor);
					if (closed.contains(routeT.getKey()))
					{
						continue;
					}
					
					// The negated test also rejects a NaN cost.
					if (!(routeT.cost <= this.searchRadius))
					{
						continue;
					}
					
					entries.add(new QueueEntry(routeT, entryCounter++));
				}
			}
			
			if (entries.size() > 0)
			{
				final QueueEntry bestEntry = entries.first();
				entries.remove(bestEntry);
				
				route = bestEntry.route;
				final NodePair key = route.getKey();
				closed.add(key);
				
				for (j = 0; j < r; ++j)
				{
					final GraphNode to = dst.get(j);
					// The break settles at most one destination per popped route.
					if (route.lastNode.equals(to))
					{
						cache.putRoute(key, route);
						dst.remove(j);
						--r;
						break;
					}
				}
				
				continue;
			}
			
			// The queue is empty, so the remaining destinations are unreachable within the radius.
			for (j = 0; j < r; ++j)
			{
				final GraphNode toNotFound = dst.get(j);
				final NodePair keyPair = new NodePair(home.getId(), toNotFound.getId());
				cache.putRoute(keyPair, Route.NOT_FOUND);
			}
			
			return;
		}
	}
	
	@Override
	public final void reset()
	{
		// Only references are cleared; active and searchRadius keep their last values.
		this.stateListener = null;
		this.source = null;
		this.cache = null;
	}
	
	@Override
	public void attachTo(final ComponentAccessor accessor)
	{
		// Throws ClassCastException unless the accessor is a LocationEngine.
		final LocationEngine engine = (LocationEngine) accessor;
		this.configure(engine);
	}
	
	/**
	 * Returns null without a source or outgoing ids. Each neighbor is looked up by an edge from
	 * this node's end node to an outgoing id, and unknown edges are skipped.
	 */
	private List<GraphNode> findNeighbors(final GraphNode node)
	{
		final GeomService source = this.source;
		if (source == null)
		{
			return null;
		}
		
		final long[] nextNodeIds = node.outgoingNodeIds;
		final int nextNodesSize = (nextNodeIds != null ? nextNodeIds.length : 0);
		if (nextNodesSize <= 0)
		{
			return null;
		}
		
		final long endNodeId = node.endNode.id;
		
		final List<GraphNode> ret = new ArrayList<>(nextNodesSize);
		
		for (int j = 0; j < nextNodesSize; ++j)
		{
			final long toNodeId = nextNodeIds[j];
			
			final EdgeKey edge = new EdgeKey(endNodeId, toNodeId);
			final GraphNode n = source.findNode(edge);
			if (n != null)
			{
				ret.add(n);
			}
		}
		
		return ret;
	}
	
	/*
	 * INNER CLASSES
	 */
	
	static final class QueueEntry
				implements Comparable
	{
		QueueEntry(final Route route, final int order)
		{
			this.route = route;
			this.order = order;
		}
		
		@Override
		public int compareTo(final Object o)
		{
			final QueueEntry e = (QueueEntry) o;
			// Orders by cost, and by insertion order when costs are equal, so first() is the
			// cheapest and earliest route.
			final int ret = Double.compare(this.route.cost, e.route.cost);
			return (ret == 0 ? Integer.compare(this.order, e.order) : ret);
		}
		
		final Route route;
		final int order;
	}
	
}
