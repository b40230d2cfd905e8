package unnamed;

import androidx.sqlite.db.SupportSQLiteProgram;

/**
 * Declares nothing of its own; implementers need only SupportSQLiteProgram's methods.
 */
public interface MiBandageStore extends SupportSQLiteProgram {
}
