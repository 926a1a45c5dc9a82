package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;

import java.util.Map;

/**
 * Represents the power state source; the engine's session handler starts and stops it.
 */
public abstract class BatteryDataService<T extends ComponentAccessor> {
    protected abstract void start(Map<String, Object> properties);

    protected abstract void stop(Map<String, Object> properties);

    protected abstract boolean isAvailable();

    protected abstract void release();

    /**
     * This passes a null map, so every subclass's start must accept null properties.
     */
    public final void start() {
        start(null);
    }

    /**
     * This passes a null map, so every subclass's stop must accept null properties.
     */
    public final void stop() {
        stop(null);
    }

    /**
     * Called on each power connect or disconnect; nothing in the engine consumes it yet.
     */
    protected void onPowerChanged(boolean connected) {
    }
}
