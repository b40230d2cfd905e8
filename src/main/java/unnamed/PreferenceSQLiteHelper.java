/*
 * Stores typed key-value preferences in one SQLite table, one row per key, with the value in a
 * column picked by its type (text, integer, real or numeric) and the class and type names stored
 * beside it. Each getter and put method fetches a handle through getReadableDatabase or
 * getWritableDatabase, runs one query, insert or delete, and then passes the handle to the
 * matching close method. While the database field is set, that shared handle is returned every
 * time and those close methods leave it open; close() is what releases it. Single-key reads fall
 * back to the caller's default, and map reads start from defaults and overwrite them with the rows
 * found.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import hu.selronia.mibandage.MiBandageApp;

import java.io.IOException;

public class PreferenceSQLiteHelper extends SupportSQLiteOpenHelper.Callback implements AutoCloseable {
	public static final String[] TEXT_COLUMNS = new String[]{"value_text"};
	public static final String[] INTEGER_COLUMNS = new String[]{"value_integer"};
	public static final String[] REAL_COLUMNS = new String[]{"value_real"};
	public static final String[] NUMERIC_COLUMNS = new String[]{"value_numeric"};
	/**
	 * In the KEY_ arrays the key comes first, so map loops read the key at cursor index 0 and the
	 * value at index 1.
	 */
	public static final String[] KEY_TEXT_COLUMNS = new String[]{"key", "value_text"};
	public static final String[] KEY_INTEGER_COLUMNS = new String[]{"key", "value_integer"};
	public static final String[] KEY_NUMERIC_COLUMNS = new String[]{"key", "value_numeric"};
	/**
	 * When non-null, both database getters return this handle and the per-call close methods skip
	 * it.
	 */
	public SupportSQLiteDatabase database;
	public SupportSQLiteOpenHelper openHelper;

	public PreferenceSQLiteHelper(Context context) {
		// Schema version 1; onUpgrade does nothing, so a later version bump would not change the
		// table.
		super(1);
		if (context == null) {
			throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
		} else {
			// File-backed database named preference.db.
			SupportSQLiteOpenHelper.Configuration params = SupportSQLiteOpenHelper.Configuration.builder(context)
					.name("preference.db").callback(this).noBackupDirectory(false).build();
			// The helper opens no file here; the database is opened on the first getter call, and
			// onCreate runs then if the file is new.
			this.openHelper = new FrameworkSQLiteOpenHelperFactory().create(params);
		}
	}

	public SupportSQLiteDatabase getWritableDatabase() {
		SupportSQLiteDatabase database = this.database;
		return database == null ? this.openHelper.getWritableDatabase() : database;
	}

	@Override
	public void onCreate(SupportSQLiteDatabase db) {
		// ON CONFLICT REPLACE on the key means a second write to the same key deletes the old row
		// and inserts a new one. Only the value column just written survives, so a key never holds
		// two typed values.
		db.execSQL("CREATE TABLE preference (key TEXT PRIMARY KEY ON CONFLICT REPLACE, class TEXT NOT NULL, type TEXT NOT NULL, value_text TEXT, value_integer INTEGER,value_real REAL,value_numeric NUMERIC)");

	}

	@Override
	public void onOpen(SupportSQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Closes the given database unless it is the shared one held by this helper
	void closeReadableDatabase(SupportSQLiteDatabase db) {
		SupportSQLiteDatabase sqlDatabase = db;
		if (sqlDatabase.isOpen() && !sqlDatabase.equals(this.database)) {
			try {
				sqlDatabase.close();
			} catch (IOException e) {
				MiBandageApp.logError("PreferenceSQLiteHelper.closeReadableDatabase()", e);
			}
		}

	}

	/**
	 * Applies the same rule as closeReadableDatabase to handles used by the write methods.
	 */
	void closeWritableDatabase(SupportSQLiteDatabase db) {
		SupportSQLiteDatabase sqlDatabase = db;
		if (sqlDatabase.isOpen() && !sqlDatabase.equals(this.database)) {
			try {
				sqlDatabase.close();
			} catch (IOException e) {
				MiBandageApp.logError("PreferenceSQLiteHelper.closeWritableDatabase()", e);
			}
		}

	}

	/**
	 * Closes and clears the shared handle before closing the open helper, so later getter calls go
	 * back to the helper.
	 */
	@Override
	public synchronized void close() {
		if (this.database != null && this.database.isOpen()) {
			try {
				this.database.close();
			} catch (IOException e) {
				MiBandageApp.logError("PreferenceSQLiteHelper.closeWritableDatabase()", e);
			}

			this.database = null;
		}

		this.openHelper.close();
	}

	public void removeKeys(String... keys) {
		SupportSQLiteDatabase database = this.getWritableDatabase();
		// Builds one "?" placeholder per key, and the keys themselves are passed as bound
		// arguments.
		StringBuilder sb = new StringBuilder(keys.length * 34);
		sb.append("(");

		for (String key : keys) {
			sb.append(", ?");
		}

		// Removes the leading ", " after "(". Example: two keys give "(, ?, ?", which becomes "(?,
		// ?)".
		sb.delete(1, 3).append(")");
		database.delete("preference", "key IN " + sb, keys);
		this.closeWritableDatabase(database);
	}

	/**
	 * Returns one entry per requested key: the default, or the stored numeric value read as a
	 * boolean (non-zero is true).
	 */
	public ArrayMap<String, Boolean> getBooleanMap(String[] keys, boolean _default) {
		ArrayMap<String, Boolean> map = new ArrayMap<>(keys.length);
		StringBuilder sb = new StringBuilder(keys.length * 34);
		sb.append("(");

		for (String key : keys) {
			map.put(key, _default);
			// Unlike removeKeys, the keys are written into the SQL text inside single quotes
			// rather than bound. Example: {"a","b"} gives "('a', 'b')".
			sb.append(", '");
			sb.append(key);
			sb.append("'");
		}

		sb.delete(1, 3).append(")");
		SupportSQLiteDatabase sqlDatabase = this.getReadableDatabase();
		SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("preference");
		builder.columns(KEY_NUMERIC_COLUMNS);
		builder.selection("key IN " + sb, null);
		SupportSQLiteQuery query = builder.create();
		Cursor cursor = sqlDatabase.query(query);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			map.put(cursor.getString(0), cursor.getShort(1) != 0);
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return map;
	}

	/**
	 * Each pair is a String key and a Boolean default; the pair's own value is kept when the row
	 * is missing or its numeric column is null.
	 */
	public ArrayMap<String, Boolean> getBooleanMapFromPairs(Object[][] pairs) {
		ArrayMap<String, Boolean> map = new ArrayMap<>(pairs.length);
		StringBuilder sb = new StringBuilder(pairs.length * 34);
		sb.append("(");

		for (Object[] pair : pairs) {
			map.put((String) pair[0], (Boolean) pair[1]);
			sb.append(", '");
			sb.append(pair[0]);
			sb.append("'");
		}

		sb.delete(1, 3).append(")");
		SupportSQLiteDatabase sqlDatabase = this.getReadableDatabase();
		SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("preference");
		builder.columns(KEY_NUMERIC_COLUMNS);
		builder.selection("key IN " + sb, null);
		SupportSQLiteQuery query = builder.create();
		Cursor cursor = sqlDatabase.query(query);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Skipping null rows keeps the pair's default; getBooleanMap has no such check.
			if (!cursor.isNull(1)) {
				map.put(cursor.getString(0), cursor.getShort(1) != 0);
			}
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return map;
	}

	/**
	 * The key is the primary key, so the query yields at most one row. With no row, moveToFirst
	 * leaves the cursor off the first position and isFirst is false, so the default is returned; a
	 * null column also returns the default.
	 */
	public boolean getBoolean(String key, boolean _default) {
		SupportSQLiteDatabase db = this.getReadableDatabase();
		SupportSQLiteQueryBuilder query = SupportSQLiteQueryBuilder.builder("preference");
		query.columns(NUMERIC_COLUMNS);
		query.selection("key = ?", new String[]{key});
		SupportSQLiteQuery builder = query.create();
		SupportSQLiteDatabase sqlDatabase = db;
		Cursor cursor = sqlDatabase.query(builder);
		cursor.moveToFirst();
		boolean result = _default;
		if (cursor.isFirst() && !cursor.isNull(0)) {
			result = cursor.getShort(0) != 0;
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return result;
	}

	/**
	 * Reads value_real, so it sees only values written by putFloat or by putObject with a Float or
	 * Double.
	 */
	public float getFloat(String key, float _default) {
		SupportSQLiteDatabase db = this.getReadableDatabase();
		SupportSQLiteQueryBuilder query = SupportSQLiteQueryBuilder.builder("preference");
		query.columns(REAL_COLUMNS);
		query.selection("key = ?", new String[]{key});
		SupportSQLiteQuery builder = query.create();
		SupportSQLiteDatabase sqlDatabase = db;
		Cursor cursor = sqlDatabase.query(builder);
		cursor.moveToFirst();
		float result = _default;
		if (cursor.isFirst() && !cursor.isNull(0)) {
			result = cursor.getFloat(0);
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return result;
	}

	/**
	 * Reads the same value_integer column as getLong, so a value stored by putLong can be read
	 * here and the reverse.
	 */
	public int getInt(String key, int _default) {
		SupportSQLiteDatabase db = this.getReadableDatabase();
		SupportSQLiteQueryBuilder query = SupportSQLiteQueryBuilder.builder("preference");
		query.columns(INTEGER_COLUMNS);
		query.selection("key = ?", new String[]{key});
		SupportSQLiteQuery builder = query.create();
		SupportSQLiteDatabase sqlDatabase = db;
		Cursor cursor = sqlDatabase.query(builder);
		cursor.moveToFirst();
		int result = _default;
		if (cursor.isFirst() && !cursor.isNull(0)) {
			result = cursor.getInt(0);
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return result;
	}

	public long getLong(String key, long _default) {
		SupportSQLiteDatabase db = this.getReadableDatabase();
		SupportSQLiteQueryBuilder query = SupportSQLiteQueryBuilder.builder("preference");
		query.columns(INTEGER_COLUMNS);
		query.selection("key = ?", new String[]{key});
		SupportSQLiteQuery builder = query.create();
		SupportSQLiteDatabase sqlDatabase = db;
		Cursor cursor = sqlDatabase.query(builder);
		cursor.moveToFirst();
		long result = _default;
		if (cursor.isFirst() && !cursor.isNull(0)) {
			result = cursor.getLong(0);
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return result;
	}

	/**
	 * Like getBooleanMap but reads value_integer; only keys with a row get their stored long in
	 * place of the default.
	 */
	public ArrayMap<String, Long> getLongMap(String[] keys, long _default) {
		ArrayMap<String, Long> map = new ArrayMap<>(keys.length);
		StringBuilder sb = new StringBuilder(keys.length * 34);
		sb.append("(");

		for (String key : keys) {
			map.put(key, _default);
			sb.append(", '");
			sb.append(key);
			sb.append("'");
		}

		sb.delete(1, 3).append(")");
		SupportSQLiteDatabase sqlDatabase = this.getReadableDatabase();
		SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("preference");
		builder.columns(KEY_INTEGER_COLUMNS);
		builder.selection("key IN " + sb, null);
		SupportSQLiteQuery query = builder.create();
		Cursor cursor = sqlDatabase.query(query);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			map.put(cursor.getString(0), cursor.getLong(1));
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return map;
	}

	/**
	 * Keys with a row get value_text, even when it is null because the row holds another type.
	 */
	public ArrayMap<String, String> getStringMap(String[] keys, String _default) {
		ArrayMap<String, String> map = new ArrayMap<>(keys.length);
		StringBuilder sb = new StringBuilder(keys.length * 34);
		sb.append("(");

		for (String key : keys) {
			map.put(key, _default);
			sb.append(", '");
			sb.append(key);
			sb.append("'");
		}

		sb.delete(1, 3).append(")");
		SupportSQLiteDatabase sqlDatabase = this.getReadableDatabase();
		SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("preference");
		builder.columns(KEY_TEXT_COLUMNS);
		builder.selection("key IN " + sb, null);
		SupportSQLiteQuery query = builder.create();
		Cursor cursor = sqlDatabase.query(query);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			map.put(cursor.getString(0), cursor.getString(1));
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return map;
	}

	public String getString(String key, String _default) {
		SupportSQLiteDatabase db = this.getReadableDatabase();
		SupportSQLiteQueryBuilder query = SupportSQLiteQueryBuilder.builder("preference");
		query.columns(TEXT_COLUMNS);
		query.selection("key = ?", new String[]{key});
		SupportSQLiteQuery builder = query.create();
		SupportSQLiteDatabase sqlDatabase = db;
		Cursor cursor = sqlDatabase.query(builder);
		cursor.moveToFirst();
		String result = _default;
		if (cursor.isFirst() && !cursor.isNull(0)) {
			result = cursor.getString(0);
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return result;
	}

	/**
	 * An entry is true only when the key's row has value_text set, which happens only after
	 * putString or a putObject that falls through to text. Example: a key written by putInt has
	 * null value_text, so it maps to false; a key with no row keeps the default.
	 */
	public ArrayMap<String, Boolean> getBooleanPresenceMap(String[] keys, boolean _default) {
		ArrayMap<String, Boolean> map = new ArrayMap<>(keys.length);
		StringBuilder sb = new StringBuilder(keys.length * 34);
		sb.append("(");

		for (String key : keys) {
			map.put(key, _default);
			sb.append(", '");
			sb.append(key);
			sb.append("'");
		}

		sb.delete(1, 3).append(")");
		SupportSQLiteDatabase sqlDatabase = this.getReadableDatabase();
		SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("preference");
		// Only value_text is tested; the key column fills the map key.
		builder.columns(KEY_TEXT_COLUMNS);
		builder.selection("key IN " + sb, null);
		SupportSQLiteQuery query = builder.create();
		Cursor cursor = sqlDatabase.query(query);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			map.put(cursor.getString(0), !cursor.isNull(1));
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return map;
	}

	/**
	 * No columns are set, so the query returns every column and each value column is looked up by
	 * name.
	 */
	public boolean contains(String key) {
		SupportSQLiteDatabase db = this.getReadableDatabase();
		SupportSQLiteQueryBuilder query = SupportSQLiteQueryBuilder.builder("preference");
		query.selection("key = ?", new String[]{key});
		SupportSQLiteQuery builder = query.create();
		SupportSQLiteDatabase sqlDatabase = db;
		Cursor cursor = sqlDatabase.query(builder);
		cursor.moveToFirst();
		boolean result = false;
		// True only when a row exists and at least one of the four value columns is non-null.
		if (!cursor.isAfterLast() && (!cursor.isNull(cursor.getColumnIndex("value_text")) || !cursor.isNull(cursor.getColumnIndex("value_integer")) || !cursor.isNull(cursor.getColumnIndex("value_real")) || !cursor.isNull(cursor.getColumnIndex("value_numeric")))) {
			result = true;
		}

		cursor.close();
		this.closeReadableDatabase(sqlDatabase);
		return result;
	}

	/**
	 * Passing 5 as the conflict algorithm replaces any existing row for the key; the insert
	 * returns -1 on failure, which is logged and not thrown.
	 */
	public void putFloat(String key, float realValue) {
		SupportSQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value_real", Float.valueOf(realValue));
		values.put("class", "REAL");
		values.put("type", "float");
		if (db.insert("preference", 5, values) == -1L) {
			Log.e("MiBandage", LayoutUtils.concat("put: key: ", key), new RuntimeException("Preference hiba!!!"));
		}

		this.closeWritableDatabase(db);
	}

	/**
	 * Writes to value_integer with type "int"; reads of this key go through getInt or getLong.
	 */
	public void putInt(String key, int intValue) {
		SupportSQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value_integer", Integer.valueOf(intValue));
		values.put("class", "INTEGER");
		values.put("type", "int");
		if (db.insert("preference", 5, values) == -1L) {
			Log.e("MiBandage", "put: key: " + key + ", value: " + intValue, new RuntimeException("Preference hiba!!!"));
		}

		this.closeWritableDatabase(db);
	}

	/**
	 * Shares value_integer with putInt; only the stored type name differs.
	 */
	public void putLong(String key, long longValue) {
		SupportSQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value_integer", Long.valueOf(longValue));
		values.put("class", "INTEGER");
		values.put("type", "long");
		if (db.insert("preference", 5, values) == -1L) {
			Log.e("MiBandage", "put: key: " + key + ", value: " + longValue, new RuntimeException("Preference hiba!!!"));
		}

		this.closeWritableDatabase(db);
	}

	/**
	 * A null value deletes the key's row instead of storing null, so contains returns false
	 * afterwards.
	 */
	public void putString(String key, String value) {
		SupportSQLiteDatabase sqlDatabase = this.getWritableDatabase();
		if (value != null) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value_text", value);
			values.put("class", "TEXT");
			values.put("type", "String");
			if (sqlDatabase.insert("preference", 5, values) == -1L) {
				Log.e("MiBandage", "put: key: " + key + ", value: " + value, new RuntimeException("Preference hiba!!!"));
			}
		} else {
			sqlDatabase.delete("preference", "key = ?", new String[]{key});
		}

		this.closeWritableDatabase(sqlDatabase);
	}

	public void putBoolean(String key, boolean booleanValue) {
		SupportSQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		// The boolean lands in value_numeric, and the boolean readers treat any non-zero value as
		// true.
		values.put("value_numeric", Boolean.valueOf(booleanValue));
		values.put("class", "NUMERIC");
		values.put("type", "boolean");
		if (db.insert("preference", 5, values) == -1L) {
			Log.e("MiBandage", "put: key: " + key + ", value: " + booleanValue, new RuntimeException("Preference hiba!!!"));
		}

		this.closeWritableDatabase(db);
	}

	/**
	 * Picks the value column from the object's runtime type; a null object deletes the row like
	 * putString.
	 */
	public void putObject(String key, Object object) {
		SupportSQLiteDatabase sqlDatabase = this.getWritableDatabase();
		if (object != null) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			// Order matters only for readability, since these boxed types do not overlap; any type
			// not listed here is stored as text.
			if (object instanceof Byte) {
				values.put("value_integer", (Byte) object);
				values.put("class", "INTEGER");
				values.put("type", "byte");
			} else if (object instanceof Short) {
				values.put("value_integer", (Short) object);
				values.put("class", "INTEGER");
				values.put("type", "short");
			} else if (object instanceof Integer) {
				values.put("value_integer", (Integer) object);
				values.put("class", "INTEGER");
				values.put("type", "int");
			} else if (object instanceof Long) {
				values.put("value_integer", (Long) object);
				values.put("class", "INTEGER");
				values.put("type", "long");
			} else if (object instanceof Float) {
				values.put("value_real", (Float) object);
				values.put("class", "REAL");
				values.put("type", "float");
			} else if (object instanceof Double) {
				values.put("value_real", (Double) object);
				values.put("class", "REAL");
				values.put("type", "double");
			} else if (object instanceof Boolean) {
				values.put("value_numeric", (Boolean) object);
				values.put("class", "NUMERIC");
				values.put("type", "boolean");
			} else {
				// Non-numeric objects are stored through toString, so reading them back yields
				// only a String.
				values.put("value_text", object.toString());
				values.put("class", "TEXT");
				values.put("type", "String");
			}

			// A failed insert is logged, not thrown, so callers cannot tell it failed.
			if (sqlDatabase.insert("preference", 5, values) == -1L) {
				Log.e("MiBandage", "migrate: ", new RuntimeException("Preference hiba!!!"));
			}
		} else {
			sqlDatabase.delete("preference", "key = ?", new String[]{key});
		}

		this.closeWritableDatabase(sqlDatabase);
	}

	/**
	 * Same choice as getWritableDatabase, but uses the helper's read-only path when no shared
	 * handle is set.
	 */
	public final SupportSQLiteDatabase getReadableDatabase() {
		SupportSQLiteDatabase database = this.database;
		return database == null ? this.openHelper.getReadableDatabase() : database;
	}
}
