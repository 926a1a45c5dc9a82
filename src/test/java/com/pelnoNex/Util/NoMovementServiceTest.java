package com.pelnoNex.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.pelnoNex.activity.RedAlertActivate;
import com.pelnoNex.activity.ServerTestBase;
import com.pelnoNex.net.SettingsAPICall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

public class NoMovementServiceTest extends ServerTestBase {
    /**
     * Kept so that moveThenWait builds its events against the same sensor that was added to the
     * sensor manager.
     */
    private Sensor accelerometer;

    private void startService() {
        // The sensor is added before the service is created so the shadow sensor manager already
        // has an accelerometer when the service starts.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        Robolectric.buildService(NoMovementService.class).create().startCommand(0, 1);
    }

    /** An acceleration of the given magnitude in m/s², then the given seconds without movement. */
    private Intent moveThenWait(float acceleration, int seconds) {
        // Only the z value is set, so the magnitude of the reading equals the acceleration passed
        // in.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, acceleration}).build());
        // idleFor moves the looper clock on and runs any delayed callbacks that fall due in that
        // time, such as the end of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Null means no red alert was started during the wait; other started activities are
        // skipped.
        return nextStarted(RedAlertActivate.class);
    }

    @Test
    public void strongMovementsRestartTheCountdownLightOnesDoNotAndItsEndOpensTheRedAlert() {
        // A countdown of 0 minutes and 30 seconds.
        preferences.edit().putString("selectedminute", "0").putString("selectedsecond", "30").commit();
        startService();

        // The threshold is sqrt(2) g, about 13.9 m/s².
        assertNull(moveThenWait(14, 20));
        assertNull(moveThenWait(14, 20));
        // Trace: 20 s pass after each strong reading, so 40 s in all, yet no alert came, which
        // shows each one restarted the 30 s. The 13.5 reading is below the threshold, so 10 s
        // after it is 30 s since the last strong one, and the alert opens.
        Intent alert = moveThenWait(13.5f, 10);
        assertTrue(alert.getBooleanExtra("timer", false));
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("2", preferences.getString("redalert", ""));
        assertEquals("NoMovement", preferences.getString("Triggerfrom", ""));
    }

    @Test
    public void settingsWithoutATimeStartNoServiceNoCountdownAndKeepTheLoginDefaults() throws Exception {
        preferences.edit().putString("number", RESTRICTED).putString("SOSDetected", "1").commit();
        SettingsAPICall.getSettings(app);
        // The level of 1 appearing shows the settings reply has been stored, so the checks below
        // see its result.
        await(() -> "1".equals(preferences.getString("pressdetectedlevel", "")));
        assertNull(shadowOf(app).getNextStartedService());
        // The value set before the fetch is still there afterwards.
        assertEquals("1", preferences.getString("SOSDetected", ""));

        startService();
        // With no time stored, not even 600 s after a strong reading brings an alert.
        assertNull(moveThenWait(14, 600));
    }
}
