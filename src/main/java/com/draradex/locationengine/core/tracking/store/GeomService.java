/*
 * Finds road segments for the tracker through two lookups, the edge cache first and then the graph
 * store, and copies every segment read from the store into the cache. findNodesNear uses the
 * position held in latitude and longitude, so callers set those first. It has the storage write
 * any missing tiles of the box before either lookup. It then uses the cache's key list for the box
 * if there is one; otherwise it queries the store and records that list.
 */
package com.draradex.locationengine.core.tracking.store;

import com.draradex.geo.BoundingBox;
import com.draradex.geo.GeoMath;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Road segments from the cache, else from the graph store, whose tiles the storage keeps.
 */
public class GeomService {

    /**
     * position of the latest fix, in degrees
     */
    public double latitude;
    public double longitude;

    final GeomStorage storage;
    final GraphStore database;
    final EdgeLookup cache;

    public GeomService(final GeomStorage storage, final GraphStore database, final EdgeLookup cache) {
        this.storage = storage;
        this.database = database;
        this.cache = cache;
    }

    /**
     * A miss in both lookups returns null; a segment found in the store is cached, so the next
     * lookup of the same key skips the store.
     */
    public GraphNode findNode(final EdgeKey key) {
        GraphNode node = this.cache.findNode(key);
        if (node == null) {
            node = this.database.findNode(key);
            if (node != null) {
                this.cache.saveNode(node);
            }
        }
        return node;
    }

    /**
     * Segments in the box within distance (meters) of the position, after their tiles are
     * stored.
     */
    public List<GraphNode> findNodesNear(final double distance) {
        final BoundingBox area = GeoMath.boundingBoxAround(this.latitude, this.longitude, distance);
        this.storage.loadTiles(area);

        final List<GraphNode> nodes = new ArrayList<>();
        final List<EdgeKey> keys = this.cache.findLinks(area);
        // A null list means no keys were recorded for this box, while an empty list is a recorded
        // box with no segments and returns an empty result.
        if (keys != null) {
            for (final EdgeKey key : keys) {
                final GraphNode node = findNode(key);
                if (node != null) {
                    nodes.add(node);
                }
            }
            return nodes;
        }

        final Map<EdgeKey, GraphNode> found = this.database.findNodesInArea(area);
        for (final GraphNode node : found.values()) {
            this.cache.saveNode(node);
            nodes.add(node);
        }
        this.cache.saveLinks(area, new ArrayList<>(found.keySet()));
        return nodes;
    }
}
