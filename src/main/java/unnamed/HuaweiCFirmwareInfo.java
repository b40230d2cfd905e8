package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_GTS.
 */
public class HuaweiCFirmwareInfo extends ResourceFile {

    public HuaweiCFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_GTS.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_GTS);
    }
}
