/*
 * Signs the user in with a phone number and a one-time code, then starts the app's background
 * location and SOS work. onCreate arms a short fused-coordinate alarm and warns when NFC or
 * location is switched off. onClick sends the typed number through login; a status of "1" opens
 * the OTP dialog, whose buttons route back into onClick. verify_OTP then posts the number, device
 * id, Firebase token and code. On success the user profile goes into the shared preferences, a
 * location update and power-on signal are sent, a 15-minute location alarm is set, SOSService
 * starts and TabHostActivity opens five seconds later.
 */
package com.pelnoNex.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnoNex.R;
import com.pelnoNex.Util.FusedLocationManager;
import com.pelnoNex.Util.SOSService;
import com.pelnoNex.Util.Utility;
import com.pelnoNex.model.LoginBeans;
import com.pelnoNex.model.UserDataBeans;
import com.pelnoNex.model.VerifyBeans;
import com.pelnoNex.net.FusedLocation;
import com.pelnoNex.net.GPSTracker;
import com.pelnoNex.net.KillSignalAPICall;
import com.pelnoNex.net.PwonSignal;
import com.pelnoNex.net.SettingsAPICall;
import com.pelnoNex.net.UpdateCordinatesFusedApiService;
import com.pelnoNex.net.UpdateLocationIntentService;
import com.pelnoNex.net.Update_locationCall;
import com.pelnoNex.net.WebRequest;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to its own buttons' clicks and to touches on the login layout; most fields are shared
 * between the network callbacks and the OTP dialog handlers.
 */
public class LoginScreen extends OrbisActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Used only by move_withDelay; a java.util.Timer runs its tasks on its own background thread,
     * not the UI thread.
     */
    Timer timer = new Timer();
    Button btn_cancel_otp, btn_login_otp;
    EditText et_phone, et_otp;
    ImageView btn_login;
    FirebaseJobDispatcher firebaseJobDispatcher;
    String device_type = "android";
    String device_id, lat, lng;
    String device_token;
    String first_time = "";
    String ref_id = "";
    String app_type = "Orbis";
    /**
     * Filled from the verified user data and saved as "L_INDEX".
     */
    String lindex = "";
    GPSTracker gps;
    RelativeLayout rl_login1, rl_phone;
    /**
     * Loaded from "FCMSignalStatusHS2" in onCreate; the value "0" makes both the login and OTP
     * buttons do nothing, while the empty default does not block them.
     */
    String fcmstatus = "";
    String fcmmessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        // Arms a one-shot alarm about 6 seconds ahead for UpdateCordinatesFusedApiService before
        // any other setup runs.
        startCoordinateFromFusedLocation();

        firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        mWebrequest = WebRequest.getSingleton(this);
        // Created up front so the first otp_Dialog call and onTouch have a dialog to work on; the
        // cancel button later sets it to null, after which otp_Dialog builds a new one.
        otpDialog = new Dialog(this);

        // Both default to the empty string when nothing is stored; only fcmstatus is checked
        // later.
        fcmstatus = preferences.getString("FCMSignalStatusHS2", "");
        fcmmessage = preferences.getString("FCMSignalmessageHS2", "");

        Utility.status_bar_color_change(this);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider query has its own try block, so a failure in one leaves the other's result
        // intact; both flags stay false on failure.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(LoginScreen.this);

            // getDefaultAdapter returns null on devices without NFC, so the prompt appears only
            // when NFC hardware exists and is switched off.
            if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
                showNFCAlert();
            }
            // The location prompt appears only when both GPS and network providers are off; either
            // one being on suppresses it, and it can appear together with the NFC prompt.
            if (!gps_enabled && !network_enabled)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginScreen.this);
                dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
                dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                // The handler is empty because an AlertDialog button click already dismisses the
                // dialog.
                dialog.setNegativeButton(getString(R.string.cccancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //dismiss
                    }
                });
                dialog.show();
            }

        } catch (Exception exc) {
            exc.printStackTrace();

        }
        intialize_ID();
    }

    private void intialize_ID() {
        // ANDROID_ID becomes device_id, which verify_OTP sends to the server.
        device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        rl_login1 = findViewById(R.id.rl_login1);
        rl_login1.setOnTouchListener(this);

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        rl_phone = findViewById(R.id.rl_phone);
        // Alpha 45 out of 255 leaves the phone field's background about 18% opaque.
        rl_phone.getBackground().setAlpha(45);
        et_phone = findViewById(R.id.et_phone);
        tv_login = findViewById(R.id.tv_login);
        Utility.text_font_helvetica(this, tv_login);
        try {
            gps = new GPSTracker(LoginScreen.this);
            lat = String.valueOf(gps.getLatitude());
            lng = String.valueOf(gps.getLongitude());

            // GPSTracker yields 0.0 when it has no fix, so "0.0" falls back to the last saved
            // coordinate; with nothing saved the value becomes the empty string.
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

    @Override
    public void onClick(View v) {
        new FusedLocation(LoginScreen.this);
        switch (v.getId()) {
            case R.id.btn_login:

                // A fresh tracker and location request is made on each login tap, before the
                // network and GPS checks.
                gps = new GPSTracker(LoginScreen.this);
                gps.getLocation();

                // Checks run in this order: network, GPS status, empty phone field, then the
                // fcmstatus block; only when all pass is the number saved and sent.
                if (isNetworkAvailable()) {
                    if (Utility.checkGpsStatus(LoginScreen.this)) {
                        try {
                            if (et_phone.getText().toString().equalsIgnoreCase("")) {
                                showToast("Please enter phone number");
                                et_phone.requestFocus();
                            } else if (fcmstatus.equalsIgnoreCase("0")) {
                            } else {
                                number = et_phone.getText().toString().trim();
                                SharedPreferences.Editor editor = preferences.edit();
                                // Stored under "NUMBER" so the resend link can reuse it without
                                // reading the text field.
                                editor.putString("NUMBER", number);
                                editor.commit();
                                login(number);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Utility.showGpsDialog(this);
                    }
                } else {
                    showBuilder(LoginScreen.this, "Network Error", "Please Connect to the Internet");
                }

                break;

            case R.id.resend_otp:
                // Resend reads the saved "NUMBER" value, which defaults to "" if nothing was
                // stored, and repeats the login request.
                first_time = "RESEND";
                String resend_number = preferences.getString("NUMBER", "");
                login(resend_number);
                break;

            case R.id.btn_login_otp:
                if (Utility.checkGpsStatus(LoginScreen.this)) {

                    if (et_otp.getText().toString().equalsIgnoreCase("")) {
                        showToast("Please Enter OTP");
                    } else if (fcmstatus.equalsIgnoreCase("0")) {
                    } else {
                        first_time = "First_time";
                        String otp_final = et_otp.getText().toString();

                        // The Firebase token is read at tap time; FirebaseInstanceId.getToken
                        // returns null until a token has been generated.
                        device_token = FirebaseInstanceId.getInstance().getToken();
                        verify_OTP(number, app_type, device_type, device_id, device_token, otp_final);
                    }

                } else {
                    Utility.showGpsDialog(this);
                }
                break;

            case R.id.btn_cancel_otp:
                otpDialog.dismiss();
                // Nulling the dialog sends the next otp_Dialog call down its branch that creates a
                // new Dialog.
                otpDialog = null;

                break;
            default:
                break;

        }
    }

    private void verify_OTP(String number, String app_type, String device_type, String device_id, String device_token, String verifyotp) {
        showLog(number);
        // The request is only built here; getVerifyOtpResponse enqueues it.
        otpverify_ResponseCall = WebRequest.apiInterface.verifyOTP(number, app_type, device_type, device_id, device_token, verifyotp);
        SharedPreferences.Editor editor = preferences.edit();
        // Saved under lowercase "number", a key separate from the "NUMBER" used by resend.
        editor.putString("number", number);
        editor.commit();
        showLog(number);
        getVerifyOtpResponse(otpverify_ResponseCall);
    }

    /**
     * Read once per instance and used by both alarm-scheduling blocks.
     */
    final int SDK_INT = Build.VERSION.SDK_INT;

    private void getVerifyOtpResponse(Call<VerifyBeans> otpverifyResp) {
        // On success the progress dialog stays up until move_withDelay's task dismisses it five
        // seconds later; otherwise it is dismissed as soon as the response arrives.
        showProgressDialog(this, "OTP Verify...");
        otpverifyResp.enqueue(new Callback<VerifyBeans>() {
            @Override
            public void onResponse(Call<VerifyBeans> call, Response<VerifyBeans> response) {
                if (response.isSuccessful()) {
                    verify_otpresponse = response.body();
                    String status = response.body().getStatus();
                    String message = response.body().getMessage();
                    // Only status "1" counts as a verified code; any other status just closes the
                    // progress dialog without a message.
                    if (status.equalsIgnoreCase("1")) {
                        UserDataBeans userdata = verify_otpresponse.getData();
                        String name = userdata.getFullname();
                        ref_id = userdata.getRef();
                        String email = userdata.getEmailaddress();
                        String address = userdata.getContractarea();
                        String office_address = userdata.getOffice();
                        lindex = userdata.getLindex();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Name", name);
                        editor.putString("useremail", email);
                        editor.putString("address_one", address);
                        editor.putString("address_two", office_address);
                        editor.putString("STATUS", status);
                        editor.putString("L_INDEX", lindex);
                        editor.putString("REF_ID", ref_id);
                        // Triggerfrom is first "PUD" and is overwritten with "PWON" once the
                        // power-on signal has been sent below.
                        editor.putString("Triggerfrom", "PUD");
                        editor.putString("SOSDetected", "1");
                        editor.putString("pressdetectedlevel", "2");
                        editor.commit();

                        gps = new GPSTracker(LoginScreen.this);
                        latt = FusedLocationManager.getInstance(LoginScreen.this).getLatitude();
                        lngg = FusedLocationManager.getInstance(LoginScreen.this).getLongitude();
                        // The GPSTracker readings replace the fused values read just above, so the
                        // GPS coordinates are the ones saved and sent.
                        latt = gps.getLatitude();
                        lngg = gps.getLongitude();

                        SharedPreferences.Editor editoree = preferences.edit();
                        editoree.putString("currentLONGITUDE", String.valueOf(lngg));
                        editoree.putString("currentLATTITUDE", String.valueOf(latt));
                        editoree.commit();

                        // The coordinates are saved to preferences first, so intialize_ID can fall
                        // back to them next time.
                        Update_locationCall.sendUpdateSignal(LoginScreen.this, latt, lngg);


                        calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // 1 × 15 × 60000 = 900,000 ms, so the location service fires 15 minutes
                        // from now.
                        int interval = 1 * 15 * 60000;

                        // Schedule the next location update, using exact alarms where the platform allows
                        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        alarm = new Intent(LoginScreen.this, UpdateLocationIntentService.class);
                        // Request code 0 with flags 0 yields an equal PendingIntent each time, and
                        // setting an alarm with an equal PendingIntent replaces the earlier alarm
                        // for this service.
                        pendingIntent = PendingIntent.getService(LoginScreen.this, 0, alarm, 0);
                        // Before KitKat, set is already exact; from KitKat to before M, setExact
                        // keeps the time exact; from M on, setExactAndAllowWhileIdle also fires
                        // during Doze. Each branch sets a one-shot alarm.
                        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                        } else if (SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                        }

                        // After the location alarm, settings and kill-signal requests are made,
                        // SOSService is started and the PWON signal is sent, in that order.
                        SettingsAPICall.getSettings(LoginScreen.this);
                        KillSignalAPICall.getKillSignal(LoginScreen.this);

                        Intent intent_service = new Intent(getApplicationContext(), SOSService.class);
                        startService(intent_service);

                        PwonSignal.sendPWONSignal(LoginScreen.this, "PWON");

                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("Triggerfrom", "PWON");
                        edit.commit();

                        // The move to the main screen is delayed rather than immediate, giving the
                        // calls above five seconds before this activity finishes.
                        move_withDelay();
                    } else {
                        dismissProgressDialog();
                    }
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<VerifyBeans> call, Throwable t) {
                dismissProgressDialog();
                // Reached on a transport or parsing failure; a code rejected by the server with a
                // status other than "1" takes the silent path in onResponse instead.
                showBuilder(LoginScreen.this, "Alert", "Please enter correct OTP");
                t.printStackTrace();
            }
        });
    }

    public void startCoordinateFromFusedLocation() {

        // 1 × 100 × 60 = 6000 ms, so this alarm fires about 6 seconds after onCreate; it uses
        // locals, not the class's alarm fields.
        int interval = 1 * 100 * 60;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // It targets a different service from the 15-minute alarm, so the two PendingIntents are
        // not equal and neither alarm replaces the other.
        Intent alarm = new Intent(this, UpdateCordinatesFusedApiService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarm, 0);

        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }

    private void move_withDelay() {
        try {
            // 1000 × 5 = 5000 ms; after that the task closes both dialogs, opens TabHostActivity
            // with CLEAR_TOP and finishes this screen.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    otpDialog.dismiss();
                    dismissProgressDialog();
                    Intent intent = new Intent(LoginScreen.this, TabHostActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }, 1000 * 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the login layout makes the OTP dialog non-cancelable; if the dialog was
        // nulled by the cancel button, the resulting exception is caught and printed.
        if (v.getId() == R.id.rl_login1) {
            try {
                otpDialog.setCancelable(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning true consumes every touch event passed to this listener.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked on each resume, so returning from the settings screens opened by
        // the prompts triggers the check again.
        checkPermissions();
    }

    private void showNFCAlert() {
        try {
            // The adapter is fetched again; onCreate calls this only after finding it non-null and
            // disabled.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(LoginScreen.this);
            if (!mNfcAdapter.isEnabled()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginScreen.this);
                dialog.setMessage(getResources().getString(R.string.nfc_not_enabled));
                dialog.setPositiveButton(getResources().getString(R.string.open_Nfc_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                dialog.setNegativeButton(getString(R.string.cccancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //dismiss
                    }
                });
                dialog.show();
            }

        } catch (Exception exc) {
            exc.printStackTrace();

        }
    }


    private void login(String number) {
        new FusedLocation(LoginScreen.this);
        loginResponseCall = WebRequest.apiInterface.userLogin(number);
        getLoginResponse(loginResponseCall);
    }

    private void getLoginResponse(Call<LoginBeans> loginResp) {
        showProgressDialog(this, "Login...");
        loginResp.enqueue(new Callback<LoginBeans>() {
            @Override
            public void onResponse(Call<LoginBeans> call, Response<LoginBeans> response) {
                // The progress dialog is dismissed as soon as any response arrives, before the
                // status is examined.
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    loginResponse = response.body();
                    String status = response.body().getStatus();
                    // Status "1" means the number was recognised and the server's code is kept in
                    // get_otp; any other status shows an error dialog, and a non-successful HTTP
                    // response shows nothing.
                    if (status.equalsIgnoreCase("1")) {
                        get_otp = response.body().getOtp();
                        try {
                            // Any exception while building or showing the OTP dialog is caught
                            // here and only printed.
                            otp_Dialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreen.this);
                        builder.setTitle("Error");
                        builder.setMessage("You have entered an unrecognised number, please check and try again. If you are still having problems then please contact Acme Support on 0800 000 0000 or email support@helpdesk.example");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginBeans> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }

    private void otp_Dialog() {
        // An existing dialog is reused, keeping the non-cancel-on-outside-touch setting applied in
        // this branch.
        if (otpDialog != null) {
            otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            otpDialog.setContentView(R.layout.otp_layout);
            otpDialog.setCanceledOnTouchOutside(false);
            et_otp = otpDialog.findViewById(R.id.et_otp);
            btn_login_otp = otpDialog.findViewById(R.id.btn_login_otp);
            btn_cancel_otp = otpDialog.findViewById(R.id.btn_cancel_otp);
            resend_otp = otpDialog.findViewById(R.id.resend_otp);
            resend_otp.setOnClickListener(this);
            btn_cancel_otp.setOnClickListener(this);
            btn_login_otp.setOnClickListener(this);
            otpDialog.show();

        } else {
            // A new dialog requests the no-title feature before its content view is set, as
            // Android requires for window features.
            otpDialog = new Dialog(this);
            otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            otpDialog.setContentView(R.layout.otp_layout);
            et_otp = otpDialog.findViewById(R.id.et_otp);
            btn_login_otp = otpDialog.findViewById(R.id.btn_login_otp);
            btn_cancel_otp = otpDialog.findViewById(R.id.btn_cancel_otp);
            resend_otp = otpDialog.findViewById(R.id.resend_otp);
            resend_otp.setOnClickListener(this);
            btn_cancel_otp.setOnClickListener(this);
            btn_login_otp.setOnClickListener(this);
            otpDialog.show();
        }
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        otpDialog.setContentView(R.layout.otp_layout);
        et_otp = otpDialog.findViewById(R.id.et_otp);
        btn_login_otp = otpDialog.findViewById(R.id.btn_login_otp);
        btn_cancel_otp = otpDialog.findViewById(R.id.btn_cancel_otp);
        resend_otp = otpDialog.findViewById(R.id.resend_otp);
        resend_otp.setOnClickListener(this);
        btn_cancel_otp.setOnClickListener(this);
        btn_login_otp.setOnClickListener(this);
        otpDialog.show();
    }

    /**
     * Trimmed phone number shared between login and verify_OTP; the OTP button sends it without
     * re-reading the text field.
     */
    String number;
    TextView tv_login, resend_otp;
    LoginBeans loginResponse;
    Call<LoginBeans> loginResponseCall;
    Dialog otpDialog;
    VerifyBeans verify_otpresponse;
    Call<VerifyBeans> otpverify_ResponseCall;
    WebRequest mWebrequest;
    /**
     * Code returned by the login response; the OTP button sends the typed code, not this value.
     */
    String get_otp;
    private NfcAdapter mNfcAdapter;
    /**
     * Alarm objects used by the 15-minute schedule after verification; each success overwrites
     * them.
     */
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    Intent alarm;
    /**
     * Last coordinates sent after verification, also saved as "currentLATTITUDE" and
     * "currentLONGITUDE".
     */
    double latt, lngg;
    Calendar calendar;
}
