/*
 * Decodes an activity record whose little-endian fields start at byte 1, so byte 0 is never read.
 * From 13 bytes on, all four fields are filled; from 5 to 12 bytes only the step count is; null or
 * shorter input gives all zeros.
 */
package unnamed;

public class MiBandTrackerStats {
	public final long step;
	public final long unknown;
	public final long distance;
	public final long calorie;

	public MiBandTrackerStats(byte[] bytes) {
		if (bytes != null && bytes.length >= 13) {
			// Masking with 255 stops sign extension. Example: bytes[1]=0x10 and bytes[2]=0x27 give
			// 0x2710, which is 10000 steps.
			this.step = (long) (bytes[1] & 255 | (bytes[2] & 255) << 8);
			this.unknown = (long) (bytes[3] & 255 | (bytes[4] & 255) << 8);
			// The four bytes are combined as an int before the cast, so a top byte of 0x80 or more
			// gives a negative value.
			this.distance = (long) (bytes[5] & 255 | (bytes[6] & 255) << 8 | (bytes[7] & 255) << 16 | (bytes[8] & 255) << 24);
			int lowCalorieBytes = bytes[9] & 255 | (bytes[10] & 255) << 8 | (bytes[11] & 255) << 16;
			// Bytes 9 to 11 form the low 24 bits and byte 12 forms the top 8 bits.
			this.calorie = (long) ((bytes[12] & 255) << 24 | lowCalorieBytes);
		} else if (bytes != null && bytes.length >= 5) {
			this.step = (long) (bytes[1] & 255 | (bytes[2] & 255) << 8);
			this.unknown = 0;
			this.distance = 0;
			this.calorie = 0;
		} else {
			this.step = 0;
			this.unknown = 0;
			this.distance = 0;
			this.calorie = 0;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("MiBandTrackers{step=").append(this.step).append(", unknown=").append(this.unknown).append(", distance=").append(this.distance).append(", calorie=").append(this.calorie).append('}').toString();
	}
}
