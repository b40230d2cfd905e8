/*
 * Keeps disconnected agent records in one SQLite table through the androidx SupportSQLite helper.
 * The constructor registers this object as the helper's callback, so onCreate builds the table on
 * first open and onUpgrade rebuilds it. Every other method opens a readable or writable database
 * on each call. Reads return rows newest first as DisconnectedRecord objects, while writes store
 * the type as the enum name and the flag as an integer.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores disconnected agent records (type, time and a "new" flag) in a local SQLite database.
 */
public class DisconnectedAgentDb extends SupportSQLiteOpenHelper.Callback implements AutoCloseable{
    private static final String DATABASE_NAME = "disconnected_agent.db";
    private static final String TABLE_DISCONNECTED_AGENT = "disconnected_agent";
    private static final String KEY_ID = "_id";
    private static final String KEY_NEW = "new";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";

    public SupportSQLiteOpenHelper database;

    public DisconnectedAgentDb(Context context) {
        // Schema version 1; raising it makes the helper call onUpgrade.
        super(1);

        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }

        final SupportSQLiteOpenHelper.Configuration params = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(DATABASE_NAME).callback(this).noBackupDirectory(false).build();
        database = new FrameworkSQLiteOpenHelperFactory().create(params);
        // Write-ahead logging lets reads run alongside a write.
        database.setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onOpen(SupportSQLiteDatabase database) {
        // do nothing...
    }

    @Override
    public void onCreate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE_DISCONNECTED_AGENT +
                " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_NEW + " INTEGER NOT NULL, " +
                KEY_TYPE + " TEXT NOT NULL, " +
                KEY_TIME + " INTEGER NOT NULL" +
                ")");
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every stored record is lost rather than migrated.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCONNECTED_AGENT);
        database.execSQL("CREATE TABLE " + TABLE_DISCONNECTED_AGENT +
                " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_NEW + " INTEGER NOT NULL, " +
                KEY_TYPE + " TEXT NOT NULL, " +
                KEY_TIME + " INTEGER NOT NULL" +
                ")");
    }

    public void clearAll() {
        SupportSQLiteDatabase db = database.getWritableDatabase();
        db.delete(TABLE_DISCONNECTED_AGENT, null, null);
    }

    public void deleteOlderThan(long date) {
        SupportSQLiteDatabase db = database.getWritableDatabase();
        String[] args = { String.valueOf(date) };
        // Strict less-than: a row whose time equals date is kept.
        db.delete(TABLE_DISCONNECTED_AGENT, KEY_TIME + " < ?", args);
    }

    @Override
    public synchronized void close() {
        database.close();
    }

    public ArrayList<DisconnectedRecord> loadAll() {
        ArrayList<DisconnectedRecord> recordList = new ArrayList<>();
        SupportSQLiteDatabase db = database.getReadableDatabase();

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(TABLE_DISCONNECTED_AGENT);
        queryBuilder.orderBy(KEY_TIME + " DESC");

        SupportSQLiteQuery query = queryBuilder.create();
        Cursor cursor = db.query(query);
        // No column list is set, so indexes 0 to 3 follow the CREATE order: id, new, type, time.
        // An empty table gives an empty list because isAfterLast is already true, and a stored
        // type that is not an enum name makes valueOf throw.
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            DisconnectedRecord agentRecord = new DisconnectedRecord(
                    cursor.getLong(0),
                    cursor.getInt(1) != 0,
                    DisconnectedRecord.RecordType.valueOf(cursor.getString(2)),
                    cursor.getLong(3));
            recordList.add(agentRecord);
        }
        cursor.close();

        return recordList;
    }

    public int countNewRecords() {
        int resultCount = 0;
        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(TABLE_DISCONNECTED_AGENT);
        // COUNT returns exactly one row even with no matches, so the loop body runs once; after
        // moveToNext, isFirst is false.
        queryBuilder.columns(new String [] {" COUNT(" + TABLE_DISCONNECTED_AGENT + "." + KEY_ID +  ")"});
        // Booleans are stored as 1 or 0, so this counts rows whose flag was true.
        queryBuilder.selection(KEY_NEW + " == " + "1", null);

        SupportSQLiteQuery query = queryBuilder.create();
        Cursor cursor = db.query(query);
        for(cursor.moveToFirst(); cursor.isFirst(); cursor.moveToNext()) {
            // it should not run more than once
            resultCount = cursor.getInt(0);
        }
        cursor.close();

        return resultCount;
    }
    
    /**
     * Adds a disconnected agent record to the database.
     *
     * @param record    Data of the disconnected agent record
     * @return  ID of the inserted row
     */
    public long insert(DisconnectedRecord record) {
        long id = 0;
        SupportSQLiteDatabase db = database.getWritableDatabase();

        ContentValues records = new ContentValues();
        // An id of 0 leaves _id out so SQLite assigns the next rowid; a non-zero id is inserted as
        // given, and CONFLICT_ABORT makes a duplicate id fail the insert.
        if (record.id != 0) {
            records.put(KEY_ID, record.id);
        }
        records.put(KEY_NEW, record.isNew);
        records.put(KEY_TYPE, record.type.toString());
        records.put(KEY_TIME, record.time);
        id = db.insert(TABLE_DISCONNECTED_AGENT, SQLiteDatabase.CONFLICT_ABORT, records);

        return id;
    }

    public void insertAll(List<DisconnectedRecord> records) {
        SupportSQLiteDatabase db = database.getWritableDatabase();

        try {
            db.beginTransactionNonExclusive();
            ContentValues recordValues = new ContentValues();

            // The single ContentValues is refilled for each record and never carries _id, so each
            // row gets a new rowid, which is written back into record.id.
            for(DisconnectedRecord record : records) {
                recordValues.put(KEY_NEW, record.isNew);
                recordValues.put(KEY_TYPE, record.type.toString());
                recordValues.put(KEY_TIME, record.time);

                record.id = db.insert(TABLE_DISCONNECTED_AGENT, SQLiteDatabase.CONFLICT_ABORT, recordValues);
            }

            // Reached only if every insert succeeded; endTransaction in finally then commits,
            // otherwise it rolls back all rows of this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
