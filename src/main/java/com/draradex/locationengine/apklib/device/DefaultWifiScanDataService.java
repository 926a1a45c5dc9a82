/*
 * Feeds Wi-Fi scan results to the engine through the platform WifiManager. The constructor stores
 * the context, and onCreate resolves the WifiManager and the error service from the accessor.
 * Passive scanning registers a receiver on the scan-results broadcast that turns each ScanResult
 * into a Descriptor and hands the list to onScanResults. Active scanning registers a second
 * receiver on the same broadcast that calls onActiveScanCompleted and starts the next scan, so
 * scans chain until stopActiveScan. Both receivers read through getScanResults, which checks the
 * fine-location permission and reports failures to the error service instead of throwing. Each
 * receiver holds an owner back-reference that stop and destroy clear, so a broadcast arriving
 * afterwards is ignored.
 */
package com.draradex.locationengine.apklib.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.draradex.logging.ExceptionLog;
import com.draradex.locationengine.apklib.support.EngineUtils;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.model.Descriptor;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.WifiScanDataService;

import java.util.ArrayList;
import java.util.List;

public final class DefaultWifiScanDataService extends WifiScanDataService<ComponentAccessor>
{
    /**
     * Set at construction and cleared by onDestroy; every method reads it into a local and checks
     * it for null before use.
     */
    Context context;
    ErrorDataService errorDataService;
    /**
     * Non-null only between startActiveScan and stopActiveScan or onDestroy.
     */
    ScanRestartReceiver restartReceiver;
    /**
     * Non-null only between startPassiveScan and stopPassiveScan or onDestroy.
     */
    ScanResultReceiver resultReceiver;
    WifiManager wifiManager;

    public DefaultWifiScanDataService(Context c) {
        this.context = c;
    }

    @Override
    protected final void onCreate(ComponentAccessor accessor) {
        Context c = this.context;
        // With no context, wifiManager and errorDataService stay null, so getScanResults returns
        // null and isScanAvailable returns false.
        if (c != null) {
            this.wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            this.errorDataService = accessor.getErrorDataService();
        }
    }

    /**
     * Returns null when the service is not created or already destroyed, when the permission is
     * missing, or when the platform call throws; the last two are also reported as ErrorData.
     * Callers treat null the same as an empty list.
     */
    final List<ScanResult> getScanResults() {
        Context context = this.context;
        WifiManager scanMan = this.wifiManager;
        ErrorDataService errorDataService = this.errorDataService;
        if (!(context == null || scanMan == null || errorDataService == null)) {
            List<ScanResult> scanResults;
            // The permission is checked for this process's own pid and uid.
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    scanResults = scanMan.getScanResults();
                } catch (Exception e) {
                    ExceptionLog.logException("DefaultWifiScanDataService", e);
                    errorDataService.reportError(new ErrorData(e));
                    scanResults = null;
                }
            } else {
                errorDataService.reportError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
                scanResults = null;
            }
            return scanResults;
        }
        return null;
    }

    @Override
    @TargetApi(18)
    public final boolean isScanAvailable() {
        // True when Wi-Fi is on; otherwise, on API 18 and later, true if the platform allows
        // scanning while Wi-Fi is off. Below API 18 with Wi-Fi off, or without a manager, the
        // result is false.
        boolean result = false;
        WifiManager scanMan = this.wifiManager;
        if (scanMan != null) {
            result = scanMan.isWifiEnabled();
            if (!result && Build.VERSION.SDK_INT >= 18) {
                result = scanMan.isScanAlwaysAvailable();
            }
        }
        return result;
    }

    @Override
    protected final void onDestroy() {
        this.errorDataService = null;
        // Receivers are unregistered while context is still set, because context is nulled only at
        // the end.
        ScanRestartReceiver restartReceiver = this.restartReceiver;
        if (restartReceiver != null) {
            Context context = this.context;
            if (context != null) {
                context.unregisterReceiver(restartReceiver);
            }
            // Clearing owner makes a broadcast that was already queued a no-op.
            restartReceiver.owner = null;
            this.restartReceiver = null;
        }
        ScanResultReceiver resultReceiver = this.resultReceiver;
        if (resultReceiver != null) {
            Context context = this.context;
            if (context != null) {
                context.unregisterReceiver(resultReceiver);
            }
            resultReceiver.owner = null;
            this.resultReceiver = null;
        }
        this.wifiManager = null;
        this.context = null;
    }

    @Override
    protected final void startActiveScan() {
        Context c = this.context;
        WifiManager scanMan = this.wifiManager;
        if (!(c == null || scanMan == null)) {
            // The receiver is registered before startScan so the broadcast for this scan is not
            // missed. Without a WifiManager nothing is registered.
            this.restartReceiver = new ScanRestartReceiver(this);
            c.registerReceiver(this.restartReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanMan.startScan();
        }
    }

    @Override
    protected final void startPassiveScan() {
        Context c = this.context;
        if (c != null) {
            this.resultReceiver = new ScanResultReceiver(this);
            c.registerReceiver(this.resultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Override
    protected final void stopActiveScan() {
        Context c = this.context;
        // Does nothing if active scanning was not started or the service is destroyed.
        if (!(c == null || this.restartReceiver == null)) {
            EngineUtils.unregisterSafely("DefaultWifiScanDataService", c, this.restartReceiver);
            this.restartReceiver.owner = null;
            this.restartReceiver = null;
        }
    }

    @Override
    protected final void stopPassiveScan() {
        Context c = this.context;
        // Does nothing if passive scanning was not started or the service is destroyed.
        if (!(c == null || this.resultReceiver == null)) {
            EngineUtils.unregisterSafely("DefaultWifiScanDataService", c, this.resultReceiver);
            this.resultReceiver.owner = null;
            this.resultReceiver = null;
        }
    }

    static final class ScanResultReceiver extends BroadcastReceiver {
        DefaultWifiScanDataService owner;

        ScanResultReceiver(DefaultWifiScanDataService owner) {
            this.owner = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            DefaultWifiScanDataService owner = this.owner;
            if (owner != null) {
                List<ScanResult> scanResults = owner.getScanResults();
                // A null result counts as zero entries, and zero entries produce no callback.
                int resultCount = scanResults != null ? scanResults.size() : 0;
                if (resultCount > 0) {
                    ArrayList<Descriptor> list = new ArrayList<>(resultCount);
                    for (int i = 0; i < resultCount; i++) {
                        ScanResult scanResult = scanResults.get(i);
                        Descriptor descriptor = new Descriptor();
                        descriptor.ssid = scanResult.SSID;
                        descriptor.bssid = scanResult.BSSID;
                        // Signal level goes in major and frequency in minor; for example, a result
                        // at -60 dBm on 2412 MHz gives major -60 and minor 2412.
                        descriptor.major = scanResult.level;
                        descriptor.minor = scanResult.frequency;
                        // The key is the wall-clock time at conversion, read once per entry, so
                        // entries in one list can differ by a few milliseconds.
                        descriptor.key = System.currentTimeMillis();
                        list.add(descriptor);
                    }
                    owner.onScanResults(list);
                }
            }
        }
    }

    static final class ScanRestartReceiver extends BroadcastReceiver {
        DefaultWifiScanDataService owner;

        ScanRestartReceiver(DefaultWifiScanDataService owner) {
            this.owner = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            DefaultWifiScanDataService owner = this.owner;
            // Both owner and its WifiManager are required, and both are null after stop or
            // destroy.
            WifiManager man = owner != null ? owner.wifiManager : null;
            if (owner != null && man != null) {
                List<ScanResult> scanResults = owner.getScanResults();
                int resultCount = scanResults != null ? scanResults.size() : 0;
                // Only a non-empty read restarts the scan. An empty or failed read ends the chain
                // until startActiveScan is called again.
                if (resultCount > 0) {
                    List<Descriptor> list = new ArrayList(resultCount);
                    for (int i = 0; i < resultCount; i++) {
                        ScanResult scanResult = scanResults.get(i);
                        Descriptor descriptor = new Descriptor();
                        descriptor.ssid = scanResult.SSID;
                        descriptor.bssid = scanResult.BSSID;
                        descriptor.major = scanResult.level;
                        descriptor.minor = scanResult.frequency;
                        descriptor.key = System.currentTimeMillis();
                        list.add(descriptor);
                    }
                    owner.onActiveScanCompleted();
                    man.startScan();
                }
            }
        }
    }
}
