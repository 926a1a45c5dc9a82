/*
 * Tests the red alert screen with and without a network. holdAlertArea presses the alert area
 * without releasing it and lets 3 s of looper time pass. A hold that long cancels the alert. The
 * first test opens the alert from the main screen and checks the notification, call, ripple,
 * vibration and EMG signals. It then checks that back is ignored and that a hold sends EMGUC and
 * returns to the main screen. The others check the SMS path with a matching checksum and an alert
 * sent without coordinates.
 */
package com.pelnoNex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.MotionEvent;

import com.pelnoNex.R;
import com.pelnoNex.Util.SOSService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

public class RedAlertActivateTest extends ServerTestBase {

    private void holdAlertArea(RedAlertActivate alert) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the touch is still held while the time below passes.
        alert.findViewById(R.id.rl_main_alert).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void redAlertFromTheMainScreenSignalsCallsAndAHoldCancelsIt() throws Exception {
        // A logged-in state with a call number and stored coordinates.
        preferences.edit().putString("number", KNOWN).putString("STATUS", "1").putString("SOSDetected", "1")
                .putString("redalertnumber", "01632960099")
                .putString("currentLATTITUDE", "51.5").putString("currentLONGITUDE", "-0.12").commit();
        TabHostActivity main = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        main.findViewById(R.id.btn_red_alert).performClick();
        // Built from the intent the main screen started, so the alert gets the extras set there.
        RedAlertActivate alert = Robolectric.buildActivity(RedAlertActivate.class, nextStarted(RedAlertActivate.class)).setup().get();

        assertEquals(Arrays.asList("Red alert activated!"), notificationTitles());
        // The next activity started after the alert is the phone call.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960099", call.getDataString());
        assertTrue(alert.rippleBackground.isRippleAnimationRunning());
        assertTrue(vibrating());
        // The alert is active once both EMG signals have arrived and redalert reads 1.
        await(() -> signalTypes().size() == 2 && "1".equals(preferences.getString("redalert", "")));
        assertEquals(Arrays.asList("EMG", "EMG"), signalTypes());
        for (Map<String, String> signal : server.signals) {
            // Every signal carries the latitude of the simulated fix.
            assertEquals("51.5", signal.get("lat"));
        }

        alert.onBackPressed();
        // Back does not close the screen while the alert is on.
        assertFalse(alert.isFinishing());

        holdAlertArea(alert);
        await(() -> signalTypes().size() == 4);
        // The two EMGUC signals follow the two EMG ones.
        assertEquals(Arrays.asList("EMG", "EMG", "EMGUC", "EMGUC"), signalTypes());
        assertFalse(vibrating());
        assertFalse(alert.rippleBackground.isRippleAnimationRunning());
        assertTrue(notificationTitles().contains("Red alert deactivated!"));
        // Cancelling starts the SOS service again.
        assertEquals(SOSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(nextStarted(TabHostActivity.class));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void withoutNetworkTheAlertGoesBySmsAndCancelReturnsToLoginWhenLoggedOut() throws Exception {
        // Unlike the first test, no STATUS is stored, and here a cancel opens the login screen.
        preferences.edit().putString("number", KNOWN).putString("redalert", "2").putString("redalertsmsnumber", "07700900555")
                .putString("currentLATTITUDE", "51.5").putString("currentLONGITUDE", "-0.12").commit();
        // With no active network the alert goes by SMS to redalertsmsnumber.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RedAlertActivate alert = Robolectric.buildActivity(RedAlertActivate.class).setup().get();

        assertEquals("07700900555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The message starts with PRT and carries the number, the type and the stored coordinates.
        assertTrue(lastSms().startsWith("PRT,") && lastSms().contains("," + KNOWN + ",EMG,51.5,-0.12,"));
        // The last field is the MD5 of everything before it, computed with the activity's own md5.
        assertTrue(lastSmsChecksumMatches(alert));

        holdAlertArea(alert);
        assertEquals("07700900555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(lastSms().contains("," + KNOWN + ",EMGUC,"));
        assertTrue(lastSmsChecksumMatches(alert));
        assertNotNull(nextStarted(LoginScreen.class));
    }

    @Test
    public void withNoFixAndNoStoredCoordinateTheAlertSignalsWithoutCoordinates() throws Exception {
        preferences.edit().putString("number", KNOWN).putString("redalert", "2").commit();
        // The fix at 0.0, 0.0 counts as none, and the stored coordinates are removed.
        noFix();

        Robolectric.buildActivity(RedAlertActivate.class).setup();

        await(() -> signalTypes().contains("EMG"));
        // Trimmed because the value without a coordinate may be blank rather than empty.
        assertEquals("", signalField("EMG", "lat").trim());
    }
}
