package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_BIP_S.
 */
public class RedmiWatchFirmwareInfo extends ResourceFile {

    public RedmiWatchFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_BIP_S.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_BIP_S);
    }
}
