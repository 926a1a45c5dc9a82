package com.draradex.locationengine.core.geofence.data;

import java.io.Serializable;

/**
 * A key and value pair: for a geofence, its id and the package that owns it. Pairs with the same
 * key and value are equal, so a key read back from PlaceKeyParser finds the geofence it was written
 * for.
 */
public final class PlaceKey implements Serializable {

    public final String key;

    public final String value;

    public PlaceKey(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof PlaceKey) {
            PlaceKey that = (PlaceKey) object;
            // Neither part may be null, since equals and hashCode call both directly.
            return key.equals(that.key) && value.equals(that.value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, so a PlaceKey works as a key in hash maps and sets.
        return key.hashCode() * 31 + value.hashCode();
    }
}
