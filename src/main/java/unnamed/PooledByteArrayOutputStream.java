/*
 * ByteArrayOutputStream whose backing arrays come from a ByteArrayPool. An array goes back to the
 * pool when it is replaced by a larger one or when the stream is closed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    public final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int i) {
        this.pool = pool;
        // Asks the pool for at least 256 bytes, whatever size is passed in.
        buf = pool.getBuffer(Math.max(i, 256));
    }

    public final void ensureCapacity(int i) {
        // Grows before the inherited write runs, so the superclass finds enough room and does not
        // allocate its own array. The request is twice the needed size: with count 250, 10 more
        // bytes and a 256-byte buffer, it asks for 520.
        if (count + i <= buf.length) {
            return;
        }
        byte[] buffer = pool.getBuffer((count + i) * 2);
        System.arraycopy(buf, 0, buffer, 0, count);
        pool.releaseBuffer(buf);
        buf = buffer;
    }

    @Override
    public void close() throws IOException {
        pool.releaseBuffer(buf);
        // Nulling buf after the release keeps this stream from writing into an array the pool may
        // hand out again.
        this.buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.releaseBuffer(buf);
    }

    @Override
    public synchronized void write(int i) {
        ensureCapacity(1);
        super.write(i);
    }

    @Override
    public synchronized void write(byte[] bArr, int i, int i2) {
        ensureCapacity(i2);
        super.write(bArr, i, i2);
    }
}
