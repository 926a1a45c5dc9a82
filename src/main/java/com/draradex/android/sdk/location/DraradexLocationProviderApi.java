package com.draradex.android.sdk.location;

import android.content.Context;

import com.draradex.android.sdk.auth.AppAuthenticator;
import com.draradex.android.sdk.auth.ClientCredentials;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.client.ClientExtra;
import com.draradex.locationengine.apklib.controller.ControllerService;

/**
 * The location API of the Draradex SDK. Each request names the app's receiver subclass, declared in
 * its AndroidManifest.xml, that gets the events; requests are kept by the engine and survive a
 * restart until they are removed. Requests for events need the licence: when the licence server
 * refuses the credentials, they are dropped. Removals and the shutdown do not need it.
 */
public class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport {
    /**
     * Request kinds passed to invoke. Only the removal kinds are told apart there; every other
     * kind adds or merges the client.
     */
    static final int API_TYPE_ADD_GEOFENCE = 1;
    static final int API_TYPE_REMOVE_GEOFENCE = 2;
    static final int API_TYPE_REMOVE_ALL_GEOFENCES = 3;
    static final int API_TYPE_REQUEST_ACTIVITY_UPDATES = 4;
    static final int API_TYPE_REMOVE_ACTIVITY_UPDATES = 5;
    static final int API_TYPE_REQUEST_DEVICE_HOLDING_UPDATES = 6;
    static final int API_TYPE_REMOVE_DEVICE_HOLDING_UPDATES = 7;
    static final int API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES = 8;
    static final int API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES = 9;

    /**
     * Every client this instance builds carries this package name.
     */
    final String mPackageName;

    /**
     * Starts and binds the engine service.
     *
     * @throws com.draradex.android.sdk.DraradexSdkRuntimeException 401 when the client id or the API key is missing
     */
    public DraradexLocationProviderApi(final Context context, final String clientId, final String apiKey) {
        super(context, new AppAuthenticator(context), new ClientCredentials(clientId, apiKey));
        this.mPackageName = context.getPackageName();
    }

    /**
     * Adds a geofence, or replaces the one with the same id. Its ingress and egress events, as the
     * event asks, go to the receiver, which serves all geofences of this app.
     */
    public void addGeofence(final String geofenceId, final double latitude, final double longitude, final int radius,
                            final DraradexGeofenceEventEnum event, final Class<? extends DraradexGeofenceEventsReceiver> receiver) {
        // A geofence client carries one tag per geofence, keyed by the raw id.
        final Client client = this.client(ControllerService.TYPE_GEOFENCE, receiver);
        // the same encoding as the g_i extras the receiver decodes
        client.putTag(geofenceId, "[\"" + geofenceId.replace("|", "%7C") + "\"|\"" + latitude + "\"|\"" + longitude
                + "\"|\"" + radius + "\"|\"" + event.getEvent() + "\"]");
        // The last argument is true for the requests that need the licence, as the class comment
        // lists; every removal passes false.
        this.submit(client, API_TYPE_ADD_GEOFENCE, true);
    }

    public void removeGeofence(final String geofenceId) {
        // No receiver is needed to remove: the kept client is found by type and package, as
        // ClientKey is built from those.
        final Client client = this.client(ControllerService.TYPE_GEOFENCE, null);
        // removeTags only reads the tag keys, so the empty value is never stored.
        client.putTag(geofenceId, "");
        this.submit(client, API_TYPE_REMOVE_GEOFENCE, false);
    }

    public void removeAllGeofences() {
        // Deletes the whole geofence client of this app, with all its geofences at once.
        this.submit(this.client(ControllerService.TYPE_GEOFENCE, null), API_TYPE_REMOVE_ALL_GEOFENCES, false);
    }

    public void requestActivityUpdates(final Class<? extends DraradexActivityRecognitionReceiver> receiver) {
        this.submit(this.client(ControllerService.TYPE_ACTIVITY, receiver), API_TYPE_REQUEST_ACTIVITY_UPDATES, true);
    }

    public void removeActivityUpdates() {
        this.submit(this.client(ControllerService.TYPE_ACTIVITY, null), API_TYPE_REMOVE_ACTIVITY_UPDATES, false);
    }

    public void requestDeviceHoldingUpdates(final Class<? extends DraradexDeviceHoldingReceiver> receiver) {
        this.submit(this.client(ControllerService.TYPE_DEVICE_HOLDING, receiver), API_TYPE_REQUEST_DEVICE_HOLDING_UPDATES, true);
    }

    public void removeDeviceHoldingUpdates() {
        this.submit(this.client(ControllerService.TYPE_DEVICE_HOLDING, null), API_TYPE_REMOVE_DEVICE_HOLDING_UPDATES, false);
    }

    public void requestInVehicleLocationUpdates(final Class<? extends DraradexInVehicleLocationUpdateReceiver> receiver) {
        this.submit(this.client(ControllerService.TYPE_IN_VEHICLE_LOCATION, receiver), API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES, true);
    }

    public void removeInVehicleLocationUpdates() {
        this.submit(this.client(ControllerService.TYPE_IN_VEHICLE_LOCATION, null), API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES, false);
    }

    /**
     * Stops the engine service; this instance refuses later requests with code 500.
     */
    public void shutdownLocationEngineService() {
        // No licence is needed to shut down, so a refused key can still stop the engine.
        this.submit(API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, false);
    }

    private Client client(final String type, final Class<?> receiver) {
        final Client client = new Client();
        client.type = type;
        client.packageName = this.mPackageName;
        // null for removals, which send no events.
        client.receiverClass = receiver != null ? receiver.getName() : null;
        return client;
    }

    /**
     * Returns null when the request was carried out, or an extra with code 500 when the service
     * has no controller.
     */
    @Override
    ClientExtra invoke(final LocationEngineService service, final Client client, final int apiType) {
        final ControllerService controller = service.getService(ControllerService.class);
        if (controller == null) {
            final ClientExtra clientExtra = new ClientExtra();
            clientExtra.code = 500;
            clientExtra.label = "LocationEngineService not started";
            return clientExtra;
        }
        switch (apiType) {
            case API_TYPE_REMOVE_GEOFENCE:
                // Drops only this geofence; the client's other geofences stay.
                controller.removeTags(client);
                break;
            case API_TYPE_REMOVE_ALL_GEOFENCES:
            case API_TYPE_REMOVE_ACTIVITY_UPDATES:
            case API_TYPE_REMOVE_DEVICE_HOLDING_UPDATES:
            case API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES:
                controller.removeClient(client);
                break;
            // Also takes the add-geofence kind and every request kind.
            default:
                controller.addClient(client);
        }
        return null;
    }
}
