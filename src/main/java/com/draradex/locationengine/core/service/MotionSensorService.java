package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents the significant-motion source and its accelerometer feed.
 */
public abstract class MotionSensorService<T extends ComponentAccessor> implements Attachable<T> {
    protected Queue<SignificantMotionListener> significantMotionListeners = new ConcurrentLinkedQueue<>();

    public interface SignificantMotionListener {
        void onSignificantMotion();
    }

    protected abstract boolean startAccelerometer(SensorDataConsumer consumer);

    protected abstract boolean hasAccelerometer();

    public abstract boolean isSignificantMotionAvailable();

    protected abstract void requestSignificantMotion();

    protected abstract void cancelSignificantMotion();

    protected abstract void stopAccelerometer();

    protected abstract void onDestroy();

    @Override
    public final void attachTo(T accessor) {
    }
}
