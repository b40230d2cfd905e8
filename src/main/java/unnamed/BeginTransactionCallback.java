/*
 * Adapts an SQLiteDatabase to the TransactionBlock interface: execute only begins a transaction on
 * it and returns null, leaving the matching end to the caller.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public final class BeginTransactionCallback implements DatabaseHelper.TransactionBlock {
    public final SQLiteDatabase database;

    public BeginTransactionCallback(final SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Object execute() {
        final SQLiteDatabase database = this.database;
        database.beginTransaction();
        return null;
    }
}
