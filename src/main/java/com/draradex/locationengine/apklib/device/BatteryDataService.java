/*
 * Reports whether the device is charging and forwards plug and unplug events. start registers one
 * receiver for power-connected broadcasts and one for power-disconnected broadcasts, each bound to
 * a flag that it passes to onPowerChanged. stop and release unregister both receivers and clear
 * their owner, so a broadcast still in flight is ignored. isAvailable reads the sticky
 * battery-changed broadcast on each call and keeps no state of its own.
 */
package com.draradex.locationengine.apklib.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.apklib.support.EngineUtils;

import java.util.Map;

public final class BatteryDataService extends com.draradex.locationengine.core.service.BatteryDataService<ComponentAccessor> {
    Context context;
    BatteryManager batteryManager;
    PowerStateReceiver connectedReceiver;
    PowerStateReceiver disconnectedReceiver;

    public BatteryDataService(Context context) {
        this.context = context;
        this.batteryManager = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
    }

    @Override
    protected final void start(Map<String, Object> properties) {
        Context context = this.context;

        // Without a context nothing is registered, so onPowerChanged is never called.
        if (context != null) {
            connectedReceiver = new PowerStateReceiver(this, true);
            context.registerReceiver(connectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            disconnectedReceiver = new PowerStateReceiver(this, false);
            context.registerReceiver(disconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    @Override
    protected final void stop(Map<String, Object> properties) {
        Context context = this.context;

        if (context != null) {
            if (connectedReceiver != null) {
                // Unregistering goes through EngineUtils.unregisterSafely under this tag; the
                // owner is then cleared so the receiver drops any later callback.
                EngineUtils.unregisterSafely("DefaultBatteryDataService", context, connectedReceiver);
                connectedReceiver.owner = null;
                connectedReceiver = null;
            }

            if (disconnectedReceiver != null) {
                EngineUtils.unregisterSafely("DefaultBatteryDataService", context, disconnectedReceiver);
                disconnectedReceiver.owner = null;
                disconnectedReceiver = null;
            }
        }
    }

    @Override
    protected final boolean isAvailable() {
        boolean available = false;

        Context context = this.context;

        if (context != null) {
            // Passing a null receiver only returns the current sticky battery intent, and nothing
            // stays registered.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // Only charging or full counts as available. Discharging, not charging, unknown, or a
            // missing extra (the -1 default) all give false.
            available = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
        }

        return available;
    }

    @Override
    protected final void release() {
        // release repeats the unregistration that stop does, but calls unregisterReceiver
        // directly. It then drops the context, so later start, stop and isAvailable calls do
        // nothing.
        batteryManager = null;

        if (disconnectedReceiver != null) {
            Context context = this.context;

            if (context != null) {
                context.unregisterReceiver(disconnectedReceiver);
            }

            disconnectedReceiver.owner = null;
            disconnectedReceiver = null;
        }

        if (connectedReceiver != null) {
            Context context = this.context;

            if (context != null) {
                context.unregisterReceiver(connectedReceiver);
            }

            connectedReceiver.owner = null;
            connectedReceiver = null;
        }

        context = null;
    }

    static final class PowerStateReceiver extends BroadcastReceiver {
        BatteryDataService owner;
        /**
         * True for the power-connected receiver and false for the disconnected one; the value is
         * passed to onPowerChanged unchanged.
         */
        boolean connected;

        PowerStateReceiver(BatteryDataService batteryService, boolean connected) {
            this.owner = batteryService;
            this.connected = connected;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            final BatteryDataService owner = this.owner;

            // A receiver whose owner was cleared by stop or release ignores the broadcast.
            if (owner != null) {
                new StringBuilder().append("onReceive:").append(connected);
                owner.onPowerChanged(connected);
            }
        }
    }
}
