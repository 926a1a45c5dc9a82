/*
 * Feeds accelerometer, gravity and gyroscope events to per-sensor consumers and averages pressure
 * readings into fixed time buckets. One SensorEventForwarder is registered for every sensor. Each
 * start method records its consumer only if registration succeeds, and the forwarder routes each
 * event by sensor type to whichever consumer or accumulator is set. Stop methods clear their
 * field, and the shared listener is unregistered from the sensor manager only once all four fields
 * are empty. onDestroy drops every reference and detaches the forwarder so that later events are
 * ignored.
 */
package com.draradex.locationengine.apklib.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.model.SingleSensorData;
import com.draradex.locationengine.core.service.PressureAccumulator;
import com.draradex.locationengine.core.service.SensorDataConsumer;
import com.draradex.locationengine.math.BackoffMath;

import java.util.List;

public final class SensorDataService extends com.draradex.locationengine.core.service.SensorDataService<ComponentAccessor>
{
    Context context;
    /**
     * Shared by all sensors; it holds a back reference that onDestroy clears.
     */
    SensorEventForwarder sensorListener;
    SensorManager sensorManager;

    SensorDataConsumer accelerometerConsumer;
    SensorDataConsumer gravityConsumer;
    SensorDataConsumer gyroscopeConsumer;
    /**
     * Holds the running sum, count, bucket end and callback for pressure averaging; when it is
     * null, the forwarder skips pressure events.
     */
    PressureAccumulator pressureAccumulator;

    public SensorDataService(Context c) {
        this.sensorListener = new SensorEventForwarder(this);
        this.context = c;
        this.sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * unregisterListener with only the listener removes it from every sensor, so it is called only
     * when no consumer or accumulator is left. Stopping one sensor while another runs leaves that
     * sensor registered, and its events are dropped by the null consumer check.
     */
    private void unregisterIfIdle() {
        SensorManager man = this.sensorManager;
        SensorEventForwarder listener = this.sensorListener;
        if (!(man == null || listener == null) && this.accelerometerConsumer == null && this.gravityConsumer == null
                && this.gyroscopeConsumer == null && this.pressureAccumulator == null) {
            man.unregisterListener(listener);
        }
    }

    @Override
    public final boolean startAccelerometer(SensorDataConsumer consumer) {
        boolean result = false;
        SensorManager man = this.sensorManager;
        SensorEventForwarder listener = this.sensorListener;
        // The non-short-circuit & evaluates both checks and gives the same result as && here.
        if ((man != null) & (listener != null)) {
            // Accelerometer and gyroscope use the UI rate, and gravity uses the slower normal
            // rate.
            result = man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            // If registration fails, the previous consumer, if any, stays in place.
            if (result) {
                this.accelerometerConsumer = consumer;
            }
        }
        return result;
    }

    @Override
    protected final boolean startGravity(SensorDataConsumer consumer) {
        boolean result = false;
        SensorManager man = this.sensorManager;
        SensorEventForwarder listener = this.sensorListener;
        if ((listener != null) & (man != null)) {
            result = man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            if (result) {
                this.gravityConsumer = consumer;
            }
        }
        return result;
    }

    @Override
    protected final boolean hasAccelerometer() {
        boolean result = false;
        SensorManager man = this.sensorManager;
        if (man != null) {
            List<Sensor> sensorList = man.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // A sensor type counts as present when the manager lists at least one sensor of that
            // type; the three has-methods differ only in the type they query.
            if (sensorList != null && sensorList.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected final boolean startGyroscope(SensorDataConsumer consumer) {
        boolean result = false;
        SensorManager man = this.sensorManager;
        SensorEventForwarder listener = this.sensorListener;
        if ((listener != null) & (man != null)) {
            result = man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
            if (result) {
                this.gyroscopeConsumer = consumer;
            }
        }
        return result;
    }

    @Override
    protected final boolean hasGravity() {
        SensorManager man = this.sensorManager;
        if (man != null) {
            List<Sensor> sensorList = man.getSensorList(Sensor.TYPE_GRAVITY);
            if (sensorList != null && sensorList.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean hasGyroscope() {
        boolean result = false;
        SensorManager man = this.sensorManager;
        if (man != null) {
            List<Sensor> sensorList = man.getSensorList(Sensor.TYPE_GYROSCOPE);
            if (sensorList != null && sensorList.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected final void onDestroy() {
        // Clearing the forwarder's owner makes any later event return at once.
        this.context = null;
        SensorEventForwarder listener = this.sensorListener;
        if (listener != null) {
            listener.owner = null;
            this.sensorListener = null;
        }
        this.accelerometerConsumer = null;
        this.gravityConsumer = null;
        this.gyroscopeConsumer = null;
        this.sensorManager = null;
        this.pressureAccumulator = null;
    }

    @Override
    public final void stopAccelerometer() {
        // The consumer must be cleared before the idle check; with the field still set,
        // unregisterIfIdle would keep the listener.
        this.accelerometerConsumer = null;
        unregisterIfIdle();
    }

    @Override
    protected final void stopGravity() {
        this.gravityConsumer = null;
        unregisterIfIdle();
    }

    @Override
    protected final void stopGyroscope() {
        this.gyroscopeConsumer = null;
        unregisterIfIdle();
    }

    @Override
    protected final void stopPressure() {
        this.pressureAccumulator = null;
        unregisterIfIdle();
    }

    static final class SensorEventForwarder implements SensorEventListener {
        SensorDataService owner;

        SensorEventForwarder(SensorDataService owner) {
            this.owner = owner;
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            SensorDataService owner = this.owner;
            if (owner != null) {
                try {
                    // Dispatch is by sensor type; events for a type with no consumer set, and for
                    // any other type, are dropped.
                    int type = event.sensor.getType();
                    SensorDataConsumer consumer;
                    if (type == Sensor.TYPE_ACCELEROMETER) {
                        consumer = owner.accelerometerConsumer;
                        if (consumer != null) {
                            consumer.onSensorData(event.timestamp, event.values);
                            return;
                        }
                        return;
                    } else if (type == Sensor.TYPE_GYROSCOPE) {
                        consumer = owner.gyroscopeConsumer;
                        if (consumer != null) {
                            consumer.onSensorData(event.timestamp, event.values);
                            return;
                        }
                        return;
                    } else if (type == Sensor.TYPE_PRESSURE) {
                        PressureAccumulator accumulator = owner.pressureAccumulator;
                        if (accumulator != null) {
                            long timestamp = event.timestamp;
                            // Only values[0] is used, as the pressure reading.
                            double reading = (double) event.values[0];
                            PressureAccumulator.Callback callback = accumulator.callback;
                            if (callback != null) {
                                // readings are averaged over 66 ms buckets, stamped at the bucket centre
                                long bucketTime = BackoffMath.toWallClockMillis(timestamp);
                                // A reading at or before bucketEnd joins the open bucket; a later
                                // reading closes that bucket first.
                                if (bucketTime > accumulator.bucketEnd) {
                                    // The summed bucket is stamped at its centre. With end 1000
                                    // the stamp is 967.
                                    long closedBucketTime = accumulator.bucketEnd - 33;
                                    // bucketEnd advances in 66 ms steps until it reaches the
                                    // reading's time. Example: an end of 1000 and a reading at
                                    // 1100 move it to 1066 and then 1132; skipped buckets that had
                                    // no readings produce no average.
                                    while (accumulator.bucketEnd < bucketTime) {
                                        accumulator.bucketEnd += 66;
                                    }
                                    // An empty bucket, such as the very first one, emits nothing.
                                    // Otherwise its mean goes to onAverageReady, and the sum and
                                    // count are reset before the new reading is added.
                                    if (accumulator.count > 0) {
                                        double average = accumulator.sum / (double) accumulator.count;
                                        callback.onAverageReady(new SingleSensorData(closedBucketTime, average));
                                        accumulator.sum = 0.0d;
                                        accumulator.count = 0;
                                    }
                                }
                                // The reading always lands in the bucket that is now open, after
                                // any close above.
                                accumulator.sum += reading;
                                accumulator.count++;
                                return;
                            }
                            // Without a callback, pressure readings are neither summed nor
                            // counted.
                            return;
                        }
                        return;
                    } else if (type == Sensor.TYPE_GRAVITY) {
                        consumer = owner.gravityConsumer;
                        if (consumer != null) {
                            consumer.onSensorData(event.timestamp, event.values);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new StringBuilder("ERROR[").append(e.getMessage()).append("]");
                    return;
                }
            }
        }
    }
}
