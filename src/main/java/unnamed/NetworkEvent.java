/*
 * Holds a SpanLink's message type, id, and uncompressed and compressed sizes as final fields, and
 * returns them through the SpanLink getters. The kernel timestamp passed to the constructor is not
 * stored, so equals, hashCode and toString treat it as absent.
 */
package unnamed;

@Deprecated
public final class NetworkEvent extends SpanLink {
    public final SpanLink.Type type;
    public final long messageId;
    public final long uncompressedMessageSize;
    public final long compressedMessageSize;

    public NetworkEvent(
            SortableItem kernelTimestamp,
            SpanLink.Type type,
            long messageId,
            long uncompressedMessageSize,
            long compressedMessageSize) {

        this.type = type;
        this.messageId = messageId;
        this.uncompressedMessageSize = uncompressedMessageSize;
        this.compressedMessageSize = compressedMessageSize;
    }

    @Override
    public long getCompressedMessageSize() {
        return compressedMessageSize;
    }

    @Override
    public void reset() {}

    @Override
    public long getMessageId() {
        return messageId;
    }

    @Override
    public SpanLink.Type getType() {
        return type;
    }

    @Override
    public long getUncompressedMessageSize() {
        return uncompressedMessageSize;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any SpanLink, not only a NetworkEvent. Type is compared with equals, so it must
        // be non-null here, and the three longs are compared by value through the getters.
        if (o instanceof SpanLink) {
            SpanLink that = (SpanLink) o;
            return (this.type.equals(that.getType())) &&
                    (this.messageId == that.getMessageId()) &&
                    (this.uncompressedMessageSize == that.getUncompressedMessageSize()) &&
                    (this.compressedMessageSize == that.getCompressedMessageSize());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        // Each slot is mixed in by multiplying by 1000003 and then XOR-ing. This first multiply
        // opens the kernel timestamp slot.
        h *= 1000003;
        // the kernel timestamp is always null and contributes 0
        h *= 1000003;
        h ^= type.hashCode();
        h *= 1000003;
        // Folds the high half of the long into its low half, and the compound ^= narrows the
        // result to int, keeping the low 32 bits. For example, messageId (1L << 32) | 5 gives 1 ^
        // 5 = 4.
        h ^= (messageId >>> 32) ^ messageId;
        h *= 1000003;
        h ^= (uncompressedMessageSize >>> 32) ^ uncompressedMessageSize;
        h *= 1000003;
        h ^= (compressedMessageSize >>> 32) ^ compressedMessageSize;
        return h;
    }

    @Override
    public String toString() {
        // The kernel timestamp is always printed as null, to match equals and hashCode.
        return "NetworkEvent{"
                + "kernelTimestamp=" + null + ", "
                + "type=" + type + ", "
                + "messageId=" + messageId + ", "
                + "uncompressedMessageSize=" + uncompressedMessageSize + ", "
                + "compressedMessageSize=" + compressedMessageSize
                + "}";
    }
}
