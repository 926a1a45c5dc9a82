/*
 * Adapts an abstract ground-truth sampler to a listener queue. attachTo opens the sampler with the
 * accessor, the first added listener requests samples and the last removed one stops them.
 * Subclasses push each sample through emitSample to every listener's onGpsLocation.
 */
package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.math.QueueUtil;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.logging.ExceptionLog;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents the ground-truth GPS source. The first listener requests samples and the removal of
 * the last one stops them; each sample goes to every listener as a GPS fix.
 */
public abstract class GroundTruthDataService<T extends ComponentAccessor> implements Attachable<T> {
    /**
     * The queue is also the lock for add, remove and emitSample, so changes to its members wait
     * for a running delivery.
     */
    final Queue<LocationDataService.LocationUpdateListener> locationListeners = new ConcurrentLinkedQueue<>();

    protected abstract void open(T accessor);

    protected abstract void requestSample(Map<String, Object> arguments);

    protected abstract void stop(Map<String, Object> arguments);

    protected abstract void release();

    @Override
    public final void attachTo(T accessor) {
        open(accessor);
    }

    public final void addLocationListener(LocationDataService.LocationUpdateListener listener) {
        synchronized (locationListeners) {
            // requestSample runs only when addIfAbsent returns true and the listener then heads
            // the queue, as the first one does.
            if (QueueUtil.addIfAbsent(locationListeners, listener) && locationListeners.peek() == listener) {
                requestSample(null);
            }
        }
    }

    public final void removeLocationListener(LocationDataService.LocationUpdateListener listener) {
        synchronized (locationListeners) {
            // stop runs once, on the removal that leaves the queue empty.
            if (QueueUtil.removeIdentity(locationListeners, listener) && locationListeners.peek() == null) {
                stop(null);
            }
        }
    }

    protected void emitSample(LocationFix sample) {
        // Callbacks run under the lock; one that throws is logged and the others still get the
        // sample.
        synchronized (locationListeners) {
            for (LocationDataService.LocationUpdateListener listener : locationListeners) {
                try {
                    listener.onGpsLocation(sample);
                }
                catch (Exception e) {
                    ExceptionLog.logException("GroundTruthDataService", e);
                }
            }
        }
    }
}
