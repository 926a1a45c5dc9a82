/*
 * Runs the engine's in-vehicle tracker against road geometry served by a local RoadServer, with a
 * client of in-vehicle locations. Each GPS fix driven in is handled on the main looper and on the
 * tracker's own pool threads. The resulting update is then broadcast to the receiver. Checks cover
 * snapping fixes onto a road in order, the raw fix when no road is near, running the tracker only
 * while the client is kept, keeping loaded tiles in SqliteGeomStorage, and finding the shortest
 * route over the loaded roads.
 */
package com.draradex.locationengine.apklib.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.android.sdk.location.DraradexInVehicleLocationUpdateReceiver;
import com.draradex.geo.GeoMath;
import com.draradex.locationengine.apklib.AssetPropertiesStore;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceTest;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.controller.ControllerService;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;
import com.draradex.locationengine.core.tracking.model.Group;
import com.draradex.locationengine.core.tracking.model.NodePair;
import com.draradex.locationengine.core.tracking.routing.RouteSolver;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.tracking.TrackerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import roads.RoadServer;

@RunWith(RobolectricTestRunner.class)
public class InVehicleLocationTest {
    final Application context = RuntimeEnvironment.getApplication();
    RoadServer server;
    ServiceController<LocationEngineService> service;
    LocationEngine engine;
    /**
     * One client object, added in setup and removed and re-added by the lifecycle check.
     */
    final Client client = LocationEngineServiceTest.client(ControllerService.TYPE_IN_VEHICLE_LOCATION, Receiver.class.getName(), null);

    public static class Receiver extends DraradexInVehicleLocationUpdateReceiver {
        /**
         * Every update, in arrival order.
         */
        final List<DraradexInVehicleLocation> received = new ArrayList<>();

        @Override
        protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation inVehicleLocation) {
            received.add(inVehicleLocation);
        }
    }

    final Receiver receiver = new Receiver();

    /** A new process with the road server stand-in, the engine running and a client of in-vehicle locations. */
    @Before
    public void startEngine() throws IOException {
        new LocationEngineServiceTest().newProcess();
        // Geometry storage is reset the same way as the client database: helper closed, singleton
        // dropped.
        if (SqliteGeomStorage.instance != null) {
            SqliteGeomStorage.instance.helper.close();
            SqliteGeomStorage.instance = null;
        }
        // The server listens at the road_geometry_url from the asset properties, so the engine's
        // tile fetches reach it and are counted in its requests.
        server = new RoadServer(new AssetPropertiesStore(context).getString("road_geometry_url"));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = LocationEngineServiceTest.start(null);
        // The tracker factory's owner is the engine, which the routing check uses directly.
        engine = (LocationEngine) service.get().getService(TrackerFactory.class).owner;
        service.get().getService(ControllerService.class).addClient(client);
        context.registerReceiver(receiver, new IntentFilter());
        // Lets the client's addition take effect before a test drives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A gps fix at the point, 4 s after the one before on Robolectric's clock, at 12.5 m/s; returns once its update is received. */
    void drive(double latitude, double longitude) {
        // Four seconds at 12.5 m/s is 50 m, the gap between fixes in the driving check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(12.5f);
        location.setAccuracy(5f);
        // A fixed base plus elapsed realtime, so fix times rise with the looper's clock.
        location.setTime(1700000000000L + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The tracker works on threads whose names start with trackerUpdateThreadPool; idling each
        // live one runs that work now, and the main looper is idled again for what they post back.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("trackerUpdateThreadPool") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesDrivenAlongARoadGiveUpdatesWhosePointsLieOnItInOrder() {
        // 3 m north of the road from junction 1 to junction 3, 50 m apart, past junction 2
        for (int i = 0; i < 11; i++) {
            // Eleven fixes, from -0.1335 at i = 0 to -0.1263 at i = 10.
            drive(51.50003, -0.1335 + i * 0.00072);
        }

        // One update per fix, none dropped or merged.
        assertEquals(11, receiver.received.size());
        double lastLongitude = Double.NEGATIVE_INFINITY;
        long lastTime = 0;
        long lastNanos = 0;
        int junctions = 0;
        for (DraradexInVehicleLocation update : receiver.received) {
            List<DraradexInVehicleLocation> points = update.getPoints();
            // An update's own position is the last of its points.
            assertEquals(update.getLongitude(), points.get(points.size() - 1).getLongitude(), 1e-9);
            for (DraradexInVehicleLocation point : points) {
                // Each point lies on the road at 51.5, not at the fix's 51.50003.
                assertEquals(51.5, point.getLatitude(), 1e-9);
                // Across all updates, longitude, wall time and elapsed time strictly rise, so no
                // point repeats from one update to the next.
                assertTrue(point.getLongitude() > lastLongitude);
                assertTrue(point.getTime() > lastTime);
                assertTrue(point.getElapsedRealtimeNanos() > lastNanos);
                lastLongitude = point.getLongitude();
                lastTime = point.getTime();
                lastNanos = point.getElapsedRealtimeNanos();
                // The junction at -0.129 lies between fix 5 at -0.1299 and fix 6 at -0.12918, so
                // it can only appear as a point added between them.
                if (Math.abs(point.getLongitude() + 0.129) < 1e-9) {
                    junctions++;
                }
            }
        }
        // the junction passed between two fixes is one of the points
        assertEquals(1, junctions);
    }

    @Test
    public void fixOffEveryRoadGivesTheRawFix() {
        // 0.01 degrees, about 1.1 km, north of the road at 51.5.
        drive(51.51, -0.129);

        DraradexInVehicleLocation update = receiver.received.get(0);
        assertEquals(1, update.getPoints().size());
        // Both the update and its one point carry the fix unchanged.
        for (Location location : Arrays.asList(update, update.getPoints().get(0))) {
            assertEquals(51.51, location.getLatitude(), 1e-9);
            assertEquals(-0.129, location.getLongitude(), 1e-9);
            assertEquals(12.5f, location.getSpeed(), 0f);
        }
    }

    @Test
    public void trackerRunsOnlyWhileAnInVehicleClientIsKeptAlsoAfterTheEngineRestarts() {
        service.get().getService(ControllerService.class).removeClient(client);
        shadowOf(Looper.getMainLooper()).idle();
        // With its only in-vehicle client gone, the engine drops its GPS request.
        assertTrue(shadowOf(context.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        service.get().getService(ControllerService.class).addClient(client);
        drive(51.51, -0.129);
        // The client stays kept, so the restarted engine tracks again without another add.
        service.destroy();
        LocationEngineServiceTest.start(null);
        drive(51.51, -0.128);
        // One update before the restart and one after.
        assertEquals(2, receiver.received.size());
    }

    @Test
    public void tilesLoadedAreKeptInTheDatabaseAndReadBack() {
        // the boundary of two tiles runs 25 m west of these fixes
        drive(51.5, -0.1316);
        // The two fixes load two neighbouring tiles at zoom 14.
        drive(51.5, -0.1309);

        SqliteGeomStorage database = SqliteGeomStorage.getInstance(context);
        Set<String> quadkeys = new HashSet<>();
        for (Group group : database.getGroups()) {
            quadkeys.add(group.quadkey);
        }
        assertEquals(new HashSet<>(Arrays.asList(GeoMath.tileToQuadKey(8185, 5448, 14), GeoMath.tileToQuadKey(8186, 5448, 14))), quadkeys);
        assertEquals(2, server.requests.size());

        // Read from the database rather than the server: edge 1 to 2 runs along 51.5 from -0.135
        // to -0.129.
        GraphNode segment = database.findNode(new EdgeKey(1, 2));
        assertEquals(-0.1350, segment.startNode.getLongitude(), 1e-9);
        assertEquals(-0.1290, segment.endNode.getLongitude(), 1e-9);
        assertEquals(51.5, segment.endNode.getLatitude(), 1e-9);
        assertEquals(13.9, segment.speed, 0);
        Set<Long> outgoing = new HashSet<>();
        for (long id : segment.outgoingNodeIds) {
            outgoing.add(id);
        }
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L, 5L)), outgoing);
        // the western tile's roads
        assertEquals(new HashSet<>(Arrays.asList(new EdgeKey(1, 2), new EdgeKey(2, 1), new EdgeKey(1, 4), new EdgeKey(4, 1),
                new EdgeKey(4, 5), new EdgeKey(5, 4))), database.findNodesInArea(GeoMath.tileBounds(8185, 5448, 14)).keySet());
    }

    @Test
    public void routeFoundBetweenTwoJunctionsIsTheShortestInTheData() {
        drive(51.5, -0.1316);
        // Configured from the running engine, whose route cache receives the route checked below.
        RouteSolver solver = new RouteSolver();
        solver.configure(engine);
        solver.updateState(20, 5, 300);

        // from junction 1 to junction 6: by 2 and 5, not by 2 and 3, nor back by 4 and 5
        GraphNode home = engine.geomTracker.findNode(new EdgeKey(4, 1));
        GraphNode destination = engine.geomTracker.findNode(new EdgeKey(6, 7));
        solver.computeRoutes(home, new ArrayList<>(Arrays.asList(destination)));

        // The route's links list edge keys in travel order, from the home edge to the destination
        // edge.
        assertArrayEquals(new EdgeKey[] {new EdgeKey(4, 1), new EdgeKey(1, 2), new EdgeKey(2, 5), new EdgeKey(5, 6), new EdgeKey(6, 7)},
                engine.routeCacheService.getRoute(new NodePair(home.getId(), destination.getId())).links);
    }
}
