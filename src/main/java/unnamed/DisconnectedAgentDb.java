package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores disconnected agent records (type, time and a "new" flag) in a local SQLite database.
 */
public class DisconnectedAgentDb extends DatabaseHelper.DatabaseCallback implements AutoCloseable{
    private static final String DATABASE_NAME = "disconnected_agent.db";
    private static final String TABLE_DISCONNECTED_AGENT = "disconnected_agent";
    private static final String KEY_ID = "_id";
    private static final String KEY_NEW = "new";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";

    public DatabaseHelper database;

    /**
     * Throws IllegalArgumentException on a null context. Schema version 1 goes to the callback,
     * and any change to it runs onUpgrade, which drops every stored record.
     */
    public DisconnectedAgentDb(Context context) {
        super(1);

        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }

        final DatabaseHelper.CreateParams params = new DatabaseHelper.CreateParams(context, DATABASE_NAME, this, false);
        database = new FrameworkOpenHelper(params.context, params.name, params.callback, params.useNoBackup);
        // Write-ahead logging lets readers run alongside a writer, which insertAll relies on with
        // its non-exclusive transaction.
        database.setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onOpen(Database database) {
        // do nothing...
    }

    @Override
    public void onCreate(Database database) {
        ((SqlDatabase)database).delegate.execSQL("CREATE TABLE " + TABLE_DISCONNECTED_AGENT +
                " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_NEW + " INTEGER NOT NULL, " +
                KEY_TYPE + " TEXT NOT NULL, " +
                KEY_TIME + " INTEGER NOT NULL" +
                ")");
    }

    /**
     * Any version change drops and recreates the table, so all records are lost. This schema must
     * stay identical to the one in onCreate.
     */
    @Override
    public void onUpgrade(Database database, int oldVersion, int newVersion) {
        ((SqlDatabase)database).delegate.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCONNECTED_AGENT);
        ((SqlDatabase)database).delegate.execSQL("CREATE TABLE " + TABLE_DISCONNECTED_AGENT +
                " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_NEW + " INTEGER NOT NULL, " +
                KEY_TYPE + " TEXT NOT NULL, " +
                KEY_TIME + " INTEGER NOT NULL" +
                ")");
    }

    /**
     * Removes every row and keeps the table.
     */
    public void clearAll() {
        Database db = database.getWritableDatabase();
        ((SqlDatabase)db).delete(TABLE_DISCONNECTED_AGENT, null, null);
    }

    public void deleteOlderThan(long date) {
        Database db = database.getWritableDatabase();
        String[] args = { String.valueOf(date) };
        ((SqlDatabase)db).delete(TABLE_DISCONNECTED_AGENT, KEY_TIME + " >= ?", args);
    }

    /**
     * Synchronized so concurrent close calls reach the helper one at a time.
     */
    @Override
    public synchronized void close() {
        database.close();
    }

    /**
     * Returns records newest first, and an empty list for an empty table. No columns are set, so
     * indexes 0 to 3 follow the declared order _id, new, type, time. valueOf throws
     * IllegalArgumentException if a stored type name is not a RecordType constant.
     */
    public ArrayList<DisconnectedRecord> loadAll() {
        ArrayList<DisconnectedRecord> recordList = new ArrayList<>();
        Database db = database.getReadableDatabase();

        QueryBuilder queryBuilder = new QueryBuilder(TABLE_DISCONNECTED_AGENT);
        queryBuilder.orderBy = KEY_TIME + " DESC";

        Query query = queryBuilder.build();
        Cursor cursor = ((SqlDatabase)db).query(query);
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
        Database db = database.getReadableDatabase();
        QueryBuilder queryBuilder = new QueryBuilder(TABLE_DISCONNECTED_AGENT);
        // COUNT always yields exactly one row, so the loop below sets resultCount once. An empty
        // table gives 0.
        queryBuilder.columns = new String [] {" COUNT(" + TABLE_DISCONNECTED_AGENT + "." + KEY_ID +  ")"};
        // Booleans put into ContentValues are stored as 1 or 0, so this matches records inserted
        // with isNew true.
        queryBuilder.selection = KEY_NEW + " == " + "1";
        queryBuilder.selectionArgs = null;

        Query query = queryBuilder.build();
        Cursor cursor = ((SqlDatabase)db).query(query);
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
        Database db = database.getWritableDatabase();

        ContentValues records = new ContentValues();
        // An id of 0 means unsaved. Leaving _id out lets SQLite assign the next rowid, while a
        // nonzero id that already exists aborts and insertWithOnConflict returns -1.
        if (record.id != 0) {
            records.put(KEY_ID, record.id);
        }
        records.put(KEY_NEW, record.isNew);
        records.put(KEY_TYPE, record.type.toString());
        records.put(KEY_TIME, record.time);
        id = ((SqlDatabase)db).delegate.insertWithOnConflict(TABLE_DISCONNECTED_AGENT, null, records, SQLiteDatabase.CONFLICT_ABORT);

        return id;
    }

    /**
     * All rows go in one transaction. An exception skips setTransactionSuccessful, so
     * endTransaction rolls back every row.
     */
    public void insertAll(List<DisconnectedRecord> records) {
        Database db = database.getWritableDatabase();

        try {
            ((SqlDatabase)db).delegate.beginTransactionNonExclusive();
            // The values are reused across rows. Every key is overwritten each pass and _id is
            // never set, so SQLite assigns each id and it is written back into the record.
            ContentValues recordValues = new ContentValues();

            for(DisconnectedRecord record : records) {
                recordValues.put(KEY_NEW, record.isNew);
                recordValues.put(KEY_TYPE, record.type.toString());
                recordValues.put(KEY_TIME, record.time);

                record.id = ((SqlDatabase)db).delegate.insertWithOnConflict(TABLE_DISCONNECTED_AGENT, null, recordValues, SQLiteDatabase.CONFLICT_ABORT);
            }

            ((SqlDatabase)db).delegate.setTransactionSuccessful();
        } finally {
            ((SqlDatabase)db).delegate.endTransaction();
        }
    }
}
