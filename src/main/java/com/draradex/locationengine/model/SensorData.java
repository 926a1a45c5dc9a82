/*
 * Immutable sample of a timestamp and three axis values; equality needs the same timestamp and
 * each axis within 1e-4.
 */
package com.draradex.locationengine.model;

import java.io.Serializable;

/**
 * Timestamped three-axis sensor sample.
 */
public final class SensorData implements Serializable {

    public final long timestamp;
    public final double x, y, z;

    public SensorData(
            long timestamp,
            double x,
            double y,
            double z
    ) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }


    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // Since the class is final, this check accepts only SensorData itself.
        if (!(o instanceof SensorData)) {
            return false;
        }

        SensorData other = (SensorData) o;

        // Timestamp must match exactly while each axis may differ by up to 1e-4; for example, x
        // values of 1.00005 and 1.0 count as equal.
        if (timestamp != other.timestamp) return false;
        if (Math.abs(other.x - x) > 1e-4) return false;
        if (Math.abs(other.y - y) > 1e-4) return false;
        if (Math.abs(other.z - z) > 1e-4) return false;

        return true;
    }

    @Override
    public final int hashCode() {

        // Only the timestamp, which equals compares exactly, is hashed: the axes match within
        // 1e-4, so equal samples hash alike.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public final String toString() {
        return "ModelSensorData{" +
                "timestamp=" + timestamp +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
