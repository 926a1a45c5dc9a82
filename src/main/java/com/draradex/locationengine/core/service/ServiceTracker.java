package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.LifecycleBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the holds taken under each tag: the first hold starts the service and the release of the
 * last one stops it. A release for a tag that holds nothing is ignored, so it cannot end another
 * tag's hold.
 */
public abstract class ServiceTracker<T extends ComponentAccessor> extends LifecycleBase {
    final Map<String, Integer> holds = new HashMap<>();

    /**
     * The tracker's own lock covers the calls to start and stop too.
     */
    public final synchronized void startTracking(String tag) {
        // Start runs before the hold is recorded, so it runs only on the change from no holds to
        // one.
        if (holds.isEmpty()) {
            start();
        }

        Integer count = holds.get(tag);

        // For example, two holds under one tag give a count of 2. One stopTracking leaves 1, and
        // the service keeps running.
        holds.put(tag, count != null ? count + 1 : 1);
    }

    public final synchronized void stopTracking(String tag) {
        Integer count = holds.get(tag);

        if (count != null) {
            if (count > 1) {
                holds.put(tag, count - 1);
            }
            else {
                holds.remove(tag);

                // The service stops only when no tag holds anything any longer.
                if (holds.isEmpty()) {
                    stop();
                }
            }
        }
    }
}
