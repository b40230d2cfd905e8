/*
 * Keeps released byte arrays for reuse, up to a total byte budget of sizeLimit. Two lists hold the
 * same arrays: bufferQueue in release order, so the oldest are evicted first, and
 * sizeSortedBuffers in ascending length, so the smallest fitting array can be found.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ByteArrayPool {
    public final List<byte[]> bufferQueue = new ArrayList<>();
    public final List<byte[]> sizeSortedBuffers = new ArrayList<>(64);
    public static final Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] first, byte[] second) {
            return first.length - second.length;
        }
    };
    /**
     * Maximum total bytes kept; an array longer than this is never pooled.
     */
    public final int sizeLimit;
    public int currentSize = 0;

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Returns the smallest pooled array whose length is at least the request, removing it from
     * both lists, or else allocates a new one. The array may be longer than asked: a request of
     * 100 with pooled arrays of 64 and 128 returns the 128 array.
     */
    public synchronized byte[] getBuffer(int length) {
        for (int index = 0; index < this.sizeSortedBuffers.size(); index++) {
            byte[] buffer = this.sizeSortedBuffers.get(index);
            if (buffer.length >= length) {
                this.currentSize -= buffer.length;
                this.sizeSortedBuffers.remove(index);
                this.bufferQueue.remove(buffer);
                return buffer;
            }
        }
        return new byte[length];
    }

    public void releaseBuffer(byte[] buffer) {
        byte[] evicted;
        synchronized (this) {
            if (buffer != null) {
                if (buffer.length <= this.sizeLimit) {
                    this.bufferQueue.add(buffer);
                    // When no equal length exists, binarySearch returns -(insertionPoint)-1;
                    // negating and subtracting 1 recovers the insertion point, so -3 becomes 2.
                    int binarySearch = Collections.binarySearch(this.sizeSortedBuffers, buffer, sizeComparator);
                    if (binarySearch < 0) {
                        binarySearch = -binarySearch;
                        binarySearch--;
                    }
                    this.sizeSortedBuffers.add(binarySearch, buffer);
                    this.currentSize += buffer.length;
                    synchronized (this) {
                        // Evicts the oldest releases until the total fits the budget, which can
                        // include the array just added.
                        while (this.currentSize > this.sizeLimit) {
                            evicted = this.bufferQueue.remove(0);
                            this.sizeSortedBuffers.remove(evicted);
                            this.currentSize -= evicted.length;
                        }
                    }
                }
            }
        }
    }
}
