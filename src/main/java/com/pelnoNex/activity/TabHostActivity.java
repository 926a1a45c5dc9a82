package com.pelnoNex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.pelnoNex.R;

/**
 * The main screen after login: the ways to the red alert and to the amber timer.
 */
public class TabHostActivity extends OrbisActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host);
        findViewById(R.id.btn_red_alert).setOnClickListener(this);
        findViewById(R.id.btn_amber).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_red_alert:
                // Opens the red alert as a power-button SOS does, reporting this screen's button
                // as the trigger.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("redalert", "2");
                editor.putString("Triggerfrom", "EMG");
                editor.commit();

                Intent intent = new Intent(this, RedAlertActivate.class);
                intent.putExtra("timer", true);
                startActivity(intent);
                break;
            case R.id.btn_amber:
                startActivity(new Intent(this, SetAmberScreen.class));
                break;
        }
    }
}
