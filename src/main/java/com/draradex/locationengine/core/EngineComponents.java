/*
 * Holds one engine's full set of services and turns the three scheduler factories into a
 * ProviderRegistry. Callers fill a Builder's public fields and pass it to the public constructor,
 * which delegates to the private one. That constructor checks each required builder field,
 * throwing NullPointerException named after the first missing one, and copies it. It then builds
 * the registry and wires things up by pointing the registry's context at this object and attaching
 * six services to it. The sessionHandler field stays null until a LocationEventHandler is built
 * around this instance.
 */
package com.draradex.locationengine.core;

import com.draradex.locationengine.core.service.AccelDataService;
import com.draradex.locationengine.core.service.BatteryDataService;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.NetworkLocationDataService;
import com.draradex.locationengine.core.service.GroundTruthDataService;
import com.draradex.locationengine.core.service.LocationDataService;
import com.draradex.locationengine.core.service.MotionSensorService;
import com.draradex.locationengine.core.service.PassiveLocationDataService;
import com.draradex.locationengine.core.service.ProximityDataService;
import com.draradex.locationengine.core.service.SensorDataService;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.core.service.WifiScanDataService;
import com.draradex.locationengine.threading.DelayedScheduler;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.ProviderRegistry;
import com.draradex.locationengine.threading.Scheduler;
import com.draradex.locationengine.threading.TaskScheduler;

/**
 * Represents engine components.
 */
public final class EngineComponents implements ComponentAccessor {
    /**
     * Copied as given; a Builder whose flag is never set yields false, the default for a boolean
     * field.
     */
    public final boolean enabled;
    /**
     * Package-private, like batteryDataService and locationGroundTruthDataService;
     * LocationEventHandler in this package reads the accelerometer and battery services directly.
     */
    final AccelDataService accelDataService;
    final BatteryDataService batteryDataService;
    public final ErrorDataService errorDataService;
    public final LocationDataService locationDataService;
    public final EngineProperties locationEngineProperties;
    public final PropertyStore locationEngineSimpleDataStore;
    final GroundTruthDataService locationGroundTruthDataService;
    public final NetworkLocationDataService networkLocationDataService;
    public final PassiveLocationDataService passiveLocationDataService;
    public final ProximityDataService proximityDataService;
    public final SensorDataService sensorDataService;
    public final MotionSensorService significantMotionDataService;
    public final ProviderRegistry runnerManager;
    public final ServiceTracker wakeLockDataService;
    public final WifiScanDataService wifiScanDataService;
    /**
     * The only non-final field: LocationEventHandler's constructor stores itself here and its
     * onDestroy sets it back to null, so it is null before any handler exists and after one is
     * destroyed.
     */
    public LocationEventHandler sessionHandler;

    private EngineComponents(Builder builder) {
        enabled = builder.enabled;

        // Checks run in declaration order, so with several fields missing the message names the
        // first one checked; for example, a Builder with only enabled set fails with
        // accelDataService.
        if (builder.accelDataService == null) {
            throw new NullPointerException("accelDataService");
        }
        accelDataService = builder.accelDataService;

        if (builder.batteryDataService == null) {
            throw new NullPointerException("batteryDataService");
        }
        batteryDataService = builder.batteryDataService;

        if (builder.errorDataService == null) {
            throw new NullPointerException("errorDataService");
        }
        errorDataService = builder.errorDataService;

        if (builder.locationDataService == null) {
            throw new NullPointerException("locationDataService");
        }
        locationDataService = builder.locationDataService;

        if (builder.locationEngineProperties == null) {
            throw new NullPointerException("locationEngineProperties");
        }
        locationEngineProperties = builder.locationEngineProperties;

        if (builder.locationEngineSimpleDataStore == null) {
            throw new NullPointerException("locationEngineSimpleDataStore");
        }
        locationEngineSimpleDataStore = builder.locationEngineSimpleDataStore;

        if (builder.locationGroundTruthDataService == null) {
            throw new NullPointerException("locationGroundTruthDataService");
        }
        locationGroundTruthDataService = builder.locationGroundTruthDataService;

        if (builder.networkLocationDataService == null) {
            throw new NullPointerException("networkLocationDataService");
        }
        networkLocationDataService = builder.networkLocationDataService;

        if (builder.passiveLocationDataService == null) {
            throw new NullPointerException("passiveLocationDataService");
        }
        passiveLocationDataService = builder.passiveLocationDataService;

        if (builder.proximityDataService == null) {
            throw new NullPointerException("proximityDataService");
        }
        proximityDataService = builder.proximityDataService;

        if (builder.sensorDataService == null) {
            throw new NullPointerException("sensorDataService");
        }
        sensorDataService = builder.sensorDataService;

        if (builder.significantMotionDataService == null) {
            throw new NullPointerException("significantMotionDataService");
        }
        significantMotionDataService = builder.significantMotionDataService;

        // The locals are filled through the else branches so the registry can be built in a single
        // call once all three factories are known to be non-null.
        Factory<Scheduler> continuousScheduler;
        Factory<DelayedScheduler> delayedScheduler;
        Factory<TaskScheduler> earlyScheduler;

        if (builder.runnerServiceFactory == null) {
            throw new NullPointerException("runnerServiceFactory");
        }
        else {
            continuousScheduler = builder.runnerServiceFactory;
        }

        if (builder.scheduledRunnerServiceFactory == null) {
            throw new NullPointerException("scheduledRunnerServiceFactory");
        }
        else {
            delayedScheduler = builder.scheduledRunnerServiceFactory;
        }

        if (builder.networkLocationRunnerServiceFactory == null) {
            throw new NullPointerException("networkLocationRunnerServiceFactory");
        }
        else {
            earlyScheduler = builder.networkLocationRunnerServiceFactory;
        }

        // Argument order matters: runnerServiceFactory becomes the Scheduler argument,
        // scheduledRunnerServiceFactory the DelayedScheduler and
        // networkLocationRunnerServiceFactory the TaskScheduler. The registry is created before
        // wakeLockDataService and wifiScanDataService are checked, so a Builder missing either
        // still constructs a registry before the exception.
        runnerManager = new ProviderRegistry(continuousScheduler, delayedScheduler, earlyScheduler);

        if (builder.wakeLockDataService == null) {
            throw new NullPointerException("wakeLockDataService");
        }
        wakeLockDataService = builder.wakeLockDataService;

        if (builder.wifiScanDataService == null) {
            throw new NullPointerException("wifiScanDataService");
        }
        wifiScanDataService = builder.wifiScanDataService;

        // wire-up components

        runnerManager.context = this;

        // attachTo receives this object while still inside the constructor; every final field is
        // assigned by now, but sessionHandler is still null. The accelerometer, battery, error,
        // proximity, sensor and wake lock services, the properties and the store are not attached.
        locationDataService.attachTo(this);
        locationGroundTruthDataService.attachTo(this);
        networkLocationDataService.attachTo(this);
        passiveLocationDataService.attachTo(this);
        significantMotionDataService.attachTo(this);
        wifiScanDataService.attachTo(this);
    }

    /**
     * The only public constructor; it delegates to the private one, so every instance goes through
     * the same checks and wiring.
     */
    public EngineComponents(Builder builder, byte unused) {
        this(builder);
    }

    /**
     * Returns the field itself, so ComponentHolder wrappers around this object see the same
     * service, registry and tracker.
     */
    @Override
    public final ErrorDataService getErrorDataService() {
        return this.errorDataService;
    }

    @Override
    public final ProviderRegistry getRunnerManager() {
        return this.runnerManager;
    }

    @Override
    public final ServiceTracker getWakeLockDataService() {
        return this.wakeLockDataService;
    }

    /**
     * Builds components to be added to an engine.
     */
    public static final class Builder {
        /**
         * Plain public fields with no checks of their own; validation happens only in the
         * EngineComponents constructor, where enabled is the one field left unchecked.
         */
        public boolean enabled;
        public AccelDataService accelDataService;
        public BatteryDataService batteryDataService;
        public ErrorDataService errorDataService;
        public LocationDataService locationDataService;
        public EngineProperties locationEngineProperties;
        public PropertyStore locationEngineSimpleDataStore;
        public GroundTruthDataService locationGroundTruthDataService;
        public NetworkLocationDataService networkLocationDataService;
        public PassiveLocationDataService passiveLocationDataService;
        public ProximityDataService proximityDataService;
        public Factory<TaskScheduler> networkLocationRunnerServiceFactory;
        public Factory<Scheduler> runnerServiceFactory;
        public Factory<DelayedScheduler> scheduledRunnerServiceFactory;
        public SensorDataService sensorDataService;
        public MotionSensorService significantMotionDataService;
        public ServiceTracker wakeLockDataService;
        public WifiScanDataService wifiScanDataService;
    }
}
