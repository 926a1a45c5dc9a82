/*
 * Converts between latitude/longitude, Web Mercator pixels at a mip level (256 << level pixels per
 * side), 256-pixel tiles and quadkeys, and computes great-circle distances and approximate boxes
 * around a point. latLngToPixel and pixelToLatLng are the core pair. Tile lookup, tile bounds and
 * tile ranges are built on them, and BoundingBox.extend gathers the resulting corner points into
 * boxes.
 */
package com.draradex.geo;

public final class GeoMath {

    /**
     * @return haversine distance between the two points in meters
     */
    public static double haversineDistance(final double latitudeDegrees0, final double longitudeDegrees0, final double latitudeDegrees1, final double longitudeDegrees1) {
        // validate latitude
        if ((latitudeDegrees0 < -90d || latitudeDegrees0 > 90d) || (latitudeDegrees1 < -90d || latitudeDegrees1 > 90d)) {
            // -1 marks out-of-range input; a real distance is never negative.
            return -1d;
        }
        // validate longitude
        if ((longitudeDegrees0 < -180d || longitudeDegrees0 > 180d) || (longitudeDegrees1 < -180d || longitudeDegrees1 > 180d)) {
            return -1d;
        }
        final double latitudeRadians0 = latitudeDegrees0 * Math.PI / 180;
        final double latitudeRadians1 = latitudeDegrees1 * Math.PI / 180;
        // Haversine uses sin² of half the angular difference, hence the division by 2.
        final double dLat = (latitudeDegrees0 - latitudeDegrees1) * Math.PI / 180.0 / 2;
        final double dLng = (longitudeDegrees0 - longitudeDegrees1) * Math.PI / 180.0 / 2;
        final double a =
                Math.sin(dLat) * Math.sin(dLat) +
                Math.cos(latitudeRadians0) * Math.cos(latitudeRadians1) *
                Math.sin(dLng) * Math.sin(dLng);
        // c is the central angle in radians between the points.
        final double c = 2 * Math.asin(Math.sqrt(a));
        // The radius constant is scaled by 1000 to give meters; for example, two equator points 1°
        // of longitude apart give c ≈ 0.017453 and about 111226 m.
        return 6372.797560856d * c * 1000d;
    }
    
    /**
     * @param distanceMeters radius from the lat/lng in meters
     * @return bounding box
     */
    public static BoundingBox boundingBoxAround(
            final double latitudeDegrees, final double longitudeDegrees, final double distanceMeters) {
        double deltaLatitudeDegrees;
        double deltaLongitudeDegrees;
        // At the poles cos(latitude) is zero or nearly so, which would blow up the longitude
        // delta.
        if ((latitudeDegrees == 90) || (latitudeDegrees == -90)) { // north pole or south pole
            deltaLongitudeDegrees = 0;
        } else {
            // Longitude degrees shrink by cos(latitude): 1000 m at latitude 60 gives about
            // 0.01799°, twice the latitude delta.
            deltaLongitudeDegrees = distanceMeters * 180d / (Math.PI * 6371008d * Math.cos(latitudeDegrees * Math.PI/180)); // the longitude-Δ will be dependent on latitude.
        }
        // For example, 1000 m gives 1000 * 180 / (π * 6371008) ≈ 0.008993°.
        deltaLatitudeDegrees = distanceMeters * 180d / (Math.PI * 6371008d); // earth's radius in meters
        final BoundingBox boundingBox = new BoundingBox();
        // The first extend sets all four edges to this point; the second widens them.
        boundingBox.extend(latitudeDegrees - deltaLatitudeDegrees, longitudeDegrees - deltaLongitudeDegrees); // west, south
        boundingBox.extend(latitudeDegrees + deltaLatitudeDegrees, longitudeDegrees + deltaLongitudeDegrees); // east, north
        return boundingBox;
    }
    
    /**
     * @return bounds for the given tile
     */
    public static BoundingBox tileBounds(final int tileX, final int tileY, final int tileZ) {
        // ensure returns non-null
        final BoundingBox boundingBox = new BoundingBox();
        // Tile coordinates times 256 give the tile's top-left pixel.
        final PixelPoint pixelPoint = new PixelPoint();
        pixelPoint.x = tileX * 256;
        pixelPoint.y = tileY * 256;
        final LatLng latLng0 = pixelToLatLng(pixelPoint.x, pixelPoint.y, tileZ);
        // Uses the tile's last pixel, not the next tile's first. For tile 0,0,0 this gives
        // latitude about 85.05 to about -84.9 and longitude -180 to about 178.6.
        final LatLng latLng1 = pixelToLatLng(pixelPoint.x + 256 - 1, pixelPoint.y + 256 - 1, tileZ);
        boundingBox.extend(latLng0.latitude, latLng0.longitude);
        boundingBox.extend(latLng1.latitude, latLng1.longitude);
        return boundingBox;
    }

    /**
     * @return pixel x/y 
     */
    public static PixelPoint latLngToPixel(double latitude, double longitude, final int mipLevel) {
        // At ±90 the Mercator log becomes infinite; the pixel clamp below turns that into row 0 or
        // mapSize - 1.
        latitude = clamp(latitude, -90, 90);
        longitude = clamp(longitude, -180, 180);
        double x = (longitude + 180) / 360;
        final double sinLatitude = Math.sin(latitude * Math.PI / 180d);
        // Mercator y runs from 0 at the top to 1 at the bottom, with the equator at 0.5.
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        // long shift avoids int overflow at high mip levels.
        final long mapSize = 256L << mipLevel;
        final PixelPoint pixelPoint = new PixelPoint();
        // +0.5 then the int cast rounds to the nearest pixel. For example, latitude 0, longitude 0
        // at mip 1 (mapSize 512) gives 256.5, so pixel 256, 256.
        pixelPoint.x = (int) clamp(x * mapSize + 0.5, 0, mapSize - 1);
        pixelPoint.y = (int) clamp(y * mapSize + 0.5, 0, mapSize - 1);
        return pixelPoint;
    }
    
    private static double clamp(double n, double minValue, double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }

    /**
     * @return tile containing the given latitude, longitude, and mip level
     */
    public static Tile3D latLngToTile(
            final double latitude, final double longitude, final int mipLevel, final Tile3D recycled) {
        final PixelPoint pixelPoint = latLngToPixel(latitude, longitude, mipLevel);
        final int x = pixelPoint.x;
        final int y = pixelPoint.y;
        // Fills the caller's Tile3D when one is given, so repeated lookups need no new object.
        final Tile3D tile; // recycled
        if (recycled == null) {
            tile = new Tile3D(); 
        } else {
            tile = recycled;
        }
        // Integer division by 256 picks the tile; for example, pixel 300 falls in tile 1.
        tile.tileX = x / 256;
        tile.tileY = y / 256;
        tile.tileZ = mipLevel;
        return tile;
    }

    /**
     * @return tile range for the given boundingBox at the specified at mipLevel
     */
    public static int[] boundingBoxToTileRange(final BoundingBox boundingBox, final int mipLevel) {
        // Number of tiles per side at this level, 2^mipLevel.
        final double tileCount = Math.pow(2, mipLevel);
        // The top-left corner gives the smallest x and y tiles and the bottom-right corner the
        // largest; all four box edges must be non-null to unbox.
        final Tile3D minTile = GeoMath.latLngToTile(boundingBox.top, boundingBox.left, mipLevel, null);
        final Tile3D maxTile = GeoMath.latLngToTile(boundingBox.bottom, boundingBox.right, mipLevel, null);
        int tileMinX = minTile.tileX;
        int tileMinY = minTile.tileY;
        int tileMaxX = maxTile.tileX;
        int tileMaxY = maxTile.tileY;
        tileMinX = Math.max(tileMinX, 0);
        tileMinY = Math.max(tileMinY, 0);
        tileMaxX = Math.min(tileMaxX, (int) tileCount - 1);
        tileMaxY = Math.min(tileMaxY, (int) tileCount - 1);
        // Order is min x, min y, max x, max y, level; both bounds are inclusive.
        return new int[] { tileMinX, tileMinY, tileMaxX, tileMaxY, mipLevel };
    }

    /**
     * @return the quadKey representing the given tile and mip level, with digits '1' to '4'
     */
    public static String tileToQuadKey(final int tileX, final int tileY, final int mipLevel) {
        int x = tileX;
        int y = tileY;
        final StringBuilder stringBuilder = new StringBuilder();
        // One digit per level, most significant bit first, so the key length equals mipLevel and
        // is empty for 0.
        for (int i = mipLevel; i > 0; i--) {
            char digit = '1';
            // The digit is '1' plus 1 for the x bit and plus 2 for the y bit. For example, x 3, y
            // 5, level 3 gives "324".
            int mask = 1 << (i - 1);
            if ((x & mask) != 0) {
                digit++;
            }
            if ((y & mask) != 0) {
                digit++;
                digit++;
            }
            stringBuilder.append(digit);
        }
        return stringBuilder.toString();
    }
    
    public static LatLng pixelToLatLng(final int pixelX, final int pixelY, final int mipLevel) {
        // Same map size as latLngToPixel, so the two functions invert each other up to rounding.
        final double mapSize = 256L << mipLevel;
        // Centers x on 0 over -0.5..0.5, so longitude = 360 * x gives -180..180.
        final double x = clamp(pixelX, 0, mapSize - 1) / mapSize - 0.5;
        final double y = 0.5 - clamp(pixelY, 0, mapSize - 1) / mapSize;
        final LatLng latLng = new LatLng(); 
        // Inverse Mercator: y 0 (the middle row) gives latitude 0, and the top row gives about
        // 85.05.
        latLng.latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        latLng.longitude = 360 * x;
        return latLng;
    }

}
