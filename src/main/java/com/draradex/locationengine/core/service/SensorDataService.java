/*
 * Declares abstract hooks for each sensor: each start takes the SensorDataConsumer that receives
 * samples and returns a boolean, each has-method reports the sensor, and onDestroy ends the whole
 * service.
 */
package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;

/**
 * Represents the accelerometer, gravity and gyroscope sources; each type runs while it has a
 * consumer.
 */
public abstract class SensorDataService<T extends ComponentAccessor> {
    public interface SensorDataListener {
        void drainSensorEvents();
    }

    /**
     * Public, like stopAccelerometer, while the gravity and gyroscope pairs stay protected.
     */
    public abstract boolean startAccelerometer(SensorDataConsumer consumer);

    protected abstract boolean startGravity(SensorDataConsumer consumer);

    protected abstract boolean startGyroscope(SensorDataConsumer consumer);

    protected abstract boolean hasAccelerometer();

    protected abstract boolean hasGravity();

    protected abstract boolean hasGyroscope();

    public abstract void stopAccelerometer();

    protected abstract void stopGravity();

    protected abstract void stopGyroscope();

    protected abstract void stopPressure();

    protected abstract void onDestroy();
}
