package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.ServiceRunner;
import com.draradex.locationengine.messaging.ProcessorNode;
import com.draradex.locationengine.core.tracking.processing.TrackerProcessor;

/**
 * Runs tracker sessions against a LocationEngine.
 */
public final class TrackerFactory extends ServiceRunner {

    public TrackerFactory(final LocationEngine engine) {

        super(engine);
    }

    @Override
    public final ProcessorNode createRunner(final ComponentHolder componentHolder) {

        // Cast assumes the holder passed in is the engine given to the constructor.
        return new TrackerProcessor(((LocationEngine) componentHolder));
    }
}
