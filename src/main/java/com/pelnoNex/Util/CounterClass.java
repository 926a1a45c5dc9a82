package com.pelnoNex.Util;

import android.os.CountDownTimer;

import java.util.Locale;

/**
 * The amber countdown, one at a time. While it runs, getFormatedTime() is the time left as
 * HH:mm:ss, which reads "00:00:00" in its last second; once it has finished, or is stopped, that
 * is null.
 */
public class CounterClass extends CountDownTimer {
    private static CounterClass instance;
    private static String formatedTime;

    private CounterClass(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public static CounterClass getInstance() {
        return instance;
    }

    /**
     * The countdown there is, or a new one of the given length when there is none.
     */
    public static CounterClass initInstance(long millisInFuture, long countDownInterval) {
        if (instance == null) {
            // While a countdown exists, the length and interval given here are ignored.
            instance = new CounterClass(millisInFuture, countDownInterval);
        }
        return instance;
    }

    /**
     * A new countdown of the given length in place of the one there is.
     */
    public static CounterClass extendinitInstance(long millisInFuture, long countDownInterval) {
        // The countdown replaced is not cancelled here. Cancel it first if it must stop, or both
        // tick into formatedTime.
        instance = new CounterClass(millisInFuture, countDownInterval);
        return instance;
    }

    public static String getFormatedTime() {
        return formatedTime;
    }

    public static void setFormatedTime() {
        formatedTime = null;
    }

    /**
     * Drops this countdown, so that the next initInstance makes a new one.
     */
    public void clear() {
        // Static, so this drops whichever countdown is current, not necessarily this one.
        instance = null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division floors, so 999 ms left reads as 00:00:00.
        long seconds = millisUntilFinished / 1000;
        // 3725000 ms left gives 3725 s, shown as "01:02:05".
        formatedTime = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    public void onFinish() {
        // The text is cleared before the countdown is dropped, so null is what shows once it has
        // finished.
        setFormatedTime();
        clear();
    }
}
