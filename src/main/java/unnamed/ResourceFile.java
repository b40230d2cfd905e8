/*
 * Classifies a file's bytes and fingerprints them on construction. The constructor keeps the
 * array, computes a 16-bit CRC and a CRC32, then stores the result of the subclass's parse as
 * status. parseForModel is a shared first-match classifier for parse, and takes the model names
 * that a firmware file must mention.
 */
package unnamed;

import java.util.zip.CRC32;

public abstract class ResourceFile {
    public static final byte[] SIGNATURE_1 = {0x48, 0x4D, 0x52, 0x45, 0x53};
    public static final byte[] SIGNATURE_2 = {0x4E, 0x45, 0x52, 0x45, 0x53};
    public static final byte[] SIGNATURE_3 = {0x48, 0x4D, 0x44, 0x49, 0x41, 0x4C};
    public static final byte[] SIGNATURE_4 = {0x4F};
    public static final byte[] SIGNATURE_5 = {0x48, 0x4D, 0x5A, 0x4B};
    public static final byte[] SIGNATURE_6 = {0x4E, 0x45, 0x5A, 0x4B};
    public static final byte[] SIGNATURE_7 = {(byte) 0xA0, (byte) 0x80, 0x08, 0x00, (byte) 0x8B};
    public static final byte[] SIGNATURE_8 = {0x2A, 0x12, (byte) 0xA0, 0x02};

    /**
     * This is the array passed to the constructor, not a copy; both checksums are computed once,
     * so they do not follow later changes to it.
     */
    public byte[] data;
    public FileType status = null;

    public final int checksum16;
    public final long crc32;

    public ResourceFile(byte[] data) {
        this.data = data;

        // CRC-16/CCITT checksum over the data
        int crc16 = 0xFFFF;

        // For empty data the loop is skipped, so checksum16 stays 0xFFFF and crc32 is 0; the
        // single byte 0x00 gives checksum16 0xE1F0.
        for (byte b : data) {
            int value = b & 0xFF;
            int x = ((crc16 << 8) | (crc16 >>> 8)) & 0xFFFF;
            x ^= value;
            x ^= ((x & 0xFF) >> 4);
            x ^= (x << 12) & 0xFFFF;
            x ^= ((x & 0xFF) << 5) & 0xFFFF;
            crc16 = x;
        }

        this.checksum16 = crc16 & 0xFFFF;

        CRC32 crc = new CRC32();
        crc.update(data);

        this.crc32 = crc.getValue();

        this.status = parse(data);
    }

    /**
     * Any status other than INVALID, a null one included, counts as valid.
     */
    public boolean isValid() {
        return this.status != FileType.INVALID;
    }

    public abstract boolean matches(DeviceModel deviceModel);

    /**
     * The file kinds by the rules of the first detectors (FirmwareDetector, FileTypeDetector):
     * compressed resource (SIGNATURE_2 at offset 13); firmware (the firmware header at offset 3, and
     * only when the file names one of the models, else invalid); watch face (SIGNATURE_3, or
     * SIGNATURE_4 with SIGNATURE_3 within 128 bytes); font (SIGNATURE_6, kind in byte 10); resource
     * (SIGNATURE_1); GPS almanac, CEP and GPS data by their signatures.
     */
    protected static FileType parseForModel(byte[] data, String... modelNames) {
        // The checks run in this order and the first match wins, so a file with SIGNATURE_2 at
        // offset 13 is compressed whatever it starts with.
        if (UiUtils.matchesAt(data, SIGNATURE_2, 13)) {
            return FileType.RES_COMPRESSED;
        }
        // Once the header matches, no later kind is tried: if no model name is found, or none was
        // passed, the result is INVALID.
        if (UiUtils.matchesAt(data, FirmwareDetector.TREX_HEADER, 3)) {
            for (String modelName : modelNames) {
                if (UiUtils.containsString(data, modelName)) {
                    return FileType.FIRMWARE;
                }
            }
            return FileType.INVALID;
        }
        if (UiUtils.startsWith(data, SIGNATURE_3)
                || UiUtils.startsWith(data, SIGNATURE_4) && UiUtils.hasSignatureWithin(data, SIGNATURE_3, 128)) {
            return FileType.WATCHFACE;
        }
        // The length test guards the read of data[10]; a kind byte other than the four listed
        // falls through to the later checks.
        if (UiUtils.startsWith(data, SIGNATURE_6) && data.length > 10) {
            switch (data[10]) {
                case 0x01:
                    return FileType.FONT;
                case 0x02:
                case 0x04:
                    return FileType.FONT_LATIN;
                case 0x08:
                    return FileType.FONT_CYRILLIC;
            }
        }
        if (UiUtils.startsWith(data, SIGNATURE_1)) {
            return FileType.RES;
        }
        if (UiUtils.startsWith(data, SIGNATURE_7)) {
            return FileType.GPS_ALMANAC;
        }
        if (UiUtils.startsWith(data, SIGNATURE_8)) {
            return FileType.GPS_CEP;
        }
        for (byte[] signature : FirmwareDetector.GPS_SIGNATURES) {
            if (UiUtils.startsWith(data, signature)) {
                return FileType.GPS;
            }
        }
        return FileType.INVALID;
    }

    /**
     * Called from the constructor after data and both checksums are set; its result is stored as
     * status.
     */
    public abstract FileType parse(byte[] data);
}
