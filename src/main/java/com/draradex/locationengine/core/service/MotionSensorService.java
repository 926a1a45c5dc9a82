package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.math.QueueUtil;
import com.draradex.locationengine.math.TrackStatistics;
import com.draradex.locationengine.model.SensorBuffer;
import com.draradex.locationengine.model.SensorData;
import com.draradex.logging.ExceptionLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents the significant-motion source and its accelerometer feed. Start listeners hear the
 * significant-motion trigger. Stop listeners hear, after each twenty accelerometer samples (a
 * {@link SensorBuffer}), whether the device moves: it does when the magnitude of the acceleration
 * spreads by more than 0.1 m/s² (its standard deviation), more than a still device's noise and
 * less than a ride shakes it. Without an accelerometer motion cannot be ruled out, so a stop
 * listener hears at once that the device moves.
 */
public abstract class MotionSensorService<T extends ComponentAccessor> implements Attachable<T>, SensorDataConsumer {
    /**
     * The field is protected and not final. It already holds the listener added below, which
     * passes the trigger on to the start listeners.
     */
    protected Queue<SignificantMotionListener> significantMotionListeners = new ConcurrentLinkedQueue<>();
    final Queue<MotionStartListener> startListeners = new ConcurrentLinkedQueue<>();
    final Queue<MotionStopListener> stopListeners = new ConcurrentLinkedQueue<>();

    /**
     * The current window of accelerometer samples.
     */
    SensorBuffer window = new SensorBuffer();

    {
        // the significant-motion trigger reaches the start listeners
        significantMotionListeners.add(new SignificantMotionListener() {
            @Override
            public void onSignificantMotion() {
                // Start listeners are read without their lock. The queue lets one be added or
                // removed while this loop runs.
                for (MotionStartListener listener : startListeners) {
                    try {
                        listener.onMotionStarted();
                    }
                    catch (Exception e) {
                        ExceptionLog.logException("MotionSensorService", e);
                    }
                }
            }
        });
    }

    public interface SignificantMotionListener {
        void onSignificantMotion();
    }

    public interface MotionStartListener {
        void onMotionStarted();
    }

    public interface MotionStopListener {
        void onMotionChanged(boolean isMoving);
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

    public final void addStartListener(MotionStartListener listener) {
        synchronized (startListeners) {
            // Significant motion is requested only when this add left the new listener at the head
            // of an empty queue.
            if (QueueUtil.addIfAbsent(startListeners, listener) && startListeners.peek() == listener) {
                requestSignificantMotion();
            }
        }
    }

    public final void removeStartListener(MotionStartListener listener) {
        synchronized (startListeners) {
            if (QueueUtil.removeIdentity(startListeners, listener) && startListeners.peek() == null) {
                // The request is cancelled only when removeIdentity reports a removal and no start
                // listener is left.
                cancelSignificantMotion();
            }
        }
    }

    public final void addStopListener(MotionStopListener listener) {
        synchronized (stopListeners) {
            // Only the first stop listener starts the accelerometer. Later ones wait for the next
            // verdict.
            if (!QueueUtil.addIfAbsent(stopListeners, listener) || stopListeners.peek() != listener) {
                return;
            }
            // The window is new, so samples from an earlier run never mix into the first verdict.
            window = new SensorBuffer();
            // If there is no accelerometer or it does not start, control falls through the lock
            // and every stop listener hears at once that the device moves.
            if (hasAccelerometer() && startAccelerometer(this)) {
                return;
            }
        }
        // This runs outside the lock, as every call of onMotion does.
        onMotion(true);
    }

    public final void removeStopListener(MotionStopListener listener) {
        synchronized (stopListeners) {
            if (QueueUtil.removeIdentity(stopListeners, listener) && stopListeners.peek() == null) {
                // The accelerometer stops, but the partial window stays. The next first stop
                // listener replaces it.
                stopAccelerometer();
            }
        }
    }

    @Override
    public final void onSensorData(long timestamp, float[] values) {
        // The field is read once, so the add and the size check use the same buffer even if the
        // field is replaced meanwhile.
        SensorBuffer window = this.window;
        // Only the first three values are used. An array shorter than three throws.
        window.add(new SensorData(timestamp, values[0], values[1], values[2]));
        // The window is replaced as soon as it holds twenty samples, so it never grows past that.
        // For example, at 50 samples a second a verdict comes every 0.4 s.
        if (window.size == 20) {
            this.window = new SensorBuffer();
            // The field points to a new window before the full one is judged. A spread of 0.08
            // m/s² means still; 0.15 m/s² means moving.
            onMotion(TrackStatistics.magnitudeStdDev(window) > 0.1);
        }
    }

    /**
     * Every verdict goes to every stop listener, even when it matches the last one.
     */
    private void onMotion(boolean isMoving) {
        // A listener may remove itself when it hears the verdict; the queue allows that while it
        // is iterated.
        for (MotionStopListener listener : stopListeners) {
            try {
                listener.onMotionChanged(isMoving);
            }
            catch (Exception e) {
                ExceptionLog.logException("MotionSensorService", e);
            }
        }
    }
}
