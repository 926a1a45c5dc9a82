/*
 * Fetches the road tiles that cover an area and are not yet stored, and saves them into the geom
 * database. attachTo must run first, since it reads the server URL that loadTiles needs. loadTiles
 * works out which tiles the area covers and skips those the database already holds. loadTile
 * downloads one tile in full before it writes anything, then saves its nodes and segments inside a
 * tile started in the database.
 */
package com.draradex.locationengine.apklib.cache;

import com.draradex.geo.BoundingBox;
import com.draradex.geo.GeoMath;
import com.draradex.locationengine.core.service.model.Node;
import com.draradex.locationengine.core.service.store.TileExistsException;
import com.draradex.locationengine.core.tracking.model.GraphNode;
import com.draradex.locationengine.core.tracking.model.Group;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.tracking.TrackerObserver;
import com.draradex.logging.ExceptionLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills the geom database with road tiles from the road geometry server at the road_geometry_url
 * setting. A tile is asked for by its box, at the database's zoom level, and comes as lines:
 * "n index id lat lon" for each node, then "s startIndex endIndex speed" for each segment between
 * them (degrees, meters per second). A tile once stored is not asked for again.
 */
public final class GeomStorageService implements TrackerObserver {

    final SqliteGeomStorage database;
    /**
     * Stays null until attachTo runs, and loadTiles does nothing while it is null.
     */
    String url;

    public GeomStorageService(SqliteGeomStorage database) {
        this.database = database;
    }

    @Override
    public void attachTo(LocationEngine engine) {
        url = engine.components.locationEngineProperties.getString("road_geometry_url");
    }

    @Override
    public void loadTiles(BoundingBox area) {
        String url = this.url;
        if (url == null) {
            return;
        }
        // Built once per call from the quadkey of each stored group, so tiles stored during this
        // loop are caught later by TileExistsException.
        Set<String> stored = new HashSet<String>();
        for (Group group : database.getGroups()) {
            stored.add(group.quadkey);
        }
        // Indices 0 to 3 bound x and y inclusively, and index 4 is the zoom; for example
        // {3,5,4,5,z} walks the tiles (3,5) and (4,5).
        int[] range = GeoMath.boundingBoxToTileRange(area, database.zoomLevel);
        for (int x = range[0]; x <= range[2]; x++) {
            for (int y = range[1]; y <= range[3]; y++) {
                String quadkey = GeoMath.tileToQuadKey(x, y, range[4]);
                if (!stored.contains(quadkey)) {
                    try {
                        loadTile(url, quadkey, GeoMath.tileBounds(x, y, range[4]));
                    } catch (IOException e) {
                        // the tile is asked for again with the next fix
                        ExceptionLog.logException("GeomStorageService", e);
                    }
                }
            }
        }
    }

    private void loadTile(String url, String quadkey, BoundingBox box) throws IOException {
        List<String> lines = new ArrayList<String>();
        // The setting is joined directly to "tile?", so it must end with its own path separator.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "tile?top=" + box.top + "&left=" + box.left
                + "&bottom=" + box.bottom + "&right=" + box.right).openConnection();
        // The whole body is read before the database is touched, so a network failure leaves no
        // tile started.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } finally {
            connection.disconnect();
        }

        try {
            database.startTile(quadkey);
        } catch (TileExistsException e) {
            // Another load stored this quadkey after the set was built, so the fetched lines are
            // dropped.
            return;
        }
        boolean commit = false;
        try {
            for (String line : lines) {
                String[] fields = line.split(" ");
                // Lines that start with neither "n" nor "s" are skipped, and so is a blank line,
                // which splits to a single empty field.
                if ("n".equals(fields[0])) {
                    // Degrees become radians, and fields[1] is the tile-local index that the "s"
                    // lines refer to.
                    database.saveNode(new Node(Long.parseLong(fields[2]), Math.toRadians(Double.parseDouble(fields[3])),
                            Math.toRadians(Double.parseDouble(fields[4]))), Integer.parseInt(fields[1]));
                } else if ("s".equals(fields[0])) {
                    GraphNode segment = new GraphNode();
                    segment.speed = Double.parseDouble(fields[3]);
                    database.saveSegment(segment, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                }
            }
            commit = true;
        } finally {
            // Gets true only when every line was saved; when a parse or save throws, it gets false
            // and the exception still propagates.
            database.setActive(commit);
        }
    }
}
