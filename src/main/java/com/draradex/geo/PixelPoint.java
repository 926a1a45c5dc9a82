package com.draradex.geo;

/**
 * A point in Mercator pixel space at one zoom level; see GeoMath.latLngToPixel.
 */
public final class PixelPoint {

    public int x;
    public int y;

    public PixelPoint() {
        super();
    }

    public PixelPoint(final int x, final int y) {
        super();
        this.x = x;
        this.y = y;
    }
}
