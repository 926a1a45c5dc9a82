/*
 * Restarts a no-movement countdown whenever the accelerometer reports a strong movement.
 * onStartCommand registers this service as the sensor listener and hands SecondCounterClass the
 * application context. onSensorChanged filters the readings and calls resetAlarm, which rebuilds
 * the countdown from the minutes and seconds stored in shared preferences. onDestroy unregisters
 * the listener.
 */
package com.pelnoNex.Util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelnoNex.activity.GlobalConstants;
import com.pelnoNex.notifications.SecondCounterClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Background service that listens to the accelerometer and restarts the no-movement
 * countdown whenever the device is moved strongly enough.
 */
public class NoMovementService extends Service implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface, so the service is used only as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The new Handler delivers sensor callbacks on the thread running onStartCommand, and
        // SENSOR_DELAY_UI sets the sampling rate.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI, new Handler());
        SecondCounterClass.context = getApplicationContext();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.e("Accuracy", "ACCURACY");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            /**
             * squared magnitude of the acceleration, relative to the square of standard gravity.
             */
            float gForce = (x * x + y * y + z * z) / 96.17039F;

            // A device lying still reads about 9.81 on one axis, so gForce is near 1 and nothing
            // happens. Readings of 10 on all three axes give 300 / 96.17 ≈ 3.1, which restarts the
            // countdown. The threshold of 2 matches a magnitude of about 1.41 g.
            if (gForce >= 2) {
                resetAlarm();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the sensor callbacks so that no reset runs after the service is destroyed.
        mSensorManager.unregisterListener(this);
    }

    /**
     * Restarts the no-movement countdown using the configured minutes and seconds.
     */
    public void resetAlarm() {

        try {
            int select_min = 0, select_sec = 0;
            int convert_minutes_mili, convert_seconds_mili;
            SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, 0);
            // Both settings are stored as strings. If a key is missing, the empty default fails to
            // parse, and the outer catch ends the call without restarting the countdown.
            select_min = Integer.parseInt(preferences.getString("selectedminute", ""));
            select_sec = Integer.parseInt(preferences.getString("selectedsecond", ""));
            // A setting of 2 minutes 30 seconds gives 120000 + 30000 = 150000 ms, which is the
            // total length passed to the new countdown.
            convert_minutes_mili = select_min * 60 * 1000;
            convert_seconds_mili = select_sec * 1000;
            int countDownInterval;

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

            final String time = df.format(calendar.getTime());

            Date d1 = null;
            Date d2 = null;

            d1 = df.parse(df.format(calendar.getTime()));
            d2 = df.parse(time);

            // in milliseconds
            long diff = d1.getTime() - d2.getTime();

            int dif = (int) diff;

            countDownInterval = select_min + select_sec - dif;

            SecondCounterClass fallcounterClass = null;
            try {
                fallcounterClass = SecondCounterClass.getInstance();
            } catch (Exception c) {
                c.printStackTrace();
            }
            fallcounterClass.cancel();
            SecondCounterClass.extendinitInstance(convert_minutes_mili + convert_seconds_mili, countDownInterval).start();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
