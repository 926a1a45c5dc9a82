package com.draradex.locationengine.core.tracking.store;

import com.draradex.geo.BoundingBox;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.Group;
import com.draradex.locationengine.core.tracking.model.GraphNode;

import java.util.List;
import java.util.Map;

/**
 * Defines behavior required to store and query graph nodes.
 * 
 */
public interface GraphStore extends BaseStore {
	
	/**
	 * Returns all groups known to database.
	 */
	public abstract List<Group> getGroups();

	/**
	 * Returns all nodes that lie within the given geored bounds.
	 * 
	 * @param area
	 *            area of interest
	 * 
	 * @return nodes within area of interest
	 */
	public abstract Map<EdgeKey, GraphNode> findNodesInArea(BoundingBox area);

	/**
	 * Returns node indentified by given key.
	 */
	public abstract GraphNode findNode(EdgeKey key);

}
