package com.pelnoNex.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelnoNex.R;
import com.pelnoNex.activity.GlobalConstants;
import com.pelnoNex.activity.OrbisActivity;
import com.pelnoNex.model.SignalBeans;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client of the app. Its base URL is the base_url setting, and its
 * callbacks run on the main thread, as the screens that handle them expect.
 */
public class WebRequest {
    /**
     * Set by the constructor. It is null until getSingleton has run once, so callers call that
     * first.
     */
    public static ApiInterface apiInterface;
    private static WebRequest singleton;

    /**
     * Runs once. The context only supplies base_url and is not kept.
     */
    private WebRequest(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Every callback is posted to the main looper, so onResponse may touch
                        // views and preferences directly.
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build();
        apiInterface = retrofit.create(ApiInterface.class);
    }

    public static synchronized WebRequest getSingleton(Context context) {
        if (singleton == null) {
            singleton = new WebRequest(context);
        }
        return singleton;
    }

    /**
     * Sends one signal of the given type for the logged-in number, in the same fields as the
     * screens send theirs, and logs the server's answer.
     */
    static void sendSignal(Context context, final String messageType, String lat, String lng, String status, String interval) {
        getSingleton(context);
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // Twelve digits, ddMMyy then HHmmss. The same value is sent as datetime and as
        // posdatatime.
        String datetime = OrbisActivity.get_current_date() + OrbisActivity.get_current_time();
        String imei = null;
        try {
            // getDeviceId needs READ_PHONE_STATE and may throw. Any exception leaves imei null,
            // and Retrofit then omits that field.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The position type is always "GPS", and the speed is always GlobalConstants.SPEED.
        apiInterface.signal(datetime, imei, preferences.getString("number", ""), messageType, lat, lng, datetime,
                "GPS", status, interval, GlobalConstants.SPEED).enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                // Only logged. The caller never learns whether the signal arrived.
                if (response.isSuccessful()) {
                    Log.e(messageType, "status " + response.body().getStatus());
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
