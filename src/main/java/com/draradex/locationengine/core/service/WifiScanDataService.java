package com.draradex.locationengine.core.service;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.math.QueueUtil;
import com.draradex.locationengine.model.Descriptor;
import com.draradex.logging.ExceptionLog;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents the Wi-Fi scan source. The first listener starts listening for scan results and the
 * removal of the last one stops it; each batch of results goes to every listener.
 */
public abstract class WifiScanDataService<T extends ComponentAccessor> implements Attachable<T> {
    final Queue<WifiScanListener> listeners = new ConcurrentLinkedQueue<>();

    public interface WifiScanListener {
        void onWifiScanResults(List<Descriptor> scanResults);
    }

    protected abstract void onCreate(T accessor);

    protected abstract void onDestroy();

    protected abstract void startActiveScan();

    protected abstract void startPassiveScan();

    protected abstract void stopActiveScan();

    protected abstract void stopPassiveScan();

    public abstract boolean isScanAvailable();

    @Override
    public final void attachTo(T accessor) {
        // Attaching only hands the accessor to onCreate. Scanning starts later, with the first
        // listener.
        onCreate(accessor);
    }

    public final void addListener(WifiScanListener listener) {
        synchronized (listeners) {
            // Only a passive scan starts here, when addIfAbsent reports an add and the new
            // listener heads the queue.
            if (QueueUtil.addIfAbsent(listeners, listener) && listeners.peek() == listener) {
                startPassiveScan();
            }
        }
    }

    public final void removeListener(WifiScanListener listener) {
        synchronized (listeners) {
            if (QueueUtil.removeIdentity(listeners, listener) && listeners.peek() == null) {
                // Only the passive scan is stopped here; active scans have their own stop.
                stopPassiveScan();
            }
        }
    }

    protected void onScanResults(List<Descriptor> scanResults) {
        // Delivery shares this lock with add and remove, so results never overlap a start or stop
        // of the passive scan.
        synchronized (listeners) {
            for (WifiScanListener listener : listeners) {
                try {
                    // Every listener gets the same list, so a listener that changes it changes it
                    // for the ones after it.
                    listener.onWifiScanResults(scanResults);
                }
                catch (Exception e) {
                    ExceptionLog.logException("WifiScanDataService", e);
                }
            }
        }
    }

    /**
     * Called when an active scan delivered its results and the next scan is started.
     */
    protected void onActiveScanCompleted() {
    }
}
