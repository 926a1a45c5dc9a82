/*
 * Watches for the end of a stationary period once STATIONARY_START arrives, arming breakout
 * sources: significant-motion wakeups (or, without that sensor, a delayed task on its own pool),
 * proximity changes, passive location fixes and wifi scans. A wakeup, a proximity change, or a
 * wifi scan whose networks mostly differ from the previous one turns the sources off and asks
 * motionDetector for a cumulative CHECK_SIGNIFICANT_MOTION; true raises STATIONARY_END, false
 * re-arms the sources. Passive fixes are fused by inverse-variance weighting and end the period
 * directly when a fix lies beyond the combined accuracy. All triggers share one 32-second throttle
 * in lastCheckMillis, and onReset nulls every collaborator, which the handlers' null checks then
 * skip.
 */
package com.draradex.locationengine.stationary;

import com.draradex.geo.GeoMath;
import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.math.LocationUtil;
import com.draradex.locationengine.messaging.MessageNode;
import com.draradex.locationengine.core.messaging.detection.MotionDetector;
import com.draradex.locationengine.core.messaging.detection.PassiveDetector;
import com.draradex.locationengine.core.messaging.detection.ProximityDetector;
import com.draradex.locationengine.core.messaging.detection.WifiScanDetector;
import com.draradex.locationengine.model.Descriptor;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.core.service.MotionSensorService;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.core.service.WifiScanDataService;
import com.draradex.locationengine.threading.ScheduledPool;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * detects the end of a stationary period.
 */
public final class StationaryDetector extends MessageNode<ComponentHolder> {
    /**
     * Time of the last trigger let through the throttle, shared by the wakeup, proximity, passive
     * location and wifi handlers; STATIONARY_START sets it to 0 so the first trigger always
     * passes.
     */
    long lastCheckMillis;

    /**
     * Last passive fix accepted as a move, or the first fix of the period; the next fix is tested
     * against it with isMoveBeyondNoise.
     */
    LocationFix lastFix;
    /**
     * Running fused position: the first accepted fix object itself, with later fixes written into
     * its fields, so that fix object is changed too.
     */
    LocationFix fusedFix;

    /**
     * wifi scan results of the previous check, compared against the next scan.
     */
    Queue<Descriptor> pendingWifiScans = new ConcurrentLinkedQueue<Descriptor>();

    /**
     * Holds endDetectTask; resumed at STATIONARY_START, paused at STATIONARY_END and shut down in
     * onReset.
     */
    ScheduledPool endDetectPool;
    /**
     * Scheduled, a minute ahead, only when no significant motion sensor is available. It opens the
     * trace span that a negative CHECK_SIGNIFICANT_MOTION result or STATIONARY_END closes, as the
     * other paths into that check do. After reset the tracer is null and it does nothing.
     */
    Runnable endDetectTask = new Runnable() {
        @Override
        public void run() {
            ServiceTracker tracer = StationaryDetector.this.tracer;

            if (tracer != null) {
                tracer.startTracking("DetectTerminationStationary");

                enqueue(StationaryDetector.this, "CHECK_STATIONARY_END", null);
            }
        }
    };

    PassiveDetector passiveDetector;
    ProximityDetector proximityDetector;

    MotionDetector motionDetector;
    MotionDetector wakeupMotionDetector;

    WifiScanDetector wifiScanDetector;

    MotionSensorService motionSensor;
    ServiceTracker tracer;
    WifiScanDataService wifiScanner;

    /**
     * Each detector is built over holder and later released in onReset; the services and the pool
     * come from holder.components.
     */
    public StationaryDetector(ComponentHolder holder) {
        super(holder);

        endDetectPool = holder.components.runnerManager.getDelayedPool("stationaryEndDetectThreadPool");

        passiveDetector = new PassiveDetector(holder);

        proximityDetector = new ProximityDetector(holder);

        motionDetector = new MotionDetector(holder);
        wakeupMotionDetector = new MotionDetector(holder);

        wifiScanDetector = new WifiScanDetector(holder);

        motionSensor = holder.components.significantMotionDataService;

        tracer = holder.components.wakeLockDataService;

        wifiScanner = holder.components.wifiScanDataService;
    }

    /**
     * After this, pendingWifiScans and endDetectPool are null, so STATIONARY_START returns at its
     * guard, and startDetection and stopDetection return before touching any detector.
     */
    @Override
    protected void onReset() {
        lastFix = null;
        fusedFix = null;

        if (passiveDetector != null) {
            passiveDetector.release();
            passiveDetector = null;
        }

        if (proximityDetector != null) {
            proximityDetector.release();
            proximityDetector = null;
        }

        if (pendingWifiScans != null) {
            pendingWifiScans.clear();
            pendingWifiScans = null;
        }

        endDetectTask = null;

        if (endDetectPool != null) {
            endDetectPool.shutdown();
            endDetectPool = null;
        }

        if (motionDetector != null) {
            motionDetector.release();
            motionDetector = null;
        }

        if (wakeupMotionDetector != null) {
            wakeupMotionDetector.release();
            wakeupMotionDetector = null;
        }

        motionSensor = null;

        tracer = null;

        wifiScanner = null;

        if (wifiScanDetector != null) {
            wifiScanDetector.release();
            wifiScanDetector = null;
        }
    }

    /**
     * Only STATIONARY_START is acted on here; any other id is ignored.
     */
    @Override
    protected void onDirect(MessageNode<?> sender, String msgId, Object data) {
        if (msgId == "STATIONARY_START") {
            // local mutable state
            Queue<Descriptor> pendingWifiScans = this.pendingWifiScans;

            ScheduledPool endDetectPool = this.endDetectPool;

            if ((pendingWifiScans == null) || (endDetectPool == null)) {
                return;
            }

            // Clears the throttle time, the stored scan and both fixes so the new period starts
            // without history; the first wifi scan then has n == 0 and always triggers a check.
            lastCheckMillis = 0;

            pendingWifiScans.clear();

            lastFix = null;
            fusedFix = null;

            // Records the sender through attach; STATIONARY_END clears it again with attach(null,
            // null).
            attach(sender, msgId);

            // The pool is resumed before startDetection so endDetectTask can be queued on it when
            // no significant motion sensor exists.
            endDetectPool.resume();

            // begin detection
            startDetection();
        }
    }

    @Override
    protected void onForwarded(MessageNode<?> sender, String msgId, Object data) {
        // a wakeup or a proximity change may indicate movement.
        if ((msgId == "CHECK_SIGNIFICANT_MOTION_WAKEUP") ||
                (msgId == "CHECK_PROXIMITY_CHANGE")) {
            // local mutable state
            MotionDetector motionDetector = this.motionDetector;

            if (motionDetector == null) {
                return;
            }

            // throttle detections.
            long currentMillis = System.currentTimeMillis();

            // Passes only when strictly more than 32000 ms have gone by since the last accepted
            // trigger of any kind; a message inside that window is dropped.
            if ((currentMillis - lastCheckMillis) > 32000L) {
                lastCheckMillis = currentMillis;

                // turn off breakout detection
                stopDetection();

                // Opens the span that a negative check result or STATIONARY_END later closes.
                holdAwake();

                // now check cumulatively for breakout via super-sensitive motion detector.
                motionDetector.enqueue(this, "CHECK_SIGNIFICANT_MOTION", true);
            } else {
                new StringBuilder().append(msgId).append(" throttled");
            }

            return;
        } else if (msgId == "CHECK_STATIONARY_END") {
            // local mutable state
            MotionDetector motionDetector = this.motionDetector;

            // Reached from endDetectTask, which already opened the span, so holdAwake is not
            // called here.
            if (motionDetector != null) {
                // stop checks from coming via location/proximity/wifi receivers
                stopDetection();

                // start long running cumulative detection to check for the end of stationary.
                motionDetector.enqueue(this, "CHECK_SIGNIFICANT_MOTION", true);
            }

            return;
        } else if (msgId == "CHECK_SIGNIFICANT_MOTION") {
            // local mutable state
            MotionDetector motionDetector = this.motionDetector;
            ServiceTracker tracer = this.tracer;

            // motionDetector is needed to stop the cumulative updates and tracer to close the span
            // on a negative result.
            if ((motionDetector != null) && (tracer != null)) {
                // stop the detector from sending more detection updates.
                motionDetector.enqueue(this, "CHECK_SIGNIFICANT_MOTION", false);

                // data carries the Boolean outcome of the cumulative check.
                if (((Boolean) data).booleanValue()) {
                    // sm is detected for the cumulative duration.
                    // signal stationary end to higher level.
                    enqueue(this, "STATIONARY_END", null);
                } else {
                    // Re-arms the sources first, then closes the span opened by whichever path
                    // requested the check.
                    startDetection();

                    tracer.stopTracking("DetectTerminationStationary");
                }
            }

            return;
        } else if (msgId == "SIGNIFICANT_MOTION_TIMEOUT") {
            // signal stationary end
            enqueue(this, "STATIONARY_END", null);

            return;
        } else if (msgId == "PASSIVE_LOCATION_DETECTION") {
            long currentMillis = System.currentTimeMillis();

            // Same 32-second throttle as the other triggers; lastCheckMillis advances even when
            // the fix is then ignored as noise or filtered out.
            if ((currentMillis - lastCheckMillis) > 32000L) {
                lastCheckMillis = currentMillis;

                LocationFix current = (LocationFix) data;
                LocationFix last = lastFix;

                // The first fix of the period is always taken; later ones only when
                // isMoveBeyondNoise agrees, and with a 32000 ms cap any fix 32 s or more newer
                // counts as a move regardless of distance. Otherwise nothing changes, lastFix
                // included.
                if ((last == null) ||
                        LocationUtil.isMoveBeyondNoise(last, current, 32000L)) {
                    // With no previous fix, elapsedTime is the fix's own timestamp.
                    long elapsedTime = current.timestamp - ((last != null) ? last.timestamp : 0);
                    double accuracy = current.accuracy;
                    long age = current.elapsedTime;

                    // Rejects non-positive elapsed time, accuracy above 450 or NaN (NaN fails the
                    // <= test), and an age above 20000 ms.
                    if ((elapsedTime <= 0) ||
                            !(accuracy <= 450.0) ||
                            (age > 20000L)) {
                        StringBuilder buffer = new StringBuilder();

                        buffer.append("filtered passive location:");
                        buffer.append("elapsedTime=").append(elapsedTime).append(',');
                        buffer.append("accuracy=").append(accuracy).append(',');
                        buffer.append("age=").append(age);
                    } else {
                        // end stationary if the displacement exceeds the combined noise, otherwise fuse.
                        stopDetection();

                        // fuse
                        if (fusedFix == null) {
                            // The first accepted fix becomes the fused position unchanged.
                            fusedFix = current;
                        } else {
                            double lat = fusedFix.latitude;
                            double lon = fusedFix.longitude;
                            double acc = fusedFix.accuracy;

                            double clat = current.latitude;
                            double clon = current.longitude;
                            double cacc = current.accuracy;

                            double displacement = GeoMath.haversineDistance(lat, lon, clat, clon);

                            double variance1 = acc * acc;
                            double variance2 = cacc * cacc;

                            double displacement2 = displacement * displacement;
                            double variance12 = variance1 + variance2;

                            // Ends the period when d² ≥ v1 + v2: accuracies 30 and 40 give √2500 =
                            // 50, so a displacement of 50 or more ends it. With both accuracies 0,
                            // a non-zero displacement is divided by itself, giving 1, which also
                            // ends it.
                            if ((displacement2 / ((variance12 > 0) ? variance12 : displacement2)) >= 1) {
                                // displacement is out of noise.
                                enqueue(this, "STATIONARY_END", null);

                                return;
                            } else {
                                // weight location fixes based on error variance
                                double newError = Math.sqrt((variance1 * variance2) / ((variance12 > 0) ? variance12 : variance1));

                                double newErrorVariance = newError * newError;

                                // p1 works out to v2/(v1+v2) and p2 to v1/(v1+v2), summing to 1,
                                // so the more accurate fix weighs more: 576/900 = 0.64 for the
                                // accuracy-30 fix and 576/1600 = 0.36 for the other.
                                double p1 = newErrorVariance / ((variance1 > 0) ? variance1 : newErrorVariance);
                                double p2 = newErrorVariance / ((variance2 > 0) ? variance2 : newErrorVariance);

                                // A weighted average of the raw coordinates, written into
                                // fusedFix's own fields.
                                fusedFix.latitude = (p1 * lat) + (p2 * clat);
                                fusedFix.longitude = (p1 * lon) + (p2 * clon);
                                fusedFix.accuracy = newError;

                                StringBuilder buffer = new StringBuilder();

                                buffer.append("fusedPosition=").append(fusedFix);
                            }
                        }

                        // Only an accepted fix advances lastFix; startDetection then re-arms the
                        // sources stopped above.
                        lastFix = current;

                        startDetection();
                    }
                }
            } else {
                new StringBuilder().append(msgId).append(" throttled");
            }

            return;
        } else if (msgId == "WIFI_SCAN_WAKEUP") {
            // local mutable state
            Queue<Descriptor> pendingWifiScans = this.pendingWifiScans;
            MotionDetector motionDetector = this.motionDetector;

            if ((pendingWifiScans == null) || (motionDetector == null)) {
                return;
            }

            // throttle detections.
            long currentMillis = System.currentTimeMillis();

            // Same shared 32-second throttle as the other triggers.
            if ((currentMillis - lastCheckMillis) > 32000L) {
                lastCheckMillis = currentMillis;

                // data is the current scan as a list of Descriptor entries.
                List<Descriptor> currentWifiScans = (List<Descriptor>) data;
                int size = currentWifiScans.size();

                int n = 0;
                int hits = 0;

                synchronized (pendingWifiScans) /* lock for iterator */ {
                    for (Iterator<Descriptor> cursor = pendingWifiScans.iterator(); cursor.hasNext(); ) {
                        Descriptor lastWifiScan = cursor.next();

                        // Each previous entry counts toward n whether or not it can match; a hit
                        // is a previous network whose name, its ssid or when blank its bssid,
                        // appears anywhere in the current scan, so entries with both blank never
                        // hit.
                        if (size > 0) {
                            String lastSSID = lastWifiScan.ssid;

                            if ((lastSSID == null) || (lastSSID.trim().length() == 0)) lastSSID = lastWifiScan.bssid;

                            if ((lastSSID != null) && (lastSSID.trim().length() > 0)) {
                                for (int i = 0; i < size; ++i) {
                                    Descriptor currentWifiScan = currentWifiScans.get(i);

                                    String currentSSID = currentWifiScan.ssid;

                                    if ((currentSSID == null) || (currentSSID.trim().length() == 0)) currentSSID = currentWifiScan.bssid;

                                    if (lastSSID.equals(currentSSID)) {
                                        ++hits;

                                        break;
                                    }
                                }
                            }
                        }

                        // Every previous entry is removed, and the current scan is added below, so
                        // the next scan is compared with this one only.
                        cursor.remove();

                        ++n;
                    }

                    for (int i = 0; i < size; ++i) {
                        pendingWifiScans.add(currentWifiScans.get(i));
                    }
                }

                StringBuilder buffer = new StringBuilder();

                buffer.append("hits=").append(hits).append(',');
                buffer.append("n=").append(n).append(',');
                buffer.append('%').append('=').append((n > 0) ? (1.0 * hits / n) : 0);

                // if at most half are hits, signal potential movement
                if ((n == 0) || ((1.0 * hits / n) <= 0.5)) {
                    // turn off breakout detection
                    stopDetection();

                    // Reached when at most half the previous entries were found or there were
                    // none: 2 of 4 gives 0.5 and triggers, 3 of 4 gives 0.75 and does not; an
                    // empty current scan yields no hits and triggers as well.
                    holdAwake();

                    // now check cumulatively for breakout via super-sensitive motion detector.
                    motionDetector.enqueue(this, "CHECK_SIGNIFICANT_MOTION", true);
                }
            } else {
                new StringBuilder().append(msgId).append(" throttled");
            }

            return;
        } else if (msgId == "STATIONARY_END") {
            // local mutable state
            ScheduledPool endDetectPool = this.endDetectPool;
            ServiceTracker tracer = this.tracer;

            // Both are needed to stop the sources and close the span; after onReset this message
            // does nothing.
            if ((endDetectPool != null) && (tracer != null)) {
                // turn off all breakout detection
                stopDetection();

                // Paused rather than shut down, so the next STATIONARY_START can resume it.
                endDetectPool.pause();

                // detach from the sender
                attach(null, null);

                // After detaching, the same id and data are handed to the sender's enqueue.
                sender.enqueue(sender, msgId, data);

                // Closes the span opened by holdAwake or endDetectTask.
                tracer.stopTracking("DetectTerminationStationary");
            }

            return;
        }
    }

    /**
     * Arms every breakout source, and does nothing unless every collaborator, endDetectTask
     * included, is still present.
     */
    private void startDetection() {
        // local mutables
        MotionSensorService motionSensor = this.motionSensor;

        MotionDetector wakeupMotionDetector = this.wakeupMotionDetector;

        ScheduledPool endDetectPool = this.endDetectPool;
        Runnable endDetectTask = this.endDetectTask;

        ProximityDetector proximityDetector = this.proximityDetector;
        PassiveDetector passiveDetector = this.passiveDetector;
        WifiScanDetector wifiScanDetector = this.wifiScanDetector;

        if ((motionSensor == null) || (wakeupMotionDetector == null) ||
                (endDetectPool == null) || (endDetectTask == null) ||
                (proximityDetector == null) || (passiveDetector == null) || (wifiScanDetector == null)) {
            return;
        }

        // start sm detection
        if (motionSensor.isSignificantMotionAvailable()) {
            // With the sensor available, the wakeup detector is armed and the pool's timer is left
            // unused.
            wakeupMotionDetector.enqueue(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", true);
        } else {
            // Without the sensor, endDetectTask goes onto the pool through replace, and its
            // CHECK_STATIONARY_END serves as the fallback check.
            endDetectPool.replace(endDetectTask);
        }

        // start breakout detection
        proximityDetector.enqueue(this, "CHECK_PROXIMITY_CHANGE", true);
        passiveDetector.enqueue(this, "PASSIVE_LOCATION_DETECTION", true);
        wifiScanDetector.enqueue(this, "WIFI_SCAN_WAKEUP", true);
    }

    /**
     * Keeps the device awake until the check's result closes the span.
     */
    private void holdAwake() {
        // Each call pairs with a stopTracking for the same name on a negative check result or at
        // STATIONARY_END.
        if (tracer != null) {
            tracer.startTracking("DetectTerminationStationary");
        }
    }

    /**
     * Mirrors startDetection with false; endDetectTask is not checked here because cancelActive
     * works on the pool alone.
     */
    private void stopDetection() {
        // local mutables
        MotionSensorService motionSensor = this.motionSensor;

        MotionDetector wakeupMotionDetector = this.wakeupMotionDetector;

        ScheduledPool endDetectPool = this.endDetectPool;

        ProximityDetector proximityDetector = this.proximityDetector;
        PassiveDetector passiveDetector = this.passiveDetector;
        WifiScanDetector wifiScanDetector = this.wifiScanDetector;

        if ((motionSensor == null) || (wakeupMotionDetector == null) ||
                (endDetectPool == null) ||
                (proximityDetector == null) || (passiveDetector == null) || (wifiScanDetector == null)) {
            return;
        }

        if (motionSensor.isSignificantMotionAvailable()) {
            wakeupMotionDetector.enqueue(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", false);
        } else {
            // Without the sensor, the scheduled endDetectTask is cancelled through the pool
            // instead of disarming the wakeup detector.
            endDetectPool.cancelActive();
        }

        // stop breakout detection
        proximityDetector.enqueue(this, "CHECK_PROXIMITY_CHANGE", false);
        passiveDetector.enqueue(this, "PASSIVE_LOCATION_DETECTION", false);
        wifiScanDetector.enqueue(this, "WIFI_SCAN_WAKEUP", false);
    }
}
