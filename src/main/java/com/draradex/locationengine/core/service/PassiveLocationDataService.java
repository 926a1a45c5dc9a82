/*
 * Drives an abstract passive location source from one listener queue. attachTo opens the source
 * with the accessor. requestSample runs when the queue gains its first member and stop when it
 * loses its last, and subclasses send each sample out through emitSample.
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
 * Represents the passive location source. The first listener requests samples and the removal of
 * the last one stops them; each sample goes to every listener.
 */
public abstract class PassiveLocationDataService<T extends ComponentAccessor> implements Attachable<T> {
    /**
     * The queue also serves as the lock for add, remove and emit.
     */
    final Queue<PassiveLocationListener> listeners = new ConcurrentLinkedQueue<>();

    public interface PassiveLocationListener {
        void onLocationUpdate(LocationFix fix);
    }

    protected abstract void open(T accessor);

    protected abstract void requestSample(Map<String, Object> arguments);

    protected abstract void stop(Map<String, Object> arguments);

    protected abstract void release();

    @Override
    public final void attachTo(T accessor) {
        open(accessor);
    }

    public final void addListener(PassiveLocationListener listener) {
        synchronized (listeners) {
            // Only the add that leaves this listener at the head of the queue requests samples;
            // later listeners share them.
            if (QueueUtil.addIfAbsent(listeners, listener) && listeners.peek() == listener) {
                requestSample(null);
            }
        }
    }

    public final void removeListener(PassiveLocationListener listener) {
        synchronized (listeners) {
            if (QueueUtil.removeIdentity(listeners, listener) && listeners.peek() == null) {
                stop(null);
            }
        }
    }

    /**
     * The whole delivery holds the lock, so a removal of the last listener from another thread
     * waits until it ends; an exception from one listener is logged and skipped.
     */
    protected void emitSample(LocationFix sample) {
        synchronized (listeners) {
            for (PassiveLocationListener listener : listeners) {
                try {
                    listener.onLocationUpdate(sample);
                }
                catch (Exception e) {
                    ExceptionLog.logException("PassiveLocationDataService", e);
                }
            }
        }
    }
}
