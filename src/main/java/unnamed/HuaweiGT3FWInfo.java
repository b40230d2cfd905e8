package unnamed;

/**
 * Reads a firmware, resource, font, GPS or watch face file for AMAZFIT_VERGE_L.
 */
public class HuaweiGT3FWInfo extends ResourceFile {

    public HuaweiGT3FWInfo(byte[] data) {
        super(data);
    }

    @Override
    public FileType parse(byte[] data) {
        return parseForModel(data, DeviceModel.AMAZFIT_VERGE_L.getId());
    }

    @Override
    public boolean matches(DeviceModel deviceModel) {
        return isValid() && (deviceModel == DeviceModel.AMAZFIT_VERGE_L);
    }
}
