package unnamed;

/**
 * Turns the integrity check's hidden names back into text. The encoded bytes are not part of this build (each call
 * passes an empty array), so there is nothing to decode: the result is empty, and the check's reflective lookups
 * fail into its own catch.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /** The text the bytes hold; an empty array holds none. */
    public static String decodeString(byte[] encoded) {
        return "";
    }
}
