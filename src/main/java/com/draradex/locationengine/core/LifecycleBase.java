/*
 * Turns dispose into stop followed by onDestroy, and routes start and stop to the abstract hooks
 * with a null parameter map, so subclasses must accept null parameters.
 */
package com.draradex.locationengine.core;

import java.util.Map;

/**
 * Represents the base class for lifecycle-enabled entities.
 */
public abstract class LifecycleBase implements Lifecycle {
    @Override
    public void dispose() {
        // Stopping first lets onStop run while the subclass still holds the references that
        // onDestroy releases.
        this.stop();
        this.onDestroy();
    }

    protected abstract void onStart(Map<String, Object> parameters);

    protected abstract void onDestroy();

    protected abstract void onStop(Map<String, Object> parameters);

    public void startWith(Map<String, Object> parameters) {
        this.onStart(parameters);
    }

    public void stopWith(Map<String, Object> parameters) {
        this.onStop(parameters);
    }

    public void start() {
        this.startWith(null);
    }

    public void stop() {
        this.stopWith(null);
    }
}
