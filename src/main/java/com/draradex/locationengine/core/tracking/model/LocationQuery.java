package com.draradex.locationengine.core.tracking.model;

import com.draradex.locationengine.model.LocationFix;

/**
 * A fix to be matched to the roads.
 */
public final class LocationQuery {

    /**
     * Position in degrees; the matcher turns it into radians itself.
     */
    public final LocationFix fix;

    public LocationQuery(final LocationFix fix) {
        this.fix = fix;
    }
}
