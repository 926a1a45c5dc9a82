package com.draradex.locationengine.core.tracking.processing;

import com.draradex.locationengine.core.tracking.model.TrackerResult;
import com.draradex.locationengine.messaging.ProcessorNode;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.tracking.TrackerService;

/**
 * Runs the tracker service of an engine and hands each of its results, a fix with the points of
 * the matched path, to the callbacks of the engine's location handler.
 */
public final class TrackerProcessor extends ProcessorNode<LocationEngine> implements TrackerService.Listener {

    TrackerService tracker;

    public TrackerProcessor(final LocationEngine engine) {
        super(engine, "TrackerProcessor");
        this.tracker = engine.trackerService;
    }

    @Override
    public final void process() {
        final TrackerService tracker = this.tracker;
        if (tracker != null) {
            // The listener is added before start, so results from a tracker that is just starting
            // are heard.
            tracker.updateListeners.add(this);
            tracker.start();
        }
    }

    @Override
    public final void onUpdate(final TrackerResult result) {
        notifyListeners(result);
    }

    /**
     * The tracker is stopped with this node, and no longer heard, so a later node can start it
     * again.
     */
    @Override
    protected final void resetState() {
        final TrackerService tracker = this.tracker;
        if (tracker != null) {
            tracker.updateListeners.remove(this);
            tracker.stop();
            // Cleared so that a second reset does nothing; process on this node after a reset
            // finds no tracker to start.
            this.tracker = null;
        }
    }
}
