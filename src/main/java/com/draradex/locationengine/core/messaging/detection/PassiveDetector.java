/*
 * Relays each fix from the passive location provider to the node that armed it. DetectionNode
 * calls start when armed and stop when disarmed or reset, which add or remove this detector as a
 * listener.
 */
package com.draradex.locationengine.core.messaging.detection;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.service.PassiveLocationDataService;
import com.draradex.locationengine.model.LocationFix;

/**
 * Hands on each fix of the passive provider.
 */
public final class PassiveDetector extends DetectionNode implements PassiveLocationDataService.PassiveLocationListener {

    final PassiveLocationDataService source;

    public PassiveDetector(ComponentHolder holder) {
        super(holder);
        source = holder.components.passiveLocationDataService;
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
    public void onLocationUpdate(LocationFix fix) {
        // Emits the fix under the tag the node armed this detector with.
        emit(fix);
    }
}
