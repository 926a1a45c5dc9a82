package com.pelnoNex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import com.pelnoNex.R;
import com.pelnoNex.Util.CounterClass;
import com.pelnoNex.net.AmberHandlers;
import com.pelnoNex.net.AmberIntentService;
import com.pelnoNex.net.AmberService;
import com.pelnoNex.net.KillSignalAPICall;
import com.pelnoNex.net.SettingsAPICall;
import com.weigan.loopview.LoopView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

public class SetAmberScreenTest extends ServerTestBase {

    @Before
    public void noCountdown() {
        // The countdown and the screen's handlers live in statics, which outlast a test.
        CounterClass.setFormatedTime();
        // There is no instance before the first countdown is made.
        if (CounterClass.getInstance() != null) {
            CounterClass.getInstance().clear();
        }
        AmberHandlers.clearInstance();
        preferences.edit().putString("number", KNOWN)
                .putString("currentLATTITUDE", "51.5").putString("currentLONGITUDE", "-0.12").commit();
    }

    private SetAmberScreen open() {
        return Robolectric.buildActivity(SetAmberScreen.class).setup().get();
    }

    /** Drags the wheel up by the given rows (the stand-in shows five rows in its height). */
    private static void drag(LoopView wheel, int rows) {
        long now = SystemClock.uptimeMillis();
        // The touch begins at the middle of the wheel's height.
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The finger lifts rows fifths of the height higher. For a height of 500 and 3 rows, it
        // goes down at y 250 and lifts at y -50. A negative count drags downward.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y - rows * wheel.getHeight() / 5f, 0));
    }

    private static void pass(Duration time) {
        // Runs every delayed callback due within the given time, such as countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static String countdown(SetAmberScreen amber) {
        // A count shown means the wheels must be hidden.
        assertEquals(View.VISIBLE, amber.tv_count.getVisibility());
        assertEquals(View.INVISIBLE, amber.rl_timmer.getVisibility());
        return amber.tv_count.getText().toString();
    }

    @Test
    public void theMainScreenOpensWheelsThatTheFetchedSettingsLimit() throws Exception {
        SettingsAPICall.getSettings(app);
        // The stored limit of 7200 s shows that the settings reply has arrived before the screen
        // opens.
        await(() -> "7200".equals(preferences.getString("fixedambertime", "")));
        TabHostActivity main = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        main.findViewById(R.id.btn_amber).performClick();
        SetAmberScreen amber = Robolectric.buildActivity(SetAmberScreen.class, nextStarted(SetAmberScreen.class)).setup().get();

        drag(amber.loopView_hour, 5);
        drag(amber.loopView_mint, 3);
        amber.rl_start.performClick();
        pass(Duration.ofMillis(100));
        // The hour wheel stops at the limit of 7200 s, 2 hours; the minute wheel opened on 5.
        assertEquals("02:07:59", countdown(amber));
        // 2 hours and 8 minutes make 128 minutes. The minute wheel went from 5 up by 3 rows to 8,
        // and the count after 100 ms reads 02:07:59.
        assertEquals("128", preferences.getString("interval", ""));
    }

    @Test
    public void startCountsDownSignalsStartsTheServicesAndCalls() throws Exception {
        preferences.edit().putString("amberalertnumber", "01632960099").commit();
        SetAmberScreen amber = open();
        amber.rl_start.performClick();
        pass(Duration.ofMillis(100));

        // With no drag the time is 5 minutes, so after 100 ms the count reads 00:04:59.
        assertEquals("00:04:59", countdown(amber));
        assertEquals(Arrays.asList("Amber timer activated!"), notificationTitles());
        assertEquals("1", preferences.getString("timerrunning", ""));
        // The amber service is started before the amber intent service.
        assertEquals(AmberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AmberIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960099", call.getDataString());
        await(() -> signalTypes().size() == 2);
        // Compared as sets, because the two signals come from separate requests and may arrive in
        // either order.
        assertEquals(new HashSet<>(Arrays.asList("AmberStart", "AMST")), new HashSet<>(signalTypes()));
        // The AMST interval is the picked time in minutes, 5.
        assertEquals("5", signalField("AMST", "interval"));
        assertEquals("51.5", signalField("AMST", "lat"));
    }

    @Test
    public void startRefusesUnderFiveMinutesAndARestrictedUserSendsNoAmberSignal() throws Exception {
        SetAmberScreen amber = open();
        // One row down takes the minute wheel from 5 to 4, under the minimum.
        drag(amber.loopView_mint, -1);
        amber.rl_start.performClick();
        assertEquals("Error | Amber timer must not be less than 5 minutes | OK", latestDialogText());
        // A refused start makes no countdown and leaves the wheels showing without a notification.
        assertNull(CounterClass.getFormatedTime());
        assertEquals(View.VISIBLE, amber.rl_timmer.getVisibility());
        assertTrue(notificationTitles().isEmpty());

        preferences.edit().putString("number", RESTRICTED).commit();
        KillSignalAPICall.getKillSignal(app);
        // The kill-signal reply for the restricted number stores a status of 0.
        await(() -> "0".equals(preferences.getString("FCMSignalStatus", "")));
        SetAmberScreen restricted = open();
        restricted.rl_start.performClick();
        assertEquals("Request Failed | Your data requests are restricted. Please contact Orbis | OK", latestDialogText());
        // No signal call was made for the restricted user.
        assertNull(restricted.signal_ResponseCall);
    }

    @Test
    public void startWithNoFixAndNoStoredCoordinateStillSignals() throws Exception {
        noFix();
        SetAmberScreen amber = open();
        amber.rl_start.performClick();

        // AMST is still sent with no coordinate at all.
        await(() -> signalTypes().contains("AMST"));
    }

    @Test
    public void extendRestartsTheCountdownAndStopShowsTheWheelsAgain() throws Exception {
        SetAmberScreen amber = open();
        amber.rl_start.performClick();
        // After 2 of the 5 minutes, extend is clicked. One second later the count starts with
        // 00:04:5, so it restarted from 5 minutes.
        pass(Duration.ofMinutes(2));
        amber.rl_extend.performClick();
        pass(Duration.ofSeconds(1));
        assertTrue(countdown(amber).startsWith("00:04:5"));
        // Four signals: the two from the start and the two from the extend.
        await(() -> signalTypes().size() == 4);
        assertTrue(signalTypes().containsAll(Arrays.asList("AmberExtend", "AMEX")));

        amber.rl_stop.performClick();
        assertNull(CounterClass.getFormatedTime());
        assertEquals(View.VISIBLE, amber.rl_timmer.getVisibility());
        assertEquals(View.INVISIBLE, amber.tv_count.getVisibility());
        assertEquals("0", preferences.getString("timerrunning", ""));
        // Stop adds two more signals, for six in all.
        await(() -> signalTypes().size() == 6);
        assertTrue(signalTypes().containsAll(Arrays.asList("AmberStop", "AMSP")));

        // A new start counts down the newly picked time, not the stopped one.
        drag(amber.loopView_mint, 1);
        amber.rl_start.performClick();
        pass(Duration.ofMillis(100));
        // One row up takes the wheel from 5 to 6 minutes, so after 100 ms the count reads
        // 00:05:59.
        assertEquals("00:05:59", countdown(amber));
    }

    @Test
    public void remindsAtTwoMinutesLeftAndAtZeroOpensTheRedAlert() throws Exception {
        SetAmberScreen amber = open();
        amber.rl_start.performClick();
        // Waits for the start's signals before moving the clock, so they are not mixed with the
        // later ones.
        await(() -> signalTypes().size() == 2);
        // 178 s into the 300 s countdown no reminder shows yet. At 180 s, with 2 minutes left, it
        // does.
        pass(Duration.ofSeconds(178));
        assertFalse(notificationTitles().contains("Amber Alert"));
        pass(Duration.ofSeconds(2));
        assertTrue(notificationTitles().contains("Amber Alert"));

        // 121 s more makes 301 s, past the end of the 300 s countdown.
        pass(Duration.ofSeconds(121));
        await(() -> nextStarted(RedAlertActivate.class) != null);
        assertEquals("5", signalField("AMEXP", "interval"));
        assertEquals("Amber", preferences.getString("Triggerfrom", ""));
        assertTrue(amber.isFinishing());
        // Expiry stops both services in the order they were started.
        assertEquals(AmberService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AmberIntentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheStartAndTheUnansweredExpiryGoBySms() throws Exception {
        preferences.edit().putString("redalertsmsnumber", "07700900555").commit();
        SetAmberScreen amber = open();
        // The network is removed after the screen opens and before start, so start goes by SMS.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        amber.rl_start.performClick();
        assertEquals("07700900555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The start SMS carries the number, AMST and the stored coordinates.
        assertTrue(lastSms().contains("," + KNOWN + ",AMST,51.5,-0.12,"));
        assertTrue(lastSmsChecksumMatches(amber));

        // With the server stopped, no request of the expiry can be answered.
        server.stop();
        // The expiry's SMS waits for a gap after the one before (from midnight on if there was
        // none): let that one lie a day back.
        SetAmberScreen.lastTime = -1000000;
        // Five minutes is the whole countdown, so expiry follows.
        pass(Duration.ofMinutes(5));
        await(() -> nextStarted(RedAlertActivate.class) != null);
        assertTrue(lastSms().contains("," + KNOWN + ",AMEXP,"));
        assertTrue(lastSmsChecksumMatches(amber));
        // Expiry marks the timer as no longer running.
        assertEquals("0", preferences.getString("timerrunning", ""));
    }

    @Test
    public void leavingKeepsTheCountdownAndComingBackShowsIt() throws Exception {
        SetAmberScreen amber = open();
        amber.rl_start.performClick();
        // The back icon returns to the main screen, but the countdown keeps going.
        amber.iv_back.performClick();
        assertNotNull(nextStarted(TabHostActivity.class));
        assertTrue(amber.isFinishing());

        pass(Duration.ofSeconds(30));
        amber = open();
        // Reopened 30 s later, the screen shows the running count again, still within the fifth
        // minute.
        assertTrue(countdown(amber).startsWith("00:04:"));
        amber.onBackPressed();
        assertTrue(amber.isFinishing());

        pass(Duration.ofSeconds(60));
        amber = open();
        // After 60 s more, about 90 s in all, the count is in its fourth minute.
        assertTrue(countdown(amber).startsWith("00:03:"));
        // Tapping the count also leaves for the main screen.
        amber.tv_count.performClick();
        assertNotNull(nextStarted(TabHostActivity.class));
        assertTrue(amber.isFinishing());
        // Leaving this way keeps the countdown as well.
        assertNotNull(CounterClass.getFormatedTime());
    }
}
