package unnamed;

import java.util.Arrays;

/**
 * Hex encoding helpers.
 */
public final class HexCodec {

	/**
	 * Entries 0-255 hold the high-nibble digit of each byte, and entries 256-511 the low-nibble
	 * digit. For example, 0xA7 maps to [0xA7]='a' and [0x1A7]='7'.
	 */
	public static final char[] HEX_DIGITS;

	private static final String ALPHABET = "0123456789abcdef";

	static {
		char[] map1 = new char[512];
		for (int i = 0; i < 256; i++) {
			map1[i] = ALPHABET.charAt(i >>> 4);
			map1[i | 0x100] = ALPHABET.charAt(i & 0xF);
		}
		HEX_DIGITS = map1;
	}

	/**
	 * Encodes the first octet of {@code b} in hex, writing the resulting two chars into {@code
	 * chars} starting at {@code offset}.
	 */
	public static void appendHexByte(byte b, char[] chars, int offset) {
		// The mask turns negative bytes into 128-255. For example, -1 becomes 255, which is
		// written as "ff".
		int unsignedB = b & 0xFF;
		chars[offset] = HEX_DIGITS[unsignedB];
		chars[offset + 1] = HEX_DIGITS[unsignedB | 0x100]; // same as [unsignedB + 256]
	}

	/**
	 * Encodes {@code l} in hex, writing the resulting sixteen chars into {@code chars} starting at
	 * {@code offset}.
	 */
	public static void appendHexLong(long l, char[] chars, int offset) {
		// Writes big-endian, most significant byte first, so chars must hold offset+16 positions.
		appendHexByte((byte) ((l >> 56) & 0xFF), chars, offset);
		appendHexByte((byte) ((l >> 48) & 0xFF), chars, offset + 2);
		appendHexByte((byte) ((l >> 40) & 0xFF), chars, offset + 4);
		appendHexByte((byte) ((l >> 32) & 0xFF), chars, offset + 6);
		appendHexByte((byte) ((l >> 24) & 0xFF), chars, offset + 8);
		appendHexByte((byte) ((l >> 16) & 0xFF), chars, offset + 10);
		appendHexByte((byte) ((l >> 8) & 0xFF), chars, offset + 12);
		appendHexByte((byte) (l & 0xFF), chars, offset + 14);
	}

	// reverse lookup table (hex char to value); it is built but not kept
	static {
		byte[] hexValueMap = new byte[128];
		Arrays.fill(hexValueMap, (byte) -1);
		for (int i = 0; i < 16; i++) {
			hexValueMap[ALPHABET.charAt(i)] = (byte) i;
		}
	}

}
