package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_GTR.
 */
public class HuaweiIFirmwareInfo extends ResourceFile {

    public HuaweiIFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_GTR.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_GTR);
    }
}
