/*
 * Keeps the CPU awake with a partial wake lock while the tracker is started: onStart creates the
 * lock once and acquires it, onStop releases and drops it, and onDestroy clears every reference.
 */
package com.draradex.locationengine.apklib.device;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.ServiceTracker;

import java.util.Map;

public class WakeLockDataService extends ServiceTracker<ComponentAccessor>
{
    Context context;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    UsageStatsManager usageStatsManager;

    public WakeLockDataService(Context c) {
        this.context = c;
        this.powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // UsageStatsManager is fetched only on API 21 and later; on older versions the field stays
        // null.
        this.usageStatsManager = Build.VERSION.SDK_INT > 20 ? (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE) : null;
    }

    @Override
    protected final void onStart(Map<String, Object> map) {

        StringBuilder builder = new StringBuilder();
        builder.append("starting");

        UsageStatsManager usm = this.usageStatsManager;
        // The app standby bucket is queried only on API 28 and later, where getAppStandbyBucket
        // exists.
        if (usm != null && Build.VERSION.SDK_INT > 27) {
            builder.append("[appStandByBucket="+usm.getAppStandbyBucket()).append("]");
        }

        PowerManager powerManager = this.powerManager;
        if (powerManager != null) {
            if (this.wakeLock == null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockDataService.class.getSimpleName());
                // With reference counting off, repeated acquire calls from repeated onStart calls
                // are all undone by a single release.
                this.wakeLock.setReferenceCounted(false);
            }
            this.wakeLock.acquire();
        }
    }

    @Override
    protected final void onStop(Map<String, Object> map) {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            // Dropping the lock makes the next onStart create a fresh one.
            this.wakeLock = null;
        }
    }

    @Override
    protected final void onDestroy() {
        this.context = null;
        this.powerManager = null;
        this.wakeLock = null;
        this.usageStatsManager = null;
    }
}
