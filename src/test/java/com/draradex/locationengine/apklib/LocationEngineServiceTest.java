/*
 * Starts the engine service under Robolectric and checks its start-up and its keeping of clients
 * across a restart. It also checks the heartbeat restart on a passive fix, how geofence tags merge
 * into one client, and how clients survive parcelling. Its static helpers are shared with the
 * other engine tests: newProcess clears the singletons a process restart would lose, start runs
 * create and one start command, client builds a client for this app, and engineStarted tells from
 * receiver registration whether the engine is up.
 */
package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.draradex.android.sdk.location.DraradexDeviceHolding;
import com.draradex.android.sdk.location.DraradexDeviceHoldingReceiver;
import com.draradex.android.sdk.location.DraradexLocationProviderApiBootCompletedReceiver;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.client.ClientKey;
import com.draradex.locationengine.apklib.controller.ControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineServiceTest {
    final Application context = RuntimeEnvironment.getApplication();

    public static class HoldingReceiver extends DraradexDeviceHoldingReceiver {
        /**
         * Last holding value delivered; null until one arrives.
         */
        DraradexDeviceHolding received;

        @Override
        protected void onDeviceHolding(Context context, DraradexDeviceHolding deviceHolding) {
            received = deviceHolding;
        }
    }

    /** A new process: no engine application and no client database opened yet. */
    @Before
    public void newProcess() {
        // Dropping the instances makes the next getInstance build them anew, as a fresh process
        // would.
        LocationEngineApplication.instance = null;
        if (ClientDatabase.instance != null) {
            // The helper is closed before the instance is dropped; the stored rows stay, which is
            // what lets a client kept before a restart be found after it.
            ClientDatabase.instance.helper.close();
            ClientDatabase.instance = null;
        }
    }

    public static ServiceController<LocationEngineService> start(Intent intent) {
        // Flags 0 and start id 1; the controller is returned so callers can destroy the service
        // later.
        return Robolectric.buildService(LocationEngineService.class, intent).create().startCommand(0, 1);
    }

    public static Client client(String type, String receiverClass, String tag) {
        Client client = new Client();
        client.type = type;
        // Always the running app's package, so the client's key matches the one the tests look up.
        client.packageName = RuntimeEnvironment.getApplication().getPackageName();
        client.receiverClass = receiverClass;
        if (tag != null) {
            // A tag centred at 51.5, -0.12, with the fields 150 and 0 after the coordinates.
            client.putTag(tag, "[\"" + tag + "\"|\"51.5\"|\"-0.12\"|\"150\"|\"0\"]");
        }
        return client;
    }

    static boolean engineStarted(Application context) {
        // The engine counts as started when some registered receiver listens for
        // ACTION_POWER_CONNECTED.
        return shadowOf(context).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED));
    }

    @Test
    public void startsWithDefaultApplicationAndBindsWithItsControllers() {
        LocationEngineService service = start(null).get();

        // No application was set, so start creates the default one.
        assertTrue(LocationEngineApplication.instance instanceof DefaultLocationEngineApplication);
        assertNotNull(service.getService(ControllerService.class));
        assertTrue(engineStarted(context));
        assertEquals(1934339, shadowOf(service).getLastForegroundNotificationId());
        assertNotEquals(0, shadowOf(service).getLastForegroundNotification().icon);
        // The binder carries a reference to the service itself, which is how a bound caller
        // reaches it.
        assertSame(service, ((LocationEngineBinder) service.onBind(new Intent(context, LocationEngineService.class))).service);
    }

    @Test
    public void keptClientIsFoundAfterRebootAndGetsItsEvents() {
        ServiceController<LocationEngineService> first = start(null);
        first.get().getService(ControllerService.class)
                .addClient(client(ControllerService.TYPE_DEVICE_HOLDING, HoldingReceiver.class.getName(), null));
        // Destroy and newProcess stand for a reboot: singletons lost, database kept.
        first.destroy();
        newProcess();

        // The boot receiver starts the service, and start is handed the very intent it used.
        new DraradexLocationProviderApiBootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        LocationEngineService service = start(shadowOf(context).getNextStartedService()).get();
        HoldingReceiver receiver = new HoldingReceiver();
        // The receiver is registered only after the restart, so delivery can only come through the
        // client read back from the database.
        context.registerReceiver(receiver, new IntentFilter());
        service.getService(ControllerService.class)
                .deliver(ControllerService.TYPE_DEVICE_HOLDING, new Intent().putExtra("deviceHolding", true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(receiver.received.isHolding());
    }

    @Test
    public void passiveFixStartsTheServiceAgainAsHeartbeat() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        // Cleared so the next started service can only come from the passive fix.
        shadowOf(context).clearStartedServices();

        // A passive fix with no coordinates; only its arrival matters.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(LocationEngineService.class.getName(), started.getComponent().getClassName());
        // The restart is flagged with processKilled true.
        assertTrue(started.getBooleanExtra("processKilled", false));
    }

    @Test
    public void geofencesOfOneClientAreMergedAndTheClientGoesWithTheLast() {
        ControllerService controller = start(null).get().getService(ControllerService.class);
        SQLiteDatabase database = ClientDatabase.getInstance(context).database;
        ClientKey key = new ClientKey(ControllerService.TYPE_GEOFENCE, context.getPackageName());

        // Clients share one key by type and package, so the second add puts a second tag on the
        // first client.
        controller.addClient(client(ControllerService.TYPE_GEOFENCE, "app.Receiver", "home"));
        controller.addClient(client(ControllerService.TYPE_GEOFENCE, "app.Receiver", "work"));
        assertEquals(2, ClientDatabase.findClient(database, key).tags.size());
        // Removal needs only type, package and tag; the receiver class may be null.
        controller.removeTags(client(ControllerService.TYPE_GEOFENCE, null, "home"));
        assertEquals(Collections.singleton("work"), ClientDatabase.findClient(database, key).tags.keySet());
        controller.removeTags(client(ControllerService.TYPE_GEOFENCE, null, "work"));
        // Removing the last tag deletes the client itself.
        assertNull(ClientDatabase.findClient(database, key));
    }

    @Test
    public void clientsParcelledInAListKeepTheirTagsAndWhatFollowsThem() {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(Arrays.asList(client(ControllerService.TYPE_GEOFENCE, "app.Receiver", "home"),
                client(ControllerService.TYPE_GEOFENCE, "app.Receiver", "work")));
        // The int after the list must read back as 42, which holds only if reading each client
        // consumes exactly the bytes it wrote.
        parcel.writeInt(42);
        parcel.setDataPosition(0);

        List<Client> clients = parcel.createTypedArrayList(Client.CREATOR);

        assertEquals(Collections.singleton("home"), clients.get(0).tags.keySet());
        assertEquals(Collections.singleton("work"), clients.get(1).tags.keySet());
        assertEquals(42, parcel.readInt());
        parcel.recycle();
    }
}
