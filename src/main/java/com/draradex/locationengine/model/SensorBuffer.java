/*
 * Fixed buffer of up to 20 sensor samples filled in order: add appends until full and then drops
 * further samples, get returns null outside 0..size-1, and equals compares the filled slots
 * pairwise.
 */
package com.draradex.locationengine.model;

import java.io.Serializable;

public final class SensorBuffer implements Serializable {

    private final SensorData[] dataSensors = new SensorData[20];
    public int size;

    public final SensorData get(int index) {

        return index < 0 || index >= size ? null : dataSensors[index];
    }

    public final void add(SensorData sensorData) {

        if (size < dataSensors.length) {

            dataSensors[size++] = sensorData;
        }
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof SensorBuffer)) return false;

        final int size = this.size;

        if (size != ((SensorBuffer) o).size) return false;

        for (int i = 0; i < size; ++i) {
            if (!get(i).equals(((SensorBuffer) o).get(i))) return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {

        int result = 0;

        // Sums element hashes, which matches equals because equal buffers hold pairwise equal
        // samples that hash alike.
        for (int i = 0, size = this.size; i < size; ++i) {
            result += get(i).hashCode();
        }

        return result;
    }
}
