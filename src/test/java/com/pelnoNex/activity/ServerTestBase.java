package com.pelnoNex.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnoNex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.AppServer;

/**
 * Starts the server stand-in on the app's base_url for each test, with the app's permissions
 * granted and a GPS fix at 51.5, -0.12.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Users that the tests look up in the server's user list; after a kill-signal fetch, the
     * second is expected to get FCMSignalStatus "0".
     */
    public static final String KNOWN = "07700900100";
    public static final String RESTRICTED = "07700900200";

    protected Application app;
    protected SharedPreferences preferences;
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the location, SMS and call paths run at once rather than waiting on
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // From here on, the simulated fix is what the location manager reports as the last known
        // position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // Each test starts as a fresh process does, whatever red alert an earlier test left open.
        OrbisActivity.red = true;
        // Binds the host and port of base_url, so the server of the previous test must have been
        // stopped first.
        server = new AppServer(app.getString(R.string.base_url));
    }

    @After
    public void stopServer() {
        // Frees the port so that the next test's server can bind the same address.
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the server answers on its own threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms make the 10 s in the failure message. Time spent running the looper
        // is not counted, so a run can take longer.
        for (int i = 0; i < 400; i++) {
            // Runs the main-thread tasks that are due, such as callbacks for replies that arrived
            // from the server's threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not met in 10 s");
    }

    public List<String> signalTypes() {
        List<String> types = new ArrayList<>();
        // A synchronized list must still be locked by hand while iterating, because the server
        // adds to it from its own threads.
        synchronized (server.signals) {
            for (Map<String, String> signal : server.signals) {
                types.add(signal.get("messageType"));
            }
        }
        return types;
    }

    /** The field of the first signal of the given type, or null. */
    public String signalField(String type, String field) {
        // Same lock as above. With no matching signal, or no such field in the match, the result
        // is null.
        synchronized (server.signals) {
            for (Map<String, String> signal : server.signals) {
                if (type.equals(signal.get("messageType"))) {
                    return signal.get(field);
                }
            }
        }
        return null;
    }

    public List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    public static String lastSms() {
        // An SMS must have been sent by then, or there are no params to read.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    /** Whether the last SMS ends in the MD5 of the fields before it. */
    public static boolean lastSmsChecksumMatches(OrbisActivity activity) {
        String sms = lastSms();
        // The checksum is everything after the last comma. For example, "a,b,c,<md5>" is checked
        // against the MD5 of "a,b,c".
        int end = sms.lastIndexOf(',');
        return activity.md5(sms.substring(0, end)).equals(sms.substring(end + 1));
    }

    /** A GPS fix at 0.0, 0.0, which the app reads as none, and no stored coordinate. */
    public void noFix() {
        // A Location with nothing set has latitude and longitude 0.0.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // commit, not apply, so the keys are gone before the next step reads them.
        preferences.edit().remove("currentLATTITUDE").remove("currentLONGITUDE").commit();
    }

    /** The intent of the scheduled alarm that starts the given service, or null. */
    public Intent alarmFor(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next started activity of the given class, skipping the others started before it. */
    public Intent nextStarted(Class<?> activity) {
        // Each call consumes the started activities it passes, so intents it skips are not seen by
        // later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The texts (or hints of empty fields) the view and its children show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, even children that are marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" with no dialog. Otherwise, for example, "Error | <message> | OK".
        return dialog == null ? "" : String.join(" | ", texts(dialog.getWindow().getDecorView()));
    }
}
