/*
 * Wraps a firmware or watchface file for a device model: setData picks a parser by the device's
 * enum ordinal and keeps the parsed ResourceFile in firmwareInfo. getMessageResId and
 * validateDevice then read that object's status ordinal together with the superclass's isSmall and
 * isTooLarge checks and its fileName and size fields. firmwareInfo must be set before either of
 * those two methods runs, since both dereference it without a null check. close clears the parsed
 * data and status and drops the reference.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FirmwareFile extends FirmwareFile2 implements AutoCloseable {
    /**
     * Holds the parser chosen in setData; its status, data, crc32 and matches(...) drive every
     * check below, and it is null again after close.
     */
    public ResourceFile firmwareInfo;

    /**
     * Both constructors only delegate to FirmwareFile2; the file-based one does not pass its
     * Context on.
     */
    public FirmwareFile(DeviceModel device, Uri uri, Context context) throws IOException {
        super(device, uri, context);
    }

    public FirmwareFile(DeviceModel device, File file, Context context) throws IOException {
        super(device, file);
    }

    // Type 9 is a watchface; every other type uses the firmware messages.
    public int getMessageResId() {
        // Within each branch isSmall is tested before isTooLarge, so a file reporting both gets
        // the too-small id; only a file passing both checks gets the third id.
        switch (firmwareInfo.status.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (isSmall()) {
                    return 2131820855;
                } else {
                    if (isTooLarge()) {
                        return 2131820854;
                    } else {
                        return 2131820853;
                    }
                }
            }
            case 9: {
                if (isSmall()) {
                    return 2131820899;
                } else {
                    if (isTooLarge()) {
                        return 2131820898;
                    } else {
                        return 2131820897;
                    }
                }
            }
        }
        // Reached for any status ordinal above 9, which therefore gets the same three ids as
        // ordinals 0 to 8.
        if (isSmall()) {
            return 2131820855;
        } else {
            if (isTooLarge()) {
                return 2131820854;
            } else {
                return 2131820853;
            }
        }
    }

    public void validateDevice(DeviceModel device) throws IOException {
        // type becomes "Watchface" for ordinal 9 and "Firmware" for 0 to 8 and 10; higher ordinals
        // leave it null, which string concatenation prints as the text null.
        String type = null;
        switch (firmwareInfo.status.ordinal()) {
            case 9:
                type = "Watchface";
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                type = "Firmware";
                break;
        }
        // Checks run in a fixed order, too small, too big, then device compatibility, and the
        // first failure throws; the method returns normally only when all three pass. Each message
        // carries device, status, file name, size, crc32 and a hex preview of the parsed bytes.
        if (isSmall()) {
            throw new IOException(type + " size is to small: " + device + ", type: " + firmwareInfo.status + ", file: " + fileName + ", size: " + size +
                    ", crc32: " + firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(firmwareInfo.data));
        } else if (isTooLarge()) {
            throw new IOException(type + " size is to big: " + device + ", type: " + firmwareInfo.status + ", file: " + fileName + ", size: " + size +
                    ", crc32: " + firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(firmwareInfo.data));
        } else if (!firmwareInfo.matches(device)) {
            throw new IOException(type + " is not compatible device: " + device + ", type: " + firmwareInfo.status + ", file: " + fileName + ", size: " + size +
                    ", crc32: " + firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(firmwareInfo.data));
        }
    }

    @Override
    public void setData(DeviceModel device, byte[] bytes) {
        // Ordinal 2 and any ordinal above 18 fall to the default branch and leave firmwareInfo as
        // it was.
        switch (device.ordinal()) {
            case 0:
            case 1: {
                firmwareInfo = new MiBand2mFirmwareInfo(bytes);
                break;
            }
            case 3:
            case 4: {
                firmwareInfo = new MiBand4FirmwareInfo(bytes);
                break;
            }
            case 5: {
                firmwareInfo = new MiBandPMiJiaFirmwareInfo(bytes);
                break;
            }
            case 6: {
                firmwareInfo = new MiBandPChineseFirmwareInfo(bytes);
                break;
            }
            case 7: {
                firmwareInfo = new FileTypeDetector2(bytes);
                break;
            }
            case 8: {
                firmwareInfo = new MiBand5CFirmwareInfo(bytes);
                break;
            }
            case 9: {
                firmwareInfo = new MiBand6GlobalFirmwareInfo(bytes);
                break;
            }
            case 10: {
                firmwareInfo = new MiBand6FirmwareInfo(bytes);
                break;
            }
            case 11: {
                firmwareInfo = new RedmiFirmwareInfo(bytes);
                break;
            }
            case 12: {
                firmwareInfo = new RedmiWatchFirmwareInfo(bytes);
                break;
            }
            case 13: {
                firmwareInfo = new ResourceFileParser(bytes);
                break;
            }
            case 14: {
                firmwareInfo = new HuaweiCFirmwareInfo(bytes);
                break;
            }
            case 15: {
                firmwareInfo = new HuaweiIFirmwareInfo(bytes);
                break;
            }
            case 16: {
                firmwareInfo = new FileTypeDetector(bytes);
                break;
            }
            case 17: {
                firmwareInfo = new FirmwareDetector(bytes);
                break;
            }
            case 18: {
                firmwareInfo = new HuaweiGT3FWInfo(bytes);
                break;
            }
            default: {
                break;
            }
        }
        // Throws only when no parser exists from this call or an earlier one, e.g. a first call
        // with device ordinal 2; the message previews the raw input bytes.
        if (firmwareInfo == null) {
            throw new IllegalArgumentException("Firmware firmwareInfo error" +
                    " device: " + device + ", file: " + fileName + ", size: " + size + ", bytes: " + FirmwareServiceHelper.hexPreview(bytes));
        }
    }

    @Override
    public void close() {
        // The null check makes a second close do nothing. Data and status are cleared on the
        // object itself, so any other reference to the same ResourceFile also sees them as null.
        if (firmwareInfo != null) {
            firmwareInfo.data = null;
            firmwareInfo.status = null;
            firmwareInfo = null;
        }
    }
}
