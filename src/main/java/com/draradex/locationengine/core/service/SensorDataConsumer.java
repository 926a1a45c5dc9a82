package com.draradex.locationengine.core.service;

/**
 * Receives raw sensor samples: the event time in nanoseconds and the sensor's values.
 */
public interface SensorDataConsumer {
    /**
     * The array's length depends on the sensor. Accelerometer consumers read three values.
     */
    void onSensorData(long timestamp, float[] values);
}
