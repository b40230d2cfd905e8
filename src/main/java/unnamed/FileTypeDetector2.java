/*
 * Classifies a resource file's bytes into a FileType by checking byte signatures at fixed offsets
 * in priority order. parse returns the first match, or INVALID when nothing matches. matches
 * accepts a file only when it is valid and the model is AMAZFIT_BAND_5.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FileTypeDetector2  extends ResourceFile {

    public static final byte[] headerMagic = {0x31, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x9c, (byte) 0xe3, 0x7d, 0x5c, 0x00, 0x04};
    public static final byte[] firmwareSignature = {0x50, 0x3d, 0x03, 0x20, 0x2d, 0x03, 0x00, 0x00, 0x05, 0x1b, 0x00, 0x20, 0x1d, 0x1b, 0x00, 0x20,
            (byte) 0xbd, 0x10, 0x00, 0x20, (byte) 0xf9, 0x10, 0x00, 0x20, 0x39, 0x11, 0x00, 0x20};

    public static final byte[] watchfaceMagic = {0x55, 0x49, 0x48, 0x48, 0x01, 0x00};

    /**
     * Maps integer codes to version strings; several distinct codes map to the same string.
     */
    public static Map<Integer, String> versionByCode = new HashMap<>();

    static {
        versionByCode.put(8969, "1.0.5.22");
        versionByCode.put(43437, "1.0.5.66");
        versionByCode.put(31632, "1.0.6.00");
        versionByCode.put(6856, "1.0.7.14");
        versionByCode.put(50145, "1.0.7.60");
        versionByCode.put(27412, "1.0.5.22");
        versionByCode.put(5466, "1.0.5.66");
        versionByCode.put(20047, "1.0.6.00");
        versionByCode.put(62914, "1.0.7.14");
        versionByCode.put(17303, "1.0.7.60");
        versionByCode.put(31978, "1");
    }

    public FileTypeDetector2(byte[] fileBytes){
        super(fileBytes);
    }

    @Override
    public FileType parse(final byte[] resourceBytes) {
        FileType result = FileType.INVALID;
        // Checked first, so a SIGNATURE_2 match at offset 9 wins over every later check.
        if(UiUtils.matchesAt(resourceBytes,SIGNATURE_2,9))
            return FileType.RES_COMPRESSED;

        // A file with the firmware header is either firmware or invalid
        if(UiUtils.matchesAt(resourceBytes, headerMagic, 16)) {
            // Once headerMagic matches at offset 16, the result is FIRMWARE or INVALID, and the
            // watchface, font and resource checks are never reached.
            if(UiUtils.matchesAt(resourceBytes, firmwareSignature, 1024))
                return FileType.FIRMWARE;
            return result;
        }

        if (UiUtils.startsWith(resourceBytes,watchfaceMagic)){
            result = FileType.WATCHFACE;
        }
        else if (UiUtils.startsWith(resourceBytes, SIGNATURE_6) && resourceBytes.length > 10
                && (resourceBytes[10] == 1 || resourceBytes[10] == 3 || resourceBytes[10] == 6)){
            result = FileType.FONT;
        }
        else if (UiUtils.startsWith(resourceBytes, SIGNATURE_1)){
            result = FileType.RES;
        }

        return result;
    }

    @Override
    public boolean matches(DeviceModel model) {
        if (!this.isValid()) return false;
        return model == DeviceModel.AMAZFIT_BAND_5;
    }
}
