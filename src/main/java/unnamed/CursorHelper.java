/*
 * Runs Room queries and, when asked, copies a windowed cursor's rows into an in-memory
 * MatrixCursor; it also reads a 4-byte integer at a fixed offset of a database file's header.
 * queryAndCopy returns either the cursor Room produced or a fully populated copy, and it closes
 * the original whenever it copies. readHeaderInt opens its own channel and closes it on both
 * success and failure.
 */
package unnamed;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class CursorHelper {

    /**
     * Returns the query's cursor unchanged unless copyData is set and the cursor is windowed and
     * needs copying; the caller owns whichever cursor comes back.
     */
    public static Cursor queryAndCopy(RoomDatabase database, SupportSQLiteQuery query, boolean copyData, CancellationSignal signal) {

        Cursor data = database.query(query, signal);

        if (copyData && data instanceof AbstractWindowedCursor) {
            boolean shouldCreateNewCursor = false;
            int totalRows = data.getCount();

            /*
             If the window holds fewer rows than getCount() reports, copy the data into an
             inflated cursor and close the CursorWindow.
             */
            AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) data;
            // getNumRows() is the way to find out how many rows in the cursor AND has a window.
            int rowsInWindow = totalRows;
            // Without a window, rowsInWindow stays equal to totalRows, so only the API-level check
            // below can force a copy.
            if (windowedCursor.hasWindow()) {
                rowsInWindow = windowedCursor.getWindow().getNumRows();
            }
            // Below API 23 the copy always happens; from API 23 on, only when the window is
            // partial, e.g. getCount() of 5000 with 2000 rows in the window.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || rowsInWindow < totalRows) {
                shouldCreateNewCursor = true;
            }
            if (shouldCreateNewCursor) {
                MatrixCursor inflated;
                try {
                    inflated = new MatrixCursor(windowedCursor.getColumnNames(),
                            windowedCursor.getCount());
                    // Iterates from before the first row and stores each column as its boxed Java
                    // type, integers as Long and reals as Double.
                    while (windowedCursor.moveToNext()) {
                        Object[] newRow = new Object[windowedCursor.getColumnCount()];
                        for (int i = 0; i < windowedCursor.getColumnCount(); i++) {
                            switch (windowedCursor.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    newRow[i] = null;
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    newRow[i] = windowedCursor.getLong(i);
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    newRow[i] = windowedCursor.getDouble(i);
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    newRow[i] = windowedCursor.getString(i);
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    newRow[i] = windowedCursor.getBlob(i);
                                    break;
                                default:
                                    throw new IllegalStateException();
                            }
                        }
                        inflated.addRow(newRow);
                    }
                } finally {
                    // The original cursor is closed even if copying throws; on that path the
                    // exception propagates and nothing is returned.
                    windowedCursor.close();
                }
                data = inflated;
            }
        }
        return data;
    }

    /**
     * Reads the big-endian int stored in bytes 60 to 63 of the file, throwing IOException if fewer
     * than 4 bytes can be read there.
     */
    public static int readHeaderInt(File file) throws IOException {
        int headerInt;
        FileChannel channel = null;

        try {
            final ByteBuffer headerIntContainer = ByteBuffer.allocate(4);

            FileInputStream inputStream = new FileInputStream(file);
            channel = inputStream.getChannel();

            // This lock will be automatically released on channel close
            channel.tryLock(60, 4, true);

            channel.position(60);

            int bytes = channel.read(headerIntContainer);

            if (bytes != 4) {
                throw new IOException("Bad database header, unable to read 4 bytes at offset 60");
            }

            ((Buffer) headerIntContainer).rewind();

            // The buffer was rewound after the read so that getInt starts at its first byte; a
            // ByteBuffer uses big-endian order by default.
            headerInt = headerIntContainer.getInt();
        } catch (Throwable e) {
            // On any failure the channel, if it was opened, is closed before the exception is
            // rethrown; the success path closes it after the try.
            if (channel != null) {
                channel.close();
            }
            throw e;
        }
        channel.close();

        return headerInt;
    }

}
