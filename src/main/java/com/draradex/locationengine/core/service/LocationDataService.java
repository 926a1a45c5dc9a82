/*
 * Turns an abstract GPS provider into a listener registry. attachTo hands the accessor to init,
 * the update queue's changes between empty and non-empty call start and stop, and subclasses
 * report through onLocation and onUnavailable. Each of the two queues is its own lock, so update
 * and status listeners never block one another, and every callback runs while its queue's lock is
 * held.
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
 * Represents the GPS location source. The first location listener starts the updates and the
 * removal of the last one stops them; each fix goes to every listener, and status listeners hear
 * when the provider is turned off.
 */
public abstract class LocationDataService<T extends ComponentAccessor> implements Attachable<T> {
    /**
     * Guards start and stop: only changes made under this monitor decide when the provider runs.
     */
    final Queue<LocationUpdateListener> locationListeners = new ConcurrentLinkedQueue<>();
    /**
     * Status listeners never start or stop the provider; they only hear onUnavailable.
     */
    final Queue<LocationStatusListener> statusListeners = new ConcurrentLinkedQueue<>();

    public interface LocationUpdateListener {
        void onGpsLocation(LocationFix fix);
    }

    public interface LocationStatusListener {
        void onGpsUnavailable();
    }

    public interface LocationDataListener {
        void drainBatteryEvents();
    }

    public interface LocationDataObserver {
        void drainWifiEvents();
    }

    protected abstract void init(T componentAccessor);

    protected abstract void start(Map<String, Object> properties);

    protected abstract void stop(Map<String, Object> properties);

    public abstract boolean isAvailable();

    protected abstract void release();

    @Override
    public final void attachTo(T componentAccessor) {
        init(componentAccessor);
    }

    public final void addLocationListener(LocationUpdateListener listener) {
        synchronized (locationListeners) {
            // start runs only on the call that adds a listener which then heads the queue, so a
            // second listener joins updates that are already running.
            if (QueueUtil.addIfAbsent(locationListeners, listener) && locationListeners.peek() == listener) {
                start(null);
            }
        }
    }

    public final void removeLocationListener(LocationUpdateListener listener) {
        synchronized (locationListeners) {
            // stop runs only when removeIdentity returns true and peek then finds the queue empty,
            // so the provider keeps running while one listener remains.
            if (QueueUtil.removeIdentity(locationListeners, listener) && locationListeners.peek() == null) {
                stop(null);
            }
        }
    }

    public final void addStatusListener(LocationStatusListener listener) {
        synchronized (statusListeners) {
            QueueUtil.addIfAbsent(statusListeners, listener);
        }
    }

    public final void removeStatusListener(LocationStatusListener listener) {
        synchronized (statusListeners) {
            QueueUtil.removeIdentity(statusListeners, listener);
        }
    }

    /**
     * Iterating under the lock keeps add and remove calls from other threads waiting until every
     * status listener has heard; an exception from one is logged and the loop goes on.
     */
    protected void onUnavailable() {
        synchronized (statusListeners) {
            for (LocationStatusListener listener : statusListeners) {
                try {
                    listener.onGpsUnavailable();
                }
                catch (Exception e) {
                    ExceptionLog.logException("LocationDataService", e);
                }
            }
        }
    }

    /**
     * Holding the lock here means another thread cannot stop the provider through
     * removeLocationListener halfway through a delivery.
     */
    protected void onLocation(LocationFix fix) {
        synchronized (locationListeners) {
            for (LocationUpdateListener listener : locationListeners) {
                // One failing listener is logged and does not keep the fix from the others.
                try {
                    listener.onGpsLocation(fix);
                }
                catch (Exception e) {
                    ExceptionLog.logException("LocationDataService", e);
                }
            }
        }
    }
}
