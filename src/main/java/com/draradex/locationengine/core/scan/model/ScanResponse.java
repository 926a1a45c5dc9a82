package com.draradex.locationengine.core.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan response: its access point groups, and the time of the last one.
 */
public final class ScanResponse {
    public long timestamp;
    /**
     * The list is final but mutable: add groups to it instead of replacing it.
     */
    public final List<AccessPointGroup> groups = new ArrayList<>();
}
