package com.draradex.locationengine.math;

import java.util.concurrent.TimeUnit;

public final class BackoffMath
{
    /**
     * transforms a system clock time into an equivalent wall clock time.
     */
    public static long toWallClockMillis(long systemClockNanos)
    {
        // The argument is measured against System.nanoTime(), so it is in nanoTime units. Its
        // offset from now, converted to ms, is added to the wall clock. A value 5e9 ns behind
        // gives now - 5000 ms.
        long wallClockMillis = System.currentTimeMillis() +
                TimeUnit.MILLISECONDS.convert((systemClockNanos - System.nanoTime()), TimeUnit.NANOSECONDS);

        // check for any unlikely shenanigans
        if (Math.abs(System.currentTimeMillis() - wallClockMillis) > (365L * 24 * 60 * 60 * 1000)) {
            wallClockMillis = TimeUnit.MILLISECONDS.convert(systemClockNanos, TimeUnit.NANOSECONDS);
        }

        // Anything still more than 20 s from now becomes now, so the result stays within about 20
        // s of the current time.
        if (Math.abs(System.currentTimeMillis() - wallClockMillis) > 20000) {
            wallClockMillis = System.currentTimeMillis();
        }

        return wallClockMillis;
    }

    /**
     * decays a value by (1 - backoffRate) to the power of multiplicity.
     */
    public static long decay(long value, double backoffRate, int multiplicity)
    {
        // The compound assignment truncates back to long. For example 1000, 0.5, 2 gives 250, and
        // 999, 0.1, 1 gives 899.
        value *= Math.pow(1.0 - backoffRate, multiplicity);

        return value;
    }
}
