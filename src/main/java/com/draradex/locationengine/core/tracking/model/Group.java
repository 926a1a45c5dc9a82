package com.draradex.locationengine.core.tracking.model;

/**
 * One road tile kept in the geom database: its quadkey and when it was stored (epoch ms).
 */
public class Group {

    public String quadkey;
    /**
     * Boxed, so null until a date is set.
     */
    public Long createDate;
}
