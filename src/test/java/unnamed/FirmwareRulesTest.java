/*
 * Checks FirmwareFile against files written to a TemporaryFolder: 8 KiB of zeros with an optional
 * header at offset 3 and a model id in ASCII at offset 2048. One test checks that the model in the
 * file is accepted and another is refused with an exception and a message. The other checks that
 * the model text alone gives INVALID.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.selronia.mibandage.MiBandageApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

    /**
     * JUnit creates a new folder for each test and deletes it with its files afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file with the firmware header naming the model is firmware for it; another model refuses it with the app's message. */
    @Test
    public void firmwareForItsModelOnly() throws Exception {
        File file = write("band3.fw", true, DeviceModel.MI_BAND_3.getId());
        try (FirmwareFile firmware = new FirmwareFile(DeviceModel.MI_BAND_3, file, MiBandageApp.instance)) {
            assertEquals(FileType.FIRMWARE, firmware.firmwareInfo.status);
            firmware.validateDevice(DeviceModel.MI_BAND_3);
        }
        // validateDevice has to throw IOException for the other model; fail throws an
        // AssertionError, which this catch does not take.
        try (FirmwareFile firmware = new FirmwareFile(DeviceModel.MI_BAND_4, file, MiBandageApp.instance)) {
            firmware.validateDevice(DeviceModel.MI_BAND_4);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Firmware is not compatible device: " + DeviceModel.MI_BAND_4));
        }
        // The message is resolved from the resource id, so the test checks the wording the user
        // sees.
        try (FirmwareFile firmware = new FirmwareFile(DeviceModel.MI_BAND_4, file, MiBandageApp.instance)) {
            assertEquals("This file is not compatible with your band",
                    MiBandageApp.instance.getString(firmware.getMessageResId()));
        }
    }

    /** Naming the model is not enough: without the firmware header the file is not firmware. */
    @Test
    public void modelNameWithoutHeaderIsNoFirmware() throws Exception {
        File file = write("band3.fw", false, DeviceModel.MI_BAND_3.getId());
        try (FirmwareFile firmware = new FirmwareFile(DeviceModel.MI_BAND_3, file, MiBandageApp.instance)) {
            assertEquals(FileType.INVALID, firmware.firmwareInfo.status);
        }
    }

    /** 8 KiB of data, with the firmware header at offset 3 when asked, and the text at offset 2048. */
    private File write(String name, boolean header, String text) throws IOException {
        // Java zero-fills the array, so every byte outside the two copied regions is 0.
        byte[] data = new byte[8192];
        if (header) {
            System.arraycopy(FirmwareDetector.TREX_HEADER, 0, data, 3, FirmwareDetector.TREX_HEADER.length);
        }
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The text must fit in the 6144 bytes after offset 2048, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, data, 2048, bytes.length);
        // newFile throws if a file with that name already exists in this test's folder.
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
