/*
 * Runs an amber countdown screen. Two wheel pickers choose hours and minutes, and the start,
 * extend and stop buttons each notify the user, persist state in SharedPreferences and report an
 * AMST, AMEX or AMSP signal. The signal goes through the web API when a network is available;
 * otherwise it goes as an SMS of comma-separated fields with their MD5 appended. Start also
 * launches AmberService, AmberIntentService and the shared CounterClass countdown, then dials the
 * amber number. The tick runnable polls CounterClass every second: at 00:02:00 it begins repeating
 * alerts, and at 00:00:00 it tears everything down and sends AMEXP, whose outcome can open
 * RedAlertActivate. A persisted timerrunning of "1" makes onCreate resume ticking.
 */
package com.pelnoNex.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnoNex.R;
import com.pelnoNex.Util.CounterClass;
import com.pelnoNex.Util.Utility;
import com.pelnoNex.model.SignalBeans;
import com.pelnoNex.net.AmberHandlers;
import com.pelnoNex.net.AmberIntentService;
import com.pelnoNex.net.AmberService;
import com.pelnoNex.net.GPSTracker;
import com.pelnoNex.net.TriggerSignal;
import com.pelnoNex.net.WebRequest;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class SetAmberScreen extends OrbisActivity implements View.OnClickListener {
    SignalBeans signal_response;
    Call<SignalBeans> signal_ResponseCall;
    /**
     * prt is the constant first field of every message. checksum, messagechck and messagesend are
     * rebuilt before each SMS. value records the last action ("start", "extend", "stop" or
     * "startexpire") so the response callback can recognise an expiry.
     */
    private String status = "", value = "", checksum = "", prt = "PRT", posdatatime,
            messagesend = "", messagechck = "", postype, time, date, amber_hour = "", amber_min = "", speed, redalertsmsnumber = ""
            , amberalertnumber = "", fcmstatus = "", fcmmessage = "";
    /**
     * mHandler is static and comes from AmberHandlers, so the repeating alert posted on it is
     * shared beyond this instance. It is cleared by stopRepeatingTask and by the removals in the
     * expiry, extend and stop paths.
     */
    static Handler mHandler;
    Runnable tick;
    GPSTracker gps;
    WebRequest mWebrequest;
    TextView tv_Title, tv_count, tv_amberTitle;
    ImageView iv_back;
    private int select_hours, select_min;
    /**
     * lastTime is static, so the SMS throttle in the failure callback carries across instances of
     * this screen within one process. A value of 0 means no fallback SMS has been sent yet.
     */
    static int lastTime = 0;
    private String lat, lng, datetime, messageType, date_time;
    /**
     * These statics mirror preference values read in onCreate. selected_hours and selected_minute
     * are what the expiry path uses to rebuild the interval.
     */
    static String remainingtime, remain_time, selected_hours, selected_minute;

    LinearLayout rl_timmer;
    Button rl_start, rl_stop, rl_extend;
    TelephonyManager tManager;
    private String imei, number;
    CounterClass counterClass;
    LoopView loopView_hour, loopView_mint;
    ArrayList<String> list_min = new ArrayList<>();
    ArrayList<String> list_hour = new ArrayList<>();
    Intent callIntent;
    boolean amberstatus = false, amberExp = true;
    /**
     * Period between repeated alert notifications in milliseconds, so from the two-minute mark one
     * alert is shown every 10 seconds.
     */
    private static final int INTERVAL_update = 10000;
    /**
     * hourslimit and minutelimit bound the picker lists. They stay 0 unless fixedambertime parses,
     * and 0 selects the default ranges.
     */
    int minutelimit, hourslimit, hour, min;
    SimpleDateFormat simpleDateFormat;
    Calendar calendar;
    Date date_current, date_diff;
    Handler handler;
    /**
     * interval is the chosen duration in whole minutes, as text, and is sent as a message field.
     * It is static and starts at "5", the same as the initial minute wheel position.
     */
    static String interval = "5";
    /**
     * The picker listeners check toast, and selections register only while it is null.
     */
    private Toast toast;


    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_amber_screen);
        // handler carries the per-second tick and mHandler carries the repeating alert. Both come
        // from AmberHandlers, so a tick posted by an earlier instance of this screen can be
        // removed here.
        handler = AmberHandlers.getSubInstance();
        mHandler = AmberHandlers.getMainInstance();
        Utility.status_bar_color_change(SetAmberScreen.this);
        mWebrequest = WebRequest.getSingleton(SetAmberScreen.this);
        // date and time are joined into one field of each message. They are read again just before
        // every send so the stamp is current.
        date = get_current_date();
        time = get_current_time();
        // The IMEI read here becomes the third field of every message and API call.
        tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        imei = tManager.getDeviceId();
        // number is read once from preferences and goes out as the fourth field.
        number = preferences.getString("number", "");
        messageType = "EMG";
        amber_hour = preferences.getString("AMBERTIME", "");
        amber_min = preferences.getString("AMBERTIME_min", "");
        remain_time = preferences.getString("remainingTime", "");
        selected_hours = preferences.getString("selectedHours", "");
        selected_minute = preferences.getString("selectedMinutes", "");
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");

        // A reading of exactly 0.0 is treated as no position and replaced by the last coordinates
        // saved in preferences. If GPSTracker throws, the catch leaves lat and lng null.
        try {
            gps = new GPSTracker(SetAmberScreen.this);
            lat = String.valueOf(gps.getLatitude());
            lng = String.valueOf(gps.getLongitude());
            if (lat.equalsIgnoreCase("0.0")) {
                lat = preferences.getString("currentLATTITUDE", "");
            }
            if (lng.equalsIgnoreCase("0.0")) {
                lng = preferences.getString("currentLONGITUDE", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores a picker selection saved when the user left mid-countdown. getString returns ""
        // for a missing key, and Integer.parseInt("") throws, so the catch leaves select_hours and
        // select_min at 0. Because both parses share one try, a bad hours value also skips the
        // minutes.
        try {
            if (selected_hours != null) {
                select_hours = Integer.parseInt(selected_hours);
            }
            if (selected_minute != null) {
                select_min = Integer.parseInt(selected_minute);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The fallback numbers apply only when the preference is empty. fixedambertime is divided
        // by 60: "1800" gives 30, so minutelimit is 30 and the minute wheel shows 0 to 29. "7200"
        // gives 120, which is over 59, so hourslimit is 2 and minutes keep the default range. An
        // empty value throws in parseInt after both numbers are set, leaving both limits at 0.
        try {
            redalertsmsnumber = preferences.getString("redalertsmsnumber", "");
            if (redalertsmsnumber.equalsIgnoreCase("")) {
                redalertsmsnumber = "07700900000";
            }
            amberalertnumber = preferences.getString("amberalertnumber", "");
            if (amberalertnumber.equalsIgnoreCase("")) {
                amberalertnumber = "*31#01632960000";
            }
            String fixedhoursLimit = preferences.getString("fixedambertime", "");
            int minuteconvert = Integer.parseInt(fixedhoursLimit) / 60;
            if (minuteconvert > 59) {
                hourslimit = minuteconvert / 60;
            } else {
                minutelimit = (minuteconvert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // postype is always "GPS" and speed is a fixed string; both go out unchanged in every
        // message.
        posdatatime = preferences.getString("posdatatime", "");
        postype = "GPS";
        speed = "v1.0.1";
        date = get_current_date();
        time = get_current_time();
        // The comma-separated message is hashed without its last field. messagesend is that same
        // text with the MD5 appended. The SMS fallbacks below build fresh field values and hash
        // them the same way.
        messagechck = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status
                + "," + interval + "," + speed;
        checksum = md5(messagechck);
        messagesend = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status
                + "," + interval + "," + speed + "," + checksum;


        // intialize_ID must run after the limits above are computed, because it sizes the picker
        // lists from hourslimit and minutelimit.
        intialize_ID();
        try {
            // The shared counter is picked up here so that extend and stop can act on a countdown
            // started before this instance existed.
            counterClass = CounterClass.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // tick drives the screen from the static CounterClass.getFormatedTime(), which it treats
        // as HH:mm:ss text. While that text exists, the buttons are held in the running state. If
        // it returns null, the first equalsIgnoreCase throws and the outer catch logs it. No
        // repost then happens, so ticking stops until something posts tick again.
        tick = new Runnable() {
            @SuppressLint({"NewApi", "LongLogTag"})
            @Override
            public void run() {
                try {
                    Log.e("CounterClass.getFormatedTime():", "" + CounterClass.getFormatedTime());
                    // The repeating alert starts at exactly two minutes remaining. Because the
                    // match is on the formatted text, it fires only when a tick reads that exact
                    // second.
                    if (CounterClass.getFormatedTime().equalsIgnoreCase("00:02:00")) {
                        startRepeatingTask();
                    }
                    if (CounterClass.getFormatedTime() != null) {
                        tv_count.setVisibility(View.VISIBLE);
                        rl_timmer.setVisibility(View.INVISIBLE);
                        rl_start.setEnabled(false);
                        rl_start.setBackground(getResources().getDrawable(R.drawable.ic_buttonpurplebackground));
                        rl_stop.setEnabled(true);
                        rl_stop.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                        rl_extend.setEnabled(true);
                        rl_extend.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                        tv_count.setText(CounterClass.getFormatedTime());

                        if (CounterClass.getFormatedTime().equalsIgnoreCase("00:00:00")) {
                            Log.e("time over:", "" + CounterClass.getFormatedTime());
                            // All pending tick and alert callbacks are removed before teardown, so
                            // no later tick redraws the screen or repeats the alert after expiry.
                            handler.removeCallbacks(tick);
                            handler.removeCallbacksAndMessages(null);
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.removeCallbacksAndMessages(mHandlerTask);
                            stopRepeatingTask();
                            try {
                                // The AMEXP interval is rebuilt from the stored selection: "1"
                                // hour and "30" minutes give 60 + 30 = "90". If a stored string is
                                // empty, the parse throws and interval keeps its previous value.
                                if (selected_minute != null || selected_hours != null) {
                                    int hour = (Integer.parseInt(selected_hours) * 60);
                                    interval = String.valueOf((hour + Integer.parseInt(selected_minute)));
                                } else {
                                    int hour = select_hours * 60;
                                    interval = String.valueOf((hour + select_min));
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Dropping the saved selection means the next visit opens on the
                            // default pickers instead of restoring an expired countdown.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("selectedHours");
                            editor.remove("selectedMinutes");
                            editor.apply();
                            Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                            stopService(intent_service);
                            Intent intent_service1 = new Intent(getApplicationContext(), AmberIntentService.class);
                            stopService(intent_service1);
                            // messageType and value are set before the send because
                            // getSignalResponse reads these fields, not the call arguments, to
                            // recognise an expiry.
                            messageType = "AMEXP";
                            value = "startexpire";
                            date = get_current_date();
                            time = get_current_time();
                            // A stored FCMSignalStatus of "0" replaces the send with a dialog. The
                            // same check guards every API call and SMS in this screen, including
                            // the failure fallback.
                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                            } else {
                                try {
                                    date = get_current_date();
                                    time = get_current_time();
                                } catch (Exception ex) {
                                    time = get_current_time();
                                    Toast.makeText(SetAmberScreen.this, "Time Carsh", Toast.LENGTH_LONG).show();
                                }
                                // date + time fills both the datetime and posdatatime fields of
                                // the request.
                                signal_Send(date + time, imei, number, "AMEXP", lat, lng, date + time, postype, status, interval, speed);

                            }

                            // API 26 and above use notification(). Older versions hand a built
                            // notification to scheduleNotification with a 2000 ms delay. Both
                            // helpers come from the parent activity.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification("Amber Exceed");
                            } else {
                                scheduleNotification(getNotification(SetAmberScreen.this, "Amber Exceed"), 2000);
                            }

                            // the expiry ends the ticks, so it is signalled once
                            return;
                        }
                        // The runnable reposts itself every second while a countdown runs, so
                        // the displayed time stays current.
                        handler.postDelayed(this, (1000));
                    }
                } catch (Exception e1) {
                    Log.e("Exception", "" + e1);
                    e1.printStackTrace();
                }
            }
        };

        // A countdown persisted as running is resumed by clearing stale callbacks on the shared
        // handler and posting tick at once. Without the removals, a tick left by a previous
        // instance could run alongside this one.
        if (preferences.getString("timerrunning", "").equals("1")) {
            handler.removeCallbacks(tick);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(tick, 0);

        }
    }

    /**
     * mHandlerTask shows the alert and reposts itself on mHandler every INTERVAL_update ms. It
     * keeps repeating until its callbacks are removed from that handler.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            showNotification();
            mHandler.postDelayed(mHandlerTask, INTERVAL_update);
        }
    };

    /**
     * When amberstatus is false the alert task runs immediately, and its own repost keeps it
     * going. Otherwise pending alerts are cleared. mHandler is fetched again first because
     * stopRepeatingTask may have cleared AmberHandlers.
     */
    void startRepeatingTask() {
        if (!amberstatus) {
            mHandler = AmberHandlers.getMainInstance();
            mHandlerTask.run();
        } else {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.removeCallbacks(mHandlerTask);
        }
    }

    /**
     * Removes pending alert callbacks from the current AmberHandlers instances, then clears
     * AmberHandlers. The handler and mHandler fields keep the instances fetched here, so removals
     * that follow in the same path still reach them.
     */
    void stopRepeatingTask() {
        mHandler = AmberHandlers.getMainInstance();
        handler = AmberHandlers.getSubInstance();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(mHandlerTask);
        handler.removeCallbacks(null);
        AmberHandlers.clearInstance();
    }


    /**
     * On API 26 and above it creates channel my_channel_01 at maximum importance and posts with id
     * 1, so each repeat replaces the previous alert instead of stacking. Older versions post id
     * 101 with default sound, vibration and lights.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = "my_channel_01";
            final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the alert reopens this screen. With request code 0 and flags 0, the same
            // PendingIntent serves every alert.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, SetAmberScreen.class), 0);

            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // The first 1000 is the delay before vibrating, after which on and off alternate: wait
            // 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s. A repeat index of -1 plays the
            // pattern once per call.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {1000, 1000, 1000, 1000, 1000};
            v.vibrate(pattern, -1);

            Notification.Builder notificationBuilder = new Notification.Builder(SetAmberScreen.this, CHANNEL_ID).setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Amber Alert").setContentText("Amber Alert").setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pi);

            // Creating a channel whose id already exists does not reset the sound or vibration the
            // user chose for it. Re-creating it on every 10-second alert therefore keeps those
            // choices.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX);
            notificationChannel.setSound(uri, att);
            notificationChannel.setDescription("Amber Alert");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.shouldVibrate();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder note = new NotificationCompat.Builder(SetAmberScreen.this);
            note.setContentTitle("Amber Alert");
            note.setTicker("Amber Alert");
            note.setAutoCancel(true);
            note.setDefaults(Notification.DEFAULT_ALL);
            note.setSmallIcon(R.drawable.app_icon);
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, SetAmberScreen.class), 0);
            note.setContentIntent(pi);
            mgr.notify(101, note.build());
        }
    }

    /**
     * Builds the pickers and binds the buttons. Extend and stop start disabled because no
     * countdown is running yet; tick and start enable them once one is.
     */
    private void intialize_ID() {
        loopView_hour = findViewById(R.id.loopView_hour);
        loopView_mint = findViewById(R.id.loopView_mint);


        // Hour entries run from 0 to hourslimit inclusive, so hourslimit 2 gives "0", "1" and "2";
        // otherwise they run 0 to 12, thirteen entries. Because the list starts at 0, the index
        // the listener reports equals the hour value.
        if (hourslimit != 0) {
            for (int i = 0; i <= hourslimit; i++) {
                list_hour.add("" + i);
            }
        } else {
            for (int i = 0; i <= 12; i++) {
                list_hour.add("" + i);
            }
        }

        loopView_hour.setCenterTextColor(getResources().getColor(R.color.white));
        loopView_mint.setCenterTextColor(getResources().getColor(R.color.white));
        loopView_hour.setDividerColor(getResources().getColor(R.color.white));
        loopView_mint.setDividerColor(getResources().getColor(R.color.white));

        loopView_hour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_hour) {
                if (toast == null) {
                    select_hours = index_hour;
                }
            }
        });
        loopView_hour.setItems(list_hour);
        loopView_hour.setInitPosition(0);

        // Minute entries stop one short of the limit: minutelimit 30 gives 0 to 29, and the
        // default loop gives 0 to 58.
        if (minutelimit != 0) {
            for (int j = 0; j < minutelimit; j++) {
                list_min.add("" + j);
            }
        } else {
            for (int j = 0; j < 59; j++) {
                list_min.add("" + j);
            }
        }
        loopView_mint.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_min) {
                if (toast == null) {
                    select_min = index_min;
                }
            }
        });
        loopView_mint.setItems(list_min);
        // The minute wheel starts on index 5, and select_min is set to match. Pressing start
        // without scrolling therefore means five minutes, the shortest duration start accepts.
        loopView_mint.setInitPosition(5);
        if (loopView_mint.getSelectedItem() == 5) {
            select_min = 5;
        }

        tv_count = findViewById(R.id.tv_count);
        Utility.text_font_helvetica(SetAmberScreen.this, tv_count);
        tv_Title = findViewById(R.id.tv_Title);
        tv_amberTitle = findViewById(R.id.amber_title);
        Utility.text_font_helvetica(SetAmberScreen.this, tv_Title);
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        rl_timmer = findViewById(R.id.rl_timmer);
        tv_count = findViewById(R.id.tv_count);
        tv_count.setOnClickListener(this);
        rl_start = findViewById(R.id.rl_start);
        rl_start.setOnClickListener(this);
        rl_extend = findViewById(R.id.rl_extend);
        rl_extend.setEnabled(false);
        rl_extend.setOnClickListener(this);
        rl_stop = findViewById(R.id.rl_stop);
        rl_stop.setEnabled(false);
        rl_stop.setOnClickListener(this);
    }

    @Override
    @SuppressLint({"LongLogTag", "NewApi"})
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving the screen saves the picker selection unless the countdown reads 00:00:00,
            // along with the displayed remaining time, then returns to TabHostActivity. commit
            // writes synchronously, so the values are stored before this activity finishes.
            case R.id.iv_back: {
                remainingtime = tv_count.getText().toString();
                if (!"00:00:00".equals(CounterClass.getFormatedTime())) {
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putString("selectedHours", String.valueOf(select_hours));
                    editorr.putString("selectedMinutes", String.valueOf(select_min));
                    editorr.commit();
                }
                SharedPreferences.Editor editorr = preferences.edit();
                editorr.putString("remainingTime", remainingtime);
                editorr.commit();
                Intent intent = new Intent(SetAmberScreen.this, TabHostActivity.class);
                startActivity(intent);
                SetAmberScreen.this.finish();
                break;
            }


            case R.id.rl_start:

                // Start needs GPS on. A null formatted time below means no countdown exists yet,
                // so a new one may begin.
                if (Utility.checkGpsStatus(SetAmberScreen.this)) {
                    if (!(tv_count.getText().toString().equalsIgnoreCase("00 : 00 "))) {
                        if (CounterClass.getFormatedTime() == null) {
                            // If the wheel still sits on index 5, select_min is re-synced so an
                            // unscrolled start counts five minutes.
                            int startloopselection = loopView_mint.getSelectedItem();
                            if (startloopselection == 5) {
                                select_min = 5;
                            }
                            int getHours = select_hours;
                            int getmin = select_min;
                            // Total duration in minutes: 0 h 3 min gives 3, which is below 5 and
                            // shows the error dialog; 1 h 30 min gives 90 and proceeds.
                            int totaltimemins = (select_hours * 60) + select_min;
                            if (totaltimemins >= 5) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    notification("Amber timer activated!");
                                } else {
                                    scheduleNotification(getNotification(SetAmberScreen.this, "Amber timer activated!"), 2000);
                                }

                                tv_count.setVisibility(View.VISIBLE);
                                rl_timmer.setVisibility(View.INVISIBLE);
                                try {
                                    int hour = select_hours * 60;
                                    // interval becomes the total minutes as text, "90" for 1 h 30
                                    // min. The same string is stored, passed to TriggerSignal and
                                    // sent as the interval field.
                                    interval = String.valueOf((hour + select_min));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // These values are committed before TriggerSignal runs.
                                // timerrunning "1" is what lets a later onCreate resume the tick.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("selectedstartmin", String.valueOf(select_hours));
                                editor.putString("AMBERTIME", String.valueOf(getHours));
                                editor.putString("AMBERTIME_min", String.valueOf(getmin));
                                editor.putString("timerrunning", "1");
                                editor.putString("interval", interval);
                                editor.putString("Triggerfrom", "AmberStart");
                                editor.commit();
                                TriggerSignal.sendTriggerSignal(SetAmberScreen.this, "", interval);

                                // With a network, AMST goes through the API. Without one, the same
                                // fields go by SMS to redalertsmsnumber, with the MD5 of the
                                // joined fields appended as the last field.
                                if (isNetworkAvailable()) {
                                    messageType = "AMST";
                                    value = "start";

                                    if (fcmstatus.equalsIgnoreCase("0")) {
                                        showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                                    } else {
                                        date = get_current_date();
                                        time = get_current_time();
                                        if (interval.equalsIgnoreCase("")) {
                                            try {
                                                int hour = select_hours * 60;
                                                interval = String.valueOf((hour + select_min));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        signal_Send(date + time, imei, number, messageType, lat, lng, date + time, postype, status, interval, speed);
                                    }
                                } else {
                                    if (fcmstatus.equalsIgnoreCase("0")) {

                                        showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                                    } else {
                                        date = get_current_date();
                                        time = get_current_time();
                                        if (interval.equalsIgnoreCase("")) {
                                            try {
                                                int hour = select_hours * 60;
                                                interval = String.valueOf((hour + select_min));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        messageType = "AMST";
                                        messagechck = prt + "," + date + time + "," + imei + "," + number + ",AMST," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval
                                                + "," + speed;
                                        checksum = md5(messagechck);
                                        messagesend = messagechck + "," + checksum;
                                        SmsManager.getDefault().sendTextMessage(redalertsmsnumber, null, messagesend, null, null);

                                    }
                                }

                                // The buttons switch to the running state immediately instead of
                                // waiting for the first tick.
                                tv_amberTitle.setVisibility(View.INVISIBLE);
                                rl_start.setEnabled(false);
                                rl_start.setBackground(getResources().getDrawable(R.drawable.ic_buttonpurplebackground));
                                rl_stop.setEnabled(true);
                                rl_stop.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                                rl_extend.setEnabled(true);
                                rl_extend.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                                // Old tick callbacks are removed first so only the tick posted
                                // below runs.
                                handler.removeCallbacks(tick);
                                handler.removeCallbacksAndMessages(null);
                                try {
                                    calendar = Calendar.getInstance();
                                    simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                                    date_time = simpleDateFormat.format(calendar.getTime());
                                    date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                                    date_diff = simpleDateFormat.parse(date_time);
                                    long diff = date_current.getTime() - date_diff.getTime();
                                    // Durations are in milliseconds: 1 h 30 min gives 3,600,000 +
                                    // 1,800,000 = 5,400,000 as the countdown length. Under the
                                    // default picker ranges the largest value, 12 h 58 min, is
                                    // 46,680,000, well within int range.
                                    int convert_hours_to_mili = (select_hours * 60 * 60 * 1000);
                                    int convert_minutes_mili = (select_min * 60 * 1000);
                                    int countDownInterval = (int) (select_min + select_hours - diff);
                                    Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                                    startService(intent_service);
                                    // AmberHandlers.clearInstance() in stopRepeatingTask can leave
                                    // the handlers unset, so they are fetched again before posting.
                                    if (handler == null) {
                                        handler = AmberHandlers.getSubInstance();
                                        mHandler = AmberHandlers.getMainInstance();
                                    }
                                    // initInstance installs a new shared counter, and the tick
                                    // posted 64 ms later starts reading its formatted time.
                                    counterClass = CounterClass.initInstance(convert_hours_to_mili + convert_minutes_mili, countDownInterval);
                                    counterClass.start();
                                    handler.postDelayed(tick, 64);

                                    Intent intent_service1 = new Intent(getApplicationContext(), AmberIntentService.class);
                                    startService(intent_service1);
                                } catch (final Exception e) {
                                }
                                messageType = "AMST";
                                // URLEncoder.encode turns '#' into %23. Left raw, '#' would start
                                // a fragment in the tel: URI and cut the dialled string short.
                                // ACTION_CALL places the call directly and requires the CALL_PHONE
                                // permission.
                                String uri = "tel:" + URLEncoder.encode(amberalertnumber);
                                callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse(uri));
                                startActivity(callIntent);

                            } else {
                                showBuilder(SetAmberScreen.this, "Error", "Amber timer must not be less than 5 minutes");
                                tv_count.setVisibility(View.INVISIBLE);
                                rl_timmer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A countdown already exists, so start does not begin a second one.
                            stopCountdown();
                        }
                    } else {
                        showBuilder(SetAmberScreen.this, "Error", "Please select time to start timer");
                    }
                } else {
                    Utility.showGpsDialog(SetAmberScreen.this);

                }

                break;
            // Same saving and navigation as the back icon.
            case R.id.tv_count:
                remainingtime = tv_count.getText().toString();
                if (!"00:00:00".equals(CounterClass.getFormatedTime())) {
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putString("selectedHours", String.valueOf(select_hours));
                    editorr.putString("selectedMinutes", String.valueOf(select_min));
                    editorr.commit();
                }
                SharedPreferences.Editor editorr = preferences.edit();
                editorr.putString("remainingTime", remainingtime);
                editorr.commit();
                Intent intentt = new Intent(SetAmberScreen.this, TabHostActivity.class);
                startActivity(intentt);
                SetAmberScreen.this.finish();
                break;

            case R.id.rl_extend:
                // Extend follows the same GPS check as start, and the remaining steps run only
                // when the display is not "00 : 00 ".
                if (Utility.checkGpsStatus(SetAmberScreen.this)) {

                    tv_amberTitle.setVisibility(View.INVISIBLE);
                    rl_extend.setEnabled(true);
                    if (!(tv_count.getText().toString().equalsIgnoreCase("00 : 00 "))) {
                        tv_count.setVisibility(View.VISIBLE);
                        rl_timmer.setVisibility(View.INVISIBLE);
                        value = "extend";

                        try {
                            // The repeating alert is stopped so it does not keep sounding after
                            // the countdown is lengthened.
                            stopRepeatingTask();
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.removeCallbacksAndMessages(mHandlerTask);

                            calendar = Calendar.getInstance();
                            simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                            date_time = simpleDateFormat.format(calendar.getTime());
                            date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                            date_diff = simpleDateFormat.parse(date_time);
                            long diff = date_current.getTime() - date_diff.getTime();
                            // The new length comes from the current select_hours and select_min,
                            // so 1 h 30 min again yields 5,400,000 ms passed to
                            // extendinitInstance.
                            int convert_hours_to_mili = (select_hours * 60 * 60 * 1000);
                            int convert_minutes_mili = (select_min * 60 * 1000);
                            int countDownInterval = (int) (select_min + select_hours - diff);
                            try {
                                int hour = select_hours * 60;
                                interval = String.valueOf((hour + select_min));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification("Amber Timer Extended");
                            } else {
                                scheduleNotification(getNotification(SetAmberScreen.this, "Amber Timer Extended"), 2000);
                            }
                            // The running counter is cancelled before its replacement is created
                            // and started.
                            counterClass.cancel();

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("timerrunning", "1");
                            editor.putString("Triggerfrom", "AmberExtend");
                            editor.putString("interval", interval);
                            editor.commit();
                            TriggerSignal.sendTriggerSignal(SetAmberScreen.this, "", interval);

                            mHandler = AmberHandlers.getMainInstance();
                            counterClass = CounterClass.extendinitInstance(convert_hours_to_mili + convert_minutes_mili, countDownInterval);
                            counterClass.start();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                        // Same online and offline split as start, with message type AMEX.
                        if (isNetworkAvailable()) {
                            messageType = "AMEX";
                            value = "extend";

                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                            } else {
                                date = get_current_date();
                                time = get_current_time();
                                if (interval.equalsIgnoreCase("")) {
                                    try {
                                        int hour = select_hours * 60;
                                        interval = String.valueOf((hour + select_min));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                signal_Send(date + time, imei, number, "AMEX", lat, lng, date + time, postype, status, interval, speed);

                            }
                        } else {

                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                            } else {
                                date = get_current_date();
                                time = get_current_time();
                                value = "extend";
                                if (interval.equalsIgnoreCase("")) {
                                    try {
                                        int hour = select_hours * 60;
                                        interval = String.valueOf((hour + select_min));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // This logs the message from the previous send, before the AMEX
                                // text replaces it.
                                showLog(messagesend);

                                messagechck = prt + "," + date + time + "," + imei + "," + number + ",AMEX," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval
                                        + "," + speed;
                                checksum = md5(messagechck);
                                messagesend = messagechck + "," + checksum;

                                SmsManager.getDefault().sendTextMessage(redalertsmsnumber, null, messagesend, null, null);
                            }
                        }

                    } else {
                        showBuilder(SetAmberScreen.this, "Error", "Please select time to start timer");
                    }
                } else {
                    Utility.showGpsDialog(SetAmberScreen.this);

                }
                break;
            case R.id.rl_stop:
                if (Utility.checkGpsStatus(SetAmberScreen.this)) {
                    if (!(tv_count.getText().toString().equalsIgnoreCase("00 : 00"))) {
                        // Both wheels return to their defaults: hour 0 and minute index 5.
                        loopView_hour.setCurrentPosition(0);
                        loopView_mint.setCurrentPosition(0);
                        loopView_mint.setItems(list_min);
                        loopView_mint.setInitPosition(5);
                        loopView_hour.setItems(list_hour);
                        loopView_hour.setInitPosition(0);

                        stopRepeatingTask();
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.removeCallbacksAndMessages(mHandlerTask);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notification("Amber timer cancelled");
                        } else {
                            scheduleNotification(getNotification(SetAmberScreen.this, "Amber timer cancelled"), 2000);
                        }

                        tv_count.setVisibility(View.INVISIBLE);
                        rl_timmer.setVisibility(View.VISIBLE);
                        loopView_mint.setInitPosition(5);
                        rl_start.setEnabled(true);
                        rl_start.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                        rl_stop.setEnabled(false);
                        rl_stop.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                        rl_extend.setEnabled(false);
                        rl_extend.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                        try {

                            stopRepeatingTask();
                            // The removals are applied first, then timerrunning is written as "0"
                            // on the same editor and committed. onCreate resumes only on "1", so
                            // it will not restart the tick.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("selectedHours");
                            editor.remove("selectedMinutes");
                            editor.remove("timerrunning");
                            editor.apply();
                            editor.putString("timerrunning", "0");
                            editor.putString("Triggerfrom", "AmberStop");
                            editor.commit();
                            // Both services that start launched are stopped here, as they are on
                            // expiry.
                            Intent intentservice = new Intent(getApplicationContext(), AmberIntentService.class);
                            stopService(intentservice);

                            Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                            stopService(intent_service);
                            // interval is computed before the selection is zeroed, so the AMSP
                            // message reports the duration that had been chosen.
                            try {
                                int hour = select_hours * 60;
                                interval = String.valueOf((hour + select_min));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            TriggerSignal.sendTriggerSignal(SetAmberScreen.this, "", interval);

                            select_min = 0;
                            select_hours = 0;
                            // If counterClass is null here, cancel throws and the catch logs it.
                            // The AMSP signal below is still sent because the send sits outside
                            // this try.
                            CounterClass.setFormatedTime();
                            counterClass.cancel();
                            counterClass.clear();
                            counterClass = null;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // AMSP goes through signal_Send_stop, whose callbacks never navigate, or
                        // by SMS when offline.
                        if (isNetworkAvailable()) {
                            value = "stop";
                            messageType = "AMSP";

                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                            } else {
                                date = get_current_date();
                                time = get_current_time();
                                signal_Send_stop(date + time, imei, number, "AMSP", lat, lng, date + time, postype, status, interval, speed);
                            }
                        } else {
                            value = "stop";
                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                            } else {
                                date = get_current_date();
                                time = get_current_time();
                                messagechck = prt + "," + date + time + "," + imei + "," + number + ",AMSP," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval
                                        + "," + speed;
                                checksum = md5(messagechck);
                                messagesend = messagechck + "," + checksum;
                                SmsManager.getDefault().sendTextMessage(redalertsmsnumber, null, messagesend, null, null);
                            }
                        }

                    } else {
                        showBuilder(SetAmberScreen.this, "Error", "Please select time to start timer");
                    }
                } else {
                    Utility.showGpsDialog(SetAmberScreen.this);

                }
                break;
            default:
                break;
        }
    }

    /**
     * The request takes its coordinates from the stored currentLATTITUDE and currentLONGITUDE
     * preferences; the lat and lng parameters only feed the condition. getSignalResponse reads the
     * messageType and value fields, so callers set those fields before calling.
     */
    private void signal_Send(String datetime, String imei, String number, String messageType, String lat, String lng, String posdatatime, String postype, String status, String interval, String speed) {
        if (!TextUtils.isEmpty(lat) && (Double.valueOf(lat)) != 0 && Utility.checkGpsStatus(this)) {
            signal_ResponseCall = mWebrequest.apiInterface.signal(datetime, imei, number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
        } else {
            signal_ResponseCall = mWebrequest.apiInterface.signal(datetime, imei, number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
        }
        getSignalResponse(signal_ResponseCall);
    }

    /**
     * Sends the stop signal. Its response only updates signal_response.
     */
    private void signal_Send_stop(String datetime, String imei, String number, String messageType, String lat, String lng, String posdatatime, String postype, String status, String interval, String speed) {
        signal_ResponseCall = mWebrequest.apiInterface.signal(datetime, imei, number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
        getStopSignalResponse(signal_ResponseCall);

    }

    /**
     * A success stores the body. Only an expiry (value "startexpire") answered with status "1"
     * moves on: it writes redalert "2", Triggerfrom "Amber" and the interval, then opens
     * RedAlertActivate. FLAG_ACTIVITY_CLEAR_TOP brings an existing RedAlertActivate forward and
     * drops the activities above it.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new retrofit2.Callback<SignalBeans>() {
            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signal_response = response.body();
                    if (messageType.equals("AMEXP")) {
                        amberExp = true;

                    }
                    if ((response.body().getStatus()).equalsIgnoreCase("1") && (value.equalsIgnoreCase("startexpire"))) {
                        showToast("Timer Exceed");
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("redalert", "2");
                        editorr.putString("Triggerfrom", "Amber");
                        editorr.putString("interval",interval);
                        editorr.commit();
                        Intent intent = new Intent(SetAmberScreen.this, RedAlertActivate.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        SetAmberScreen.this.finish();

                    }
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                // Only a failed expiry falls back to SMS; failed start or extend calls are only
                // logged.
                t.printStackTrace();
                if (messageType.equals("AMEXP")) {

                    date = get_current_date();
                    time = get_current_time();
                    if (fcmstatus.equalsIgnoreCase("0")) {
                        showBuilder(SetAmberScreen.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");

                    } else {
                        messageType = "AMEXP";
                        date = get_current_date();
                        time = get_current_time();
                        messagechck = prt + "," + date + time + "," + imei + "," + number + ",AMEXP," + lat + "," + lng + "," + date + time + "," + postype + "," + status
                                + "," + interval + "," + speed;
                        checksum = md5(messagechck);
                        messagesend = messagechck + "," + checksum;
                        int differ;
                        // With lastTime at 0, the parsed time must exceed 1000. After that it must
                        // exceed the stored value by more than 450: with lastTime 1200, a time of
                        // 1600 is skipped and 1700 is sent.
                        if (lastTime == 0) {
                            differ = 1000;
                        } else {
                            differ = 450;
                        }
                        // only fall back to SMS if enough time has passed since the last one
                        if (Integer.parseInt(time) - lastTime > differ) {
                            lastTime = Integer.parseInt(time);
                            // An interval of "00" sends nothing and stays on this screen.
                            if (!interval.equals("00")) {

                                // The SMS goes out before navigation. Unlike the success path,
                                // timerrunning is set to "0" here, so onCreate will not resume
                                // ticking.
                                SmsManager.getDefault().sendTextMessage(redalertsmsnumber, null, messagesend, null, null);
                                SharedPreferences.Editor editorr = preferences.edit();
                                editorr.putString("redalert", "2");
                                editorr.putString("Triggerfrom", "Amber");
                                editorr.putString("timerrunning", "0");
                                editorr.commit();
                                Intent intent = new Intent(SetAmberScreen.this, RedAlertActivate.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                SetAmberScreen.this.finish();
                                amberExp = true;

                            }
                        }


                    }
                    amberExp = true;

                }
            }
        });
    }

    private void getStopSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new retrofit2.Callback<SignalBeans>() {
            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signal_response = response.body();
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Resets the picker view and drops the saved selection only when no formatted time exists.
     * With a live countdown it changes nothing.
     */
    private void stopCountdown() {
        if (CounterClass.getFormatedTime() == null) {
            counterClass = null;
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("selectedHours");
            editor.remove("selectedMinutes");
            editor.apply();
            tv_count.setText("00 : 00 : 00");
            rl_timmer.setVisibility(View.VISIBLE);
            tv_count.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // The same saving as the back icon follows, but no TabHostActivity is started here;
        // navigation is left to super.onBackPressed().
        super.onBackPressed();

        try {
            remainingtime = tv_count.getText().toString();
            if (!"00:00:00".equals(CounterClass.getFormatedTime())) {
                SharedPreferences.Editor editorr = preferences.edit();
                editorr.putString("selectedHours", String.valueOf(select_hours));
                editorr.putString("selectedMinutes", String.valueOf(select_min));
                editorr.commit();
            }
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("remainingTime", remainingtime);
            editorr.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
