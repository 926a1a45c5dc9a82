/*
 * Declares an abstract accelerometer source: its start hands samples to a SensorDataConsumer and
 * returns a boolean, and availability, stop and release are left to subclasses.
 */
package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;

/**
 * Represents the accelerometer source.
 */
public abstract class AccelDataService<T extends ComponentAccessor> {
    public interface AccelDataListener {
        void drainAccelEvents();
    }

    protected abstract boolean start(SensorDataConsumer consumer);

    protected abstract boolean isAvailable();

    protected abstract void release();

    protected abstract void stop();
}
