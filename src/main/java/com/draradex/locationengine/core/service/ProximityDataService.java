package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.math.QueueUtil;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents the proximity sensor source; lastValue is the latest reading, null before the first.
 * The first listener starts the sensor and the removal of the last one stops it.
 */
public abstract class ProximityDataService<T extends ComponentAccessor> {
    /**
     * The queue is protected and not final, and it is also the lock for adding and removing
     * listeners.
     */
    protected Queue<Listener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * The value is boxed so that null can mean no reading yet.
     */
    protected Float lastValue;

    public interface Listener {
        void onProximityChanged();
    }

    protected abstract void start(Map<String, Object> arguments);

    protected abstract void stop(Map<String, Object> arguments);

    protected abstract void release();

    public final void addListener(Listener listener) {
        synchronized (listeners) {
            // The sensor starts only when addIfAbsent reports an add and the new listener heads
            // the queue.
            if (QueueUtil.addIfAbsent(listeners, listener) && listeners.peek() == listener) {
                // The arguments are null, so start must accept a missing map.
                start(null);
            }
        }
    }

    public final void removeListener(Listener listener) {
        synchronized (listeners) {
            if (QueueUtil.removeIdentity(listeners, listener) && listeners.peek() == null) {
                // The sensor stops only once removeIdentity has removed the last listener.
                stop(null);
            }
        }
    }
}
