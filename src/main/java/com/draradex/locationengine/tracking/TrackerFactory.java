/*
 * A service runner for the tracker. It takes the engine's tracker service when it is built, shuts
 * that service down on dispose, and creates a TrackerProcessor for each runner request.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.ServiceRunner;
import com.draradex.locationengine.messaging.ProcessorNode;
import com.draradex.locationengine.core.tracking.processing.TrackerProcessor;

public final class TrackerFactory extends ServiceRunner {

    final TrackerService tracker;

    public TrackerFactory(final LocationEngine engine) {

        super(engine);
        this.tracker = engine.trackerService;
    }

    /**
     * Each runner stops the tracker service when released; it is shut down with the engine.
     */
    @Override
    public final void onDispose() {

        tracker.shutdown();
    }

    @Override
    public final ProcessorNode createRunner(final ComponentHolder componentHolder) {

        // The holder must be a LocationEngine; any other holder fails this cast with a
        // ClassCastException.
        return new TrackerProcessor(((LocationEngine) componentHolder));
    }
}
