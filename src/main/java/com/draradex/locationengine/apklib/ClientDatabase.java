/*
 * Persists clients, each keyed by a type and package name with an optional receiver class and a
 * map of string tags, in two SQLite tables that share the (type, package_name) columns. A lazily
 * created singleton opens the writable database once. The static helpers take a database handle,
 * so callers choose which open database and transaction they run on. Reads use one left outer join
 * that yields a row per tag, and readClients folds those rows back into one Client per key. Writes
 * change the client row first, then replaceTags rewrites that client's tag rows.
 */
package com.draradex.locationengine.apklib;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.client.ClientKey;
import com.draradex.locationengine.apklib.support.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the registered clients and their tags.
 */
public final class ClientDatabase {
	/**
	 * Created once per process; getInstance is synchronized, so concurrent first calls still build
	 * only one instance.
	 */
	static ClientDatabase instance;

	public static synchronized ClientDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ClientDatabase(context);
		}
		return instance;
	}

	DatabaseHelper helper;
	public SQLiteDatabase database;

	/**
	 * Opening the writable database runs DatabaseHelper.onCreate or onUpgrade when needed, so
	 * schema work happens inside this constructor.
	 */
	private ClientDatabase(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Returns the matching client, or null when no client row has this key. The query filters on
	 * the whole key, so readClients yields at most one entry.
	 */
	public static Client findClient(SQLiteDatabase database, ClientKey key) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"select distinct c.type, c.package_name, c.receiver_class, t.key, t.value from client c" +
					" left outer join tags t on c.type = t.type and c.package_name = t.package_name" +
					" where c.type = ? and c.package_name = ?",
					new String[] {key.type, key.packageName});

			return readClients(cursor).get(key);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Columns arrive as type, package name, receiver class, tag key, tag value. A client with tags
	 * a and b arrives as two rows with the same key: the first creates the Client, the second only
	 * adds its tag. A client with no tags gives one row with null tag columns, so its tags map
	 * stays null. LinkedHashMap keeps the cursor's row order.
	 */
	private static Map<ClientKey, Client> readClients(Cursor cursor) {
		LinkedHashMap<ClientKey, Client> clients = new LinkedHashMap<ClientKey, Client>();

		while (cursor.moveToNext()) {
			int c = 0;
			String type = CursorUtils.readString(cursor, c++);
			String packageName = CursorUtils.readString(cursor, c++);
			ClientKey key = new ClientKey(type, packageName);
			Client client = clients.get(key);

			if (client == null) {
				client = new Client();
				client.type = type;
				client.packageName = packageName;
				client.receiverClass = CursorUtils.readString(cursor, c++);
				clients.put(key, client);
			} else {
				// Steps over receiver_class so that c points at the tag key column on repeat rows.
				++c;
			}

			String tagKey = CursorUtils.readString(cursor, c++);
			// A null tag key is the left join's empty match, meaning the client has no tags.
			if (tagKey != null) {
				Map<String, String> tags = client.tags;
				if (tags == null) {
					client.tags = tags = new HashMap<String, String>();
				}
				tags.put(tagKey, CursorUtils.readString(cursor, c++));
			}
		}

		return clients;
	}

	/**
	 * The unique index on (type, package_name) makes a second insert of the same key fail instead
	 * of replacing the row, and tags are written only after the client row is inserted.
	 */
	public static void insertClient(SQLiteDatabase database, Client client) {
		SQLiteStatement stmt = null;
		try {
			stmt = database.compileStatement("insert into client (type, package_name, receiver_class) values (?, ?, ?)");

			int c = 1;
			CursorUtils.bindString(stmt, c++, client.type);
			CursorUtils.bindString(stmt, c++, client.packageName);
			CursorUtils.bindString(stmt, c++, client.receiverClass);

			stmt.execute();

			replaceTags(database, client);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public static void updateClient(SQLiteDatabase database, Client client) {
		SQLiteStatement stmt = null;
		try {
			stmt = database.compileStatement("update client set receiver_class = ? where type = ? and package_name = ?");

			int c = 1;
			CursorUtils.bindString(stmt, c++, client.receiverClass);
			CursorUtils.bindString(stmt, c++, client.type);
			CursorUtils.bindString(stmt, c++, client.packageName);

			stmt.execute();

			replaceTags(database, client);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Removes the client row and all of its tag rows; a key with no rows leaves both tables
	 * unchanged.
	 */
	public static void deleteClient(SQLiteDatabase database, ClientKey key) {
		String[] args = new String[] {key.type, key.packageName};
		database.delete("client", "type = ? and package_name = ?", args);
		database.delete("tags", "type = ? and package_name = ?", args);
	}

	/**
	 * A null or empty tag map returns early and keeps any stored tags. Otherwise every stored tag
	 * for the key is deleted, then the map is written back, skipping blank values. For example,
	 * {"a":"1","b":" "} leaves only the row for a.
	 */
	private static void replaceTags(SQLiteDatabase database, Client client) {
		SQLiteStatement stmt = null;
		try {
			Map<String, String> tags = client.tags;
			if (tags != null && tags.size() > 0) {
				int c;
				String clientType = client.type;
				String packageName = client.packageName;

				// delete old tags
				stmt = database.compileStatement("delete from tags where type = ? and package_name = ?");

				c = 1;
				CursorUtils.bindString(stmt, c++, clientType);
				CursorUtils.bindString(stmt, c++, packageName);
				stmt.execute();
				// Closed before stmt is reassigned to the insert statement; the finally block
				// closes whichever statement is open last.
				stmt.close();

				// insert new tags
				stmt = database.compileStatement("insert into tags(type, package_name, key, value) values (?, ?, ?, ?)");

				for (String key : tags.keySet()) {
					String value = tags.get(key);
					if (value != null && value.trim().length() > 0) { // only populated tag values
						c = 1;
						// Clears the previous tag's bound values before the next row is bound.
						stmt.clearBindings();
						CursorUtils.bindString(stmt, c++, clientType);
						CursorUtils.bindString(stmt, c++, packageName);
						CursorUtils.bindString(stmt, c++, key);
						CursorUtils.bindString(stmt, c++, value);

						stmt.execute();
					}
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Builds one placeholder per type; for example, {"x","y"} gives "in (?, ?)" with arguments x
	 * and y. Returns null only when database is null.
	 */
	public final Map<ClientKey, Client> queryClients(String[] types) {
		SQLiteDatabase db = database;
		if (db != null) {
			Cursor cursor = null;
			try {
				int n = types.length;
				StringBuilder sql = new StringBuilder("select distinct c.type, c.package_name, c.receiver_class, t.key, t.value from client c" +
						" left outer join tags t on c.type = t.type and c.package_name = t.package_name" +
						" where c.type in (");
				List<String> args = new ArrayList<String>(n);
				for (int i = 0; i < n; i++) {
					sql.append(i > 0 ? ", " : "").append("?");
					args.add(types[i]);
				}
				sql.append(")");

				cursor = db.rawQuery(sql.toString(), args.toArray(new String[n]));

				return ClientDatabase.readClients(cursor);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return null;
	}

	/**
	 * The schema version is 3. Any version change, up or down, drops and recreates both tables, so
	 * stored clients and tags are lost.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context.getApplicationContext(), "DraradexLocationEngineDatabase.db", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			db.execSQL("create table client (" +
					"_id integer primary key autoincrement," +
					"type text," +
					"package_name text," +
					"receiver_class text" +
					");");
			// Allows one client row per key. The tags index is not unique, so replaceTags deleting
			// first is what keeps tag keys from piling up.
			db.execSQL("create unique index client_type_package_name_idx on client(type, package_name);");

			db.execSQL("create table tags (" +
					"_id integer primary key autoincrement," +
					"type text," +
					"package_name text," +
					"key text," +
					"value text" +
					");");
			db.execSQL("create index tags_type_package_name_idx on tags(type, package_name);");
		}

		private void recreateTables(SQLiteDatabase db) {
			db.execSQL("drop table if exists client");
			db.execSQL("drop table if exists tags");
			onCreate(db);
		}

		/**
		 * onDowngrade is only called from API level 11, hence the target annotation.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			recreateTables(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			recreateTables(db);
		}
	}
}
