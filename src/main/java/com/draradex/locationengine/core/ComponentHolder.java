/*
 * Forwards each accessor call to an EngineComponents instance fixed at construction, so subclasses
 * share one component set and every getter reads that set's field at call time.
 */
package com.draradex.locationengine.core;

import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.threading.ProviderRegistry;

/**
 * Represents component holder.
 */
public class ComponentHolder implements ComponentAccessor {
    public final EngineComponents components;

    /**
     * There is no null check, so a null argument only fails, with NullPointerException, when a
     * getter is first called.
     */
    public ComponentHolder(EngineComponents components) {
        this.components = components;
    }

    @Override
    public final ErrorDataService getErrorDataService() {
        return this.components.errorDataService;
    }

    @Override
    public final ProviderRegistry getRunnerManager() {
        return this.components.runnerManager;
    }

    @Override
    public final ServiceTracker getWakeLockDataService() {
        return this.components.wakeLockDataService;
    }
}
