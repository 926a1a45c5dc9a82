/*
 * Wraps an abstract network-location provider in listener queues. attachTo opens the provider with
 * the accessor. When the location queue gains its first member, samples are requested, and when it
 * is empty again they are stopped; isEnabled is left to the subclass. Subclasses deliver through
 * emitSample and onUnavailable, each holding its queue's lock for the whole loop.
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
 * Represents the network location source. The first listener requests samples and the removal of
 * the last one stops them; each sample goes to every listener, and status listeners hear when the
 * provider is turned off.
 */
public abstract class NetworkLocationDataService<T extends ComponentAccessor> implements Attachable<T> {
    /**
     * The queue's own monitor serializes add, remove and emitSample; the status queue uses a
     * separate one.
     */
    final Queue<NetworkLocationListener> locationListeners = new ConcurrentLinkedQueue<>();
    final Queue<NetworkStatusListener> statusListeners = new ConcurrentLinkedQueue<>();

    public interface NetworkLocationListener {
        void onNetworkLocation(LocationFix fix);
    }

    public interface NetworkStatusListener {
        void onNetworkUnavailable();
    }

    public interface NetworkLocationDataListener {
        void onPassiveLocation(LocationFix passiveLocationData);
    }

    public interface NetworkLocationDataObserver {
        void drainIfNonEmpty();
    }

    protected abstract void open(T accessor);

    protected abstract void requestSample(Map<String, Object> arguments);

    protected abstract void stop(Map<String, Object> arguments);

    public abstract boolean isEnabled();

    protected abstract void release();

    @Override
    public final void attachTo(T accessor) {
        open(accessor);
    }

    public final void addLocationListener(NetworkLocationListener listener) {
        synchronized (locationListeners) {
            // When addIfAbsent returns false, or the queue already held another listener at its
            // head, no second request is made.
            if (QueueUtil.addIfAbsent(locationListeners, listener) && locationListeners.peek() == listener) {
                requestSample(null);
            }
        }
    }

    public final void removeLocationListener(NetworkLocationListener listener) {
        synchronized (locationListeners) {
            // stop is called once, by the removal that empties the queue.
            if (QueueUtil.removeIdentity(locationListeners, listener) && locationListeners.peek() == null) {
                stop(null);
            }
        }
    }

    public final void addStatusListener(NetworkStatusListener listener) {
        synchronized (statusListeners) {
            // Status listeners are only recorded; they neither request nor stop samples.
            QueueUtil.addIfAbsent(statusListeners, listener);
        }
    }

    public final void removeStatusListener(NetworkStatusListener listener) {
        synchronized (statusListeners) {
            QueueUtil.removeIdentity(statusListeners, listener);
        }
    }

    /**
     * Each status listener hears the loss in queue order; an exception is logged and does not stop
     * the loop.
     */
    protected void onUnavailable() {
        synchronized (statusListeners) {
            for (NetworkStatusListener listener : statusListeners) {
                try {
                    listener.onNetworkUnavailable();
                }
                catch (Exception e) {
                    ExceptionLog.logException("NetworkLocationDataService", e);
                }
            }
        }
    }

    /**
     * Every callback runs under the lock, so a listener that blocks also blocks other threads
     * adding or removing listeners; failures are logged one listener at a time.
     */
    protected void emitSample(LocationFix sample) {
        synchronized (locationListeners) {
            for (NetworkLocationListener listener : locationListeners) {
                try {
                    listener.onNetworkLocation(sample);
                }
                catch (Exception e) {
                    ExceptionLog.logException("NetworkLocationDataService", e);
                }
            }
        }
    }
}
