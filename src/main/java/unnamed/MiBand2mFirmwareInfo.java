package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for MI_BAND_2 and MI_BAND_HRX.
 */
public class MiBand2mFirmwareInfo extends ResourceFile {

    public MiBand2mFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.MI_BAND_2.getId(), DeviceModel.MI_BAND_HRX.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.MI_BAND_2 || deviceModel == DeviceModel.MI_BAND_HRX);
    }
}
