/*
 * Holds an axis-aligned latitude/longitude box as four nullable Double edges. The edges stay null
 * until the first extend call sets them, and after that they can only widen. GeoMath builds boxes
 * through extend, and getCenter finds the center through GeoMath's pixel projection.
 */
package com.draradex.geo;

public class BoundingBox {
    
    public Double left;
    public Double bottom;
    public Double right;
    public Double top;

    public BoundingBox() {
        super();
    }

    /**
     * 
     * @param boundingBox copy constructor
     */
    public BoundingBox(final BoundingBox boundingBox) {
        super();
        this.left = boundingBox.left;
        this.bottom = boundingBox.bottom;
        this.right = boundingBox.right;
        this.top = boundingBox.top;
    }
    
    /**
     * Projects the top-left and bottom-right corners to pixels at zoom and takes their midpoint
     * with integer division. For example, top 10, left -10, bottom -10, right 10 at zoom 0 gives
     * pixel x 121 and 135, so the center pixel is x 128, which maps back to longitude 0.
     */
    public final LatLng getCenter(final int zoom) {
        PixelPoint point0 = GeoMath.latLngToPixel(this.top, this.left, zoom);
        PixelPoint point1 = GeoMath.latLngToPixel(this.bottom, this.right, zoom);
        PixelPoint center = new PixelPoint(
            point0.x + (point1.x - point0.x) / 2,
            point0.y + (point1.y - point0.y) / 2
        );
        return GeoMath.pixelToLatLng(center.x, center.y, zoom);
    }
    
    /**
     * Extending by two opposite corners is enough to cover the whole other box.
     */
    public final void extend(final BoundingBox boundingBox) {
        this.extend(boundingBox.top, boundingBox.left);
        this.extend(boundingBox.bottom, boundingBox.right);
    }

    public final void extend(final Double latitude, final Double longitude) {
        // initialize: latitude used twice 
        if ((this.left == null) && (this.bottom == null) && (this.right == null) && (this.top == null)) {
            this.left = this.right = longitude;
            this.bottom = this.top = latitude;
            return;
        }
        // The else-if is sound because bottom never exceeds top (likewise left and right): a value
        // cannot lie both below the bottom and above the top.
        if (latitude < this.bottom) {
            this.bottom = latitude;        // extend down
        } else if (latitude > this.top) {
            this.top = latitude;           // extend top
        }
        if (longitude < this.left) {
            this.left = longitude;         // extend left
        } else if (longitude > this.right) {
            this.right = longitude;        // extend right
        }
    }

    @Override
    public boolean equals(Object object) {
        // null condition automatically caught in instanceof check
        if (object instanceof BoundingBox) {
            BoundingBox that = (BoundingBox) object;
            // Compares all four edges with Double.equals, which unboxes nothing on the receiving
            // side, so the receiver's edges must be non-null.
            return 
                this.top.equals(that.top) &&
                this.left.equals(that.left) &&
                this.bottom.equals(that.bottom) &&
                this.right.equals(that.right);
        }
        return false;
    }
    
    @Override
    public String toString() {
        return "BoundingBox [top=" + this.top + ", left=" + this.left + ", bottom=" + this.bottom + ", right=" + this.right + "]";
    }

}
