package unnamed;

/**
 * What a file for the band holds, as the ResourceFile parsers tell it. The order matters: callers
 * switch on the ordinal (0-8 and 10 upload as firmware, 9 as a watch face).
 */
public enum FileType {
    FIRMWARE(0x00),
    FONT(0x03),
    FONT_LATIN(0x03),
    FONT_CYRILLIC(0x03),
    GPS(0x04),
    GPS_CEP(0x05),
    GPS_ALMANAC(0x06),
    RES(0x01),
    RES_COMPRESSED(0x02),
    WATCHFACE(0x08),
    INVALID(0xFF);

    private final byte code;

    FileType(int code) {
        this.code = (byte) code;
    }

    /**
     * The type byte of the upload header. Bands before BLE5 take a compressed resource under the
     * plain resource code.
     */
    public byte getCode(DeviceModel device) {
        if (this == RES_COMPRESSED && !device.isSupportBLE5()) {
            return RES.code;
        }
        return code;
    }
}
