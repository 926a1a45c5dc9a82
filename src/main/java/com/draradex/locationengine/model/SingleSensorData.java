/*
 * Immutable timestamped scalar sample whose equality looks only at value, within 1e-4; timestamp
 * appears only in toString.
 */
package com.draradex.locationengine.model;

import java.io.Serializable;

public final class SingleSensorData implements Serializable {

    private final long timestamp;
    private final double value;

    public SingleSensorData(
            long timestamp,
            double value
    ) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof SingleSensorData)) {
            return false;
        }

        SingleSensorData other = (SingleSensorData) o;

        // Timestamps are ignored, so samples at different times with values 2.0 and 2.00005
        // compare equal.
        if (Math.abs(other.value - value) > 1e-4) return false;

        return true;
    }

    @Override
    public final int hashCode() {

        // Folds the 64 bits of value into an int by XOR of the high and low halves, the same
        // folding Double.hashCode uses.
        long longBits = Double.doubleToLongBits(value);
        int result = (int) (longBits ^ (longBits >>> 32));

        return result;
    }

    @Override
    public final String toString() {

        return "ModelSingleSensorData{" +
                "timestamp=" + timestamp +
                ", x=" + value +
                '}';
    }
}
