/*
 * Runs a repeating geofence cycle. Each cycle chooses locationSource or networkProvider, gathers
 * fixes until one passes the accuracy and age limits or a timeout ends the attempt, and gives the
 * accepted fix to the store, whose breach results go out as passive, ingress and egress batches.
 * Between cycles a scheduled update waits, and a passive fix, a changed Wi-Fi scan or a motion
 * event can start the next attempt early. Hints raised in one cycle (a held egress, a fence edge
 * near recent movement, driving speed) are rotated into their previous* copies when a fix is
 * accepted, and they steer the next provider choice, fix filters, egress distance and delay. A
 * ServiceTracker hold is taken when a cycle starts and released in scheduleUpdate.
 */
package com.draradex.locationengine.geofence;

import com.draradex.geo.BoundingBox;
import com.draradex.geo.GeoMath;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.EngineProperties;
import com.draradex.locationengine.core.service.NetworkLocationDataService;
import com.draradex.locationengine.core.service.LocationDataService;
import com.draradex.locationengine.core.service.MotionSensorService;
import com.draradex.locationengine.core.service.PassiveLocationDataService;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.core.service.WifiScanDataService;
import com.draradex.locationengine.core.geofence.data.ClusterPoint;
import com.draradex.locationengine.core.geofence.data.GeofenceCluster;
import com.draradex.locationengine.core.geofence.data.LocationBatch;
import com.draradex.locationengine.core.geofence.data.PlaceKey;
import com.draradex.locationengine.core.geofence.data.TrackedPoint;
import com.draradex.locationengine.core.geofence.store.GeofenceStore;
import com.draradex.locationengine.model.Descriptor;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.threading.ProviderBase;
import com.draradex.locationengine.threading.ProviderRegistry;
import com.draradex.locationengine.threading.ScheduledPool;
import com.draradex.locationengine.math.BackoffMath;
import com.draradex.locationengine.math.LocationUtil;
import com.draradex.logging.ExceptionLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service implements every provider callback itself, so each phase switches its inputs by
 * adding or removing this object on a provider. startLocationUpdates removes it from one location
 * provider before attaching it to the other.
 */
public class GeofenceService extends ProviderBase
        implements LocationDataService.LocationUpdateListener, LocationDataService.LocationStatusListener
        , NetworkLocationDataService.NetworkLocationListener, NetworkLocationDataService.NetworkStatusListener, PassiveLocationDataService.PassiveLocationListener
        , MotionSensorService.MotionStartListener, MotionSensorService.MotionStopListener, WifiScanDataService.WifiScanListener {

    /**
     * Receives batches tagged "egress". processLocations sends confirmed exits, and flushEgress
     * sends held exits when no usable fix can be had.
     */
    public static interface EgressListener {
        void onEgressBatch(LocationBatch locationBatch);
    }

    /**
     * Receives one batch tagged "ingress" per processed fix that the store reports with at least
     * one ingress point.
     */
    public static interface IngressListener {
        void onIngressBatch(LocationBatch locationBatch);
    }

    /**
     * When passiveEnabled is set, receives a batch tagged "passive" holding every point the store
     * returned for the fix, whatever its breach kind.
     */
    public static interface PassiveListener {
        void onPassiveBatch(LocationBatch locationBatch);
    }

    /**
     * Called after a processed fix with the nearest point that is inside and the nearest point
     * that is not, compared by ClusterPoint.distance. Both are null when the store returns no
     * points. It is not called when an egress is being held back.
     */
    public static interface ClusterChangeListener {
        void onClusterChanged(ClusterPoint nearestInside, ClusterPoint nearestOther);
    }

    /**
     * Called with true when motion or a Wi-Fi change starts an attempt early, and with false when
     * motion stops.
     */
    public static interface StateListener {
        void onStateChanged(boolean isMoving);
    }

    /**
     * Copies of the cluster pair taken when a cluster hint was last set. updateDrivingHint skips
     * its work while the current pair matches these by timestamp and center.
     */
    GeofenceCluster[] previousClusters;
    /**
     * These are the hints of the cycle before, copied by rotateHints. processLocations and
     * startLocationUpdates read them next to the live hints.
     */
    int previousNetworkHint;
    int previousClusterHint;
    int previousDrivingHint;
    LocationDataService locationSource;
    ScheduledPool geofencerPool;
    Runnable updateRunnable;
    EngineProperties config;
    PassiveLocationDataService passiveProvider;
    MotionSensorService motionDetector;
    ServiceTracker serviceTracker;
    WifiScanDataService wifiScanner;
    public Queue<StateListener> stateListeners;
    Runnable timeoutRunnable;
    ScheduledPool timeoutPool;
    /**
     * Set to 1 by onWifiScanResults when the visible networks changed enough. scheduleUpdate
     * resets it to 0 whenever it attaches the Wi-Fi listener, and updateRunnable reads it to
     * decide whether to start an attempt at once.
     */
    AtomicInteger updateFlag;
    /**
     * Taken from the components at attach time. When true, processLocations builds the passive
     * batch.
     */
    boolean passiveEnabled;
    /**
     * Read from configuration in onStart. Decides whether the passive provider is listened to
     * while waiting between cycles.
     */
    boolean passiveLocationUpdates;
    GeofenceStore store;
    LocationFix previousFix;
    LocationFix lastFix;
    /**
     * Holds the best candidate of a running locationSource attempt. The network branch of
     * startLocationUpdates sets it to null, so onGpsLocation uses it as its guard.
     */
    LocationFix bestGpsFix;
    /**
     * Holds the best candidate of a running network attempt. The locationSource branch sets it to
     * null, so onNetworkLocation ignores calls outside its own attempt.
     */
    LocationFix bestNetworkFix;
    NetworkLocationDataService networkProvider;
    /**
     * Counts rejected fixes in the running attempt. Reaching 3, or being forced to 3 by an
     * accepted fix or the timeout runnable, ends the attempt.
     */
    int locationStage;
    int networkStage;
    /**
     * Holds pending egress confirmations per place, each in a one-element array so the count can
     * be bumped in place. An entry lives from the first network-fix egress until its confirmation,
     * a plain report of the same point, flushEgress or onStop.
     */
    Map<PlaceKey, int[]> egressCounts;
    /**
     * Holds the Wi-Fi scan seen last. Each call to onWifiScanResults replaces it whole.
     */
    Queue<Descriptor> recentScans;
    /**
     * Holds up to two movement clusters, oldest at index 0. onStart creates the array,
     * addToClusters fills it and updateDrivingHint reads it.
     */
    GeofenceCluster[] clusters;
    /**
     * Flags for the running cycle, each 0 or 1. networkHint marks a held or pending egress,
     * clusterHint a fence edge near the last movement, and drivingHint a driving speed.
     */
    int clusterHint;
    int drivingHint;
    int networkHint;
    /**
     * Set to 1 when a failed network attempt falls back to locationSource, which forces the
     * locationSource branch in startLocationUpdates. That branch and rotateHints clear it.
     */
    int networkTimeout;
    /**
     * Counts failed network attempts since the last accepted network fix. Its parity decides
     * whether a failure falls back to locationSource.
     */
    int networkFailures;
    /**
     * Counts failed or impossible attempts since the last accepted fix. It drives the back-off in
     * scheduleUpdate, and above 0 it makes updateRunnable retry without waiting for motion.
     */
    int numTimeouts;
    int activeSource;
    /**
     * Wall-clock milliseconds when the scheduled update is due. It stays 0 until the first
     * scheduleUpdate, so checkOverdue before then always finds the update overdue.
     */
    long nextUpdateTime;
    /**
     * The wait between cycles when there are no timeouts and no cluster hint. It also scales the
     * distance margin in updateDrivingHint.
     */
    final long updateInterval;
    /**
     * Fixed at 10000. It is the attempt timeout and the wait after a cluster hint, and halved to
     * 5000 it is the age limit for network fixes while a hint is set.
     */
    final long positionTimeout;
    /**
     * These public queues are filled directly by callers. onStop clears all four breach queues, so
     * listeners added before a stop are gone after it.
     */
    public Queue<EgressListener> egressListeners;
    public Queue<IngressListener> ingressListeners;
    public Queue<PassiveListener> passiveListeners;
    public Queue<ClusterChangeListener> clusterListeners;

    /**
     * Creates only the concurrent queues, the map and the flag. Providers, pools and runnables
     * come from onAttach and the cluster arrays from onStart, and handlers check the fields they
     * need, returning early while those are null.
     */
    public GeofenceService(long updateInterval) {
        super("LocationEngineGeofenceService");
        this.updateFlag = new AtomicInteger(0);
        this.egressCounts = new ConcurrentHashMap();
        this.recentScans = new ConcurrentLinkedQueue();
        this.egressListeners = new ConcurrentLinkedQueue();
        this.ingressListeners = new ConcurrentLinkedQueue();
        this.passiveListeners = new ConcurrentLinkedQueue();
        this.clusterListeners = new ConcurrentLinkedQueue();
        this.stateListeners = new ConcurrentLinkedQueue();
        this.updateInterval = updateInterval;
        this.positionTimeout = 10000L;
    }

    /**
     * Evaluates the accepted lastFix against the store and sends the resulting batches. It needs
     * store, lastFix and egressCounts; if one is null it does nothing, not even schedule the next
     * update.
     */
    private void processLocations() {
        GeofenceStore store = this.store;
        final LocationFix lastFix = this.lastFix;
        Map<PlaceKey, int[]> egressCounts = this.egressCounts;
        if (store != null && lastFix != null && egressCounts != null) {
            double dist;
            // The egress distance is 0.67 for a network fix when the cycle before set a network or
            // cluster hint, and 2.32 otherwise. It is passed to store.evaluate together with the
            // fix.
            boolean network = lastFix.isNetwork();
            if (network && (this.previousNetworkHint == 1 || this.previousClusterHint == 1)) {
                dist = 0.67;
            } else {
                dist = 2.32;
            }
            new StringBuilder("networkHint_0=").append(this.previousNetworkHint).append(",clusterHint_0=").append(this.previousClusterHint).append(",d_ingress=").append(0.25).append(",d_egress=").append(dist);
            Queue<TrackedPoint> points = store.evaluate(lastFix, dist);
            // Records the fix in the movement clusters before the breach loop, because
            // updateDrivingHint reads them after the loop.
            addToClusters();
            if (points.peek() != null) {
                LinkedList<ClusterPoint> ingressPoints = null;
                LinkedList<ClusterPoint> passivePoints;
                ClusterPoint nearestInsidePoint = null;
                ClusterPoint nearestOtherPoint = null;
                LinkedList<ClusterPoint> egressPoints = null;
                // egresses held back until a second confirmation
                int egresses = 0;
                // A list is made only when passive batches are enabled. A null list doubles as the
                // switch inside the loop.
                if (this.passiveEnabled) {
                    passivePoints = new LinkedList();
                } else {
                    passivePoints = null;
                }
                // Long.MAX_VALUE as a double serves as the starting minimum, so the first real
                // distance of each kind replaces it.
                double minInsideDistance = 9.223372036854776E18d;
                double minOtherDistance = 9.223372036854776E18d;
                for (TrackedPoint trackedPoint : points) {
                    PlaceKey placeKey = trackedPoint.getKey();
                    ClusterPoint point = trackedPoint.breach;
                    if (passivePoints != null) {
                        passivePoints.add(point);
                    }
                    // Ingress points are gathered directly. Unlike plain reports, they leave any
                    // pending egress count in place.
                    if (trackedPoint.ingress) {
                        if (ingressPoints == null) {
                            ingressPoints = new LinkedList();
                        }
                        ingressPoints.add(point);
                    } else if (trackedPoint.egress) {
                        // A network fix with no cluster hint in the cycle before needs two egress
                        // sightings. On the first, count is 0 and confidence 1, so the store is
                        // told the point is inside and the egress is held. On the next, count is 1
                        // and confidence 2, so the egress is sent and the entry is removed.
                        if (network && this.previousClusterHint == 0) {
                            int[] count = egressCounts.get(placeKey);
                            if (count == null) {
                                count = new int[1];
                                count[0] = 0;
                                egressCounts.put(placeKey, count);
                            }
                            new StringBuilder("egressConfidence=").append(count[0]);
                            int confidence = count[0] + 1;
                            if (confidence < 2) {
                                count[0] = count[0] + 1;
                                // Resets the point to inside in the store while its egress waits
                                // for confirmation.
                                store.markInside(trackedPoint);
                                egresses++;
                            } else {
                                if (egressPoints == null) {
                                    egressPoints = new LinkedList();
                                }
                                egressPoints.add(point);
                                egressCounts.remove(placeKey);
                            }
                        } else {
                            // A GPS fix, or a cluster hint in the cycle before, sends the egress
                            // at once and drops any pending count.
                            new StringBuilder("network=").append(network).append(",clusterHint_0=").append(this.previousClusterHint);
                            if (egressPoints == null) {
                                egressPoints = new LinkedList();
                            }
                            egressPoints.add(point);
                            egressCounts.remove(placeKey);
                        }
                    } else {
                        // A point reported as neither ingress nor egress loses its pending count,
                        // so a held egress followed by a plain report starts again from 0.
                        egressCounts.remove(placeKey);
                    }
                    // Nearest points are tracked separately for points inside and points not
                    // inside, whatever their breach kind.
                    if (point.inside) {
                        if (point.distance < minInsideDistance) {
                            nearestInsidePoint = point;
                            minInsideDistance = point.distance;
                        }
                    } else {
                        if (point.distance < minOtherDistance) {
                            nearestOtherPoint = point;
                            minOtherDistance = point.distance;
                        }
                    }
                }
                // Batches go out in the order passive, ingress, egress. Each carries lastFix and
                // is sent only when non-empty.
                if (passivePoints != null && passivePoints.peek() != null) {
                    LocationBatch locationBatch = new LocationBatch(lastFix);
                    locationBatch.geofenceId = "passive";
                    locationBatch.breaches = passivePoints;
                    notifyPassive(locationBatch);
                }
                if (ingressPoints != null && ingressPoints.peek() != null) {
                    LocationBatch locationBatch2 = new LocationBatch(lastFix);
                    locationBatch2.geofenceId = "ingress";
                    locationBatch2.breaches = ingressPoints;
                    notifyIngress(locationBatch2);
                }
                if (egressPoints != null && egressPoints.peek() != null) {
                    LocationBatch locationBatch3 = new LocationBatch(lastFix);
                    locationBatch3.geofenceId = "egress";
                    locationBatch3.breaches = egressPoints;
                    notifyEgress(locationBatch3);
                }
                // A held egress sets networkHint and starts a new attempt at once. The driving
                // hint, cluster notification and scheduleUpdate are skipped. If the next fix is
                // also a network fix, it sees previousNetworkHint 1 and uses the 0.67 egress
                // distance.
                if (egresses > 0) {
                    this.networkHint = 1;
                    postDefaultMessage();
                    return;
                }
                updateDrivingHint();
                notifyClusterChanged(nearestInsidePoint, nearestOtherPoint);
                scheduleUpdate();
                return;
            } else {
                // When the store returns no points, cluster listeners get null for both nearest
                // points before the next wait is scheduled.
                notifyClusterChanged(null, null);
                scheduleUpdate();
            }
        }
    }

    /**
     * Adds lastFix to the newest cluster or starts a new one, keeping at most two. A fix joins the
     * newest cluster when it switches between GPS and network relative to previousFix; otherwise
     * it starts a new cluster once the newest has positions. Example: GPS fix A makes cluster 0,
     * network B joins it, GPS C joins it, GPS D starts cluster 1, and GPS E moves cluster 1 to
     * index 0 and becomes the new cluster 1.
     */
    private void addToClusters() {
        LocationFix lastFix = this.lastFix;
        GeofenceCluster[] clusters = this.clusters;
        GeofenceCluster[] previousClusters = this.previousClusters;
        if (lastFix != null && clusters != null && previousClusters != null) {
            LocationFix previousFix = this.previousFix;
            // Counts non-null slots. Slots are filled from index 0 upward, so count minus 1 is the
            // newest cluster.
            int clusterDataSize = 0;
            for (int i = 0; i < clusters.length; i++) {
                if (clusters[i] != null) {
                    clusterDataSize++;
                }
            }
            GeofenceCluster cluster;
            if (clusterDataSize > 0) {
                cluster = clusters[clusterDataSize - 1];
            } else {
                cluster = null;
            }
            boolean deltaFix;
            if (previousFix != null && ((lastFix.isGps() && previousFix.isNetwork()) || (lastFix.isNetwork() && previousFix.isGps()))) {
                deltaFix = true;
            } else {
                deltaFix = false;
            }
            boolean createCluster = false;
            if (cluster == null) {
                createCluster = true;
            } else if (!deltaFix && cluster.getPositionCount() > 0) {
                createCluster = true;
            }
            if (createCluster) {
                cluster = new GeofenceCluster();
                cluster.timestamp = lastFix.timestamp;
                // With both slots full, the older cluster is dropped by shifting the newer one to
                // index 0. The new cluster then goes into index 1.
                if (clusterDataSize > 1) {
                    for (int i = 0; i < clusterDataSize - 1; i++) {
                        clusters[i] = clusters[i + 1];
                    }
                    clusterDataSize = 1;
                }
                clusters[clusterDataSize] = cluster;
            } else {
                new StringBuilder("clusterDataSize=").append(cluster.getPositionCount());
            }
            // The bounding box is extended with every fix the cluster receives, including the one
            // that created it.
            if (cluster.model == null) {
                cluster.model = new BoundingBox();
            }
            cluster.model.extend(Double.valueOf(lastFix.latitude), Double.valueOf(lastFix.longitude));
            // Distance statistics are updated only when the cluster already holds at least two
            // positions. They are measured from its latest position to this fix before the fix is
            // appended.
            clusterDataSize = cluster.positions.size();
            if (clusterDataSize > 1) {
                LocationFix lp = cluster.positions.get(clusterDataSize - 1);
                double dist = GeoMath.haversineDistance(lp.latitude, lp.longitude, lastFix.latitude, lastFix.longitude);
                if (dist > cluster.maxDistance) {
                    cluster.maxDistance = dist;
                }
                if (dist < cluster.minDistance) {
                    cluster.minDistance = dist;
                }
                cluster.totalDistance += dist;
            }
            cluster.positions.add(lastFix);
        }
    }

    /**
     * Estimates speed from the centers and timestamps of the two clusters. For each tracked fence
     * near the newer center, it sets clusterHint when movement heads across the fence's edge. It
     * needs both clusters, and runs only when the pair differs from previousClusters, which change
     * only when a hint is set.
     */
    private void updateDrivingHint() {
        GeofenceCluster[] clusters = this.clusters;
        GeofenceCluster[] previousClusters = this.previousClusters;
        GeofenceStore store = this.store;
        if (clusters != null && previousClusters != null && store != null) {
            double marginMilesPerHour;
            GeofenceCluster lastC1 = clusters[0];
            GeofenceCluster lastC2 = clusters[1];
            if (lastC1 != null && lastC2 != null) {
                GeofenceCluster previousC1 = previousClusters[0];
                GeofenceCluster previousC2 = previousClusters[1];
                if (previousC1 == null || previousC1.timestamp != lastC1.timestamp || previousC1.getCenterLatitude() != lastC1.getCenterLatitude() || previousC1.getCenterLongitude() != lastC1.getCenterLongitude() || previousC2 == null || previousC2.timestamp != lastC2.timestamp || previousC2.getCenterLatitude() != lastC2.getCenterLatitude() || previousC2.getCenterLongitude() != lastC2.getCenterLongitude()) {
                    long t0 = lastC1.timestamp;
                    long t1 = lastC2.timestamp;
                    double lat0 = lastC1.getCenterLatitude();
                    double lon0 = lastC1.getCenterLongitude();
                    double lat1 = lastC2.getCenterLatitude();
                    double lon1 = lastC2.getCenterLongitude();
                    double distance = GeoMath.haversineDistance(lat0, lon0, lat1, lon1);

                    new StringBuilder("p0=").append(lat0).append(",").append(lon0);
                    new StringBuilder("p1=").append(lat1).append(",").append(lon1);
                    if (distance > 0.0d) {
                        // Example: centers 500 apart with timestamps 60000 apart give 500 / 60000
                        // = 0.00833. Times 1000 that is 8.33, and times 2.23693629 it is 18.6 mph,
                        // which counts as driving since it is at least 10.
                        float speedMetersPerSecond = (float) (distance / (double) (t1 - t0));
                        speedMetersPerSecond *= 1000.0f;
                        // metres per second to miles per hour
                        double speedMilesPerHour = speedMetersPerSecond * 2.23693629d;
                        boolean driving = speedMilesPerHour >= 10.0d;
                        new StringBuilder("speed=").append(speedMilesPerHour).append(",driving=").append(driving);
                        if (driving) {
                            marginMilesPerHour = 77.67d;
                        } else {
                            marginMilesPerHour = 3.1d;
                        }
                        // miles per hour to metres per second, then metres covered in one update interval
                        double distanceMeters = marginMilesPerHour * 0.44704d;
                        // Example: the driving margin of 77.67 becomes 34.72 per second, and with
                        // updateInterval 60000 that is 34.72 × 60000 / 1000 ≈ 2083. The still
                        // margin of 3.1 becomes 1.386 per second, or about 83 over the same
                        // interval.
                        double T = (double) this.updateInterval;
                        distanceMeters *= T;
                        distanceMeters /= 1000.0d;
                        // drivingHint is set from speed alone, whether or not any fence sets
                        // clusterHint below.
                        this.drivingHint = driving ? 1 : 0;
                        Queue<TrackedPoint> trackingPoints = store.trackedPoints;
                        // For each fence, pDist0 is its distance to the older center and pDist1
                        // its distance to the newer one, and p is a fifth of its radius. Only
                        // fences with pDist1 within 536.44 are checked.
                        for (TrackedPoint trackingPoint : trackingPoints) {
                            double latP = trackingPoint.latitude;
                            double lonP = trackingPoint.longitude;
                            double r = (double) trackingPoint.radius;
                            double p = r * 0.2d;
                            double pDist0 = GeoMath.haversineDistance(latP, lonP, lat0, lon0);
                            double pDist1 = GeoMath.haversineDistance(latP, lonP, lat1, lon1);
                            if (pDist1 <= 536.44d) {
                                // An inside fence counts when movement leads away by at least p
                                // and the newer center is not clearly inside. Example with radius
                                // 100 and margin 83: pDist0 40 and pDist1 70 give a move of 30,
                                // which is at least 20; 70 is above 17, so classify returns 2 and
                                // the hint is set.
                                if (store.isInside(trackingPoint)) {
                                    double dist1 = pDist1 - pDist0;
                                    if (dist1 >= p && classify(pDist1, r, distanceMeters) != 1) {
                                        // Copies of the pair are saved so the same pair is not
                                        // evaluated again. Further hits in this loop overwrite
                                        // them with equal copies.
                                        previousClusters[0] = new GeofenceCluster(lastC1);
                                        previousClusters[1] = new GeofenceCluster(lastC2);
                                        this.clusterHint = 1;
                                    }
                                } else {
                                    // An outside fence counts when movement closes in by at least
                                    // p and the newer center is not clearly beyond. Example with
                                    // radius 100 and margin 83: pDist0 300 and pDist1 150 give 150
                                    // ≤ 183, so classify returns 2 and the hint is set. pDist1 250
                                    // would give 0, and no hint.
                                    double dist0 = pDist0 - pDist1;
                                    if (dist0 >= p && classify(pDist1, r, distanceMeters) != 0) {
                                        previousClusters[0] = new GeofenceCluster(lastC1);
                                        previousClusters[1] = new GeofenceCluster(lastC2);
                                        this.clusterHint = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 0: beyond radius plus margin, 1: within radius minus margin, 2: in between
    private static int classify(double distance, double radius, double margin) {
        // Example: distance 150, radius 100 and margin 83 give 2, because 150 is neither above 183
        // nor at most 17. When the margin is at least the radius, 1 is possible only at distance 0
        // or below.
        if (distance > radius + margin) {
            return 0;
        }
        return distance <= radius - margin ? 1 : 2;
    }

    /**
     * Accepts a fix. It moves lastFix into previousFix and clears the timeout count. Rotating the
     * hints makes those raised while getting this fix into previous* during its processing.
     */
    private void setCurrentLocation(LocationFix locationFix) {
        this.previousFix = this.lastFix;
        this.lastFix = locationFix;
        this.numTimeouts = 0;
        rotateHints();
    }

    @Override
    protected final void onMessage(final int what, final Object obj) {
        // Only message code 0 does anything; it starts a location attempt.
        if (what == 0) {
            startLocationUpdates();
        }
    }

    /**
     * Starts one location attempt. If neither locationSource nor network with Wi-Fi scanning is
     * usable, it instead counts a timeout, flushes a held egress and schedules the next cycle. It
     * needs wifiScanner, networkProvider and locationSource; with any of them null it does
     * nothing.
     */
    private void startLocationUpdates() {
        boolean wifiScan;
        WifiScanDataService wifiScanner = this.wifiScanner;
        NetworkLocationDataService networkProvider = this.networkProvider;
        LocationDataService locationSource = this.locationSource;
        if (wifiScanner != null && networkProvider != null && locationSource != null) {
            if (wifiScanner.isScanAvailable()) {
                wifiScan = true;
            } else {
                wifiScan = false;
            }
            boolean network;
            if (networkProvider.isEnabled()) {
                network = true;
            } else {
                network = false;
            }
            boolean gps;
            if (locationSource.isAvailable()) {
                gps = true;
            } else {
                gps = false;
            }
            new StringBuilder("wifiScan=").append(wifiScan).append(",network=").append(network).append(",gps=").append(gps);
            // Example: locationSource available, network on and Wi-Fi scanning off goes to
            // locationSource. Network on with scanning on and locationSource unavailable goes to
            // networkProvider.
            if ((network && wifiScan) || gps) {

                new StringBuilder("startLocationDataUpdates:wifiScan=").append(wifiScan).append(",networkHint=").append(this.networkHint).append(",networkTimeout=").append(this.networkTimeout).append(",clusterHint=").append(this.clusterHint).append(",clusterHint_0=").append(this.previousClusterHint).append(",drivingHint=").append(this.drivingHint).append(",drivingHint_0=").append(this.previousDrivingHint).append(",numTimeouts=").append(this.numTimeouts);
                // The locationSource branch is taken when it is enabled and one of these holds: no
                // wifi scan is possible, the network attempt just timed out (networkTimeout 1),
                // all three previous hints are set, or this cycle's cluster and driving hints are
                // set with no timeouts. Everything else goes to networkProvider.
                if (gps && (!wifiScan || this.networkTimeout == 1 || ((this.networkHint == 1 && this.previousClusterHint == 1 && this.previousDrivingHint == 1) || (this.clusterHint == 1 && this.drivingHint == 1 && this.numTimeouts == 0)))) {

                    this.locationStage = 0;
                    // The seed candidate has the largest accuracy and age, so the first filtered
                    // fix with real values can replace it.
                    this.bestGpsFix = new LocationFix();
                    this.bestGpsFix.accuracy = Double.MAX_VALUE;
                    this.bestGpsFix.elapsedTime = Long.MAX_VALUE;
                    this.bestNetworkFix = null;
                    // Clearing networkTimeout here means a forced fallback affects only the one
                    // attempt that follows the failure.
                    this.networkTimeout = 0;
                    networkProvider.removeLocationListener(this);
                    networkProvider.removeStatusListener(this);
                    locationSource.addLocationListener(this);
                    locationSource.addStatusListener(this);

                    // activeSource records which provider's listeners are attached: 1 is
                    // locationSource, 0 is networkProvider. detachLocationListeners and the timeout
                    // runnable use it to detach the right pair and finish the right stage machine.
                    this.activeSource = 1;

                } else {

                    this.networkStage = 0;
                    this.bestNetworkFix = new LocationFix();
                    this.bestNetworkFix.accuracy = Double.MAX_VALUE;
                    this.bestNetworkFix.elapsedTime = Long.MAX_VALUE;
                    this.bestGpsFix = null;
                    locationSource.removeLocationListener(this);
                    locationSource.removeStatusListener(this);
                    networkProvider.addLocationListener(this);
                    networkProvider.addStatusListener(this);
                    this.activeSource = 0;

                }
                // The attempt ends by positionTimeout at the latest, with the best fix so far or
                // the unavailable path, when no fix decides it before.
                this.timeoutPool.schedule(this.timeoutRunnable, this.positionTimeout);
            } else {
                // With no usable provider the cycle still counts as a timeout, so the back-off in
                // scheduleUpdate grows.
                this.numTimeouts++;
                if (this.networkHint == 1) {
                    flushEgress();
                }
                scheduleUpdate();
            }
        }
    }

    @Override
    public final void onLocationUpdate(LocationFix locationFix) {
        PassiveLocationDataService passiveProvider = this.passiveProvider;
        ScheduledPool scheduledPool = this.geofencerPool;
        if (passiveProvider != null && scheduledPool != null) {
            boolean processed = false;
            LocationFix lastFix = this.lastFix;
            // With no lastFix the fix is compared with 0, so only a fix with a positive timestamp
            // passes.
            long timeDelta = locationFix.timestamp - (lastFix != null ? lastFix.timestamp : 0);
            if (timeDelta > 0) {
                if (lastFix == null || ((this.networkHint != 0 || this.clusterHint != 0 || LocationUtil.isBetterLocation(locationFix, lastFix)) && ((this.networkHint != 1 && this.clusterHint != 1) || LocationUtil.isDifferent(locationFix, lastFix)))) {
                    double accuracy = locationFix.accuracy;
                    long elapsedTime = locationFix.elapsedTime;
                    boolean gps = locationFix.isGps();
                    double accuracyThreshold;

                    if (gps) {
                        accuracyThreshold = 150.0d;
                    } else {
                        accuracyThreshold = 450.0d;
                    }

                    long timeThreshold;
                    if (gps) {
                        timeThreshold = (long) 5000;
                    } else if (this.networkHint == 1 || this.clusterHint == 1) {
                        timeThreshold = this.positionTimeout / 2;
                    } else {
                        timeThreshold = (long) 20000;
                    }
                    if (accuracy <= accuracyThreshold && elapsedTime <= timeThreshold) {
                        // The cycle this fix starts holds the tracker until scheduleUpdate ends it.
                        this.serviceTracker.startTracking("LocationEngineGeofenceService");
                        setCurrentLocation(locationFix);
                        // Passive and Wi-Fi listening belong to the wait between cycles, so both
                        // stop once a fix starts a cycle.
                        passiveProvider.removeListener(this);
                        removeWifiScanListener();
                        // Cancels the pending scheduled update, since this fix replaces it.
                        // scheduleUpdate sets a fresh one when processing ends.
                        scheduledPool.cancelActive();
                        new StringBuilder("currentPosition=").append(locationFix.timestamp).append(", ").append(LocationFix.providerName(locationFix.provider)).append(", ").append(locationFix.latitude).append(", ").append(locationFix.longitude).append(", ").append(locationFix.altitude).append(", ").append(locationFix.bearing).append(", ").append(locationFix.speed).append(", ").append(locationFix.accuracy).append(", ").append(locationFix.elapsedTime);
                        processLocations();
                        processed = true;
                    } else {
                        new StringBuilder("filtered ").append(LocationFix.providerName(locationFix.provider)).append(" location:accuracy=").append(accuracy).append(",age=").append(elapsedTime);
                    }
                } else {
                    new StringBuilder("filtered outdated ").append(LocationFix.providerName(locationFix.provider)).append(" location:networkHint=").append(this.networkHint).append(",clusterHint").append(this.clusterHint);
                }
            } else {
                new StringBuilder("filtered ").append(LocationFix.providerName(locationFix.provider)).append(" location:elapsedTime=").append(timeDelta);
            }
            if (!processed) {
                // A rejected passive fix still gives the service a chance to run an update that is
                // already late.
                checkOverdue();
            }
        }
    }

    @Override
    public final void onGpsLocation(LocationFix gpsFix) {
        new StringBuilder("onLocationData:").append(this.locationStage);
        LocationFix bestGpsFix = this.bestGpsFix;
        ScheduledPool timeoutPool = this.timeoutPool;
        Runnable timeoutRunnable = this.timeoutRunnable;
        if (bestGpsFix != null && timeoutPool != null && timeoutRunnable != null) {
            if (gpsFix != null) {
                if (gpsFix.timestamp - (this.lastFix != null ? this.lastFix.timestamp : 0) > 0) {
                    if (this.lastFix == null || ((this.networkHint == 0 && this.clusterHint == 0) || LocationUtil.isDifferent(gpsFix, this.lastFix))) {
                        double accuracy = gpsFix.accuracy;
                        long elapsedTime = gpsFix.elapsedTime;
                        if (accuracy > 150.0d || elapsedTime > 5000) {
                            new StringBuilder("filtered gps location:accuracy=").append(accuracy).append(",age=").append(elapsedTime);
                            // A filtered fix is kept as best only when it is at least as accurate
                            // and strictly younger. Such a fix fails the same 150 and 5000 test at
                            // stage 3, so it can only end in onGpsUnavailable.
                            if (accuracy <= bestGpsFix.accuracy && elapsedTime < bestGpsFix.elapsedTime) {
                                this.bestGpsFix = gpsFix;
                            }
                            timeoutPool.schedule(timeoutRunnable, this.positionTimeout);
                            this.locationStage++;
                        } else {
                            this.bestGpsFix = gpsFix;
                            this.locationStage = 3;
                        }
                    } else {
                        new StringBuilder("filtered outdated gps location:").append("networkHint=").append(this.networkHint).append(",clusterHint=").append(this.clusterHint);
                        timeoutPool.schedule(timeoutRunnable, this.positionTimeout);
                        this.locationStage++;
                    }
                } else {
                    timeoutPool.schedule(timeoutRunnable, this.positionTimeout);
                    this.locationStage++;
                }
            }
            if (this.locationStage == 3) {
                LocationFix bestFix = this.bestGpsFix;
                detachLocationListeners();
                // Only a best fix with a timestamp above 0 is judged. Any other result makes the
                // attempt count as unavailable.
                if (bestFix.timestamp > 0) {
                    double accuracy = bestFix.accuracy;
                    long elapsedTime = bestFix.elapsedTime;
                    if (accuracy <= 150.0d && elapsedTime <= 5000) {
                        setCurrentLocation(bestFix);
                        new StringBuilder("currentPosition=").append(bestFix.timestamp).append(", ").append(LocationFix.providerName(bestFix.provider)).append(", ").append(bestFix.latitude).append(", ").append(bestFix.longitude).append(", ").append(bestFix.altitude).append(", ").append(bestFix.bearing).append(", ").append(bestFix.speed).append(", ").append(bestFix.accuracy).append(", ").append(bestFix.elapsedTime);
                        processLocations();
                        return;
                    }
                    new StringBuilder("filtered best gps location:accuracy=").append(accuracy).append(",age=").append(elapsedTime);
                    onGpsUnavailable();
                    return;
                }
                onGpsUnavailable();
            }
        }
    }

    @Override
    public final void onNetworkLocation(LocationFix networkFix) {
        long maxAge;
        LocationFix bestNetworkFix;
        long timeThreshold;
        new StringBuilder("onNetworkLocationData:").append(this.networkStage);
        bestNetworkFix = this.bestNetworkFix;
        ScheduledPool timeoutPool = this.timeoutPool;
        Runnable timeoutRunnable = this.timeoutRunnable;
        if (bestNetworkFix != null && timeoutPool != null && timeoutRunnable != null) {
            if (networkFix != null) {
                if (networkFix.timestamp - (this.lastFix != null ? this.lastFix.timestamp : 0) > 0) {
                    if (this.lastFix == null || ((this.networkHint == 0 && this.clusterHint == 0) || LocationUtil.isDifferent(networkFix, this.lastFix))) {
                        double accuracy = networkFix.accuracy;
                        long elapsedTime = networkFix.elapsedTime;
                        if (this.networkHint == 1 || this.clusterHint == 1) {
                            maxAge = this.positionTimeout / 2;
                        } else {
                            maxAge = (long) 20000;
                        }
                        if (accuracy > 450.0d || elapsedTime > maxAge) {
                            new StringBuilder("filtered network location:accuracy=").append(accuracy).append(",age=").append(elapsedTime);
                            if (accuracy <= bestNetworkFix.accuracy && elapsedTime < bestNetworkFix.elapsedTime) {
                                this.bestNetworkFix = networkFix;
                            }
                            if (this.networkHint == 1 || this.clusterHint == 1) {
                                this.networkStage = 3;
                            } else {
                                timeoutPool.schedule(timeoutRunnable, this.positionTimeout);
                                this.networkStage++;
                            }
                        } else {
                            this.bestNetworkFix = networkFix;
                            this.networkStage = 3;
                        }
                    } else {
                        new StringBuilder("filtered outdated network location:").append("networkHint=").append(this.networkHint).append(",clusterHint=").append(this.clusterHint);
                        if (this.networkHint == 1 || this.clusterHint == 1) {
                            this.networkStage = 3;
                        } else {
                            timeoutPool.schedule(timeoutRunnable, this.positionTimeout);
                            this.networkStage++;
                        }
                    }
                } else if (this.networkHint == 1 || this.clusterHint == 1) {
                    this.networkStage = 3;
                } else {
                    timeoutPool.schedule(timeoutRunnable, this.positionTimeout);
                    this.networkStage++;
                }
            }
            if (this.networkStage == 3) {
                bestNetworkFix = this.bestNetworkFix;
                detachLocationListeners();
                if (bestNetworkFix.timestamp > 0) {
                    double accuracy = bestNetworkFix.accuracy;
                    long elapsedTime = bestNetworkFix.elapsedTime;
                    if (this.networkHint == 1 || this.clusterHint == 1) {
                        timeThreshold = this.positionTimeout / 2;
                    } else {
                        timeThreshold = (long) 20000;
                    }
                    if (accuracy <= 450.0d && elapsedTime <= timeThreshold) {
                        // Only an accepted network fix resets the failure count, which restarts
                        // the odd and even fallback pattern in onNetworkUnavailable.
                        this.networkFailures = 0;
                        setCurrentLocation(bestNetworkFix);
                        new StringBuilder("currentPosition=").append(bestNetworkFix.timestamp).append(", ").append(LocationFix.providerName(bestNetworkFix.provider)).append(", ").append(bestNetworkFix.latitude).append(", ").append(bestNetworkFix.longitude).append(", ").append(bestNetworkFix.altitude).append(", ").append(bestNetworkFix.bearing).append(", ").append(bestNetworkFix.speed).append(", ").append(bestNetworkFix.accuracy).append(", ").append(bestNetworkFix.elapsedTime);
                        processLocations();
                        return;
                    }
                    new StringBuilder("filtered best network location:accuracy=").append(accuracy).append(",age=").append(elapsedTime);
                    onNetworkUnavailable();
                    return;
                }
                onNetworkUnavailable();
            }
        }
    }

    @Override
    protected final void onAttach(ComponentAccessor componentAccessor) {
        GeofenceParams params = (GeofenceParams) componentAccessor;
        ProviderRegistry providerRegistry = params.components.runnerManager;
        this.geofencerPool = providerRegistry.getDelayedPool("geofencerUpdateThreadPool");
        // Runs when the wait between cycles ends, or directly from checkOverdue. It takes the
        // tracker and stops passive listening. After a Wi-Fi change it reports moving and starts
        // an attempt; after timeouts it retries at once; otherwise it waits for a motion event.
        this.updateRunnable = new Runnable() {
            @Override
            public void run() {
                ServiceTracker serviceTracker = GeofenceService.this.serviceTracker;
                PassiveLocationDataService passiveProvider = GeofenceService.this.passiveProvider;
                AtomicInteger updateFlag = GeofenceService.this.updateFlag;
                MotionSensorService motionDetector = GeofenceService.this.motionDetector;
                if (serviceTracker != null && passiveProvider != null && updateFlag != null && motionDetector != null) {
                    serviceTracker.startTracking("LocationEngineGeofenceService");
                    if (GeofenceService.this.passiveLocationUpdates) {
                        passiveProvider.removeListener(GeofenceService.this);
                    }
                    if (updateFlag.get() == 1) {
                        GeofenceService.this.notifyStateChanged(true);
                        GeofenceService.this.postDefaultMessage();
                        return;
                    }
                    GeofenceService.this.removeWifiScanListener();
                    if (GeofenceService.this.numTimeouts > 0) {
                        GeofenceService.this.postDefaultMessage();
                        return;
                    }
                    motionDetector.addStartListener(GeofenceService.this);
                    motionDetector.addStopListener(GeofenceService.this);
                }
            }
        };
        this.timeoutPool = providerRegistry.getDelayedPool("positionUpdateTimeoutThreadPool");
        // Ends a stalled attempt. It forces the active stage machine to 3 and calls that handler
        // with null, which then judges the best fix kept so far.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                GeofenceService.this.detachLocationListeners();
                if (GeofenceService.this.activeSource == 0) {
                    GeofenceService.this.networkStage = 3;
                    GeofenceService.this.onNetworkLocation(null);
                } else if (GeofenceService.this.activeSource == 1) {
                    GeofenceService.this.locationStage = 3;
                    GeofenceService.this.onGpsLocation(null);
                }
            }
        };
        // Every provider reference is copied here. The handlers read these fields into locals and
        // return early when one is null.
        this.passiveEnabled = params.components.enabled;
        this.config = params.components.locationEngineProperties;
        this.store = params.store;
        this.locationSource = params.components.locationDataService;
        this.networkProvider = params.components.networkLocationDataService;
        this.passiveProvider = params.components.passiveLocationDataService;
        this.motionDetector = params.components.significantMotionDataService;
        this.serviceTracker = params.components.wakeLockDataService;
        this.wifiScanner = params.components.wifiScanDataService;
    }

    @Override
    protected final void onDestroy() {
        this.updateFlag = null;
        this.store = null;
        this.locationSource = null;
        this.config = null;
        if (this.egressCounts != null) {
            this.egressCounts.clear();
            this.egressCounts = null;
        }
        if (this.clusters != null) {
            if (this.clusters[0] != null) {
                this.clusters[0] = null;
            }
            if (this.clusters[1] != null) {
                this.clusters[1] = null;
            }
            this.clusters = null;
        }
        if (this.previousClusters != null) {
            if (this.previousClusters[0] != null) {
                this.previousClusters[0] = null;
            }
            if (this.previousClusters[1] != null) {
                this.previousClusters[1] = null;
            }
            this.previousClusters = null;
        }
        this.bestGpsFix = null;
        this.bestNetworkFix = null;
        this.lastFix = null;
        this.previousFix = null;
        this.networkProvider = null;
        this.passiveProvider = null;
        if (this.recentScans != null) {
            this.recentScans.clear();
            this.recentScans = null;
        }
        if (this.egressListeners != null) {
            this.egressListeners.clear();
            this.egressListeners = null;
        }
        if (this.ingressListeners != null) {
            this.ingressListeners.clear();
            this.ingressListeners = null;
        }
        if (this.passiveListeners != null) {
            this.passiveListeners.clear();
            this.passiveListeners = null;
        }
        if (this.clusterListeners != null) {
            this.clusterListeners.clear();
            this.clusterListeners = null;
        }
        if (this.stateListeners != null) {
            this.stateListeners.clear();
            this.stateListeners = null;
        }
        this.updateRunnable = null;
        this.timeoutRunnable = null;
        if (this.geofencerPool != null) {
            this.geofencerPool.shutdown();
            this.geofencerPool = null;
        }
        if (this.timeoutPool != null) {
            this.timeoutPool.shutdown();
            this.timeoutPool = null;
        }
        this.motionDetector = null;
        this.serviceTracker = null;
        this.wifiScanner = null;
    }

    @Override
    protected final void onStart(Map map) {
        ServiceTracker serviceTracker = this.serviceTracker;
        ScheduledPool geofencerPool = this.geofencerPool;
        ScheduledPool timeoutPool = this.timeoutPool;
        if (serviceTracker != null && geofencerPool != null && timeoutPool != null) {
            serviceTracker.startTracking("LocationEngineGeofenceService");
            this.numTimeouts = 0;
            this.networkFailures = 0;
            this.lastFix = null;
            this.previousFix = null;
            this.clusters = new GeofenceCluster[2];
            this.previousClusters = new GeofenceCluster[2];
            this.passiveLocationUpdates = isPassiveEnabled();
            new StringBuilder("passiveLocationUpdates=").append(this.passiveLocationUpdates);
            // Rotating here moves any hints left from an earlier run into the previous* fields and
            // clears the current ones.
            rotateHints();
            geofencerPool.resume();
            timeoutPool.resume();
            postDefaultMessage();
        }
    }

    @Override
    public final void onNetworkUnavailable() {
        LocationDataService locationDataService = this.locationSource;
        if (locationDataService != null) {
            this.numTimeouts++;
            this.networkFailures++;
            detachLocationListeners();
            if (locationDataService.isAvailable() && (this.networkHint == 1 || this.clusterHint == 1 || this.networkFailures % 2 == 1)) {
                this.networkTimeout = 1;
                startLocationUpdates();
                return;
            }
            if (this.networkHint == 1) {
                flushEgress();
            }
            scheduleUpdate();
        }
    }

    @Override
    public final void onGpsUnavailable() {
        this.numTimeouts++;
        detachLocationListeners();
        if (this.networkHint == 1) {
            flushEgress();
        }
        scheduleUpdate();
    }

    @Override
    public final void onWifiScanResults(List<Descriptor> scanResults) {
        Queue<Descriptor> recentScans = this.recentScans;
        AtomicInteger updateFlag = this.updateFlag;
        if (recentScans != null && updateFlag != null) {
            int scanCount = scanResults.size();
            int hits;
            int m;
            synchronized (recentScans) {
                Iterator<Descriptor> it = recentScans.iterator();
                hits = 0;
                m = 0;
                while (it.hasNext()) {
                    Descriptor descriptor = it.next();
                    if (scanCount > 0) {
                        String previousId = descriptor.ssid == null || descriptor.ssid.trim().length() == 0 ? descriptor.bssid : descriptor.ssid;
                        if (previousId != null && previousId.trim().length() > 0) {
                            for (int i = 0; i < scanCount; i++) {
                                Descriptor descriptor2 = scanResults.get(i);
                                String currentId = descriptor2.ssid == null || descriptor2.ssid.trim().length() == 0 ? descriptor2.bssid : descriptor2.ssid;
                                if (previousId.equals(currentId)) {
                                    hits++;
                                    break;
                                }
                            }
                        }
                    }
                    // Every earlier entry is removed, matched or not, so afterwards the queue
                    // holds only the new scan.
                    it.remove();
                    m++;
                }
                for (int n = 0; n < scanCount; n++) {
                    recentScans.add(scanResults.get(n));
                }
            }
            double ratio = 0.0;
            if (m > 0) {
                double totalHits = (double) hits;
                ratio = (totalHits * 1.0) / ((double) m);
            }
            new StringBuilder("hits=").append(hits).append(",n=").append(m).append(",%=").append(ratio);
            if (m != 0) {
                if (((((double) hits) * 1.0) / ((double) m)) <= 0.5) {
                    updateFlag.set(1);
                    removeWifiScanListener();
                }
            } else {
                updateFlag.set(1);
                removeWifiScanListener();
            }
            // Runs even when nothing changed, so a late scheduled update is not left waiting.
            checkOverdue();
        }
    }

    @Override
    public final void onMotionChanged(boolean isMoving) {
        MotionSensorService motionDetector = this.motionDetector;
        if (motionDetector != null) {
            motionDetector.removeStartListener(this);
            motionDetector.removeStopListener(this);
            if (isMoving) {
                notifyStateChanged(true);
                postDefaultMessage();
                return;
            }
            rotateHints();
            notifyStateChanged(false);
            scheduleUpdate();
        }
    }

    @Override
    public final void onMotionStarted() {
        MotionSensorService motionDetector = this.motionDetector;
        if (motionDetector != null) {
            motionDetector.removeStartListener(this);
            motionDetector.removeStopListener(this);
            notifyStateChanged(true);
            postDefaultMessage();
        }
    }

    /**
     * Calls each listener while holding the queue's monitor. A listener that throws is logged, and
     * the rest still run.
     */
    final void notifyStateChanged(boolean isMoving) {
        Queue<StateListener> stateListeners = this.stateListeners;
        if (stateListeners != null) {
            synchronized (stateListeners) {
                Iterator<StateListener> it = stateListeners.iterator();
                while (it.hasNext()) {
                    try {
                        it.next().onStateChanged(isMoving);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    @Override
    protected final void onStop(Map map) {
        Queue<Descriptor> recentScans = this.recentScans;
        Map<PlaceKey, int[]> egressCounts = this.egressCounts;
        Queue<EgressListener> egressListeners = this.egressListeners;
        Queue<IngressListener> ingressListeners = this.ingressListeners;
        Queue<PassiveListener> passiveListeners = this.passiveListeners;
        Queue<ClusterChangeListener> clusterListeners = this.clusterListeners;
        MotionSensorService motionDetector = this.motionDetector;
        PassiveLocationDataService passiveProvider = this.passiveProvider;
        ScheduledPool geofencerPool = this.geofencerPool;
        ScheduledPool timeoutPool = this.timeoutPool;
        ServiceTracker serviceTracker = this.serviceTracker;
        if (recentScans != null && egressCounts != null && egressListeners != null && ingressListeners != null && passiveListeners != null && clusterListeners != null && motionDetector != null && passiveProvider != null && geofencerPool != null && timeoutPool != null && serviceTracker != null) {
            recentScans.clear();
            egressCounts.clear();
            egressListeners.clear();
            ingressListeners.clear();
            passiveListeners.clear();
            clusterListeners.clear();
            motionDetector.removeStartListener(this);
            motionDetector.removeStopListener(this);
            if (this.passiveLocationUpdates) {
                passiveProvider.removeListener(this);
            }
            removeWifiScanListener();
            detachLocationListeners();
            geofencerPool.pause();
            timeoutPool.pause();
            serviceTracker.stopTracking("LocationEngineGeofenceService");
        }
    }

    /**
     * When nextUpdateTime has passed, it cancels the pool's pending task and runs updateRunnable
     * on the calling thread.
     */
    private void checkOverdue() {
        ScheduledPool scheduledPool = this.geofencerPool;
        Runnable runnable = this.updateRunnable;
        if (scheduledPool != null && runnable != null) {
            long currentTime = System.currentTimeMillis();
            long t = this.nextUpdateTime - currentTime;
            if (t <= 0) {
                new StringBuilder("geofencer update overdue:").append(Math.abs(t));
                scheduledPool.cancelActive();
                runnable.run();
            }
        }
    }

    /**
     * Ends a cycle. It picks the wait, schedules updateRunnable, listens for passive fixes if
     * enabled and for Wi-Fi scans with updateFlag cleared, and releases the tracker. The wait is
     * backed off from 60000 after timeouts, is positionTimeout after a cluster hint, and is
     * updateInterval otherwise.
     */
    private void scheduleUpdate() {
        ScheduledPool scheduledPool = this.geofencerPool;
        Runnable updateRunnable = this.updateRunnable;
        PassiveLocationDataService passiveProvider = this.passiveProvider;
        ServiceTracker serviceTracker = this.serviceTracker;
        if (scheduledPool != null && updateRunnable != null && passiveProvider != null && serviceTracker != null) {
            long delayTp;
            if (this.numTimeouts > 0) {
                long maxDelayTime = 60000;
                // The back-off wait is 60000 minus BackoffMath.decay of 60000 with rate 0.025 and
                // the current timeout count.
                delayTp = maxDelayTime - BackoffMath.decay(maxDelayTime, 0.025d, this.numTimeouts);
                new StringBuilder("numTimeouts=").append(this.numTimeouts);
            } else if (this.clusterHint == 1) {
                delayTp = this.positionTimeout;
            } else {
                delayTp = this.updateInterval;
            }
            this.nextUpdateTime = System.currentTimeMillis() + delayTp;
            new StringBuilder("geofencer next update:").append(this.nextUpdateTime).append(",delayTime=").append(delayTp);
            scheduledPool.schedule(updateRunnable, delayTp);
            if (this.passiveLocationUpdates) {
                passiveProvider.addListener(this);
            }
            AtomicInteger updateFlag = this.updateFlag;
            WifiScanDataService wifiScanner = this.wifiScanner;
            if (!(updateFlag == null || wifiScanner == null)) {
                updateFlag.set(0);
                wifiScanner.addListener(this);
            }
            // Pairs with acquire in onStart, updateRunnable and an accepted passive fix. Every cycle
            // must end here for the hold to be released.
            serviceTracker.stopTracking("LocationEngineGeofenceService");
        }
    }

    /**
     * Copies the current hints into previous* and clears them; networkTimeout is cleared without a
     * copy. It is called on each accepted fix, when motion stops and at start.
     */
    private void rotateHints() {
        this.previousNetworkHint = this.networkHint;
        this.networkHint = 0;
        this.networkTimeout = 0;
        this.previousClusterHint = this.clusterHint;
        this.clusterHint = 0;
        this.previousDrivingHint = this.drivingHint;
        this.drivingHint = 0;
    }

    /**
     * Returns true only when the property is non-blank and Boolean.parseBoolean reads it as true,
     * ignoring case. A missing config, property or value gives false.
     */
    protected boolean isPassiveEnabled() {
        if (this.config != null) {
            Properties properties = this.config.properties;
            if (properties != null) {
                String enabled = properties.getProperty("geofencePassiveLocationUpdates");
                if (enabled != null && enabled.trim().length() > 0) {
                    return Boolean.parseBoolean(enabled);
                }
            }
        }
        return false;
    }

    /**
     * Removing the listener is the only step, and it is skipped once wifiScanner is null after
     * onDestroy.
     */
    final void removeWifiScanListener() {
        WifiScanDataService wifiScanner = this.wifiScanner;
        if (wifiScanner != null) {
            wifiScanner.removeListener(this);
        }
    }

    /**
     * Detaches from whichever provider activeSource names and cancels the pending timeout.
     * activeSource itself is left unchanged.
     */
    final void detachLocationListeners() {
        NetworkLocationDataService networkProvider = this.networkProvider;
        LocationDataService locationDataService = this.locationSource;
        ScheduledPool timeoutPool = this.timeoutPool;
        if (networkProvider != null && locationDataService != null && timeoutPool != null) {
            if (this.activeSource == 0) {
                networkProvider.removeLocationListener(this);
                networkProvider.removeStatusListener(this);
            } else if (this.activeSource == 1) {
                locationDataService.removeLocationListener(this);
                locationDataService.removeStatusListener(this);
            }
            timeoutPool.cancelActive();
        }
    }

    /**
     * Emits every held-back egress when no usable fix can be had, so a pending egress is not lost,
     * and tells the store those points are outside. Points the store no longer knows are dropped.
     * The map is emptied either way, and networkHint returns to 0.
     */
    private void flushEgress() {
        // Called when an attempt fails, or no provider is usable, while networkHint is 1. The
        // key-set iterator runs while synchronized on the map, and each key is removed through it
        // as it is read.
        Map<PlaceKey, int[]> egressCounts = this.egressCounts;
        GeofenceStore store = this.store;
        if (egressCounts != null && store != null) {
            LinkedList<ClusterPoint> egressPoints = new LinkedList();
            Set<PlaceKey> keySet = egressCounts.keySet();
            synchronized (egressCounts) {
                Iterator<PlaceKey> it = keySet.iterator();
                while (it.hasNext()) {
                    ClusterPoint clusterPoint = store.getPoint(it.next());
                    if (clusterPoint != null) {
                        egressPoints.add(clusterPoint);
                        store.markOutside(clusterPoint.geofence);
                    }
                    it.remove();
                }
            }
            if (egressPoints.peek() != null) {
                LocationBatch locationBatch = new LocationBatch(this.lastFix);
                locationBatch.geofenceId = "egress";
                locationBatch.breaches = egressPoints;
                notifyEgress(locationBatch);
            }
            this.networkHint = 0;
        }
    }

    /**
     * Delivers in the same way as notifyStateChanged: the queue's monitor is held, and a throwing
     * listener is logged without stopping the others.
     */
    private void notifyEgress(LocationBatch locationBatch) {
        Queue<EgressListener> egressListeners = this.egressListeners;
        if (egressListeners != null) {
            synchronized (egressListeners) {
                Iterator<EgressListener> it = egressListeners.iterator();
                while (it.hasNext()) {
                    try {
                        it.next().onEgressBatch(locationBatch);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * Delivers ingress batches with the same locking and per-listener error handling as
     * notifyEgress.
     */
    private void notifyIngress(LocationBatch locationBatch) {
        Queue<IngressListener> ingressListeners = this.ingressListeners;
        if (ingressListeners != null) {
            synchronized (ingressListeners) {
                Iterator<IngressListener> it = ingressListeners.iterator();
                while (it.hasNext()) {
                    try {
                        it.next().onIngressBatch(locationBatch);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * Delivers passive batches with the same locking and per-listener error handling as
     * notifyEgress.
     */
    private void notifyPassive(LocationBatch locationBatch) {
        Queue<PassiveListener> passiveListeners = this.passiveListeners;
        if (passiveListeners != null) {
            synchronized (passiveListeners) {
                Iterator<PassiveListener> it = passiveListeners.iterator();
                while (it.hasNext()) {
                    try {
                        it.next().onPassiveBatch(locationBatch);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * Delivers nearest-point updates with the same locking and per-listener error handling as
     * notifyEgress. Both arguments may be null.
     */
    private void notifyClusterChanged(ClusterPoint nearestInside, ClusterPoint nearestOther) {
        Queue<ClusterChangeListener> clusterListeners = this.clusterListeners;
        if (clusterListeners != null) {
            synchronized (clusterListeners) {
                Iterator<ClusterChangeListener> it = clusterListeners.iterator();
                while (it.hasNext()) {
                    try {
                        it.next().onClusterChanged(nearestInside, nearestOther);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionLog.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }
}
