/*
 * Exposes a display label and takes a SupportSQLiteProgram as its selection listener.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteProgram;

public interface ItemLabelProvider {
    String getLabel();
    void setSelectionListener(SupportSQLiteProgram listener);
}
