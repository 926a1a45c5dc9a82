package com.pelnoNex.net;

import android.os.Handler;
import android.os.Looper;

/**
 * The two handlers that the amber screen keeps across its instances: the sub handler runs its tick
 * each second, the main handler its repeating reminder. Both run on the main thread, where the
 * screen's views live. clearInstance() drops both; the next get makes a new one.
 */
public class AmberHandlers {
    /**
     * Static, so they outlive any one amber screen and its recreation.
     */
    private static Handler subInstance, mainInstance;

    public static synchronized Handler getSubInstance() {
        if (subInstance == null) {
            subInstance = new Handler(Looper.getMainLooper());
        }
        return subInstance;
    }

    public static synchronized Handler getMainInstance() {
        if (mainInstance == null) {
            mainInstance = new Handler(Looper.getMainLooper());
        }
        return mainInstance;
    }

    /**
     * Messages already posted stay queued on the old handlers and still run unless they are
     * removed before clearing.
     */
    public static synchronized void clearInstance() {
        subInstance = null;
        mainInstance = null;
    }
}
