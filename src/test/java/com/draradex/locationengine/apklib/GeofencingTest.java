/*
 * Adds geofence clients straight to the controller of a started engine service, waits on the
 * looper's clock for the engine to ask for GPS, and feeds it fixes. Each ingress or egress the
 * receiver gets is recorded as "id in" or "id out". Alarms are auto-scheduled so the engine's
 * timers fire as the looper clock moves. Other checks restart the engine between fixes or answer
 * its motion checks with accelerometer samples.
 */
package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.controller.ControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Geofences kept as clients of the engine service, watched over fixes fed to the GPS provider.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * The one instance whose events the tests read; in the restart check it collects from both
     * engine runs.
     */
    final Receiver receiver = new Receiver();
    /**
     * Fix times start ten minutes back and step 1000 ms per fix, so each fix is newer than the one
     * before.
     */
    long time = System.currentTimeMillis() - 600000;

    /**
     * Records each event as its id plus " in" or " out", in delivery order, e.g. an ingress to
     * "home" gives "home in".
     */
    public static class Receiver extends DraradexGeofenceEventsReceiver {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> geofenceEvents) {
            for (DraradexGeofenceEvent event : geofenceEvents) {
                events.add(event.getGeofenceId() + (event.isIngress() ? " in" : " out"));
            }
        }
    }

    @Before
    public void setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Lets alarms the engine sets run once the looper's clock passes their trigger time, which
        // the idleFor waits rely on.
        ShadowAlarmManager.setAutoSchedule(true);
        // Registered so events reach the instance whose list the tests read; the filter itself
        // names no action.
        context.registerReceiver(receiver, new IntentFilter());
        new LocationEngineServiceTest().newProcess();
    }

    static Client geofence(String id, double latitude) {
        Client client = LocationEngineServiceTest.client(ControllerService.TYPE_GEOFENCE, Receiver.class.getName(), null);
        // Tag keyed by the id; its value is pipe-separated quoted fields: the id, the latitude,
        // the fixed longitude -0.12, then 150 and 0, as the shared client helper builds.
        client.putTag(id, "[\"" + id + "\"|\"" + latitude + "\"|\"-0.12\"|\"150\"|\"0\"]");
        return client;
    }

    int listeners(String provider) {
        // How many listeners the engine has on the provider, which shows whether it is asking for
        // fixes.
        return shadowOf(context.getSystemService(LocationManager.class)).getLocationUpdateListeners(provider).size();
    }

    /** Waits, on the looper's clock, for the engine to ask for a GPS fix, and gives it this one. */
    void fix(double latitude) {
        // At most 120 one-second steps, two minutes of looper time; if no listener appears, the
        // fix is still sent.
        for (int i = 0; i < 120 && listeners("gps") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(-0.12);
        location.setAccuracy(10);
        location.setTime(time += 1000);
        // Taken from the clock that idleFor advances, keeping the fix's age in step with the
        // looper.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        // Lets the engine handle the fix and deliver any event before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A motion verdict's twenty accelerometer samples, whose magnitude swings by this much. */
    void accelerometer(Sensor sensor, float swing) {
        long start = SystemClock.elapsedRealtimeNanos();
        // Samples lie 200 ms apart, so 20 of them span 3.8 s; odd samples add the swing, so 0.1
        // alternates 9.81 and 9.91, and 3 alternates 9.81 and 12.81.
        for (int i = 0; i < 20; i++) {
            shadowOf(context.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setTimestamp(start + i * 200000000L).setValues(new float[] {0, 0, 9.81f + i % 2 * swing}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesCrossingAGeofenceGiveIngressThenEgressUntilItIsRemoved() {
        ControllerService controller = LocationEngineServiceTest.start(null).get().getService(ControllerService.class);
        controller.addClient(geofence("home", 51.5));
        controller.addClient(geofence("work", 51.6));
        shadowOf(Looper.getMainLooper()).idle();
        // Both geofences share one GPS request.
        assertEquals(1, listeners("gps"));
        // an attempt that gets no fix gives up after ten seconds, and another follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, listeners("gps"));

        // 52.5 lies at least 0.9 degrees, about 100 km, from either centre, so no event.
        fix(52.5);
        assertEquals(Collections.emptyList(), receiver.events);
        // Home's centre gives ingress; 51.51, 0.01 degrees or about 1.1 km north of it, gives
        // egress, and both lie about 10 km or more from work.
        fix(51.5);
        fix(51.51);
        assertEquals(Arrays.asList("home in", "home out"), receiver.events);

        // A client carrying only home's tag removes that geofence; work, under the same client,
        // stays.
        controller.removeTags(geofence("home", 51.5));
        // Home's centre now gives nothing, while work's centre gives its ingress.
        fix(51.5);
        fix(51.6);
        assertEquals(Arrays.asList("home in", "home out", "work in"), receiver.events);
    }

    @Test
    public void keptGeofenceAndItsIngressComeBackAfterTheEngineRestarts() {
        ServiceController<LocationEngineService> first = LocationEngineServiceTest.start(null);
        first.get().getService(ControllerService.class).addClient(geofence("home", 51.5));
        fix(51.5);
        // Destroying the service and clearing the singletons reproduce a restart with the database
        // kept.
        first.destroy();
        new LocationEngineServiceTest().newProcess();

        LocationEngineServiceTest.start(null);
        // "home out" with no second "home in" shows the ingress from before the restart was kept
        // with the client.
        fix(51.51);

        assertEquals(Arrays.asList("home in", "home out"), receiver.events);
    }

    @Test
    public void stationaryStateIsEnteredWhenTheDeviceIsStillAndLeftOnMotion() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(sensor);
        LocationEngineServiceTest.start(null).get().getService(ControllerService.class).addClient(geofence("home", 51.5));
        // A fix outside home starts the cycle whose minute-later check follows.
        fix(52.5);

        // the cycle a minute after a fix asks the accelerometer whether the device moves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A 0.1 swing reads as still: GPS is dropped and only the passive provider is listened to.
        accelerometer(sensor, 0.1f);
        assertEquals(0, listeners("gps"));
        assertEquals(1, listeners("passive"));

        // while stationary, a check each minute asks it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A 3 swing reads as motion, and GPS replaces the passive listener.
        accelerometer(sensor, 3f);
        assertEquals(1, listeners("gps"));
        assertEquals(0, listeners("passive"));
    }
}
