/*
 * Classifies a byte array as a FileType by testing signatures in a fixed order and returning the
 * first match. It uses header constants declared here and signature constants inherited from its
 * superclass. The compressed-resource test runs first, then the T-Rex firmware, watchface, font,
 * GPS almanac, GPS CEP and raw GPS tests. Anything that matches none of these is INVALID.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FirmwareDetector extends ResourceFile {

	/**
	 * Compared at offset 3 of the data, not at its start.
	 */
	public static final byte[] TREX_HEADER = {0x20, (byte) 0x99, 0x12, 0x01, 0x08};

	public static final byte[][] GPS_SIGNATURES = {
			{
					0x73, 0x75, 0x68, (byte) 0xD0, 0x70, 0x73, (byte) 0xBB, 0x5A, 0x3E, (byte) 0xC3, (byte) 0xD3, 0x09, (byte) 0x9E, 0x1D, (byte) 0xD3, (byte) 0xC9
			},
			{
					0x00, 0x00, 0x00, 0x01, 0x00, 0x09, 0x6F, (byte) 0xD0, 0x00, 0x01, 0x00, 0x02, 0x3D, (byte) 0xE0, 0x00, 0x69
			}
	};

	public static Map<Integer, String> knownVersions = new HashMap<>();

	static {
		knownVersions.put(0x0000f444, "18344,eb2f43f,126");
	}

	public FirmwareDetector(byte[] bytes) {
		super(bytes);
	}

	@Override
	public FileType parse(byte[] bytes) {
		// Offset 13 is tested before everything else, so a compressed resource wins even if later
		// signatures would also match.
		if (UiUtils.matchesAt(bytes, SIGNATURE_2, 13)) {
			return FileType.RES_COMPRESSED;
		} else if (UiUtils.matchesAt(bytes, TREX_HEADER, 3)) {
			// The header alone is not enough: without this model name anywhere in the data the
			// result is INVALID, and the later checks are never tried.
			if (UiUtils.containsString(bytes, "Amazfit T-Rex")) {
				return FileType.FIRMWARE;
			} else
				return FileType.INVALID;
		} else if (UiUtils.startsWith(bytes, SIGNATURE_3)
				|| UiUtils.startsWith(bytes, SIGNATURE_4) && UiUtils.hasSignatureWithin(bytes, SIGNATURE_3, 128)) {
			// Reached when the data starts with SIGNATURE_3, or starts with SIGNATURE_4 and also
			// has SIGNATURE_3 within 128 bytes, because && binds tighter than ||.
			return FileType.WATCHFACE;
		}
		// An unknown font type falls through to the remaining checks
		if (UiUtils.startsWith(bytes, SIGNATURE_6) && bytes.length > 10) {
			// The length check keeps index 10 in range, and the byte there picks the font kind;
			// 0x02 and 0x04 both mean Latin.
			switch (bytes[10]) {
				case 0x01:
					return FileType.FONT;
				case 0x04:
				case 0x02:
					return FileType.FONT_LATIN;
				case 0x08:
					return FileType.FONT_CYRILLIC;
			}
		}
		if (UiUtils.startsWith(bytes, SIGNATURE_7)) {
			return FileType.GPS_ALMANAC;
		}
		if (UiUtils.startsWith(bytes, SIGNATURE_8)) {
			return FileType.GPS_CEP;
		}
		// Each raw GPS prefix is tried in array order, and only at the start of the data.
		for (byte[] signature : GPS_SIGNATURES){
			if (UiUtils.startsWith(bytes, signature)){
				return FileType.GPS;
			}
		}
		return FileType.INVALID;
	}

	@Override
	public boolean matches(DeviceModel deviceModel) {
		// Only a valid result can match, and only on the T-Rex model.
		return isValid() && deviceModel == DeviceModel.AMAZFIT_T_REX;
	}
}
