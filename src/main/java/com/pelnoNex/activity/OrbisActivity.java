/*
 * Gives each screen that extends it a preferences handle and a context, both set in onCreate, so
 * subclasses must call super.onCreate before using either. Around these sit helpers for toasts,
 * alert and progress dialogs, error-level logging, a connectivity check, runtime permission
 * requests, date and time strings and MD5 digests. Notifications take one of two paths. On Android
 * O and above, notification posts at once through a channel. Otherwise getNotification builds one
 * and scheduleNotification hands it to an alarm that NotificationPublisher answers.
 */
package com.pelnoNex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.pelnoNex.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app's screens: the shared preferences, dialogs, date and time, checksum and
 * notification helpers they call.
 */
public class OrbisActivity extends AppCompatActivity {
    /**
     * Used by notification; creating a channel again with the same id keeps a single channel.
     */
    private static final String CHANNEL_ID = "orbis_alerts";
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE};

    /**
     * RedAlertActivate sends its alert only while this is true: it clears it at the end of onCreate
     * and sets it again in onDestroy.
     */
    public static boolean red = true;

    public SharedPreferences preferences;
    public Context context;
    /**
     * Holds only the dialog from the latest showProgressDialog call, which is the one
     * dismissProgressDialog closes.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Mode 0 is MODE_PRIVATE, so only this app reads the file.
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, 0);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showBuilder(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // With a null listener, OK only closes the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    public void showLog(String message) {
        // Logs at error level under the subclass's simple name, so each screen's messages carry
        // its own tag; String.valueOf turns a null message into the text "null".
        Log.e(getClass().getSimpleName(), String.valueOf(message));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null and the check returns false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Asks for the runtime permissions the screens need that are not granted yet: location, phone
     * state, SMS and calls.
     */
    public void checkPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The subclass's onRequestPermissionsResult receives request code 1; when every
            // permission is already granted, no request is made.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }

    public void showProgressDialog(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // The dialog cannot be cancelled, so back does not close it and dismissProgressDialog must
        // be called.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Checks for null and isShowing, so calling this with no dialog shown does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Today as ddMMyy; with get_current_time it makes the date-time field of a signal.
     */
    public static String get_current_date() {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("ddMMyy", Locale.US).format(new Date());
    }

    /**
     * The time of day as HHmmss, all digits.
     */
    public static String get_current_time() {
        // Uses the 24-hour clock, so twenty past two in the afternoon plus 5 seconds reads 142005.
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    /**
     * The MD5 digest of the text, as 32 lower-case hex digits.
     */
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            // The 16-byte digest is read as a positive number (signum 1), and %032x left-pads it
            // with zeros, so leading zero bytes still give 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it is
            // rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts a notification with the given title at once (Android O and above).
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void notification(String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, hence the RequiresApi; high importance lets the
        // notification show as a heads-up.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .build();
        // Id 0, so each call replaces the notification this method posted before.
        notificationManager.notify(0, notification);
    }

    /**
     * Builds a notification with the given title, for scheduleNotification (below Android O).
     */
    public Notification getNotification(Context context, String title) {
        // Uses the builder without a channel id, which is what Android below O uses.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .build();
    }

    public void scheduleNotification(Notification notification, int delay) {
        showLog("NOTIFICATION");
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // Every call uses id 1, request code 0 and FLAG_UPDATE_CURRENT, so only one pending
        // broadcast exists: scheduling again before it fires replaces both its notification and
        // its alarm time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime counts from boot, including sleep, so wall-clock changes do not shift
        // the alarm; a delay of 60000 fires about a minute later.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Before KitKat, set is exact; from KitKat on, set may be batched, so setExact keeps the
        // time, and from Marshmallow setExactAndAllowWhileIdle also fires while the device is idle
        // in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }
}
