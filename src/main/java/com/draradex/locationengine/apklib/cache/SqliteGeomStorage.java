/*
 * Persists map tiles in an SQLite database and answers segment lookups from it, behind a
 * process-wide singleton. Loading a tile is a call sequence on the shared StoreWriter: startTile
 * opens a transaction and records the tile's quadkey, saveNode stages nodes under per-tile
 * indices, saveSegment resolves those indices into a segment row with both endpoints' coordinates,
 * and setActive ends the tile, committing only when passed true. Staged node rows are deleted at
 * commit, so lookups read only the segment table; parseSegments turns query rows into GraphNode
 * objects keyed by EdgeKey, each carrying the end node ids of segments that continue from it.
 */
package com.draradex.locationengine.apklib.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.draradex.geo.BoundingBox;
import com.draradex.geo.GeoMath;
import com.draradex.locationengine.apklib.support.CursorUtils;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.tracking.TrackerSink;
import com.draradex.locationengine.core.tracking.model.EdgeKey;
import com.draradex.locationengine.core.tracking.model.GraphNode;
import com.draradex.locationengine.core.tracking.model.Group;
import com.draradex.locationengine.core.service.model.Node;
import com.draradex.locationengine.core.service.store.GeomWriter;
import com.draradex.locationengine.core.service.store.TileExistsException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SqliteGeomStorage implements TrackerSink {
    /**
     * Schema version 1; any version change, up or down, drops all three tables and recreates them,
     * discarding every stored tile.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context.getApplicationContext(), "DraradexGeomDatabase.db", null, 1);
        }

        private void recreate(SQLiteDatabase db) {
            db.execSQL("drop table if exists quadtile");
            db.execSQL("drop table if exists node");
            db.execSQL("drop table if exists segment");
            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(new StringBuilder()
                .append("create table quadtile (")
                .append("_id integer primary key autoincrement,")
                .append("quadkey text,")
                .append("create_da integer);")
                .toString());
            // The unique quadkey index makes a second insert of the same tile fail in startTile,
            // which reports it as TileExistsException.
            db.execSQL("create unique index quadtile_quadkey_idx on quadtile(quadkey);");

            db.execSQL(new StringBuilder()
                .append("create table node (")
                .append("_id integer primary key autoincrement,")
                .append("node_id integer,")
                .append("lat real,")
                .append("lon real,")
                .append("node_index integer,")
                .append("quadkey text")
                .append(");")
                .toString());
            // A node may be stored once per tile; a repeated (node_id, quadkey) pair is dropped by
            // the insert or ignore in saveNode. The node_index index serves the joins in
            // saveSegment.
            db.execSQL("create unique index node_node_id_quadkey_idx on node(node_id, quadkey);");
            db.execSQL("create index node_node_index_idx on node(node_index);");

            db.execSQL(new StringBuilder()
                .append("create table segment (")
                .append("_id integer primary key autoincrement,")
                .append("start_node_id integer,")
                .append("end_node_id integer,")
                .append("start_node_lat real,")
                .append("start_node_lon real,")
                .append("end_node_lat real,")
                .append("end_node_lon real,")
                .append("speed real,")
                .append("quadkey text")
                .append(");")
                .toString());
            // A segment may be stored once per tile, so one segment can exist under several
            // quadkeys; lookups collapse such copies with select distinct and by keying
            // parseSegments on EdgeKey.
            db.execSQL("create unique index segment_start_node_id_end_node_id_quadkey_idx on segment(start_node_id, end_node_id, quadkey);");
            db.execSQL("create index segment_start_node_id_end_node_id_idx on segment(start_node_id, end_node_id);");
            db.execSQL("create index segment_start_node_id_idx on segment(start_node_id);");
            db.execSQL("create index segment_start_node_lat_idx on segment(start_node_lat);");
            db.execSQL("create index segment_start_node_lon_idx on segment(start_node_lon);");
            db.execSQL("create index segment_end_node_id_idx on segment(end_node_id);");
            db.execSQL("create index segment_end_node_lat_idx on segment(end_node_lat);");
            db.execSQL("create index segment_end_node_lon_idx on segment(end_node_lon);");
            db.execSQL("create index segment_quadkey_idx on segment(quadkey);");
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreate(db);
        }
    }

    /**
     * Writes one tile at a time: quadkey is non-null only between a successful startTile and the
     * following endTile, and saves made outside that window are skipped.
     */
    static final class StoreWriter implements GeomWriter {
        /**
         * Compiled on first use within a tile and reused with cleared bindings; endTile closes
         * both statements and sets them back to null.
         */
        SQLiteStatement nodeStatement;
        SQLiteStatement segmentStatement;
        SQLiteDatabase database;
        String quadkey;
        long startTime;

        StoreWriter(SQLiteDatabase database) {
            this.database = database;
        }

        @Override
        public void saveNode(Node node, int nodeIndex) {
            SQLiteDatabase database = this.database;
            String quadkey = this.quadkey;

            if (database != null && quadkey != null) {
                if (nodeStatement == null) {
                    nodeStatement = database.compileStatement("insert or ignore into node(node_id, lat, lon, node_index, quadkey) values (?, ?, ?, ?, ?)");
                } else {
                    nodeStatement.clearBindings();
                }
                SQLiteStatement statement = this.nodeStatement;

                // Parameters bind in the order of the column list: id, latitude, longitude, the
                // caller's index, then the open tile's quadkey.
                CursorUtils.bindLong(statement, 1, Long.valueOf(node.id));
                CursorUtils.bindDouble(statement, 2, node.getLatitude());
                CursorUtils.bindDouble(statement, 3, node.getLongitude());
                CursorUtils.bindInteger(statement, 4, Integer.valueOf(nodeIndex));
                CursorUtils.bindString(statement, 5, quadkey);

                statement.execute();
            }
        }

        @Override
        public void saveSegment(GraphNode segment, int startNodeIndex, int endNodeIndex) {
            SQLiteDatabase database = this.database;
            String quadkey = this.quadkey;

            if (database != null && quadkey != null) {
                if (segmentStatement == null) {
                    // The one-row subquery carries the two indices, and the inner joins look up
                    // the node rows staged under them; if either index has no node row, the select
                    // yields nothing and no segment is written. Because endTile deletes or rolls
                    // back staged nodes, an index matches only nodes saved since the current
                    // startTile, provided earlier tiles were ended.
                    segmentStatement = database.compileStatement("insert or ignore into segment(start_node_id, end_node_id, start_node_lat, start_node_lon, end_node_lat, end_node_lon, speed, quadkey) " +
                        "select start.node_id, end.node_id, start.lat, start.lon, end.lat, end.lon, ?, ? from (" +
                        "select ? as start_node_index, ? as end_node_index" +
                        ") n inner join node start on n.start_node_index = start.node_index " +
                        "inner join node end on n.end_node_index = end.node_index");
                } else {
                    segmentStatement.clearBindings();
                }
                SQLiteStatement statement = this.segmentStatement;

                // SQLite numbers these parameters by position in the text: speed and quadkey in
                // the select list come first, the start and end indices in the subquery after
                // them.
                CursorUtils.bindDouble(statement, 1, Double.valueOf(segment.speed));
                CursorUtils.bindString(statement, 2, quadkey);
                CursorUtils.bindInteger(statement, 3, Integer.valueOf(startNodeIndex));
                CursorUtils.bindInteger(statement, 4, Integer.valueOf(endNodeIndex));

                statement.execute();
            }
        }

        @Override
        public void startTile(String quadkey) {
            SQLiteDatabase database;

            if ((database = this.database) != null) {
                startTime = System.currentTimeMillis();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Immediate-mode transaction on API 11 and above; older releases offer only an
                    // exclusive one. Every row written for this tile stays uncommitted until
                    // endTile.
                    database.beginTransactionNonExclusive();
                } else {
                    database.beginTransaction();
                }
                SQLiteStatement statement = null;

                try {
                    statement = database.compileStatement("insert into quadtile(quadkey, create_da) values (?, ?)");

                    CursorUtils.bindString(statement, 1, quadkey);
                    // create_da records the load time in epoch milliseconds; getGroups returns it
                    // as createDate.
                    CursorUtils.bindLong(statement, 2, Long.valueOf(System.currentTimeMillis()));

                    statement.execute();

                    // Set only after the insert succeeds, which opens the tile for saveNode,
                    // saveSegment and endTile.
                    this.quadkey = quadkey;
                } catch (SQLiteConstraintException e) {
                    // On failure the quadkey stays unset, so saves are skipped; the transaction
                    // this method began is ended here, as endTile will not.
                    database.endTransaction();
                    throw new TileExistsException();
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            }
        }

        @Override
        public void endTile(boolean commit) {
            SQLiteDatabase database = this.database;
            String quadkey = this.quadkey;

            // Without an open tile, for example after a failed startTile, this does nothing.
            if (database != null && quadkey != null) {
                try {
                    if (commit) {
                        SQLiteStatement statement = null;
                        try {
                            // node rows only serve to resolve segment endpoints while a tile loads
                            statement = database.compileStatement("delete from node where quadkey = ?");
                            CursorUtils.bindString(statement, 1, quadkey);
                            statement.execute();

                            // Only this branch marks the transaction successful; with commit false
                            // the endTransaction below rolls back the quadtile row and every node
                            // and segment staged for the tile, so the same quadkey can be loaded
                            // again later.
                            database.setTransactionSuccessful();

                            new StringBuilder().append(quadkey).append(" loaded in ").append(System.currentTimeMillis() - startTime).append(" ms");
                        } finally {
                            if (statement != null) {
                                statement.close();
                            }
                        }
                    }
                } finally {
                    // Cleanup runs on commit, on rollback and when the delete throws, leaving the
                    // writer ready for the next startTile with freshly compiled statements.
                    this.quadkey = null;
                    if (nodeStatement != null) {
                        nodeStatement.close();
                        nodeStatement = null;
                    }
                    if (segmentStatement != null) {
                        segmentStatement.close();
                        segmentStatement = null;
                    }
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Process-wide instance created by getInstance on first use.
     */
    static SqliteGeomStorage instance;
    DatabaseHelper helper;
    SQLiteDatabase database;
    StoreWriter writer;
    File databaseFile;
    /**
     * Quadkey zoom used by findNodesInArea to turn a box into tiles; the writer stores whatever
     * quadkeys its callers pass, whatever their zoom.
     */
    int zoomLevel;

    private SqliteGeomStorage(Context context) {
        databaseFile = context.getDatabasePath("DraradexGeomDatabase.db");
        zoomLevel = 14;

        helper = new DatabaseHelper(context);
        // getWritableDatabase runs onCreate or the version handlers as needed, so a schema version
        // change wipes stored tiles at this point.
        database = helper.getWritableDatabase();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Write-ahead logging on API 11 and above lets queries read while a tile's transaction
            // is open.
            database.enableWriteAheadLogging();
        }
        // The single writer shares this connection, so tile loads and lookups go through the same
        // database object.
        writer = new StoreWriter(database);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized SqliteGeomStorage getInstance(Context context) {
        if (instance == null) {
            instance = new SqliteGeomStorage(context);
        }
        return instance;
    }

    @Override
    public long getSize() {
        long n = 0L;
        File file = this.databaseFile;
        if (file != null) {
            // Size in bytes of the main database file only; File.length gives 0 when the file does
            // not exist.
            n = file.length();
        }
        return n;
    }

    @Override
    public void attachTo(LocationEngine accessor) {}

    @Override
    public void setActive(boolean active) {
        // Ends the open tile, committing when active is true and rolling it back when false.
        StoreWriter writer = this.writer;
        if (writer != null)
            writer.endTile(active);
    }

    @Override
    public void startTile(String quadKey) {
        StoreWriter writer = this.writer;
        if (writer != null) {
            writer.startTile(quadKey);
        }
    }

    @Override
    public void saveNode(Node node, int nodeIndex) {
        StoreWriter writer = this.writer;
        if (writer != null) {
            writer.saveNode(node, nodeIndex);
        }
    }

    @Override
    public void saveSegment(GraphNode segment, int startNodeIndex, int endNodeIndex) {
        StoreWriter writer = this.writer;
        if (writer != null) {
            writer.saveSegment(segment, startNodeIndex, endNodeIndex);
        }
    }

    @Override
    public void deleteQuadkey(String quadkey) {
        SQLiteDatabase database = this.database;

        if (database != null) {
            SQLiteStatement statement = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                database.beginTransactionNonExclusive();
            } else {
                database.beginTransaction();
            }

            // All three deletes share one transaction, so a tile's quadtile, node and segment rows
            // go together; if any step throws, the finally block ends the transaction without the
            // success mark and nothing is deleted.
            try {
                // Removing the quadtile row lets startTile accept this quadkey again.
                statement = database.compileStatement("delete from quadtile where quadkey = ?");
                CursorUtils.bindString(statement, 1, quadkey);
                statement.execute();
                statement.close();

                statement = database.compileStatement("delete from node where quadkey = ?");
                CursorUtils.bindString(statement, 1, quadkey);
                statement.execute();
                statement.close();

                statement = database.compileStatement("delete from segment where quadkey = ?");
                CursorUtils.bindString(statement, 1, quadkey);
                statement.execute();
                statement.close();

                database.setTransactionSuccessful();
            } finally {
                if (statement != null) {
                    statement.close();
                }
                database.endTransaction();
            }
        }
    }

    /**
     * Expects columns 0 and 1 as start and end node ids, 2 to 5 as start and end latitude and
     * longitude, 6 as speed and 7 as one outgoing end node id or null. A segment's row repeats
     * once per outgoing segment, and the LinkedHashMap keeps segments in first-seen order.
     */
    private static Map<EdgeKey, GraphNode> parseSegments(Cursor cursor) {
        Map<EdgeKey, GraphNode> segments = new LinkedHashMap();
        Map<EdgeKey, Set<Long>> outgoingSegments = new HashMap();

        while (cursor.moveToNext()) {
            Long startNodeId = CursorUtils.readLong(cursor, 0);
            Long endNodeId = CursorUtils.readLong(cursor, 1);
            EdgeKey edgeKey = new EdgeKey(startNodeId, endNodeId);
            GraphNode segment = segments.get(edgeKey);

            if (segment == null) {
                segment = new GraphNode();
                segments.put(edgeKey, segment);

                // The stored coordinates pass through Math.toRadians before each Node is built;
                // these columns are read only from a segment's first row.
                segment.startNode = new Node(startNodeId, Math.toRadians(CursorUtils.readDouble(cursor, 2)), Math.toRadians(CursorUtils.readDouble(cursor, 3)));
                segment.endNode = new Node(endNodeId, Math.toRadians(CursorUtils.readDouble(cursor, 4)), Math.toRadians(CursorUtils.readDouble(cursor, 5)));
                segment.speed = CursorUtils.readDouble(cursor, 6);
            }

            Long outgoingNodeId = CursorUtils.readLong(cursor, 7);
            // Null comes from the left outer join when no segment starts at this segment's end
            // node.
            if (outgoingNodeId != null) {
                Set<Long> outgoingNodeIds = outgoingSegments.get(edgeKey);
                if (outgoingNodeIds == null) {
                    outgoingNodeIds = new HashSet();
                    outgoingSegments.put(edgeKey, outgoingNodeIds);
                }
                // The array is rebuilt from the set whenever a new id arrives, so it ends holding
                // each distinct id once, in HashSet order. Example: outgoing ids 3, 4, 3 give an
                // array of [3], then one of 3 and 4, and the repeated 3 changes nothing.
                if (outgoingNodeIds.add(outgoingNodeId)) {
                    long[] transitionNodeIds = segment.outgoingNodeIds = new long[outgoingNodeIds.size()];
                    int n = 0;
                    Iterator iterator = outgoingNodeIds.iterator();
                    while (iterator.hasNext()) {
                        transitionNodeIds[n] = ((Long) iterator.next()).longValue();
                        n++;
                    }
                }
            }
        }

        return segments;
    }

    @Override
    public GraphNode findNode(EdgeKey key) {
        SQLiteDatabase database = this.database;
        Cursor cursor = null;

        if (database != null) {
            try {
                // The self join pairs the segment with every segment that starts at its end node,
                // in any tile, giving one row per outgoing segment; distinct drops identical rows
                // produced by copies stored under several quadkeys.
                cursor = database.rawQuery(new StringBuilder()
                    .append("select distinct s.start_node_id, s.end_node_id, ")
                    .append("s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, ")
                    .append("s.speed, outgoing.end_node_id as outgoing from segment s ")
                    .append("left outer join segment outgoing on s.end_node_id = outgoing.start_node_id ")
                    .append("where s.start_node_id = ? and s.end_node_id = ?")
                    .toString(), new String[]{
                    String.valueOf(key.startNodeId), String.valueOf(key.endNodeId)
                });
                // Null when no row matched.
                return parseSegments(cursor).get(key);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    @Override
    public Map<EdgeKey, GraphNode> findNodesInArea(BoundingBox path) {
        SQLiteDatabase database;
        String sql;
        String[] args = null;
        // args stays null for an unbounded box, which rawQuery accepts for a query without
        // parameters; if any one side is at its extreme, the area filter is dropped entirely.
        Cursor cursor = null;

        if ((database = this.database) != null) {
            try {
                sql = new StringBuilder()
                    .append("select distinct s.start_node_id, s.end_node_id, ")
                    .append("s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, ")
                    .append("s.speed, outgoing.end_node_id as outgoing from segment s ")
                    .append("left outer join segment outgoing on s.end_node_id = outgoing.start_node_id")
                    .toString();
                // an unbounded box selects every segment
                if (path.top.doubleValue() != Double.MAX_VALUE && path.left.doubleValue() != -Double.MAX_VALUE && path.bottom.doubleValue() != -Double.MAX_VALUE && path.right.doubleValue() != Double.MAX_VALUE) {
                    // boundingBoxToTileRange yields x range at 0 and 2, y range at 1 and 3, and zoom
                    // at 4; a 2 by 3 tile range gives 6 quadkeys.
                    int[] tileRange = GeoMath.boundingBoxToTileRange(path, this.zoomLevel);
                    // Every tile in the range, inclusive on both ends, contributes one quadkey at
                    // the range's zoom.
                    List<String> quadkeyList = new ArrayList<String>();
                    for (int i = tileRange[0]; i <= tileRange[2]; i++) {
                        for (int j = tileRange[1]; j <= tileRange[3]; j++) {
                            quadkeyList.add(GeoMath.tileToQuadKey(i, j, tileRange[4]));
                        }
                    }
                    int nQuadkeys = quadkeyList.size();
                    int index = 0;
                    // One placeholder per quadkey followed by eight for the bounds; example: 6
                    // quadkeys give 14 arguments, the quadkeys at 0 to 5 and the bounds at 6 to
                    // 13.
                    args = new String[(nQuadkeys + 8)];
                    StringBuilder quadkeyIn = new StringBuilder();
                    while (index < nQuadkeys) {
                        String quadkey = quadkeyList.get(index);
                        if (index > 0)
                            quadkeyIn.append(", ");
                        quadkeyIn.append("?");
                        args[index] = quadkey;
                        index++;
                    }
                    String minLat = path.bottom.toString();
                    String maxLat = path.top.toString();
                    String minLon = path.left.toString();
                    String maxLon = path.right.toString();
                    int n = index;
                    // Each bound is passed twice, once for the start and once for the end
                    // coordinate, in the order the placeholders appear below. The strings meet
                    // REAL columns, so SQLite applies numeric affinity and the comparisons are
                    // numeric.
                    args[n] = minLat;
                    args[n + 1] = minLat;
                    args[n + 2] = maxLat;
                    args[n + 3] = maxLat;
                    args[n + 4] = minLon;
                    args[n + 5] = minLon;
                    args[n + 6] = maxLon;
                    args[n + 7] = maxLon;

                    // Only s is filtered by quadkey. On each side a segment passes if either
                    // endpoint lies strictly inside that bound, which keeps any segment with an
                    // endpoint in the box but also some whose ends both lie outside. Example: with
                    // bottom 10 and top 11, latitudes 9 and 12 pass, since 12 > 10 and 9 < 11.
                    sql = new StringBuilder()
                        .append(sql)
                        .append(" where s.quadkey in (")
                        .append(quadkeyIn)
                        .append(") and (s.start_node_lat > ? or s.end_node_lat > ?)")
                        .append(" and (s.start_node_lat < ? or s.end_node_lat < ?)")
                        .append(" and (s.start_node_lon > ? or s.end_node_lon > ?)")
                        .append(" and (s.start_node_lon < ? or s.end_node_lon < ?)")
                        .toString();
                }
                cursor = database.rawQuery(sql, args);
                // An empty map when nothing matches.
                return parseSegments(cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    @Override
    public List<Group> getGroups() {
        SQLiteDatabase database = this.database;

        if (database != null) {
            Cursor cursor = null;
            List<Group> groups;

            try {
                // Lists every stored tile with its load time; a database without tiles gives an
                // empty list, and a missing database gives null.
                cursor = database.rawQuery("select quadkey, create_da from quadtile", null);
                groups = new ArrayList();
                while (cursor.moveToNext()) {
                    Group group = new Group();
                    group.quadkey = CursorUtils.readString(cursor, 0);
                    group.createDate = CursorUtils.readLong(cursor, 1);
                    groups.add(group);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return groups;
        }
        return null;
    }
}
