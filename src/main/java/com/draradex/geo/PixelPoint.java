package com.draradex.geo;

/**
 * Pixel position in the Mercator map at some zoom level.
 */
public final class PixelPoint {

    /**
     * Whole pixels only; BoundingBox.getCenter halves their difference with integer division.
     */
    public int x;
    public int y;

    public PixelPoint() {
        super();
    }

    public PixelPoint(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
