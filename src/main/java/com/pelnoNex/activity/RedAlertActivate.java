/*
 * Runs the red-alert screen. onCreate raises a notification, reads the device id and location, may
 * place a direct call, and sends an emergency signal: through the signal web request when the
 * network is up, or as a checksummed SMS when it is not. Holding the deactivate button or the
 * alert area for three seconds runs `run`, which sends a cancel signal the same two ways, resets
 * the stored alert flags and moves to the tab screen or the login screen. Each send overwrites
 * shared fields such as lat, lng, date, time, msg and messagesend. Shared preferences carry the
 * alert state: onCreate sends only when "redalert" is "2", and a successful server reply sets it
 * to "1".
 */
package com.pelnoNex.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnoNex.R;
import com.pelnoNex.Util.FusedLocationManager;
import com.pelnoNex.Util.SOSService;
import com.pelnoNex.Util.Utility;
import com.pelnoNex.model.SignalBeans;
import com.pelnoNex.net.TriggerSignal;
import com.pelnoNex.net.WebRequest;
import com.skyfishjy.library.RippleBackground;

import java.net.URLEncoder;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedAlertActivate extends OrbisActivity implements View.OnClickListener {
    View myLayout;

    ImageView iv_back, iv_alert1;
    String statusType = "";
    /**
     * Set on touch-down by either hold listener and cleared on release, or by a move after one
     * second. While it is true, a further down event posts no new timer.
     */
    boolean longClickActive = false;
    private long startClickTime;
    Handler handler = new Handler();
    RelativeLayout rl_deactive_button, rl_main, rl_main_alert;
    RippleBackground rippleBackground;
    Intent callIntent;
    String msg = "";
    /**
     * messageType goes into the first message built in onCreate. Later sends use msg instead,
     * which is taken from the stored "msgtype" or from a fixed code.
     */
    String messageType, amber_hour = "", amber_min = "";
    String posdatatime;
    String status = "", checksum = "", prt = "PRT";
    /**
     * Fields of the comma-separated signal message. speed is set to the same fixed string before
     * each send.
     */
    String interval, number, imei, lng, lat, speed, messagesend = "", messagechck = "", msgType = "";
    String date, time, datetime, postype;
    WebRequest mWebrequest;
    SignalBeans signal_response;
    Call<SignalBeans> signal_ResponseCall;
    TelephonyManager tManager;

    /**
     * A stored fcmstatus of "0" blocks the call and every signal send. redalertNumber is the call
     * target and phoneNumber the SMS recipient.
     */
    String fcmstatus = "", fcmmessage = "", redalertNumber = "", phoneNumber = "", triggerFrom = "",
            redAlertStatus = "", value = "", SOSDetect = "";
    Vibrator vibrator;

    String verifystatus = "";

    /**
     * Opens the red alert as a power-button SOS does, from any context, with the given trigger source.
     */
    public static void open(Context context, String triggerFrom) {
        // onCreate sends the start signal only when it reads "2" under "redalert". commit writes
        // synchronously, so the value is stored before the activity is started.
        SharedPreferences.Editor editor = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0).edit();
        editor.putString("redalert", "2");
        editor.putString("Triggerfrom", triggerFrom);
        editor.commit();

        Intent dialogIntent = new Intent(context, RedAlertActivate.class);
        // Starting an activity from a service's context requires a new task.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("timer", true);
        context.startActivity(dialogIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_alert_activate);
        // Lifts every StrictMode check on the main thread, where the SMS send and the other calls
        // here run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // On Android O and later the inherited notification helper is used. On older versions a
        // notification with id 0 is built here, and tapping it reopens this activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification("Red alert activated!");
        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.app_icon)
                            .setContentTitle("Red alert activated!")
                            .setContentText("")
                            .setAutoCancel(true);

            Intent intent = new Intent(this, RedAlertActivate.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    intent, 0);
            mBuilder.setContentIntent(pi);

            NotificationManager mNotificationManager =

                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(0, mBuilder.build());
        }

        status_bar();
        intialize_ID();
        mWebrequest = WebRequest.getSingleton(this);
        // Captured once. datetime and posdatatime are built from these values, and later sends
        // refresh date and time themselves.
        date = get_current_date();
        time = get_current_time();
        try {
            tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

            datetime = date + time;
            imei = tManager.getDeviceId();

            lat = String.valueOf(FusedLocationManager.getInstance(RedAlertActivate.this).getLatitude());
            lng = String.valueOf(FusedLocationManager.getInstance(RedAlertActivate.this).getLongitude());

            // A fused reading of exactly 0.0 is replaced by the stored coordinate, or by "" if
            // none is stored. An exception anywhere in the block skips the rest of it, and the
            // later fields keep their old values.
            if (lat.equalsIgnoreCase("0.0")) {
                lat = preferences.getString("currentLATTITUDE", "");
            }
            if (lng.equalsIgnoreCase("0.0")) {
                lng = preferences.getString("currentLONGITUDE", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        number = preferences.getString("number", "");
        messageType = "EMG";
        amber_hour = preferences.getString("AMBERTIME", "");
        amber_min = preferences.getString("AMBERTIME_min", "");
        posdatatime = date + time;
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");
        redalertNumber = preferences.getString("redalertnumber", "");
        phoneNumber = preferences.getString("redalertsmsnumber", "");
        triggerFrom = preferences.getString("Triggerfrom", "");
        msgType = preferences.getString("msgtype", "");
        SOSDetect = preferences.getString("SOSDetected", "");

        SharedPreferences.Editor editorr = preferences.edit();
        // Marks the alert as active. run sets it back to "0".
        editorr.putString("redalertActivated", "1");
        editorr.commit();

        Intent intentss = new Intent(RedAlertActivate.this, SOSService.class);
        // SOSService stays stopped while the alert screen is up. run restarts it or leaves it
        // stopped, depending on the "SOSDetected" value read below.
        stopService(intentss);

        // The trigger signal goes out only when a trigger source was stored, as open does before
        // starting this screen.
        if(!triggerFrom.equalsIgnoreCase("")) {
            TriggerSignal.sendTriggerSignal(RedAlertActivate.this,"","");
        }

        // Fixed fallback numbers are used when none is stored, so the call and the SMS always have
        // a target.
        if (phoneNumber.equalsIgnoreCase("")) {
            phoneNumber = "07700900001";
        }
        if (redalertNumber.equalsIgnoreCase("")) {
            redalertNumber = "01632960001";
        }

        postype = "GPS";
        interval = "";
        speed = "v1.0.1";

        verifystatus = preferences.getString("STATUS", "");

        // The checksum covers every field of the message except the checksum itself. It is
        // computed here with the values from onCreate, and again for each SMS built later with a
        // new time or msg.
        messagechck = prt + "," + datetime + "," + imei + "," + number + "," + messageType + ","
                + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
        checksum = md5(messagechck);

        speed = "v1.0.1";

        // The offline branches log this first message before they rebuild it with fresh values.
        messagesend = prt + "," + datetime + "," + imei + "," + number + "," + messageType + ","
                + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;

        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        // Stops any running vibration before the call. The pattern starts again in onResume.
        vibrator.cancel();

        // Any stored status except "0", including an empty one, places a direct call. The number
        // is URL-encoded into the tel: URI.
        if (!fcmstatus.equalsIgnoreCase("0")) {
            String uri = "tel:" + URLEncoder.encode(redalertNumber);

            callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(uri));
            startActivity(callIntent);
        }

        redAlertStatus = preferences.getString("redalert", "");
        // Every other value only shows a toast, and no signal is sent.
        if (redAlertStatus.equalsIgnoreCase("2")) {

            if (isNetworkAvailable()) {
                value = "redstart";
                date = get_current_date();
                time = get_current_time();
                if (fcmstatus.equalsIgnoreCase("0")) {
                    showBuilder(RedAlertActivate.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                } else {

                    // A stored message type takes the place of the default "EMG".
                    if (!msgType.equalsIgnoreCase("")) {
                        msg = msgType;
                    }else {
                        msg = "EMG";
                    }

                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }


                    speed = "v1.0.1";

                    // Refreshes imei, lat and lng just before the send.
                    getLocation();

                    // The send happens only while red is true. The end of onCreate clears it, and
                    // onDestroy sets it again.
                    if(red) {
                        signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);
                    }
                }
            } else {
                value = "redstart";
                date = get_current_date();
                time = get_current_time();
                showLog(messagesend);
                if (!msgType.equalsIgnoreCase("")) {
                    msg = msgType;
                }else {
                    msg = "EMG";
                }

                if (posdatatime.equalsIgnoreCase("")) {
                    posdatatime = date + time;
                }

                speed = "v1.0.1";

                // Same field order as messagechck, with the fresh time and msg, and the checksum
                // computed over these fields.
                messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + ","
                        + lat + "," + lng + "," + date + time + "," + postype + "," + status + ","
                        + interval + "," + speed;
                checksum = md5(messagechck);
                messagesend = messagechck + "," + checksum;

                if (fcmstatus.equalsIgnoreCase("0")) {
                    showBuilder(RedAlertActivate.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                } else {
                    if(red) {
                        // The SMS carries no sent or delivery intents, so its outcome is never
                        // observed here.
                        SmsManager.getDefault().sendTextMessage(phoneNumber, null, messagesend, null, null);
                    }
                }
            }
        } else {
            Toast.makeText(RedAlertActivate.this, "Network issue", Toast.LENGTH_SHORT).show();
        }

        red = false;
    }

    /**
     * Starts the alert vibration, which runs until something cancels it.
     */
    private void startVibrate() {

        // Timings alternate off and on, starting with off: 0 off, 250 on, 350 off, 450 on, 550
        // off, 650 on. Repeat index 0 loops the whole pattern until cancel is called.
        long[] pattern = {0, 250, 350, 450, 550, 650};
//need update the android manifest file
        vibrator = ((Vibrator) this.getSystemService(VIBRATOR_SERVICE));
        vibrator.vibrate(pattern, 0);
    }

    private void status_bar() {
        // The red status-bar color can only be set from Lollipop onward, and earlier versions keep
        // the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.color_red_alert));
        }
    }

    /**
     * Wires the views. The two hold listeners share longClickActive and run, so either view can
     * trigger the deactivation.
     */
    private void intialize_ID() {
        myLayout = findViewById(R.id.tabmain);

        // iv_alert1 is searched only inside the tabmain view.
        iv_alert1 = myLayout.findViewById(R.id.iv_alert1);
        iv_alert1.setBackground(getResources().getDrawable(R.drawable.ic_red_off));

        rl_main = findViewById(R.id.rl_main);

        rippleBackground = findViewById(R.id.content);
        rl_deactive_button = findViewById(R.id.rl_deactive_button);

        rippleBackground.startRippleAnimation();

        rl_deactive_button.setOnTouchListener(holdToCancelListener);

        rl_main_alert = findViewById(R.id.rl_main_alert);

        rl_main_alert.setOnTouchListener(alertHoldToCancelListener);
        iv_back = findViewById(R.id.iv_back);

        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Clicks on the back icon are received but trigger no action.
            case R.id.iv_back:

                break;

        }
    }

    /**
     * Returning true consumes every event, so the view keeps getting the move and up events of the
     * same gesture. Example: a down at 0 ms posts run for 3000 ms, and a release at 2500 ms
     * removes it. Holding until 3000 ms fires it.
     */
    private View.OnTouchListener holdToCancelListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View pView, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // The flag keeps a second ACTION_DOWN from posting run twice. It is shared
                    // with alertHoldToCancelListener, so holding both views arms only one timer.
                    if (!longClickActive) {
                        longClickActive = true;
                        startClickTime = Calendar.getInstance().getTimeInMillis();

                        handler.postDelayed(run, 3000);
                    }

                    break;

                case MotionEvent.ACTION_UP:

                    longClickActive = false;

                    handler.removeCallbacks(run);
                    // Clearing every callback also drops anything else posted on handler, not just
                    // run.
                    handler.removeCallbacksAndMessages(null);
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (longClickActive) {

                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;

                        // A move after one second clears the flag but leaves run posted, so the
                        // timer still fires at three seconds unless the finger is lifted.
                        if (clickDuration >= 1000) {

                            longClickActive = false;

                        }

                    }

                    break;

            }
            return true;
        }
    };

    /**
     * Fires after three seconds of unbroken hold. It cancels the vibrator field that startVibrate
     * fills in onResume.
     */
    Runnable run = new Runnable() {

        @Override
        public void run() {

            vibrator.cancel();

            // The cancel trigger source is written before sendTriggerSignal is called: "TAGUC"
            // when a message type is stored, otherwise "EMGUC".
            if(!msgType.equalsIgnoreCase("")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Triggerfrom", "TAGUC");
                editor.commit();
            }else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Triggerfrom", "EMGUC");
                editor.commit();
            }

            TriggerSignal.sendTriggerSignal(RedAlertActivate.this,"","");

            if (isNetworkAvailable()) {
                value = "redcancel";
                date = get_current_date();
                time = get_current_time();
                // With fcmstatus "0" the online branch sends nothing, but the state reset and the
                // navigation below still run.
                if (!fcmstatus.equalsIgnoreCase("0")) {

                    if (!msgType.equalsIgnoreCase("")) {
                        msg = msgType;
                    }else {
                        msg = "EMGUC";
                    }
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.0.1";

                    getLocation();
                    // The request is asynchronous. Its reply is handled by getSignalResponse after
                    // run has finished.
                    signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);
                }
            } else {
                value = "redcancel";
                date = get_current_date();
                time = get_current_time();
                if (!msgType.equalsIgnoreCase("")) {
                    msg = msgType;
                }else {
                    msg = "EMGUC";
                }

                showLog(messagesend);
                if (posdatatime.equalsIgnoreCase("")) {
                    posdatatime = date + time;
                }
                // The cancel SMS gets its own checksum. It is sent without a fresh location read, so
                // lat and lng are whatever onCreate last stored.
                messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + ","
                        + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                checksum = md5(messagechck);
                messagesend = messagechck + "," + checksum;
                if (!fcmstatus.equalsIgnoreCase("0")) {
                    SmsManager.getDefault().sendTextMessage(phoneNumber, null, messagesend, null, null);
                }
            }

            rippleBackground.stopRippleAnimation();

            // "redalert" returns to "2" here. A later successful cancel reply overwrites it with
            // "1", because Retrofit delivers the callback on the main thread after this code has
            // returned.
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("redalert", "2");
            editorr.putString("redalertActivated", "0");
            editorr.commit();

            Vibrator vibrator = (Vibrator) RedAlertActivate.this.getSystemService(VIBRATOR_SERVICE);
            vibrator.cancel();

            // verifystatus was read once in onCreate, so a change to "STATUS" made after that is
            // not seen here.
            if(verifystatus.equalsIgnoreCase("1")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("msgtype");
                editor.remove("statustype");
                editor.apply();

                // Restarts SOSService unless SOS detection was stored as "0", which undoes the
                // stop done in onCreate.
                if (SOSDetect.equalsIgnoreCase("0")) {
                    Intent intent2 = new Intent(RedAlertActivate.this, SOSService.class);
                    stopService(intent2);
                } else {
                    Intent intent2 = new Intent(RedAlertActivate.this, SOSService.class);
                    startService(intent2);
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification("Red alert deactivated!");
                } else {
                    scheduleNotification(getNotification(RedAlertActivate.this, "Red alert deactivated!"), 2000);
                }

                Intent intent = new Intent(RedAlertActivate.this, TabHostActivity.class);
                startActivity(intent);
                finish();
            }else {
                Intent intent = new Intent(RedAlertActivate.this, LoginScreen.class);
                // CLEAR_TOP finishes any activities above an existing login screen in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }
    };
    @Override
    public void onBackPressed() {

    }

    /**
     * Sends one signal request. When the parsed latitude is non-zero and GPS is reported on, the
     * coordinates sent are the ones stored under "currentLATTITUDE"/"currentLONGITUDE", not the
     * lat and lng arguments. Otherwise, as when the location read failed and no stored value
     * exists, a single space is sent for each coordinate.
     */
    private void signal_Send(String datetime,String imei,String number, String messageType,String lat,String lng,String posdatatime, String postype, String status, String interval, String speed) {
        // The parameters shadow the fields with the same names, so the fields are not changed
        // here.
        if (!TextUtils.isEmpty(lat) && Double.valueOf(lat) != 0 && Utility.checkGpsStatus(this)) {
            signal_ResponseCall = WebRequest.apiInterface.signal(datetime, imei, number, messageType, preferences.getString("currentLATTITUDE", ""),
                    preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
        } else {
            signal_ResponseCall = WebRequest.apiInterface.signal(datetime, imei, number, messageType, " " , " ", posdatatime, postype
                    , status, interval, speed);
        } getSignalResponse(signal_ResponseCall);


    }


    /**
     * Only a successful response whose body status is "1" changes state. Both start and cancel
     * then set "redalert" to "1". A failure is only logged and leaves the stored value as it was.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signal_response = response.body();
//here we are using a model class to get the response from the server

                    if (response.body().getStatus().equalsIgnoreCase("1")) {

                        // value is read when the reply arrives, not when the request was made. A
                        // start reply that lands after run has set "redcancel" is therefore
                        // handled as a cancel.
                        if(value.equalsIgnoreCase("redcancel")) {
                            vibrator.cancel();
                            SharedPreferences.Editor editorr = preferences.edit();
                            editorr.putString("redalert", "1");
                            editorr.commit();
                        }else if(value.equalsIgnoreCase("redstart")){
                            SharedPreferences.Editor editorr = preferences.edit();
                            editorr.putString("redalert", "1");
                            editorr.commit();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Same hold-to-deactivate gesture as holdToCancelListener, attached to rl_main_alert so the
     * whole alert area responds.
     */
    private View.OnTouchListener alertHoldToCancelListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View pView, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // This uses the same flag and the same run as holdToCancelListener, so a hold
                    // on either view arms a single timer.
                    if (!longClickActive) {
                        longClickActive = true;
                        startClickTime = Calendar.getInstance().getTimeInMillis();

                        handler.postDelayed(run, 3000);
                    }

                    break;

                case MotionEvent.ACTION_UP:

                    longClickActive = false;

                    handler.removeCallbacks(run);
                    handler.removeCallbacksAndMessages(null);
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (longClickActive) {

                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;

                        if (clickDuration >= 1000) {

                            longClickActive = false;

                        }

                    }

                    break;

            }
            return true;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Vibration restarts on every resume, for example when the user comes back from the call
        // screen started in onCreate. onPause cancels it.
        startVibrate();

    }

    @Override
    protected void onStop() {
        super.onStop();

        Vibrator vibrator = (Vibrator) RedAlertActivate.this.getSystemService(VIBRATOR_SERVICE);
        // Cancelling through the vibrator service also stops the repeating pattern started through
        // the field in startVibrate.
        vibrator.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the gate that the end of onCreate cleared, so the next onCreate can send again.
        red = true;

        Vibrator vibrator = (Vibrator) RedAlertActivate.this.getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();

    }

    @Override
    protected void onPause() {
        super.onPause();

        Vibrator vibrator = (Vibrator) RedAlertActivate.this.getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    /**
     * Same location read as in onCreate, with the same fallback from 0.0 to the stored
     * coordinates. datetime is rebuilt from the date and time that the callers set just before.
     */
    public  void getLocation() {
        try {
            // An exception skips the remaining steps, and lat, lng and imei keep their previous
            // values.
            tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            datetime = date + time;
            imei = tManager.getDeviceId();

            lat = String.valueOf(FusedLocationManager.getInstance(RedAlertActivate.this).getLatitude());
            lng = String.valueOf(FusedLocationManager.getInstance(RedAlertActivate.this).getLongitude());

            if (lat.equalsIgnoreCase("0.0")) {
                lat = preferences.getString("currentLATTITUDE", "");
            }
            if (lng.equalsIgnoreCase("0.0")) {
                lng = preferences.getString("currentLONGITUDE", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
