package com.draradex.locationengine.core.scan.model;

/**
 * One access point of a scan response.
 */
public final class AccessPoint {
    public long timestamp;
    /**
     * The MAC and the SSID are kept as long values, not as text.
     */
    public long mac;
    public long ssid;
    public double[] values;
    public long security;
    public double signal;
    public boolean hidden;
    public double noise;
    public long channel;
}
