package com.pelnoNex.activity;

import android.content.Intent;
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
        // Both buttons go to onClick, which tells them apart by view id.
        findViewById(R.id.btn_red_alert).setOnClickListener(this);
        findViewById(R.id.btn_amber).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_red_alert:
                // Opens the red alert as a power-button SOS does, reporting "EMG", the red alert's
                // own signal type, as the trigger.
                RedAlertActivate.open(this, "EMG");
                break;
            case R.id.btn_amber:
                // The amber timer's length is chosen on its own screen.
                startActivity(new Intent(this, SetAmberScreen.class));
                break;
        }
    }
}
