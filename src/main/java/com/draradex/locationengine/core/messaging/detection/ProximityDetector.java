/*
 * Tells the node that armed it of each proximity sensor change, with no payload. DetectionNode
 * calls start and stop on arming and disarming, which add or remove this detector as a listener.
 */
package com.draradex.locationengine.core.messaging.detection;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.service.ProximityDataService;

/**
 * Tells its node, with no payload, of each change of the proximity sensor.
 */
public final class ProximityDetector extends DetectionNode implements ProximityDataService.Listener {

    final ProximityDataService source;

    public ProximityDetector(ComponentHolder holder) {
        super(holder);
        source = holder.components.proximityDataService;
    }

    @Override
    void start() {
        source.addListener(this);
    }

    @Override
    void stop() {
        source.removeListener(this);
    }

    @Override
    public void onProximityChanged() {
        // Only the fact of a change is passed on, not the distance.
        notifyParent();
    }
}
