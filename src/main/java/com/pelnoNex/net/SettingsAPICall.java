package com.pelnoNex.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnoNex.Util.NoMovementService;
import com.pelnoNex.activity.GlobalConstants;
import com.pelnoNex.model.SettingsBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the user's settings and stores them over the defaults written at login: the power-button
 * press level ("pressdetectedlevel") and whether SOS detection is on ("SOSDetected").
 */
public class SettingsAPICall {

    public static void getSettings(Context context) {
        // Makes sure apiInterface exists before it is used below.
        WebRequest.getSingleton(context);
        final SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        WebRequest.apiInterface.getSettings(preferences.getString("number", "")).enqueue(new Callback<SettingsBeans>() {
            @Override
            public void onResponse(Call<SettingsBeans> call, Response<SettingsBeans> response) {
                // Only a 2xx answer changes the settings. Errors and failures keep what is stored.
                if (response.isSuccessful()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Either one left out keeps the login default: putString(key, null) would remove it.
                    if (response.body().getPressdetectedlevel() != null) {
                        editor.putString("pressdetectedlevel", response.body().getPressdetectedlevel());
                    }
                    if (response.body().getSosdetected() != null) {
                        editor.putString("SOSDetected", response.body().getSosdetected());
                    }
                    // The no-movement time: a user who has one gets the no-movement alarm. One left out
                    // is removed, so that a running service restarts no countdown.
                    editor.putString("selectedminute", response.body().getSelectedminute());
                    editor.putString("selectedsecond", response.body().getSelectedsecond());
                    // The longest amber timer, in seconds: SetAmberScreen limits its wheels by it (one left
                    // out is removed: no limit).
                    editor.putString("fixedambertime", response.body().getFixedambertime());
                    // Committed before the service starts, so the service reads the new time.
                    editor.commit();
                    // Started only when both parts of the time are present. A service already
                    // running gets another onStartCommand, not a second instance.
                    if (response.body().getSelectedminute() != null && response.body().getSelectedsecond() != null) {
                        context.startService(new Intent(context, NoMovementService.class));
                    }
                }
            }

            @Override
            public void onFailure(Call<SettingsBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
