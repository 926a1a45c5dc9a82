package com.pelnoNex.notifications;

import android.content.Context;
import android.os.CountDownTimer;

import com.pelnoNex.activity.RedAlertActivate;

/**
 * The no-movement countdown, one at a time. NoMovementService cancels it and starts a new one at
 * each strong movement; when one runs out, the worker has not moved for the set time and the red
 * alert opens, as a power-button SOS opens it.
 */
public class SecondCounterClass extends CountDownTimer {

    /**
     * Set by NoMovementService when it starts: the red alert is opened from it.
     */
    public static Context context;
    /**
     * Static, so NoMovementService can cancel the last countdown wherever it was started.
     */
    private static SecondCounterClass instance;

    private SecondCounterClass(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * The latest countdown. Before the first movement it is one that never started, so that the
     * caller can cancel it all the same.
     */
    public static SecondCounterClass getInstance() {
        if (instance == null) {
            // Zero length and never started, so cancel() on it has no effect and it never
            // finishes.
            instance = new SecondCounterClass(0, 1000);
        }
        return instance;
    }

    /**
     * Replaces the countdown with a new one of millis, ticking every countDownInterval ms; the
     * caller starts it.
     */
    public static SecondCounterClass extendinitInstance(long millis, int countDownInterval) {
        // The old countdown is not cancelled here. The caller must cancel it first, or both keep
        // running.
        instance = new SecondCounterClass(millis, countDownInterval);
        return instance;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // context must be set before any countdown runs out.
        RedAlertActivate.open(context, "NoMovement");
    }
}
