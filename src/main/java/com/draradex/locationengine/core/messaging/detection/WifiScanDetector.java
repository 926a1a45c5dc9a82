/*
 * Relays each batch of Wi-Fi scan results to the node that armed it. DetectionNode calls start
 * when armed and stop when disarmed or reset, which add or remove this detector as a listener.
 */
package com.draradex.locationengine.core.messaging.detection;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.service.WifiScanDataService;
import com.draradex.locationengine.model.Descriptor;

import java.util.List;

/**
 * Hands on each list of Wi-Fi scan results.
 */
public final class WifiScanDetector extends DetectionNode implements WifiScanDataService.WifiScanListener {

    final WifiScanDataService source;

    public WifiScanDetector(ComponentHolder holder) {
        super(holder);
        source = holder.components.wifiScanDataService;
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
    public void onWifiScanResults(List<Descriptor> scanResults) {
        // The whole result list goes on as one payload, under the tag the node armed this detector
        // with.
        emit(scanResults);
    }
}
