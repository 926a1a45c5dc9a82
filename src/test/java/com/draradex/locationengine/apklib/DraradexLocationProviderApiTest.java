/*
 * Drives the public location API against an engine service started in the same Robolectric
 * process, where bindService for the engine component is answered by that service's own binder.
 * Each test resets the process-wide singletons and starts the service. It then reads the effect of
 * API calls from the clients stored in the client database or from the service's state. Calls made
 * before the main looper idles are queued, because the bind completes only then.
 */
package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.location.DraradexActivityRecognitionReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventEnum;
import com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.android.sdk.location.DraradexLocationProviderApiBootCompletedReceiver;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.client.ClientKey;
import com.draradex.locationengine.apklib.controller.ControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraradexLocationProviderApiTest {
    /**
     * Robolectric's application, which the service also runs under, so permissions granted on its
     * shadow hold for the engine too.
     */
    final Application context = RuntimeEnvironment.getApplication();
    LocationEngineService service;
    DraradexLocationProviderApi api;

    /**
     * Handles nothing; only its class name is used, as the receiver class of a stored activity
     * client.
     */
    public static class ActivityReceiver extends DraradexActivityRecognitionReceiver {
        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities detectedActivities) {
        }
    }

    /**
     * Handles nothing; its class is what addGeofence is given.
     */
    public static class GeofenceReceiver extends DraradexGeofenceEventsReceiver {
        @Override
        protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> geofenceEvents) {
        }
    }

    /** A new process with the engine service running; the API object binds to it once the main looper runs. */
    @Before
    public void startEngineAndApi() {
        // Clears the engine application and client database singletons, so no singleton from an
        // earlier test carries over.
        new LocationEngineServiceTest().newProcess();
        // the manifest asks for INTERNET, which a device grants at install
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET);
        service = LocationEngineServiceTest.start(null).get();
        // Answers the API's bind with this service's binder, so its requests reach the same
        // instance the tests inspect.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationEngineService.class), service.onBind(null));
        api = new DraradexLocationProviderApi(context, "client-id", "api-key");
    }

    /**
     * Looks the client up by type and this app's package, the key it is stored under; null once no
     * such client remains.
     */
    Client kept(String type) {
        return ClientDatabase.findClient(ClientDatabase.getInstance(context).database, new ClientKey(type, context.getPackageName()));
    }

    @Test
    public void requestMadeBeforeBindingIsDispatchedOnceBound() {
        // Stores an activity client through the controller directly, so the API's removal below
        // has something to remove.
        service.getService(ControllerService.class)
                .addClient(LocationEngineServiceTest.client(ControllerService.TYPE_ACTIVITY, ActivityReceiver.class.getName(), null));

        api.removeActivityUpdates();
        // Still stored: the removal waits for the bind rather than running or being dropped.
        assertNotNull(kept(ControllerService.TYPE_ACTIVITY));
        // Idling completes the bind and dispatches the queued removal.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(kept(ControllerService.TYPE_ACTIVITY));
    }

    @Test
    public void licenceServerRefusesSoRequestsThatNeedItAreDropped() {
        // Bind first, so the requests below go to the service at once.
        shadowOf(Looper.getMainLooper()).idle();

        // online, the licence server's stand-in refuses; offline, its answer stands
        api.addGeofence("home", 51.5, -0.12, 150, DraradexGeofenceEventEnum.INGRESS_EGRESS, GeofenceReceiver.class);
        // With no active network, the device reads as offline for the activity request that
        // follows.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        api.requestActivityUpdates(ActivityReceiver.class);

        assertNull(kept(ControllerService.TYPE_GEOFENCE));
        assertNull(kept(ControllerService.TYPE_ACTIVITY));
        try {
            // A blank key is refused when the object is built, with code 401.
            new DraradexLocationProviderApi(context, "client-id", " ");
            fail();
        } catch (DraradexSdkRuntimeException e) {
            assertEquals(401, e.code);
        }
    }

    @Test
    public void shutdownTearsTheEngineDownAndTheInstanceRefusesLaterRequests() {
        shadowOf(Looper.getMainLooper()).idle();

        api.shutdownLocationEngineService();

        // The services collection is emptied and no power-connected receiver is left registered,
        // and the service has stopped itself.
        assertTrue(service.services.isEmpty());
        assertFalse(LocationEngineServiceTest.engineStarted(context));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A disabled boot-completed receiver gets no broadcast, so a reboot does not start the
        // engine again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class)));
        try {
            // The same instance now refuses a request, with code 500.
            api.removeAllGeofences();
            fail();
        } catch (DraradexSdkRuntimeException e) {
            assertEquals(500, e.code);
        }
    }
}
