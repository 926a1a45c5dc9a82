package com.draradex.locationengine.core.service;

import com.draradex.locationengine.model.SingleSensorData;

/**
 * Sums pressure readings over the bucket that ends at bucketEnd (ms) until the average is taken.
 */
public class PressureAccumulator {
    public Callback callback;
    public long bucketEnd;
    public int count;
    /**
     * The average is sum / count. For example, a sum of 3030.0 over a count of 3 gives 1010.0.
     */
    public double sum;

    public interface Callback {
        void onAverageReady(SingleSensorData average);
    }
}
