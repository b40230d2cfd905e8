package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for MI_BAND_3 and MI_BAND_3I.
 */
public class MiBand4FirmwareInfo extends ResourceFile {

    public MiBand4FirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.MI_BAND_3.getId(), DeviceModel.MI_BAND_3I.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.MI_BAND_3 || deviceModel == DeviceModel.MI_BAND_3I);
    }
}
