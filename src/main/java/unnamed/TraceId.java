/*
 * 128-bit identifier held as two longs, with INVALID as the (0, 0) value. It renders as 32 hex
 * characters, high half first. It orders by high and then low, and equality and hashing use both
 * halves.
 */
package unnamed;

public final class TraceId implements Comparable {
    public static final TraceId INVALID;
    public final long high;
    public final long low;
    
    static {
        INVALID = new TraceId(0L, 0L);
    }
    
    public TraceId(final long high, final long low) {
        this.high = high;
        this.low = low;
    }
    
    public String toHexString() {
        // high fills characters 0 to 15 and low fills characters 16 to 31.
        final char[] array = new char[32];
        HexCodec.appendHexLong(this.high, array, 0);
        HexCodec.appendHexLong(this.low, array, 16);
        return new String(array);
    }

    @Override
    public int compareTo(final Object o) {
        final TraceId traceId = (TraceId) o;
        final long high = this.high;
        final long high2 = traceId.high;
        int n = -1;
        if (high == high2) {
            final long low = this.low;
            final long low2 = traceId.low;
            if (low == low2) {
                n = 0;
            }
            else if (low >= low2) {
                n = 1;
            }
        }
        else if (high >= high2) {
            n = 1;
        }
        return n;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TraceId)) {
            return false;
        }
        final TraceId traceId = (TraceId) o;
        return this.high == traceId.high && this.low == traceId.low;
    }

    @Override
    public int hashCode() {
        final long high = this.high;
        final long low = this.low;
        // Matches Arrays.hashCode(new long[]{high, low}): 31 * (31 + hash(high)) + hash(low), with
        // each long folded as (int)(v ^ v >>> 32).
        return 31 * ((int) (high ^ high >>> 32) + 31) + (int) (low ^ low >>> 32);
    }

    @Override
    public String toString() {
        return new StringBuilder("TraceId{traceId=").append(this.toHexString()).append("}").toString();
    }
}
