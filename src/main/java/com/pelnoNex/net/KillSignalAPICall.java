/*
 * Runs one asynchronous getKillSignal request for the number stored at login. On a successful
 * answer it writes both values into the shared preferences. A failure only prints a stack trace
 * and leaves the stored values as they were. WebRequest's executor runs the callback on the main
 * thread.
 */
package com.pelnoNex.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnoNex.activity.GlobalConstants;
import com.pelnoNex.model.KillSignalBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the user's restriction state and stores it as the screens read it: "FCMSignalStatus"
 * ("0" blocks sending) and "FCMSignalmessage".
 */
public class KillSignalAPICall {

    public static void getKillSignal(Context context) {
        // Builds the Retrofit client on first use, since apiInterface is null until then.
        WebRequest.getSingleton(context);
        final SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        WebRequest.apiInterface.getKillSignal(preferences.getString("number", "")).enqueue(new Callback<KillSignalBeans>() {
            @Override
            public void onResponse(Call<KillSignalBeans> call, Response<KillSignalBeans> response) {
                if (response.isSuccessful()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // A null status or message removes its key, because putString with null acts
                    // as remove.
                    editor.putString("FCMSignalStatus", response.body().getStatus());
                    editor.putString("FCMSignalmessage", response.body().getMessage());
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<KillSignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
