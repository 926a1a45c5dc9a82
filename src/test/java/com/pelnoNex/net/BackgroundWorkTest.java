/*
 * Drives the app's background work in one Robolectric pass: a position update that must leave
 * coordinates in preferences, a second service whose signal must reach the test server, and a
 * kill-signal call for a restricted number whose preference changes make the red-alert screen show
 * a failure dialog and start nothing.
 */
package com.pelnoNex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelnoNex.activity.LoginScreen;
import com.pelnoNex.activity.RedAlertActivate;
import com.pelnoNex.activity.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundWorkTest extends ServerTestBase {

    @Test
    public void alarmsRefreshAndSendThePositionAndTheKillSignalRestrictsTheScreens() throws Exception {
        preferences.edit().putString("number", KNOWN).commit();
        Robolectric.buildActivity(LoginScreen.class).setup();
        Robolectric.buildIntentService(UpdateCordinatesFusedApiService.class, alarmFor(UpdateCordinatesFusedApiService.class)).create().handleIntent();
        assertEquals("51.5", preferences.getString("currentLATTITUDE", ""));
        assertEquals("-0.12", preferences.getString("currentLONGITUDE", ""));

        Robolectric.buildIntentService(UpdateLocationIntentService.class).create().handleIntent();
        // The signal is sent off the calling thread, so the test polls until one signal type has
        // arrived instead of reading at once.
        await(() -> signalTypes().size() == 1);
        assertEquals("PUD", signalTypes().get(0));
        assertEquals("51.5", server.signals.get(0).get("lat"));
        assertNotNull(alarmFor(UpdateLocationIntentService.class));

        // The number is switched before the kill-signal call so that the request carries the
        // restricted user.
        preferences.edit().putString("number", RESTRICTED).putString("redalert", "2").commit();
        KillSignalAPICall.getKillSignal(app);
        await(() -> "0".equals(preferences.getString("FCMSignalStatus", "")));
        assertEquals("Your data requests are restricted", preferences.getString("FCMSignalmessage", ""));
        // Earlier started activities are cleared so the last check sees only what the red-alert
        // screen starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(RedAlertActivate.class).setup();
        assertTrue(latestDialogText().startsWith("Request Failed"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
