/*
 * Schema migration step that adds a payload_encoding TEXT column to the events table, shared
 * through INSTANCE.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class PayloadEncodingMigration implements DatabaseSchema.Migration {
    public static final PayloadEncodingMigration INSTANCE = new PayloadEncodingMigration();

    @Override
    public void migrate(SQLiteDatabase db) {
        List<DatabaseSchema.Migration> migrations = DatabaseSchema.MIGRATIONS;
        // Existing rows get NULL in the new column because no default is given.
        db.execSQL("ALTER TABLE events ADD COLUMN payload_encoding TEXT");
    }
}
