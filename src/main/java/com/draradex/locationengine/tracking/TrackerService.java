/*
 * Turns location fixes into published route results. onAttach takes the engine's thread pool,
 * location source, road data and wake-lock services and builds the update task. onStart resets
 * state, makes a new RouteMatcher, resumes the pool and registers for fixes, so it needs onAttach
 * to have run first. Each fix moves the road data position and is either published raw or stored
 * for the update task, which matches it, filters the estimates by time and publishes them. onStop
 * unregisters and pauses. onDestroy clears the fields, after which the null guards make every
 * method do nothing.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.LocationDataService;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.threading.ProviderBase;
import com.draradex.locationengine.threading.ThreadPool;
import com.draradex.locationengine.core.tracking.model.LatLng;
import com.draradex.locationengine.core.tracking.model.LocationQuery;
import com.draradex.locationengine.core.tracking.model.PathSegment;
import com.draradex.locationengine.core.tracking.model.PathState;
import com.draradex.locationengine.core.tracking.model.TrackerResult;
import com.draradex.locationengine.core.tracking.routing.RouteSolver;
import com.draradex.logging.ExceptionLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * background positioning service
 */
public final class TrackerService extends ProviderBase implements LocationDataService.LocationUpdateListener,
        LocationDataService.LocationStatusListener {

    /**
     * Called once for each published result, on the thread doing the publishing, while the
     * listener queue's lock is held. That is a pool thread for matched results and the
     * fix-delivering thread for raw fixes.
     */
    public interface Listener {

        public abstract void onUpdate(final TrackerResult result);
    }

    /**
     * time a result was last published to the listeners
     */
    AtomicLong lastAccessTime = new AtomicLong(0);

    /**
     * start time of the running update, 0 when idle
     */
    AtomicLong updateStartTime = new AtomicLong(0);

    /**
     * Walked by flushPending after each update, and cleared and dropped in onDestroy.
     */
    Queue<Object> pending = new ConcurrentLinkedQueue<Object>();

    /**
     * The same name is used as the tag for exception logs and for power tracking below.
     */
    public TrackerService() {
        super("LocationEngineTrackerService");
    }

    @Override
    protected final void onAttach(final ComponentAccessor componentAccessor) {

        // Fails with a ClassCastException if the accessor is anything other than a LocationEngine.
        this.engine = (LocationEngine) componentAccessor;

        this.executor = this.engine.components.runnerManager.getThreadPool(
                "trackerUpdateThreadPool");

        // The task reads the fix and matcher when it runs, not when it was queued, so it always
        // works on the newest stored fix. Once onDestroy has nulled these fields, the task does
        // nothing.
        this.updateTask = new Runnable() {

            @Override
            public final void run() {

                final AtomicLong updateStartTime = TrackerService.this.updateStartTime;

                final LocationFix locFix = TrackerService.this.location;
                final RouteMatcher matcher = TrackerService.this.matcher;

                final AtomicLong accessTime = TrackerService.this.lastAccessTime;

                if (updateStartTime != null && locFix != null && matcher != null && accessTime != null) {

                    // runs counts every task that reached matching, including ones that fail or
                    // find no match, so runs can exceed hits plus misses.
                    ++TrackerService.this.runs;

                    final long now = System.currentTimeMillis();
                    // Nonzero start time marks an update as running; onGpsLocation reads it.
                    updateStartTime.set(now);

                    boolean omit = false;

                    try {

                        final LocationQuery query = new LocationQuery(locFix);

                        List<PathState> matches = matcher.match(query);

                        // A null or empty match list publishes nothing and counts as neither a hit
                        // nor a miss.
                        if ((matches == null ? 0 : matches.size()) > 0) {

                            // skip when no latency is allowed and a result was published since this update started
                            if (!(matcher.maxLatency > 0) &&
                                    updateStartTime.get() <= accessTime.get()) {

                                // Example: an update starts at 10,000 ms, and onGpsLocation
                                // publishes a raw fix at 11,200 ms. lastAccessTime (11,200) is not
                                // below the start time, so this slower match is dropped. When
                                // maxLatency is above 0, nothing is ever omitted.
                                ++TrackerService.this.misses;

                                omit = true;
                            }
                            else {

                                ++TrackerService.this.hits;

                                // without latency only the first match is used
                                if (!(matcher.maxLatency > 0)) {

                                    // The subList is a view of the matcher's list that holds only
                                    // its first estimate.
                                    matches = matches.subList(0, 1);
                                }

                                // Publishing goes through notifyListeners, which also advances
                                // lastAccessTime.
                                filterRoutes(matches);
                            }
                        }
                    }
                    catch (final Exception e) {

                        // Errors from matching or filtering are logged and not rethrown. The
                        // finally block still resets the start time, so a failed fix does not
                        // leave an update marked as running.
                        ExceptionLog.logException("LocationEngineTrackerService", e);
                    }
                    finally {

                        // Reset to 0 so that onGpsLocation sees no running update and schedules
                        // the next fix instead of publishing it raw.
                        updateStartTime.set(0);

                        final long updateTime = System.currentTimeMillis() - now;

                        // totalTime feeds the average, computed as totalTime / runs in whole
                        // milliseconds; for example, 1,000 ms over 4 runs gives 250.
                        TrackerService.this.totalTime += updateTime;

                        {

                            final StringBuilder b = new StringBuilder();

                            b.append("omitted=");
                            b.append(omit);

                            b.append("|updateTime=");
                            b.append(updateTime);

                            b.append("|runs=");
                            b.append(TrackerService.this.runs);
                            b.append("|hits=");
                            b.append(TrackerService.this.hits);
                            b.append("|misses=");
                            b.append(TrackerService.this.misses);
                            b.append("|avg=");
                            b.append(TrackerService.this.runs > 0 ?
                                    (TrackerService.this.totalTime / TrackerService.this.runs) : 0);
                        }

                        // Runs after every task, including one that failed.
                        TrackerService.this.flushPending();
                    }
                }
            }
        };

        // These come from the engine or its components and stay null until attach, which keeps
        // onStart and onGpsLocation idle before it.
        this.locationSource = this.engine.components.locationDataService;

        this.roadDataService = this.engine.roadDataService;

        this.monitor = this.engine.components.wakeLockDataService;
    }

    ThreadPool executor;

    LocationEngine engine;
    /**
     * A new matcher is made on each onStart and is null before the first start, so fixes are
     * ignored until then. Its maxLatency chooses between keeping only the first estimate and
     * keeping all of them.
     */
    RouteMatcher matcher;

    ServiceTracker monitor;

    LocationDataService locationSource;

    /**
     * road data service
     */
    RouteSolver roadDataService;

    /**
     * queue of consumers
     */
    public Queue<Listener> updateListeners = new ConcurrentLinkedQueue<Listener>();

    /**
     * The latest fix handed to the update task; each scheduled fix overwrites it.
     */
    LocationFix location;
    /**
     * The last published result, whose timestamp is the time floor used by filterRoutes; it is
     * cleared on each start.
     */
    TrackerResult lastResult;

    Runnable updateTask;

    /**
     * Does nothing while no location source is set, that is before attach or after destroy.
     */
    private void registerObservers() {

        final LocationDataService service = this.locationSource;

        if (service != null) {

            service.addLocationListener(this);
            service.addStatusListener(this);
        }
    }

    private void unregisterObservers() {

        final LocationDataService service = this.locationSource;

        if (service != null) {

            service.removeLocationListener(this);
            service.removeStatusListener(this);
        }
    }

    @Override
    public final void onGpsLocation(final LocationFix fix) {

        final RouteSolver roadMap = this.roadDataService;
        final RouteMatcher matcher = this.matcher;

        final AtomicLong updateStartTime = this.updateStartTime;
        final ThreadPool executor = this.executor;

        final Runnable runnable = this.updateTask;

        if (roadMap != null && matcher != null && updateStartTime != null && executor != null && runnable != null) {

            if (fix != null) {

                // ignore fixes older than 15 seconds
                if (fix.elapsedTime <= 15000) {

                    {

                        // Every fix that passes the age check moves the road data position,
                        // whether it is then published raw or scheduled.
                        roadMap.setPosition(fix.latitude, fix.longitude);

                        // without latency, publish the raw fix once the running update has taken over a second
                        if (!(matcher.maxLatency > 0) &&
                                updateStartTime.get() != 0 &&
                                System.currentTimeMillis() - updateStartTime.get() > 1000) {

                            // Example: an update started at 20,000 ms. A fix arriving at 21,500 ms
                            // is 1,500 ms in, so it is published raw and location is left alone. A
                            // fix at 20,600 ms would instead be stored and scheduled.
                            this.notifyListeners(new TrackerResult(fix));
                        }

                        // otherwise schedule a match for this fix
                        else {

                            // Stored before the task is queued, because the task reads this field
                            // only when it runs.
                            this.location = fix;

                            executor.cancelActive();
                            executor.execute(runnable);
                        }
                    }
                }
            }
        }
    }

    /**
     * filters and publishes route estimates
     * 
     * @param points
     *            point estimates
     */
    protected final void filterRoutes(final List<PathState> points) {

        // With no road data, or with no estimates, nothing is published.
        final RouteSolver roadMap = this.roadDataService;

        if (roadMap != null) {

            final int inputCount = points == null ? 0 : points.size();

            if (inputCount > 0) {

                final List<PathSegment> refinedPoints = new ArrayList<PathSegment>();

                {

                    // lastRouteTime starts at the last published result's timestamp (0 before any)
                    // and only grows, so every kept item is newer than what listeners already saw.
                    // The timestamp is compared directly with millisecond times.
                    long lastRouteTime = 0;

                    {

                        final TrackerResult lastResult = this.lastResult;

                        if (lastResult != null) {

                            lastRouteTime = lastResult.timestamp;
                        }
                    }

                    {

                        long segmentTime;
                        long nextSegmentTime;

                        PathState currentPoint;
                        PathState nextPoint;

                        for (int ii = 0, nn = inputCount; ii < nn; ++ii) {

                            currentPoint = points.get(ii);

                            // For example, 6.25 s becomes 6,250 ms; the cast drops any fraction of
                            // a millisecond.
                            segmentTime = (long) (1000 * currentPoint.timeSeconds());

                            // Bounded by the next point; the last point has no upper bound.
                            nextSegmentTime = ii + 1 < nn ?
                                    (long) (1000 * ((nextPoint = points.get(ii + 1)).timeSeconds())) :
                                    Long.MAX_VALUE;

                            // Example: the last result was published at 5,000 ms and the estimates
                            // are at 6.0 s and then 5.5 s. The first is not below 5,500, so it is
                            // dropped. The second passes, since as the last point it has no upper
                            // bound.
                            if (segmentTime > lastRouteTime && segmentTime < nextSegmentTime) {

                                {

                                    // add the newer route segments for this estimate
                                    {

                                        long thisRouteTime;

                                        long nextRouteTime;

                                        PathSegment thisRoute;
                                        PathSegment nextRoute;

                                        {

                                            // Segments come from the road data for this estimate.
                                            // Each kept segment raises lastRouteTime, so kept
                                            // segments have strictly rising start times.
                                            final List<PathSegment> routes = roadMap.buildSegments(currentPoint);

                                            final int routeCount = routes == null ? 0 : routes.size();

                                            if (routeCount > 0) {

                                                for (int jj = 0; jj < routeCount; ++jj) {

                                                    thisRoute = routes.get(jj);

                                                    thisRouteTime = thisRoute.startTime();

                                                    // Route segments are bounded by the next segment, or
                                                    // by the estimate's own time for the last one.
                                                    nextRouteTime = jj + 1 < routeCount ?
                                                            (nextRoute = routes.get(jj + 1)).startTime() :
                                                            segmentTime;

                                                    // A segment must start after everything kept so far,
                                                    // and before the next segment or, for the last one,
                                                    // before the estimate itself.
                                                    if (thisRouteTime > lastRouteTime && thisRouteTime < nextRouteTime) {

                                                        refinedPoints.add(thisRoute);

                                                        lastRouteTime = thisRouteTime;
                                                    }
                                                    else
                                                    {

                                                        final StringBuilder q = new StringBuilder();

                                                        q.append("filtered[old route]=");

                                                        q.append(thisRoute.latitude());
                                                        q.append(",");
                                                        q.append(thisRoute.longitude());

                                                        q.append(",");
                                                        q.append(lastRouteTime);

                                                        q.append(",");
                                                        q.append(thisRouteTime);

                                                        q.append(",");
                                                        q.append(nextRouteTime);

                                                        q.append(",");
                                                        q.append(segmentTime);

                                                        q.append(",");
                                                        q.append(this.lastResult != null ? this.lastResult.timestamp : 0);

                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The estimate itself follows its segments and becomes the new
                                    // time floor.
                                    refinedPoints.add(new PathSegment(currentPoint));

                                    lastRouteTime = segmentTime;
                                }
                            }
                            else
                            {

                                final StringBuilder q = new StringBuilder();

                                q.append("filtered[old eval]=");

                                q.append(currentPoint.latitude());
                                q.append(",");
                                q.append(currentPoint.longitude());

                                continue;
                            }
                        }
                    }
                }

                final int outputCount = refinedPoints.size();

                if (outputCount > 0) {

                    // The newest kept item becomes the main result. The backward walk below never
                    // removes it, because it is the first one seen.
                    final TrackerResult result = new TrackerResult(refinedPoints.get(outputCount - 1));

                    {

                        final HashSet<String> seenRoutes = new HashSet<String>();

                        // drop duplicate positions, keeping the latest
                        for (int ii = outputCount - 1; ii >= 0; --ii) {

                            final LatLng route = refinedPoints.get(ii);

                            // Positions are compared as "lat,lng" text. Walking from the end keeps
                            // the latest copy, and removing by index leaves the lower indices
                            // unchanged. Example: A, B, A becomes B, A, keeping the later A.
                            if (!seenRoutes.add(route.lat + "," + route.lng)) {

                                refinedPoints.remove(ii);
                            }
                        }
                    }

                    {

                        // wrap each segment as a result
                        {

                            final List<TrackerResult> routes = new ArrayList<TrackerResult>();

                            // Results are listed oldest first, in the order their segments were
                            // kept.
                            for (int ii = 0, nn = refinedPoints.size(); ii < nn; ++ii) {

                                routes.add(new TrackerResult(refinedPoints.get(ii)));
                            }

                            result.routes = routes;
                        }
                    }

                    this.notifyListeners(result);
                }
            }
        }
    }

    private void notifyListeners(final TrackerResult result) {

        final AtomicLong lastAccessTime = this.lastAccessTime;
        final Queue<Listener> listeners = this.updateListeners;

        // Does nothing once onDestroy has nulled the time or the listener queue.
        if (lastAccessTime != null && listeners != null) {

            // record when a result was last published
            lastAccessTime.set(System.currentTimeMillis());

            // The publish time is set before listeners run, so a running update task already sees
            // it in its stale check. lastResult becomes the time floor for the next filterRoutes.
            this.lastResult = result;

            // A raw fix arrives without routes, so it gets a one-item list of itself; this way
            // listeners can always read routes.
            if (result.routes == null) {

                final List<TrackerResult> routes = new ArrayList<TrackerResult>(1);
                routes.add(result);

                result.routes = routes;
            }

            // Listeners run while the queue's lock is held. An exception from one listener is
            // logged, and the remaining listeners are still called.
            synchronized (listeners) {

                for (final Listener listener : listeners) {

                    try {

                        listener.onUpdate(result);
                    }
                    catch (final Exception e) {

                        e.printStackTrace();

                        ExceptionLog.logException("LocationEngineTrackerService", e);
                    }
                }
            }
        }
    }

    /**
     * Walks the pending queue while holding its lock; an exception on one step is logged and the
     * walk goes on.
     */
    protected final void flushPending() {

        final Queue<Object> pending = this.pending;

        if (pending != null) {

            synchronized (pending) {

                final Iterator<Object> iterator = pending.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next();
                    }
                    catch (final Exception e) {

                        e.printStackTrace();

                        ExceptionLog.logException("LocationEngineTrackerService", e);
                    }
                }
            }
        }
    }

    @Override
    protected final void onStart(final Map params) {

        final ServiceTracker monitor = this.monitor;

        final LocationEngine engine = this.engine;
        final ThreadPool executor = this.executor;

        // Without attach these fields are null and start does nothing. The counters, last fix and
        // last result are reset so that each start begins fresh.
        if (monitor != null && engine != null && executor != null) {

            // monitor power consumption
            {

                monitor.startTracking("LocationEngineTrackerService");
            }

            {

                this.location = null;
                this.lastResult = null;

                this.misses = 0;

                this.runs = 0;
                this.hits = 0;

                this.totalTime = 0;
            }

            {

                this.matcher = new RouteMatcher(engine);

                {

                    final StringBuilder b = new StringBuilder();

                    b.append("maxLatency=");

                    b.append(this.matcher.maxLatency);
                }
            }

            {

                executor.resume();
            }

            {

                // Registration comes last, so no fix can arrive before the matcher exists and the
                // pool has resumed.
                this.registerObservers();
            }
        }
    }

    @Override
    protected final void onDestroy() {

        {

            // Nulling these times makes any later update task and notifyListeners do nothing.
            this.lastAccessTime = null;
            this.updateStartTime = null;
        }

        {

            if (this.executor != null) {

                // Once the pool is released and dropped, onStart and onStop find no executor and
                // do nothing.
                this.executor.release();
                this.executor = null;
            }
        }

        {

            this.locationSource = null;

            this.engine = null;
            this.location = null;

            this.lastResult = null;
        }

        {

            if (this.pending != null) {

                this.pending.clear();
                this.pending = null;
            }
        }

        {

            if (this.updateListeners != null) {

                this.updateListeners.clear();
                this.updateListeners = null;
            }
        }

        {

            this.roadDataService = null;

            this.updateTask = null;

            this.matcher = null;
        }

        {

            this.monitor = null;
        }
    }

    @Override
    protected final void onStop(final Map params) {

        final Queue<Listener> listeners = this.updateListeners;

        final ThreadPool executor = this.executor;
        final ServiceTracker monitor = this.monitor;

        // After onDestroy these fields are null and stop does nothing. Listeners are cleared, so
        // consumers must add themselves again after the next start. The matcher and counters stay
        // until onStart replaces them.
        if (listeners != null && executor != null && monitor != null) {

            // clear listeners
            {

                listeners.clear();
            }

            {

                this.unregisterObservers();
            }

            {

                executor.pause();
            }

            {

                monitor.stopTracking("LocationEngineTrackerService");
            }
        }
    }

    @Override
    public final void onGpsUnavailable() {

        // Re-registers both listeners with the current location source by removing them and adding
        // them again.
        this.unregisterObservers();
        this.registerObservers();
    }

    /**
     * Update-task counters, reset on each start; totalTime is a sum in milliseconds.
     */
    long totalTime;

    int hits;
    int misses;

    int runs;
}
