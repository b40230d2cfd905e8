/*
 * Classifies a resource file from its bytes by testing signatures in a fixed order and returning
 * the first FileType that matches, or INVALID. matches accepts a device only if the file is valid
 * and the device is one specific DeviceModel constant.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ResourceFileParser extends ResourceFile {

    public static final byte[] firmwareSignature = new byte[] {
            (byte) 0xc8, (byte) 0xeb, 0x02, 0x20, 0x2d, 0x03, 0x00, 0x00, 0x61, 0x1a, 0x00, 0x20, 0x79, 0x1a, 0x00, 0x20
    };

    public static final byte[][] gpsSignatures = new byte[][] {
            new byte[] { (byte) 0x73, (byte) 0x75, (byte) 0x68, (byte) 0xd0, (byte) 0x70, (byte) 0x73, (byte) 0xbb, 0x5a,
                       0x3e, (byte) 0xc3, (byte) 0xd3, 0x09, (byte) 0x9e, 0x1d, (byte) 0xd3, (byte) 0xc9 },
            new byte[] { 0, 0, 0, 1, 0, 0x09, 0x6f, (byte) 0xd0, 0, 0x01, 0, 0x02, 0x3d, (byte) 0xe0, 0, 0x69 }
    };

    /**
     * Filled once by the static block below; two keys share the same value.
     */
    public static Map<Integer, String> versionByCode = new HashMap<>();
    static {
        versionByCode.put(0x2b33, "1.1.6.02");
        versionByCode.put(0xe0a6, "1.1.6.02");

        versionByCode.put(0xee7e, "8");
        versionByCode.put(0xe8b9, "9 (Latin)");
    }

    public ResourceFileParser(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        // Order matters: the checks at offsets 13 and 1024 run before the prefix checks, so a file
        // matching several signatures gets the earliest type.
        if (UiUtils.matchesAt(data, SIGNATURE_2, 13)) {
            return FileType.RES_COMPRESSED;
        }

        if (UiUtils.matchesAt(data, firmwareSignature, 1024)) {
            return FileType.FIRMWARE;
        }

        if (UiUtils.startsWith(data, SIGNATURE_3)) {
            return FileType.WATCHFACE;
        }

        // The length check keeps data[10] in range; 0x02, 0x04 and 0x06 all give FONT_LATIN, and
        // any byte value not listed falls through to the GPS checks below.
        if (UiUtils.startsWith(data, SIGNATURE_6) && data.length > 10) {

            if (data[10] == 0x01) {
                return FileType.FONT;
            } else if (data[10] == 0x02) {
                return FileType.FONT_LATIN;
            } else if (data[10] == 0x04) {
                return FileType.FONT_LATIN;
            } else if (data[10] == 0x06) {
                return FileType.FONT_LATIN;
            } else if (data[10] == 0x08) {
                return FileType.FONT_CYRILLIC;
            }
        }

        if (UiUtils.startsWith(data, SIGNATURE_7)) {
            return FileType.GPS_ALMANAC;
        }

        if (UiUtils.startsWith(data, SIGNATURE_8)) {
            return FileType.GPS_CEP;
        }

        // A match on either prefix in gpsSignatures marks the file as GPS.
        for (byte[] signature : gpsSignatures) {
            if (UiUtils.startsWith(data, signature)) {
                return FileType.GPS;
            }
        }


        return FileType.INVALID;
    }

    @Override
    public boolean matches(DeviceModel device) {
        return isValid() && (device == DeviceModel.AMAZFIT_BIP_S_LITE);
    }
}
