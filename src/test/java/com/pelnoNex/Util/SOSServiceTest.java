/*
 * Checks that screen off and on broadcasts, as sent by the power button, open the red alert while
 * the SOS service runs. The press helper alternates the two actions and idles the main looper
 * after each one so the receiver handles it. It then returns the red alert activity started, if
 * any. The number of events needed follows the stored pressdetectedlevel, first unset, then 0 from
 * the server, then 2 set directly. Destroying the service ends the detection.
 */
package com.pelnoNex.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelnoNex.activity.RedAlertActivate;
import com.pelnoNex.activity.ServerTestBase;
import com.pelnoNex.net.SettingsAPICall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SOSServiceTest extends ServerTestBase {

    private Intent press(int screenEvents) {
        for (int i = 0; i < screenEvents; i++) {
            // Even counts send screen off, so each run begins with off.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return nextStarted(RedAlertActivate.class);
    }

    @Test
    public void quickPowerPressesWhileTheServiceRunsOpenTheRedAlert() throws Exception {
        ServiceController<SOSService> service = Robolectric.buildService(SOSService.class).create();
        // No level stored yet: five presses.
        assertNull(press(4));
        assertNotNull(press(1));

        // Real time, not looper time, passes here so the presses that follow fall in a new window.
        Thread.sleep(2000);
        preferences.edit().putString("number", KNOWN).commit();
        SettingsAPICall.getSettings(app);
        // The known number's settings reply stores level 0, and the test waits until it has.
        await(() -> "0".equals(preferences.getString("pressdetectedlevel", "")));

        // Level 0, in a new window: the third screen event within the window opens the alert.
        assertNull(press(2));
        Intent alert = press(1);
        assertTrue(alert.getBooleanExtra("timer", false));
        assertEquals("2", preferences.getString("redalert", ""));
        assertEquals("SOS", preferences.getString("Triggerfrom", ""));

        // Any other level, in a new window: the fifth.
        Thread.sleep(2000);
        // Set straight in preferences, with no server call.
        preferences.edit().putString("pressdetectedlevel", "2").commit();
        assertNull(press(4));
        assertNotNull(press(1));

        service.destroy();
        // After destroy, even six events open no alert.
        assertNull(press(6));
    }
}
