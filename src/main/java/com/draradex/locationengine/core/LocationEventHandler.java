/*
 * Ties a session to one EngineComponents set: the constructor copies the services it uses from
 * that set and registers itself as the set's sessionHandler. Starting turns on the battery service
 * and joins the error service's listener queue, starting that service when this handler heads the
 * queue; stopping undoes both and stops the error service once the queue is empty. Listener
 * callbacks walk internal queues under their locks, logging and skipping failures on single
 * elements. Disposal stops first, then onDestroy disposes pending runners, clears every queue and
 * drops all references, after which start and stop do nothing.
 */
package com.draradex.locationengine.core;

import com.draradex.logging.ExceptionLog;
import com.draradex.locationengine.core.service.AccelDataService;
import com.draradex.locationengine.core.service.AccelDataService.AccelDataListener;
import com.draradex.locationengine.core.service.BatteryDataService;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.ErrorDataService.ErrorDataListener;
import com.draradex.locationengine.core.service.NetworkLocationDataService;
import com.draradex.locationengine.core.service.NetworkLocationDataService.NetworkLocationDataListener;
import com.draradex.locationengine.core.service.NetworkLocationDataService.NetworkLocationDataObserver;
import com.draradex.locationengine.core.service.LocationDataService;
import com.draradex.locationengine.core.service.LocationDataService.LocationDataListener;
import com.draradex.locationengine.core.service.LocationDataService.LocationDataObserver;
import com.draradex.locationengine.core.service.SensorDataService;
import com.draradex.locationengine.core.service.SensorDataService.SensorDataListener;
import com.draradex.locationengine.math.QueueUtil;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.locationengine.model.LocationFix;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents a location session handler.
 */
public final class LocationEventHandler
        extends LifecycleBase
        implements
        AccelDataListener,
        ErrorDataListener,
        LocationDataListener,
        LocationDataObserver,
        NetworkLocationDataListener,
        NetworkLocationDataObserver,
        SensorDataListener {
    /**
     * Runners owned by this handler; onDestroy disposes and removes each one under the queue's
     * lock and then sets this field to null.
     */
    public Queue<ServiceRunner> pendingTasks;
    EngineComponents components;
    AccelDataService accelDataService;
    BatteryDataService batteryDataService;
    ErrorDataService errorDataService;
    LocationDataService locationDataService;
    NetworkLocationDataService networkLocationDataService;
    SensorDataService sensorDataService;
    Queue<Object> errorQueue;
    /**
     * Public, and set to null by onDestroy, so outside code using it must check for null.
     */
    public Queue<DataCallback> callbacks;
    Queue<Object> passiveQueue;

    public interface DataCallback {
        void onData(DataCallback callback, LocationFix location);
    }

    /**
     * Initializes this handler with the specified components.
     *
     * @param components the components.
     */
    public LocationEventHandler(EngineComponents components) {
        // ConcurrentLinkedQueue allows adds without locking; the methods below still synchronize
        // on a queue while walking it.
        pendingTasks = new ConcurrentLinkedQueue<>();
        errorQueue = new ConcurrentLinkedQueue<>();
        callbacks = new ConcurrentLinkedQueue<>();
        passiveQueue = new ConcurrentLinkedQueue<>();
        this.components = components;

        // A null components argument throws NullPointerException here, after the queues exist but
        // before registration.
        accelDataService = components.accelDataService;
        batteryDataService = components.batteryDataService;
        errorDataService = components.errorDataService;
        locationDataService = components.locationDataService;
        networkLocationDataService = components.networkLocationDataService;
        sensorDataService = components.sensorDataService;

        // Registration overwrites any earlier handler, so the set keeps only the most recently
        // constructed one.
        components.sessionHandler = this;
    }

    @Override
    public final void onError(ErrorData errorData) {
        // The field is copied to a local because onDestroy may null it; the null check then makes
        // a call after destruction a no-op. The other callbacks follow the same pattern.
        Queue<Object> errorQueue = this.errorQueue;
        if (errorQueue != null) {
            synchronized (errorQueue) {
                new StringBuilder("errorData = ").append(errorData);
                // Each element is fetched inside try, so an exception on one is printed, logged
                // under the LocationEngine tag, and the walk goes on to the next.
                for (Iterator<Object> it = errorQueue.iterator(); it.hasNext(); ) {
                    try {
                        it.next();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngine", e);
                    }
                }
            }
        }
    }

    @Override
    public final void onPassiveLocation(LocationFix passiveLocationData) {
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            synchronized (passiveQueue) {
                // Only a non-empty queue is walked; in that case passiveLocationData is
                // dereferenced, so a null fix throws NullPointerException, while with an empty
                // queue it is never touched.
                if (passiveQueue.peek() != null) {
                    new StringBuilder("passiveNetworkLocationData = ").append(passiveLocationData.timestamp).append(", ").append(LocationFix.providerName(passiveLocationData.provider)).append(", ").append(passiveLocationData.latitude).append(", ").append(passiveLocationData.longitude).append(", ").append(passiveLocationData.altitude).append(", ").append(passiveLocationData.bearing).append(", ").append(passiveLocationData.speed).append(", ").append(passiveLocationData.accuracy);
                    for (Iterator<Object> it = passiveQueue.iterator(); it.hasNext(); ) {
                        try {
                            it.next();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            ExceptionLog.logException("LocationEngine", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void onStart(Map<String, Object> parameters) {
        BatteryDataService battery = this.batteryDataService;
        ErrorDataService error = this.errorDataService;
        // Both services must be present: after onDestroy has cleared them this does nothing, and a
        // missing error service also keeps the battery service from starting.
        if (battery != null) {
            if (error != null) {
                battery.start();

                // The listener queue belongs to the error service; locking it keeps the add and
                // the head check together against any other code that locks the same queue.
                Queue errors = error.listeners;
                if (errors != null) {
                    synchronized (errors) {
                        // start the error service only when this handler became the first listener
                        if (QueueUtil.addIfAbsent(errors, this) && errors.peek() == this) {
                            error.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void onDestroy() {
        // Sets the set's sessionHandler to null without checking which handler it currently holds.
        if (components != null) {
            components.sessionHandler = null;
            components = null;
        }
        accelDataService = null;
        batteryDataService = null;
        errorDataService = null;
        locationDataService = null;
        networkLocationDataService = null;

        // Each runner is disposed before it is removed through the iterator, so none leaves the
        // queue undisposed; ServiceRunner.dispose also releases its active runner.
        Queue<ServiceRunner> pendingTasks = this.pendingTasks;
        if (pendingTasks != null) {
            synchronized (pendingTasks) {
                for (Iterator<ServiceRunner> it = pendingTasks.iterator(); it.hasNext(); ) {
                    it.next().dispose();
                    it.remove();
                }
            }
            this.pendingTasks = null;
        }
        Queue<Object> errorQueue = this.errorQueue;
        if (errorQueue != null) {
            errorQueue.clear();
            this.errorQueue = null;
        }
        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            passiveQueue.clear();
            this.passiveQueue = null;
        }
        sensorDataService = null;
    }

    @Override
    protected final void onStop(Map<String, Object> parameters) {
        // Mirrors onStart in reverse. Because dispose calls stop before onDestroy, this runs while
        // the services are still set, so the handler leaves the listener queue before its
        // references are dropped.
        BatteryDataService battery = this.batteryDataService;
        ErrorDataService error = this.errorDataService;
        if (battery != null) {
            if (error != null) {
                battery.stop();

                Queue errors = error.listeners;
                if (errors != null) {
                    synchronized (errors) {
                        // stop the error service once its last listener is gone
                        if (QueueUtil.removeIdentity(errors, this) && errors.peek() == null) {
                            error.stop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks passiveQueue, not a battery-specific queue; exceptions on single elements are printed,
     * logged and skipped.
     */
    @Override
    public final void drainBatteryEvents() {
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            synchronized (passiveQueue) {
                for (Iterator<Object> it = passiveQueue.iterator(); it.hasNext(); ) {
                    try {
                        it.next();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngine", e);
                    }
                }
            }
        }
    }

    /**
     * Same walk over passiveQueue as drainBatteryEvents.
     */
    @Override
    public final void drainAccelEvents() {
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            synchronized (passiveQueue) {
                for (Iterator<Object> it = passiveQueue.iterator(); it.hasNext(); ) {
                    try {
                        it.next();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngine", e);
                    }
                }
            }
        }
    }

    /**
     * Same walk over passiveQueue as drainBatteryEvents.
     */
    @Override
    public final void drainWifiEvents() {
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            synchronized (passiveQueue) {
                for (Iterator<Object> it = passiveQueue.iterator(); it.hasNext(); ) {
                    try {
                        it.next();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngine", e);
                    }
                }
            }
        }
    }

    /**
     * Same walk as the other drain methods, but only when peek finds the queue non-empty.
     */
    @Override
    public final void drainIfNonEmpty() {
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            synchronized (passiveQueue) {
                if (passiveQueue.peek() != null) {
                    for (Iterator<Object> it = passiveQueue.iterator(); it.hasNext(); ) {
                        try {
                            it.next();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            ExceptionLog.logException("LocationEngine", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk over passiveQueue as drainBatteryEvents.
     */
    @Override
    public final void drainSensorEvents() {
        Queue<Object> passiveQueue = this.passiveQueue;
        if (passiveQueue != null) {
            synchronized (passiveQueue) {
                for (Iterator<Object> it = passiveQueue.iterator(); it.hasNext(); ) {
                    try {
                        it.next();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngine", e);
                    }
                }
            }
        }
    }
}
