package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_BIP_WATCH.
 */
public class MiBand6FirmwareInfo extends ResourceFile {

    public MiBand6FirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_BIP_WATCH.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_BIP_WATCH);
    }
}
