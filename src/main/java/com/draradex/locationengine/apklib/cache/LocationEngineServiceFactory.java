package com.draradex.locationengine.apklib.cache;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.controller.ControllerService;
import com.draradex.locationengine.apklib.support.EngineUtils;
import com.draradex.locationengine.apklib.threads.ThreadPoolFactory;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;
import com.draradex.locationengine.core.tracking.model.TrackerResult;
import com.draradex.locationengine.core.tracking.routing.RouteSolver;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.tracking.TrackerFactory;
import com.draradex.locationengine.tracking.TrackerService;

import java.util.List;

/**
 * Creates the controller of the in-vehicle tracking engine: it builds the engine over the geom
 * database, hands its tracker to the {@link ControllerService}, which runs it while a client asks
 * for in-vehicle locations, and sends each result to those clients.
 */
public class LocationEngineServiceFactory extends ComponentHolder {

    /**
     * The context is not kept; the service handed to createController serves as the context.
     */
    public LocationEngineServiceFactory(EngineComponents components, Context context) {
        super(components);
    }

    @Override
    public Lifecycle createController(EngineComponents components, LocationEngineService service, LocationEventHandler engine) {
        SqliteGeomStorage database = SqliteGeomStorage.getInstance(service);
        LocationEngine.Builder builder = new LocationEngine.Builder(components);
        // The same SqliteGeomStorage acts as storage and database service, so the tiles loaded are
        // the ones the engine reads.
        builder.storageService = new GeomStorageService(database);
        builder.databaseService = database;
        builder.cacheService = new GeomCacheService();
        builder.trackerService = new TrackerService();
        builder.roadDataService = new RouteSolver();
        builder.routeCacheService = new RouteCacheService();
        builder.schedulerFactory = new ThreadPoolFactory(service);

        TrackerFactory tracker = new TrackerFactory(new LocationEngine(builder, (byte) 0));
        // Added before the tracker is handed over, because updateTracking may start it at once.
        engine.callbacks.add(new InVehicleLocations(service));
        ControllerService controller = service.getService(ControllerService.class);
        // With no controller, the tracker is still returned, but nothing here starts it.
        if (controller != null) {
            controller.tracking = tracker;
            // Starts the tracker at once when in-vehicle clients were kept from before a restart.
            controller.updateTracking();
        }
        return tracker;
    }

    /**
     * Sends a tracker result as the "location" extra the in-vehicle receivers decode: the newest
     * point, with "numPoints" and each point "p_i" in its extras, oldest first. The elapsed
     * realtime of a point is told from its time and the newest point's. Other results, such as
     * geofence batches, are not its own.
     */
    static final class InVehicleLocations implements LocationEventHandler.DataCallback {
        final LocationEngineService service;

        InVehicleLocations(LocationEngineService service) {
            this.service = service;
        }

        @Override
        public void onData(LocationEventHandler.DataCallback callback, LocationFix result) {
            ControllerService controller = service.getService(ControllerService.class);
            // Geofence batches reach this callback too; only tracker results are sent from here.
            if (controller == null || !(result instanceof TrackerResult)) {
                return;
            }
            List<TrackerResult> points = ((TrackerResult) result).routes;
            Bundle extras = new Bundle();
            // The count is a string, like every extra the receivers decode.
            extras.putString("numPoints", String.valueOf(points.size()));
            for (int i = 0; i < points.size(); i++) {
                TrackerResult point = points.get(i);
                // Timestamps are in ms: the point's age, times 1,000,000, is taken off the
                // result's elapsed realtime. Result at 10,000 ms with 5,000,000,000 ns and a point
                // at 9,000 ms give 5,000,000,000 - 1,000 * 1,000,000 = 4,000,000,000 ns.
                extras.putString("p_" + i, "[\"" + point.latitude + "\"|\"" + point.longitude + "\"|\"" + point.altitude
                        + "\"|\"" + point.timestamp + "\"|\"" + point.accuracy + "\"|\"" + point.speed + "\"|\"" + point.bearing
                        + "\"|\"" + (result.elapsedRealtimeNanos - (result.timestamp - point.timestamp) * 1000000L) + "\"]");
            }
            // The location itself is the whole result, that is the newest point.
            Location location = EngineUtils.toLocation(result);
            location.setExtras(extras);
            controller.deliver(ControllerService.TYPE_IN_VEHICLE_LOCATION, new Intent().putExtra("location", location));
        }
    }
}
