/*
 * Bridges the platform SensorManager to the engine's motion service: it streams accelerometer
 * readings to a SensorDataConsumer and notifies significant-motion listeners. The constructor
 * resolves the sensor manager and the significant-motion sensor once. startAccelerometer registers
 * the listener and stores the consumer, and the listener forwards each accelerometer event.
 * requestSignificantMotion sets triggerRequested to 1 and arms the one-shot trigger. onTrigger
 * notifies every listener in the base-class queue and re-arms while the flag is still 1, and
 * cancelSignificantMotion clears the flag and disarms. onDestroy nulls the shared fields and the
 * listeners' owner references, which turns later callbacks into no-ops.
 */
package com.draradex.locationengine.apklib.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.draradex.logging.ExceptionLog;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.MotionSensorService;
import com.draradex.locationengine.core.service.SensorDataConsumer;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignificantMotionDataService extends MotionSensorService<ComponentAccessor>
{
    AccelerometerListener accelerometerListener;
    Context context;
    SensorDataConsumer consumer;
    SignificantMotionTrigger triggerListener;
    SensorManager sensorManager;
    Sensor significantMotionSensor;
    /**
     * Holds 1 between a request and a cancel and 0 otherwise. onDestroy sets it to null, which
     * disables request, cancel and onTrigger.
     */
    AtomicInteger triggerRequested;

    public SignificantMotionDataService(Context c) {
        this.triggerRequested = new AtomicInteger(0);
        this.accelerometerListener = new AccelerometerListener(this);
        this.context = c;
        // c must be non-null here because it is dereferenced directly. getDefaultSensor yields
        // null on devices without the sensor, and isSignificantMotionAvailable tests for that
        // null.
        this.sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        this.significantMotionSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    @Override
    protected final boolean startAccelerometer(SensorDataConsumer consumer) {
        boolean result = false;
        SensorManager man = this.sensorManager;
        AccelerometerListener listener = this.accelerometerListener;
        if ((man != null) & (listener != null)) {
            result = man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // The consumer is stored only when registration succeeds, and the boolean tells the
            // caller whether readings will arrive.
            if (result) {
                this.consumer = consumer;
            }
        }
        return result;
    }

    @Override
    protected final boolean hasAccelerometer() {
        boolean result = false;
        SensorManager man = this.sensorManager;
        if (man != null) {
            // True if any accelerometer is listed, not only the default one that
            // startAccelerometer uses.
            List<Sensor> sensorList = man.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensorList != null && sensorList.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final boolean isSignificantMotionAvailable() {
        // All three must hold: a sensor manager, API 18 or later (where trigger sensors exist),
        // and a significant-motion sensor on the device.
        return this.sensorManager != null && Build.VERSION.SDK_INT >= 18 && this.significantMotionSensor != null;
    }

    @Override
    protected final void onDestroy() {
        this.context = null;
        this.triggerRequested = null;
        AccelerometerListener listener = this.accelerometerListener;
        // Clearing owner makes any sensor callback still in flight return without touching this
        // service.
        if (listener != null) {
            listener.owner = null;
            this.accelerometerListener = null;
        }
        SignificantMotionTrigger trigger = this.triggerListener;
        if (trigger != null) {
            trigger.owner = null;
            this.triggerListener = null;
        }
        this.significantMotionSensor = null;
        this.consumer = null;
        this.sensorManager = null;
    }

    @Override
    @TargetApi(18)
    protected final void requestSignificantMotion() {
        AtomicInteger requested = this.triggerRequested;
        SensorManager man = this.sensorManager;
        Sensor sigMotionSensor = this.significantMotionSensor;
        if (!(requested == null || man == null || sigMotionSensor == null)) {
            // The flag is set before arming, so a trigger that fires straight away sees 1 and
            // re-arms.
            requested.set(1);
            // One trigger object is created and reused, so cancel and re-arm always refer to the
            // same listener the platform holds.
            if (this.triggerListener == null) {
                this.triggerListener = new SignificantMotionTrigger(this);
            }
            man.requestTriggerSensor(this.triggerListener, sigMotionSensor);
        }
    }

    @Override
    @TargetApi(18)
    protected final void cancelSignificantMotion() {
        AtomicInteger requested = this.triggerRequested;
        SensorManager man = this.sensorManager;
        SignificantMotionTrigger trigger = this.triggerListener;
        Sensor sigMotionSensor = this.significantMotionSensor;
        // Needs a trigger created by an earlier request; before the first request there is nothing
        // to cancel.
        if (!(requested == null || man == null || trigger == null || sigMotionSensor == null)) {
            requested.set(0);
            man.cancelTriggerSensor(trigger, sigMotionSensor);
        }
    }

    @Override
    protected final void stopAccelerometer() {
        SensorManager man = this.sensorManager;
        AccelerometerListener listener = this.accelerometerListener;
        if ((listener != null) & (man != null)) {
            man.unregisterListener(listener);
            this.consumer = null;
        }
    }

    static final class AccelerometerListener implements SensorEventListener {
        SignificantMotionDataService owner;

        AccelerometerListener(SignificantMotionDataService owner) {
            this.owner = owner;
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            SignificantMotionDataService owner = this.owner;
            SensorDataConsumer consumer = owner != null ? owner.consumer : null;
            if (owner != null && consumer != null) {
                try {
                    // Only accelerometer-type events reach the consumer. An exception thrown by
                    // the consumer is caught, so it does not leave the sensor callback.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        consumer.onSensorData(event.timestamp, event.values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new StringBuilder("ERROR[").append(e.getMessage()).append("]");
                }
            }
        }
    }

    @TargetApi(18)
    static final class SignificantMotionTrigger extends TriggerEventListener {
        SignificantMotionDataService owner;

        SignificantMotionTrigger(SignificantMotionDataService owner) {
            this.owner = owner;
        }

        @Override
        public final void onTrigger(TriggerEvent event) {
            SignificantMotionDataService owner = this.owner;
            AtomicInteger requested = owner != null ? owner.triggerRequested : null;
            SensorManager man = owner != null ? owner.sensorManager : null;
            SignificantMotionTrigger trigger = owner != null ? owner.triggerListener : null;
            Sensor sigMotionSensor = owner != null ? owner.significantMotionSensor : null;
            // Any missing piece, as after onDestroy, makes the trigger ignored and leaves it
            // unarmed.
            if (owner != null && requested != null && man != null && trigger != null && sigMotionSensor != null) {
                // Acts only when the first value is exactly 1.0f; any other value neither notifies
                // nor re-arms.
                if (event.values[0] == 1.0f) {
                    Queue<MotionSensorService.SignificantMotionListener> queue = owner.significantMotionListeners;
                    if (queue != null) {
                        // Iteration holds the queue's lock, so code that locks the same queue to
                        // change it waits until notification ends. An exception from one listener
                        // is logged and the others still run.
                        synchronized (queue) {
                            for (MotionSensorService.SignificantMotionListener listener : queue) {
                                try {
                                    listener.onSignificantMotion();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ExceptionLog.logException("SignificantMotionDataService", e);
                                }
                            }
                        }
                    }
                    // the trigger sensor is one-shot, so it is re-armed while still requested
                    if (requested.get() == 1) {
                        man.requestTriggerSensor(trigger, sigMotionSensor);
                    }
                }
            }
        }
    }
}
