/*
 * Loads a firmware image into memory from either a content Uri or a File, records its path or
 * name, its base name and its size, and hands the bytes to the subclass's setData for parsing. The
 * File constructor reads at most 10485760 bytes. isTooLarge and isSmall compare the recorded size
 * with that limit and with 5120. setData runs during this superclass constructor, so a subclass
 * implementation cannot rely on its own field initializers having run.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FirmwareFile2 {
    public DeviceModel device;

    public String fileName;

    public long size;

    public String baseName;
    public FirmwareFile2(DeviceModel device, Uri uri, Context context) throws IOException {
        ContentSource source = ContentSource.fromUri(uri, context);
        this.device = device;
        String str = source.path;
        this.fileName = str;
        String name = new File(Preconditions.checkNotNull(str)).getName();
        int lastIndexOf = name.lastIndexOf(46);
        if (lastIndexOf != -1) {
            name = name.substring(0, lastIndexOf);
        }
        this.baseName = name;
        this.size = source.size;
        try (InputStream bufferedInputStream = new BufferedInputStream(source.openStream())) {
            setData(device, MiBandageUtils.readStreamToBytes(bufferedInputStream, 10485760, false));
        } catch (IOException e) {
            throw e;
        } catch (IllegalArgumentException e2) {
            // An IllegalArgumentException raised while reading or in setData is reported as the
            // file not being a Mi Band firmware. Any other non-IO exception becomes a read error
            // that names the uri.
            throw new IOException(LayoutUtils.newBuilder("This doesn't seem to be a Mi Band firmware: ").append(e2.getLocalizedMessage()).toString(), e2);
        } catch (Exception e3) {
            throw new IOException(LayoutUtils.newBuilder("Error reading firmware file: ").append(uri.toString()).toString(), e3);
        }
    }

    public FirmwareFile2(DeviceModel device, File file) throws IOException {
        this.device = device;
        this.fileName = file.getName();
        this.baseName = MiBandageUtils.getNameWithoutExtension(file);
        this.size = file.length();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // The buffer is min(length, cap) bytes, so readFully fills exactly that many. For a 12
            // MB file only the first 10485760 bytes are read, while size keeps the full length and
            // isTooLarge returns true.
            byte[] data = new byte[((int) Math.min(file.length(), 10485760))];
            new DataInputStream(fileInputStream).readFully(data);
            setData(device, data);
        } catch (IOException e) {
            throw e;
        }
    }
    public boolean isTooLarge() {
        return this.size > 10485760;
    }

    public boolean isSmall() {
        return this.size < 5120;
    }

    public abstract void setData(DeviceModel deviceModel, byte[] bArr);
}
