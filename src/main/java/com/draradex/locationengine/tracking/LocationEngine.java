/*
 * Gathers the tracking services set on a Builder into one engine object and wires them together.
 * The constructor checks each required service in turn and throws a NullPointerException naming
 * the first one missing. It then builds a GeomTracker over the three geometry services and
 * registers any scheduler factories that were set with the context's provider registry. Services
 * are attached only after every field is set, so each sees a fully filled engine when its attach
 * runs. The road data service is configured instead of attached.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.threading.DelayedScheduler;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.ProviderRegistry;
import com.draradex.locationengine.threading.Scheduler;
import com.draradex.locationengine.threading.TaskScheduler;
import com.draradex.locationengine.core.tracking.routing.RouteSolver;

/**
 * service aggregator
 */
public final class LocationEngine extends ComponentHolder {

    private LocationEngine(final Builder builder) {

        super(builder.getContext());

        if (builder.storageService == null) {

            throw new NullPointerException("geomStorageService");
        }

        this.storageService = builder.storageService;

        if (builder.databaseService == null) {

            throw new NullPointerException("geomDatabaseService");
        }

        this.databaseService = builder.databaseService;

        if (builder.cacheService == null) {

            throw new NullPointerException("geomCacheService");
        }

        this.cacheService = builder.cacheService;

        // Built from the three checked geometry services; unlike them, it is not passed to
        // attachTo below.
        this.geomTracker = new GeomTracker(
                this.storageService,
                this.databaseService,
                this.cacheService
        );

        if (builder.trackerService == null) {

            throw new NullPointerException("locationEngineTrackerService");
        }

        this.trackerService = builder.trackerService;

        if (builder.roadDataService == null) {

            throw new NullPointerException("roadDataService");
        }

        this.roadDataService = builder.roadDataService;

        if (builder.routeCacheService == null) {

            throw new NullPointerException("routeCacheService");
        }

        this.routeCacheService = builder.routeCacheService;

        // Each scheduler factory is optional, and a null one is simply not registered.
        final ProviderRegistry service = builder.getContext().runnerManager;

        if (builder.schedulerFactory != null) {

            service.addSchedulerFactory(builder.schedulerFactory);
        }

        if (builder.delayedSchedulerFactory != null) {

            service.addDelayedSchedulerFactory(builder.delayedSchedulerFactory);
        }

        if (builder.networkSchedulerFactory != null) {

            service.addNetworkSchedulerFactory(builder.networkSchedulerFactory);
        }

        // Services are attached in this order: storage, database, cache, tracker, road data, route
        // cache. Every null check has already run by this point, so a missing service throws
        // before any service is attached.
        this.storageService.attachTo(this);
        this.databaseService.attachTo(this);
        this.cacheService.attachTo(this);

        this.trackerService.attachTo(this);

        this.roadDataService.configure(this);
        this.routeCacheService.attachTo(this);
    }

    /**
     * The marker byte is ignored; this public constructor only delegates to the private one.
     */
    public LocationEngine(final Builder builder, final byte marker) {

        this(builder);
    }

    public final GeomTracker geomTracker;

    /**
     * databaseService, storageService and roadDataService are package-private, so only code in
     * this package reads them directly.
     */
    final TrackerSink databaseService;
    final TrackerObserver storageService;

    public final TrackerCallbacks cacheService;
    public final TrackerService trackerService;

    final RouteSolver roadDataService;
    public final TrackerStore routeCacheService;

    /**
     * utility class used to create a location engine instance
     */
    public final static class Builder {

        public TrackerObserver storageService;
        public TrackerSink databaseService;

        public TrackerCallbacks cacheService;
        public TrackerService trackerService;

        public RouteSolver roadDataService;
        public TrackerStore routeCacheService;

        public Factory<Scheduler> schedulerFactory;
        /**
         * The delayed and network scheduler factories have no public access, so only code in this
         * package can set them.
         */
        Factory<DelayedScheduler> delayedSchedulerFactory;

        Factory<TaskScheduler> networkSchedulerFactory;

        /**
         * base configuration
         */
        final EngineComponents context;

        public Builder(final EngineComponents context) {
            this.context = context;
        }

        /**
         * @return context object
         */
        public final EngineComponents getContext() {

            // The engine constructor reaches this check first, through its super call. A builder
            // without a context therefore fails with "baseContext" before any service is checked.
            if (this.context == null) {

                throw new NullPointerException("baseContext");
            }

            return this.context;
        }
    }
}
