package com.draradex.locationengine.core.tracking.store;

import com.draradex.geo.GeoPath;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;

import java.util.List;

/**
 * Lookup and storage of links per path and of nodes per edge key.
 */
public interface EdgeLookup {

	public abstract List<EdgeKey> findLinks(GeoPath point);

	public abstract void saveLinks(GeoPath point, List<EdgeKey> edgePoints);

	/**
	 * Resolves the node addressed by an edge key.
	 */
	public abstract GraphNode findNode(EdgeKey edgePoint);

	public abstract void saveNode(GraphNode node);

}
