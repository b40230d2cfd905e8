package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_BIP_S_LITE.
 */
public class HuaweiB5FirmwareInfo extends ResourceFile {

    public HuaweiB5FirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_BIP_S_LITE.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_BIP_S_LITE);
    }
}
