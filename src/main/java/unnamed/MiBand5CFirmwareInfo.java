package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_COR.
 */
public class MiBand5CFirmwareInfo extends ResourceFile {

    public MiBand5CFirmwareInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_COR.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_COR);
    }
}
