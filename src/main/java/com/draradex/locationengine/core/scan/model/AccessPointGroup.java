package com.draradex.locationengine.core.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Access points seen together, and the time of the last one.
 */
public final class AccessPointGroup {
    public long timestamp;
    /**
     * The list is final but mutable: add points to it instead of replacing it.
     */
    public final List<AccessPoint> points = new ArrayList<>();
}
