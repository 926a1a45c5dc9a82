/*
 * Runs the engine's controller service under Robolectric with synthetic samples and checks what
 * its clients' receivers get back. Each test starts the service, adds a client for one request
 * type and receiver class, and feeds accelerometer windows or proximity readings through the
 * shadow SensorManager. It then idles the loopers so the engine's work and the resulting
 * broadcasts run before the asserts. The third test destroys the service between adding and
 * removing clients, so its results depend on requests kept across a restart.
 */
package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexActivityRecognitionReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;
import com.draradex.android.sdk.location.DraradexDeviceHolding;
import com.draradex.android.sdk.location.DraradexDeviceHoldingReceiver;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.controller.ControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activities and device holding told to the clients of the engine service, from samples fed to
 * the accelerometer and the proximity sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {
    final Application context = RuntimeEnvironment.getApplication();
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    final ActivityReceiver activities = new ActivityReceiver();
    final HoldingReceiver holding = new HoldingReceiver();
    /**
     * One client per request type, each naming the receiver class that should get its broadcasts.
     */
    final Client activityClient = LocationEngineServiceTest.client(ControllerService.TYPE_ACTIVITY, ActivityReceiver.class.getName(), null);
    final Client holdingClient = LocationEngineServiceTest.client(ControllerService.TYPE_DEVICE_HOLDING, HoldingReceiver.class.getName(), null);
    /**
     * Sensor timestamps in nanoseconds, advanced by each accelerometer sample and reused by
     * proximity events, so times keep rising within a test.
     */
    long time = SystemClock.elapsedRealtimeNanos();

    /** Each event's most probable kind, and "stationary" after it. */
    public static class ActivityReceiver extends DraradexActivityRecognitionReceiver {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities detectedActivities) {
            events.add(detectedActivities.getMostProbableActivity().getDetectedActivity() + (detectedActivities.isStationary() ? " stationary" : ""));
        }
    }

    /**
     * Records each holding verdict and keeps the last one, so a test can read the activities
     * attached to it.
     */
    public static class HoldingReceiver extends DraradexDeviceHoldingReceiver {
        final List<Boolean> events = new ArrayList<>();
        DraradexDeviceHolding last;

        @Override
        protected void onDeviceHolding(Context context, DraradexDeviceHolding deviceHolding) {
            events.add(deviceHolding.isHolding());
            last = deviceHolding;
        }
    }

    @Before
    public void setUp() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        // Both sensors are added before any test starts the service.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(proximity);
        context.registerReceiver(activities, new IntentFilter());
        context.registerReceiver(holding, new IntentFilter());
        new LocationEngineServiceTest().newProcess();
    }

    /**
     * Starts the engine service with a null argument and returns its ControllerService.
     */
    static ControllerService start() {
        return LocationEngineServiceTest.start(null).get().getService(ControllerService.class);
    }

    /** Runs the engine's threads, then the receivers. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is idled once more for work the other loopers posted to it, such as
        // deliveries to the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Windows of twenty samples, 60 ms apart, whose magnitude swings around gravity by this
     * amplitude at this rate; each window is also one of the motion verdict.
     */
    void accelerometer(double amplitude, double hertz, int windows) {
        for (int i = 0; i < windows * 20; i++) {
            // Each step is 60 ms, so 20 samples span 1.2 s per window.
            time += 60000000L;
            // The magnitude is 9.81 + A·sin(2πf·t), with t in seconds; for example A=4 and f=2
            // swing between 5.81 and 13.81 m/s².
            float magnitude = (float) (9.81 + amplitude * Math.sin(2 * Math.PI * hertz * time / 1e9));
            // Only the z axis carries a value, so the vector's length equals the magnitude.
            shadowOf(context.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(time).setValues(new float[] {0, 0, magnitude}).build());
        }
        idle();
    }

    void proximity(float distance) {
        shadowOf(context.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setTimestamp(time).setValues(new float[] {distance}).build());
        idle();
    }

    @Test
    public void stillVehicleAndWalkingSamplesGiveThoseKindsMostProbableAndStillnessGivesStationary() {
        start().addClient(activityClient);

        // An amplitude of 0.02 gives a spread of about 0.015, well under the 0.1 check.
        accelerometer(0.02, 5, 1);
        // A swing of 4 m/s² at 2 Hz gives a spread of about 2.9 and is expected as WALKING.
        accelerometer(4, 2, 1);
        // a spread of 0.094 m/s², still by the motion check's 0.1
        accelerometer(0.13, 5, 1);
        // A swing of 0.4 at 3 Hz gives a spread of about 0.28, above 0.1, and is expected as
        // IN_VEHICLE.
        accelerometer(0.4, 3, 1);
        // One event per window, in the order fed.
        assertEquals(Arrays.asList("STILL stationary", "WALKING", "STILL stationary", "IN_VEHICLE"), activities.events);
    }

    @Test
    public void aProximityChangeWhileMovingGivesDeviceHolding() {
        start().addClient(holdingClient);
        accelerometer(0.02, 5, 9);
        // While still, a far-near-far change gives two verdicts, both false.
        proximity(5);
        proximity(0);
        proximity(5);

        accelerometer(4, 2, 9);
        // After nine walking windows, a near reading gives true, with WALKING attached.
        proximity(0);

        assertEquals(Arrays.asList(false, false, true), holding.events);
        assertEquals(DraradexDetectedActivityEnum.WALKING, holding.last.getDetectedActivities().getMostProbableActivity().getDetectedActivity());
    }

    @Test
    public void keptRequestIsServedAfterARestartAndARemovedOneGetsNothing() {
        ServiceController<LocationEngineService> first = LocationEngineServiceTest.start(null);
        first.get().getService(ControllerService.class).addClient(activityClient);
        first.get().getService(ControllerService.class).addClient(holdingClient);
        // The first service is destroyed with both requests added, so the new one serves only what
        // the engine kept.
        first.destroy();
        new LocationEngineServiceTest().newProcess();
        ControllerService controller = start();
        controller.removeClient(activityClient);

        accelerometer(4, 2, 9);
        proximity(5);
        proximity(0);
        // The activity client, removed before any sample, gets nothing although walking windows
        // follow.
        assertEquals(Collections.emptyList(), activities.events);
        // The kept holding client still gets its one true verdict.
        assertEquals(Collections.singletonList(true), holding.events);

        controller.removeClient(holdingClient);
        proximity(5);
        // After removal, a further proximity change adds no event.
        assertEquals(1, holding.events.size());
    }
}
