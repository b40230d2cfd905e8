package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_BAND_2.
 */
public class MiBand6GlobalFirmwareInfo extends ResourceFile {

    public MiBand6GlobalFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_BAND_2.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_BAND_2);
    }
}
