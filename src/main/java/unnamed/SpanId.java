/*
 * Wraps a 64-bit span identifier as an immutable value whose equality, ordering, hashing and hex
 * text all use that one long; INVALID holds zero.
 */
package unnamed;

public final class SpanId implements Comparable {
    public static final SpanId INVALID = new SpanId(0);
    public final long spanId;

    public SpanId(long spanId) {
        this.spanId = spanId;
    }

    @Override
    public int compareTo(Object obj) {
        // Ordering is signed, so an id with the top bit set sorts before any positive id; a
        // non-SpanId argument throws ClassCastException.
        SpanId other = (SpanId) obj;
        long spanId = this.spanId;
        long otherSpanId = other.spanId;
        if (spanId < otherSpanId) {
            return -1;
        }
        return spanId == otherSpanId ? 0 : 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SpanId)) {
            return false;
        }
        if (this.spanId == ((SpanId) obj).spanId) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        long spanId = this.spanId;
        // Folds the high 32 bits into the low 32, the same result Long.hashCode gives.
        return (int) (spanId ^ (spanId >>> 32));
    }

    @Override
    public String toString() {
        StringBuilder builder = LayoutUtils.newBuilder("SpanId{spanId=");
        // The buffer is sized for sixteen hex digits, one per 4 bits of the long.
        char[] chars = new char[16];
        HexCodec.appendHexLong(this.spanId, chars, 0);
        builder.append(new String(chars));
        builder.append("}");
        return builder.toString();
    }
}
