/*
 * Moves nullable boxed numbers and strings between SQLite statements and cursors, binding SQL NULL
 * for null values and reading NULL columns back as null.
 */
package com.draradex.locationengine.apklib.support;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public final class CursorUtils
{
	/**
	 * isNull is checked first because getDouble has no null result; cursor column indices start at
	 * 0 while SQLiteStatement bind indices start at 1.
	 */
	public static Double readDouble(Cursor cursor, int index)
	{
		return !cursor.isNull(index) ? cursor.getDouble(index) : null;
	}

	public static void bindDouble(SQLiteStatement sqLiteStatement, int index, Double value)
	{
		if (value != null)
		{
			sqLiteStatement.bindDouble(index, value);
		}
		else
		{
			sqLiteStatement.bindNull(index);
		}
	}

	public static void bindInteger(SQLiteStatement sqLiteStatement, int index, Integer value)
	{
		if (value != null)
		{
			sqLiteStatement.bindLong(index, value);
		}
		else
		{
			sqLiteStatement.bindNull(index);
		}
	}

	public static void bindLong(SQLiteStatement sqLiteStatement, int index, Long value)
	{
		if (value != null)
		{
			sqLiteStatement.bindLong(index, value);
		}
		else
		{
			sqLiteStatement.bindNull(index);
		}
	}

	/**
	 * Unlike the numeric binders, blank strings also bind NULL, so "" or "  " is stored as NULL
	 * and readString later returns null for it.
	 */
	public static void bindString(SQLiteStatement sqLiteStatement, int index, String value)
	{
		if (value != null && value.trim().length() > 0)
		{
			sqLiteStatement.bindString(index, value);
		}
		else
		{
			sqLiteStatement.bindNull(index);
		}
	}

	public static Integer readInteger(Cursor cursor, int index)
	{
		return !cursor.isNull(index) ? cursor.getInt(index) : null;
	}

	public static Long readLong(Cursor cursor, int index)
	{
		return !cursor.isNull(index) ? cursor.getLong(index) : null;
	}

	public static String readString(Cursor cursor, int index)
	{
		return !cursor.isNull(index) ? cursor.getString(index) : null;
	}
}
