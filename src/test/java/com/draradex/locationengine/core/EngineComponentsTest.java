/*
 * Builds the engine's shared components through a LocationEngineApplication that creates no
 * services. It then checks the device-facing pieces against Robolectric shadows: GPS, network and
 * passive location, wifi scans, wake-lock tracking, the handler, network and delayed pools, and
 * error reporting. Fixes and broadcasts are delivered on the main looper, so most checks idle it
 * before asserting. Pausing it keeps queued tasks waiting, so their wake-lock holds can be seen.
 */
package com.draradex.locationengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.LocationEngineApplication;
import com.draradex.locationengine.apklib.concurrent.LooperRunnerService;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.LocationDataService;
import com.draradex.locationengine.model.Descriptor;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.threading.NetworkTask;
import com.draradex.locationengine.threading.ScheduledPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineComponentsTest {
    final Application context = RuntimeEnvironment.getApplication();
    EngineComponents components;

    @Before
    public void buildEngine() {
        // With no services created, nothing but the components reacts to the fixes and broadcasts
        // below.
        components = new LocationEngineApplication(context) {
            @Override
            protected List<ComponentHolder> createServices(EngineComponents components, Context context) {
                return new ArrayList<>();
            }
        }.components;
    }

    /**
     * A fix at the given point with 10 m accuracy and the current wall and elapsed times.
     */
    static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    void simulate(Location location) {
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        // Listeners are called on the main looper, so idling lets the fix arrive before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsFixReachesLocationListenerUntilItIsRemoved() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<LocationFix> fixes = new ArrayList<>();
        LocationDataService.LocationUpdateListener listener = fixes::add;

        components.locationDataService.addLocationListener(listener);
        // Idled so the listener's GPS request is registered before a fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        simulate(location("gps", 51.5, -0.12));
        components.locationDataService.removeLocationListener(listener);
        // Sent after removal, so it must not arrive.
        simulate(location("gps", 52.0, -0.2));

        assertEquals(1, fixes.size());
        assertEquals(51.5, fixes.get(0).latitude, 0);
        assertEquals(-0.12, fixes.get(0).longitude, 0);
        // The provider is stored as a number: 1 for the GPS fix here, 0 for the network fix in the
        // next check.
        assertEquals(1, fixes.get(0).provider);
    }

    @Test
    public void groundTruthNetworkAndPassiveServicesHandOnTheirFixes() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<LocationFix> groundTruth = new ArrayList<>();
        List<LocationFix> network = new ArrayList<>();
        List<LocationFix> passive = new ArrayList<>();

        components.locationGroundTruthDataService.addLocationListener(groundTruth::add);
        components.networkLocationDataService.addLocationListener(network::add);
        components.passiveLocationDataService.addListener(passive::add);
        shadowOf(Looper.getMainLooper()).idle();
        simulate(location("gps", 51.5, -0.12));
        simulate(location("network", 48.8, 2.35));

        // Ground truth takes only the GPS fix and the network service only the network one, while
        // the passive service gets both.
        assertEquals(1, groundTruth.size());
        assertEquals(51.5, groundTruth.get(0).latitude, 0);
        assertEquals(1, network.size());
        assertEquals(48.8, network.get(0).latitude, 0);
        assertEquals(0, network.get(0).provider);
        assertEquals(2, passive.size());
    }

    @Test
    public void wifiScanResultReachesWifiListenerWithSsidAndBssid() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<List<Descriptor>> scans = new ArrayList<>();
        // One access point; the SCAN_RESULTS_AVAILABLE broadcast below makes the service read it.
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -50, 2412)));

        components.wifiScanDataService.addListener(scans::add);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        assertEquals("office", scans.get(0).get(0).ssid);
        assertEquals("00:11:22:33:44:55", scans.get(0).get(0).bssid);
    }

    @Test
    public void wakeLockTakenByTwoTagsIsReleasedOnlyByTheLast() {
        components.wakeLockDataService.startTracking("LocationEngineGeofenceService");
        components.wakeLockDataService.startTracking("LocationEngineTrackerService");
        // Both tags hold this one lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // a release for a tag that holds nothing ends no other hold
        components.wakeLockDataService.stopTracking("DetectTerminationStationary");
        components.wakeLockDataService.stopTracking("LocationEngineGeofenceService");
        // Still held for the tracker tag.
        assertTrue(lock.isHeld());

        components.wakeLockDataService.stopTracking("LocationEngineTrackerService");
        assertFalse(lock.isHeld());
    }

    @Test
    public void taskQueuedOnAPoolHoldsTheWakeLockUntilItHasRun() {
        // Paused, the looper keeps the posted task queued, so the hold it takes can be seen.
        shadowOf(Looper.getMainLooper()).pause();
        components.runnerManager.getThreadPool("handler").execute(() -> { });
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Running the task releases its hold.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(lock.isHeld());
    }

    @Test
    public void looperTaskHoldsTheWakeLockOnlyWhileItIsQueued() {
        shadowOf(Looper.getMainLooper()).pause();
        LooperRunnerService runner = new LooperRunnerService(components, context, "handler");
        // schedule returns a handle used to cancel; this first task runs at the idle below, and
        // the second is left queued.
        Object ran = runner.schedule(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        runner.schedule(() -> { });
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // a task that has already run holds nothing, so cancelling it ends no other task's hold
        runner.cancel(ran);
        // Cancelled twice after it ran, yet the queued task's hold remains.
        runner.cancel(ran);
        assertTrue(lock.isHeld());

        // a task still queued when the runner is released gives its hold up
        runner.release();
        assertFalse(lock.isHeld());
    }

    @Test
    public void networkLocationIsEnabledWithTheCoarsePermissionAlone() {
        // Coarse only, with no fine permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        assertTrue(components.networkLocationDataService.isEnabled());
    }

    @Test
    public void errorReportedByADeviceServiceReachesTheErrorListener() {
        List<ErrorData> errors = new ArrayList<>();
        // Started before the request that fails; the listener is added straight to the service's
        // list.
        new LocationEventHandler(components).start();
        // The cast fixes the listener type the method reference implements.
        components.errorDataService.listeners.add((ErrorDataService.ErrorDataListener) errors::add);

        // no location permission is granted, so the GPS request fails
        components.locationDataService.addLocationListener(fix -> { });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        assertTrue(errors.get(0).toString().contains("Permission not granted: android.permission.ACCESS_FINE_LOCATION"));
    }

    @Test
    public void networkPoolTaskGetsTheNetworkFixOrRunsWithoutOne() {
        List<LocationFix> delivered = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        NetworkTask task = new NetworkTask() {
            @Override
            public void run() {
                ran.add("run");
            }

            @Override
            public void deliver(LocationFix value) {
                delivered.add(value);
            }
        };

        // With no location permission, the task runs at once instead of waiting for a fix.
        components.runnerManager.getNetworkPool("refresh").schedule(task, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse granted, the task waits for a network fix from 1000 ms on.
        components.runnerManager.getNetworkPool("refresh").schedule(task, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Arrives before the 1000 ms delay has passed, so it is not delivered.
        simulate(location("network", 48.8, 2.35));
        assertEquals(0, delivered.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the delay, the next network fix is delivered, and run is not called again.
        simulate(location("network", 48.8, 2.35));
        assertEquals(1, delivered.size());
        assertEquals(48.8, delivered.get(0).latitude, 0);
        assertEquals(1, ran.size());
    }

    @Test
    public void delayedPoolRunsEachTaskWhenItIsDue() {
        // The delayed pool sets alarms, read here from the shadow alarm manager.
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        List<String> ran = new ArrayList<>();
        ScheduledPool pool = components.runnerManager.getDelayedPool("timeouts");

        pool.schedule(() -> ran.add("now"), 0);
        pool.schedule(() -> ran.add("later"), 60000);
        long now = SystemClock.elapsedRealtime();
        // A zero delay gives an alarm at the current elapsed time.
        assertEquals(now, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Firing that alarm runs only the due task and sets the next alarm 60000 ms on.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("now"), ran);
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Advancing the clock to that time and firing lets the later task run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("now", "later"), ran);
    }
}
