/*
 * Adapts the generic cache to the tracker's lookups, storing graph nodes under their id's string
 * and segment-key lists under a prefixed box string.
 */
package com.draradex.locationengine.apklib.cache;

import com.draradex.geo.BoundingBox;
import com.draradex.locationengine.tracking.TrackerCallbacks;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;

import java.util.List;

/**
 * Both nodes and segment-key lists share one string-keyed cache; segment-key lists are kept apart
 * by the BoundingBox class-name prefix.
 */
public final class GeomCacheService extends Cache<String, Object> implements TrackerCallbacks {

    public GeomCacheService() {
        super("DefaultGeomCacheService");
    }

    @Override
    public GraphNode findNode(EdgeKey key) {
        // Yields null on a miss, including every lookup made before attachTo lets put store
        // values.
        return (GraphNode) get(key.toString());
    }

    @Override
    public List<EdgeKey> findLinks(BoundingBox box) {
        // Example: the key is com.draradex.geo.BoundingBox, then segmentKeys, then box.toString(),
        // all run together.
        return (List<EdgeKey>) get(BoundingBox.class.getName() + "segmentKeys" + box.toString());
    }

    @Override
    public void saveLinks(BoundingBox box, List<EdgeKey> keys) {
        put(BoundingBox.class.getName() + "segmentKeys" + box.toString(), keys);
    }

    @Override
    public void saveNode (GraphNode segment) {
        put(segment.getId().toString(), segment);
    }
}
