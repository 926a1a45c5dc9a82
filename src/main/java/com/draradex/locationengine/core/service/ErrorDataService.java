package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.logging.ExceptionLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands the errors that services report to its listeners while it is started. Listeners join and
 * leave through the queue itself, locking it; the first one starts the service and the last one
 * stops it.
 */
public class ErrorDataService<T extends ComponentAccessor> {
    /**
     * The queue is public and mutable, and it is also the lock that reportError holds during
     * delivery.
     */
    public Queue<ErrorDataListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * The flag is volatile so that reporters on other threads see a start or stop.
     */
    volatile boolean started;

    public interface ErrorDataListener {
        void onError(ErrorData errorData);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * A report made while the service is stopped reaches no one.
     */
    public void reportError(ErrorData errorData) {
        // The flag is read without the lock, so a report racing with stop may still be delivered.
        if (started) {
            // Holding this lock keeps listeners from joining or leaving in the middle of a report.
            synchronized (listeners) {
                for (ErrorDataListener listener : listeners) {
                    // One failing listener is logged and does not keep the error from the others.
                    try {
                        listener.onError(errorData);
                    }
                    catch (Exception e) {
                        ExceptionLog.logException("ErrorDataService", e);
                    }
                }
            }
        }
    }
}
