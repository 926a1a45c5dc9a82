/*
 * Holds a tile's x and y indices and its zoom level; GeoMath.latLngToTile creates one or reuses
 * one passed in.
 */
package com.draradex.geo;

import java.io.Serializable;

public final class Tile3D implements Serializable {

    public int tileX;
    public int tileY;
    public int tileZ;    

    public Tile3D() {
        super();
    }

    @Override
    public final String toString() {
        return "Tile3D [x=" + this.tileX + ", y=" + this.tileY + ", z=" + this.tileZ + "]";
    }

}
