package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents the proximity sensor source; lastValue is the latest reading, null before the first.
 */
public abstract class ProximityDataService<T extends ComponentAccessor> {
    protected Queue<Listener> listeners = new ConcurrentLinkedQueue<>();
    protected Float lastValue;

    public interface Listener {
        void onProximityChanged();
    }

    protected abstract void start(Map<String, Object> arguments);

    protected abstract void stop(Map<String, Object> arguments);

    protected abstract void release();
}
