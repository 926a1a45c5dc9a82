/*
 * Declares lookups of edge keys by area and of single nodes by edge key, each paired with a save
 * operation for the same kind of data.
 */
package com.draradex.locationengine.core.tracking.store;

import com.draradex.geo.BoundingBox;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;

import java.util.List;

public interface EdgeLookup {

	public abstract List<EdgeKey> findLinks(BoundingBox area);

	public abstract void saveLinks(BoundingBox area, List<EdgeKey> keys);

	public abstract GraphNode findNode(EdgeKey key);

	public abstract void saveNode(GraphNode node);

}
