package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for MI_BAND_5.
 */
public class MiBandPChineseFirmwareInfo extends ResourceFile {

    public MiBandPChineseFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.MI_BAND_5.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.MI_BAND_5);
    }
}
