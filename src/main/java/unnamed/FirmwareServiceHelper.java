/*
 * Uploads a firmware, watchface or other file to a band over a BandConnection: one thread runs
 * runUpdate while other threads report the band's replies through the static setters. runUpdate
 * clears the shared volatile flags, then sends a header, a start command, the data in chunks and
 * the closing commands. After each write that expects a reply it waits on lock until the matching
 * setter sets its flag or the wait times out. Progress and the final result go back through a
 * PendingIntent as a ResultState plus a number. A separate path with resume offsets is taken when
 * patchData has been set.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import hu.selronia.mibandage.MiBandageApp;

import java.io.File;
import java.util.Arrays;

/**
 * All shared state lives in the one instance from getInstance. Static setters and runUpdate must
 * use that same object for notifyWaiters to wake the waiting thread.
 */
public class FirmwareServiceHelper {

    private static final String LOG_TAG = "MiBandage";

    public static FirmwareServiceHelper instance;

    /**
     * Monitor used only by waitSync and notifyWaiters. A setter's notifyAll ends any wait early,
     * whichever flag it set.
     */
    public final Object lock = new Object();
    public FirmwareFile firmware;
    /**
     * One Intent reused for every status report, so each sendStatus overwrites the previous extras
     * before sending.
     */
    public Intent resultIntent;

    /**
     * Reply flags written by the setter threads and read by the update thread, so they are
     * volatile. runUpdate clears all of them at its start.
     */
    public volatile boolean cancelled;
    public volatile boolean ackReceived;
    public volatile boolean commandAck;
    public volatile boolean dataAck;
    public volatile boolean endAck;
    public volatile boolean transferDone;
    public volatile boolean rebootPending;

    /**
     * Read by transferData as a little-endian offset from bytes 2 to 5, so it must be at least 6
     * bytes long. The resume loop in runUpdate compares it to its last copy to detect a new
     * offset.
     */
    public volatile byte[] resumeInfo;
    /**
     * sendHeader and transferData read the block size little-endian, with byte 4 as the low byte.
     * A value of 0x00 then 0x10 gives 4096.
     */
    public volatile byte[] patchData; // block size at bytes 4-5

    /**
     * The int sent with each state differs. START and DATA_END carry the file length, DATA carries
     * the bytes sent so far, and END carries 0 on success or -1 on failure.
     */
    public enum ResultState {
        START,
        DATA,
        DATA_END,
        END
    }

    /**
     * Hex-encodes at most the first 33 bytes and strips all whitespace from the result. Null gives
     * an empty string rather than an exception.
     */
    public static String hexPreview(byte[] data) {
        return data != null
                ? BandConnection
                    .toHexString(Arrays.copyOf(data, Math.min(data.length, 33)))
                    .replaceAll("\\s+","")
                : "";
    }

    /**
     * Lazily creates the instance without synchronization, so two threads calling it for the first
     * time at once could each create one.
     */
    public static FirmwareServiceHelper getInstance() {
        if (instance == null) {
            instance = new FirmwareServiceHelper();
        }

        return instance;
    }

    public static boolean isAcknowledged() {
        FirmwareServiceHelper service = getInstance();
        return service.ackReceived;
    }

    /**
     * Sends two analytics events: one with the file's type, size and checksums, and one with the
     * same facts packed into a single item_id string. Any exception, such as a null field in
     * firmwareInfo, is logged and swallowed, so logging from runUpdate's finally block cannot
     * abort the cleanup that follows.
     */
    public static void logFirmwareInfo(DeviceModel deviceModel, boolean success, FirmwareFile firmware, byte[] txData) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fw_success",   success);
            bundle.putString ("fw_type",      firmware.firmwareInfo.status.name());
            bundle.putString ("fw_device_name", deviceModel.name());
            bundle.putString ("fw_file_name", firmware.fileName);
            bundle.putInt   ("fw_size",       firmware.firmwareInfo.data.length);
            bundle.putInt   ("fw_crc_16",     firmware.firmwareInfo.checksum16);
            bundle.putLong  ("fw_crc_32",     firmware.firmwareInfo.crc32);
            // Only runUpdate's failure cases pass data here, so successful updates carry no byte
            // preview.
            if (txData != null) {
                bundle.putString("fw_bytes",    hexPreview(txData));
            }

            MiBandageApp.logEvent("fw_update", bundle);

            Bundle selectContent = new Bundle();
            String id =  "ok: " + success
                + ", dn: " + deviceModel.name()
                + ", fw: " + firmware.firmwareInfo.status.name()
                + ", fn: " + firmware.fileName
                + ", crc: " + firmware.firmwareInfo.crc32;
            selectContent.putString("item_id", id);
            selectContent.putString("content_type", "fw_update");
            MiBandageApp.logEvent("select_content", selectContent);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "FirmwareServiceHelper.logFirmwareInfo() ", ex);
        }
    }

    public FirmwareFile getFirmware() {
        return firmware;
    }

    /**
     * Each setter stores its value first and then wakes the waiters, so a thread woken by
     * notifyAll already sees the new value.
     */
    public static void cancel() {
        getInstance().cancelled = true;
        getInstance().notifyWaiters();
    }

    public static void setDataAck() {
        getInstance().dataAck = true;
        getInstance().notifyWaiters();
    }

    public static void setCommandAck() {
        getInstance().commandAck = true;
        getInstance().notifyWaiters();
    }

    public static void setResumeInfo(byte[] value) {
        getInstance().resumeInfo = value;
        getInstance().notifyWaiters();
    }

    public static void setTransferDone() {
        getInstance().transferDone = true;
        getInstance().notifyWaiters();
    }

    public static void setAckReceived() {
        getInstance().ackReceived = true;
        getInstance().notifyWaiters();
    }

    public static void setRebootPending() {
        getInstance().rebootPending = true;
        getInstance().notifyWaiters();
    }

    public static void setPatchData(byte[] value) {
        getInstance().patchData = value;
        getInstance().notifyWaiters();
    }

    public static void setEndAck() {
        getInstance().endAck = true;
        getInstance().notifyWaiters();
    }

    /**
     * The first command byte depends on whether patch data has arrived, so it must be called after
     * sendHeader has used the same patchData.
     */
    public static boolean sendStartCommand(BandConnection conn) {
        if (getInstance().patchData != null ) {
            return conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] { (byte) 0xD3, 0x01 });
        } else {
            return conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] { 0x03, 0x01 });
        }
    }

    /**
     * Taking the lock before notifyAll is required by Object.notifyAll. A notify sent while nobody
     * is waiting is lost, which is why runUpdate checks each flag before calling waitSync.
     */
    public final void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Only resultIntent is cleared. The firmware reference stays set to the closed file until the
     * next runUpdate replaces it.
     */
    public final void cleanup() {
        resultIntent = null;

        if (firmware != null) {
            firmware.close();
        }
    }

    /**
     * Runs the whole update on the calling thread and blocks it through many waits. Every return
     * inside the try still reaches the finally block. That block closes the session, restores the
     * connection priority, sends END with 0 or -1, logs the result and releases the file.
     */
    public void runUpdate(Intent firmwareService) {
        boolean success = false;
        BandConnection conn = null;

        // State objects held in locals so the finally block can report END even when the try
        // returned early.
        ResultState dataEndState = ResultState.DATA_END;
        ResultState endState = ResultState.END;

        // GET THINGS
        MiBandageApp context = MiBandageApp.instance;
        resultIntent = new Intent();

        // The flags are cleared before any write, so a reply left over from an earlier run cannot
        // count as an acknowledgement for this one.
        cancelled = false;
        patchData = null;
        ackReceived = false;
        commandAck = false;
        resumeInfo = null;
        dataAck = false;
        endAck = false;
        transferDone = false;
        rebootPending = false;

        SharedPreferences bandPrefs = MiBandageApp.getServicePreferences(context);
        MiBandPreferences prefs = MiBandageApp.getSettings();
        DeviceModel deviceModel = MiBandSessionState.getBondedDevice(bandPrefs);
        boolean isBip5 = prefs.isMiFitAuth();
        String filePath = firmwareService.getStringExtra("hu.selronia.mibandage.extra.FIRMWARE_FILE_PATH");
        PendingIntent pendingIntent = firmwareService.getParcelableExtra("hu.selronia.mibandage.extra.FIRMWARE_CALL_PENDING_INTENT");

        // PROCESS
        try {
            // These checks throw into the catch below, which marks failure. With a null
            // pendingIntent, the finally block sends no END status.
            if (filePath == null || filePath.isEmpty()) {
                throw new IllegalArgumentException("Invalid path");
            }
            if (pendingIntent == null) {
                throw new IllegalArgumentException("Invalid pendingIntent");
            }

            File file = new File(filePath);
            // Loading and validating the file happen before the connection opens, so a bad file
            // fails without touching the band.
            this.firmware = new FirmwareFile(deviceModel, file, context);
            this.firmware.validateDevice(deviceModel);

            conn = BandConnection.open(bandPrefs, prefs);
            BandConnection.setConnectionPriorityHigh(isBip5);

            // send d0
            int ordinal = deviceModel.ordinal();
            // Only device ordinals 12 to 16 inclusive get this extra write, and only after the
            // firmware notification is enabled. The wait gives the band time to answer, for
            // example with patch data before sendHeader reads patchData.
            if (ordinal >= 12 && ordinal <= 16) {
                if (conn.setNotification(BandCharacteristic.NOTIFICATION_FIRMWARE, true)) {
                    if (conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] { (byte) 0xD0 } )) {
                        waitSync(500);
                    }
                }
            }

            // SEND FILE INFORMATION
            success = sendHeader(conn);
            if (!success || cancelled) return;

            // The flag is checked before waiting because an acknowledgement that has already
            // arrived would not wake a later wait. waitSync(3000) waits up to 6000 ms, since
            // waitSync doubles its argument.
            if (!ackReceived) {
                waitSync(3000);
            }

            // The wait may end early on any setter's notify or by timeout, so the flag itself
            // decides the result.
            success = ackReceived;
            if (cancelled || !success) return;
            sendStatus(context, pendingIntent, ResultState.START, firmware.firmwareInfo.data.length);

            // On BLE5 devices the start command must be acknowledged before any data is sent. On
            // other devices the data follows the start command at once and commandAck is awaited
            // afterwards.
            if (firmware.device.isSupportBLE5()) {
                success = sendStartCommand(conn);
                if (cancelled || !success) return;
                if (!commandAck) {
                    waitSync(3000);
                }

                success = commandAck;
                if (cancelled || !success) return;
                success = transferData(context, pendingIntent, conn);
                if (cancelled || !success) return;
                // On the patch path transferData sends only one block. The band is then expected
                // to report the next offset through setResumeInfo, and this loop sends a block per
                // new offset until setTransferDone is called.
                if (patchData != null && success) {
                    waitSync(1000);

                    // Continue sending from there
                    byte[] prevState = null;
                    long lastOffsetTime = System.currentTimeMillis();
                    while (success && !transferDone && !cancelled) {
                        // the offset has changed
                        if (!Arrays.equals(prevState, resumeInfo)) {
                            // A copy is kept so that a later setResumeInfo with a new array of
                            // equal content does not resend the same block.
                            prevState = resumeInfo.clone();
                            success = transferData(context, pendingIntent, conn);
                            lastOffsetTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - lastOffsetTime > 6000) {
                            // no new offset for as long as waitSync(3000) waits for a reply
                            success = false;
                        }

                        if (success) {
                            waitSync(1000);
                        }
                    }

                    success = transferDone;
                    if (cancelled || !success) return;
                    // The patch path reports DATA_END and sends its own finish command here. The
                    // later block for files without patch data is then skipped.
                    sendStatus(context, pendingIntent, dataEndState, firmware.firmwareInfo.data.length);
                    success = sendFinish(conn);
                    if (cancelled || !success) return;
                }
            } else {
                success = sendStartCommand(conn);
                if (cancelled || !success) return;
                success = transferData(context, pendingIntent, conn);
                if (cancelled || !success) return;
                if (!commandAck) {
                    waitSync(3000);
                }

                success = commandAck;
            }

            if (cancelled || !success) return;
            // Without patch data the order is fixed: verify, then finish, each awaited through its
            // own flag. After that, finish is resent every 1500 ms argument (up to 3000 ms) until
            // transferDone is set or the update is cancelled.
            if (patchData == null) {
                sendStatus(context, pendingIntent, dataEndState, firmware.firmwareInfo.data.length);
                success = sendVerify(conn);
                if (cancelled || !success) return;
                if (!dataAck) {
                    waitSync(3000);
                }

                success = dataAck;
                if (cancelled || !success) return;
                success = sendFinish(conn);
                if (cancelled || !success) return;
                if (!endAck) {
                    waitSync(3000);
                }

                success = endAck;
                if (cancelled || !success) return;
                // On devices where sendFinish sets transferDone itself, this loop never runs.
                while (!transferDone && !cancelled) {
                    success = sendFinish(conn);
                    if (cancelled || !success) return;
                    if (!transferDone) {
                        waitSync(1500);
                    }
                }

                success = transferDone;
                if (cancelled || !success) return;
            }

            // Only the FIRMWARE type writes a reboot command and waits for setRebootPending. Other
            // types count as finished without one.
            boolean rebootSent = true;
            if (firmware.firmwareInfo.status == FileType.FIRMWARE) {
                rebootSent = conn.writeDefault(BandCharacteristic.REBOOT);
            } else {
                rebootPending = true;
            }

            if (!cancelled && rebootSent) {
                if (!rebootPending) {
                    waitSync(3000);
                }

                success = rebootPending;
            } else {
                success = rebootSent;
            }
        }
        catch (Exception ex) {
            success = false;
            // The stack trace goes to logcat only while a session is connected, but the error is
            // always passed to logError.
            if (MiBandSessionState.isConnected()) {
                Log.e(LOG_TAG, "FirmwareServiceHelper.firmware start() ", ex);
            }
            MiBandageApp.logError("FirmwareServiceHelper.firmware start() " + firmwareService, ex);
        }
        finally {
            if (conn != null) {
                // Passing cancelled makes endSession also send the 0x04 command.
                endSession(conn, cancelled);
                BandConnection.setConnectionPriorityBalanced(isBip5);
            }
            if (pendingIntent != null) {
                sendStatus(context, pendingIntent, endState, success ? 0 : -1);
            }

            // Status ordinals 0 to 8 are always logged, and the raw data preview is attached only
            // on failure. Other types are logged only when the update fails. A file that failed to
            // load (none, or the last run's closed one) has nothing to log.
            if (firmware != null && firmware.firmwareInfo != null) {
            switch (firmware.firmwareInfo.status.ordinal()) {
                case 0: case 1: case 2:
                case 3: case 4: case 5:
                case 6: case 7: case 8:
                    // The preview is passed only when the update failed. The status ordinal picks
                    // whether a successful update is logged at all.
                    logFirmwareInfo(deviceModel, success, firmware, !success ? firmware.firmwareInfo.data : null);
                    break;
                default:
                    if (!success) {
                        logFirmwareInfo(deviceModel, success, firmware, firmware.firmwareInfo.data);
                    }
                    break;
            }
            }

            cleanup();
        }
    }

    /**
     * Waits up to twice the given milliseconds, or less if notifyWaiters runs. An interrupt is
     * only logged, so callers cannot tell it from a timeout and go on to re-read their flags.
     */
    public final void waitSync(long timeout) {
        synchronized (lock) {
            try {
                lock.wait(timeout * 2);
            }
            catch (InterruptedException e) {
                Log.e(LOG_TAG, "FirmwareServiceHelper.waitSync() ", e);
            }
        }
    }

    /**
     * Synchronized on this, not on lock. Exceptions from the band are swallowed so the rest of
     * runUpdate's finally block still runs.
     */
    public final synchronized void endSession(BandConnection conn, boolean cancelled) {
        if (conn != null) {
            try {
                conn.setNotification(BandCharacteristic.NOTIFICATION_FIRMWARE, false);
                if (cancelled) {
                    conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] {0x04});
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * BLE5 devices get the single command byte. Other devices also get the 16-bit checksum in the
     * two bytes produced by shortToBytes.
     */
    public final boolean sendVerify(BandConnection conn) {
        boolean success;

        if (firmware.device.isSupportBLE5()) {
            success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] {0x04});
        } else {
            byte[] checksum16 = BandConnection.shortToBytes(firmware.firmwareInfo.checksum16);
            success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] {0x04, checksum16[0], checksum16[1]});
        }

        return success;
    }

    /**
     * Writes file data to FIRMWARE_DATA and reports DATA progress. With patch data it sends one
     * block starting at the offset from resumeInfo, and with no resumeInfo it starts at 0.
     * Otherwise it sends the whole file and writes the indication payload at intervals. It returns
     * false on a failed write or a malformed patchData or resumeInfo.
     */
    public final boolean transferData(Context context, PendingIntent pendingIntent, BandConnection conn) {
        boolean success;
        ResultState dataState = ResultState.DATA;

        DeviceModel device = firmware.device;
        byte[] allData = firmware.firmwareInfo.data;
        int dataLen = allData.length;

        boolean ble5 = device.isSupportBLE5();
        // 244-byte chunks are used only on BLE5 devices while BandConnection.isConnectInProgress
        // is set. Every other case uses 20.
        int chunkSize = ble5 && BandConnection.isConnectInProgress ? 244 : 20;
        byte[] patch = patchData;
        if (patch != null ) {
            if (patch.length < 6) {
                return false;
            }
            // The block size is taken again from the current patchData. A zero block size ends the
            // transfer with failure.
            int sendLimit = patch[4] & 0xff | (patch[5] & 0xff) << 8;
            if (sendLimit <= 0) {
                return false;
            }
            int offset = 0;
            byte[] resume = this.resumeInfo;
            if (resume != null) {
                if (resume.length < 6) {
                    return false;
                }
                offset = (resume[2] & 0xff) | (resume[3] & 0xff) << 8 | (resume[4] & 0xff) << 16 | (resume[5] & 0xff) << 24;
                if (offset < 0) {
                    return false;
                }
            }
            // Once the offset reaches the file length, 0xD5 is written and the call still
            // succeeds, whatever that write returns.
            int limit = dataLen - offset;
            if (limit <= 0) {
                // nothing left to send
                conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] {(byte) 0xD5});
                return true;
            }
            // The last block is cut to what remains. For example, with 10000 bytes, offset 8192
            // and block size 4096, the limit is 1808, giving seven 244-byte chunks (1708 bytes)
            // and a 100-byte tail from 9900 to 10000.
            sendLimit = limit < sendLimit ? limit : sendLimit;

            int chunks = sendLimit / chunkSize;
            // Blocks usually divide the file into far fewer than 200 parts, so this is mostly 0
            // and raised to 1, which reports status after every chunk.
            int acksPerUpdate = dataLen / sendLimit / 200;
            if (acksPerUpdate < 1) {
                acksPerUpdate = 1;
            }

            // Progress here counts from the file start, so the reported value includes the offset
            // already confirmed by the band.
            int lastSent = offset;
            int sent = 0;
            success = true;
            for (int i = 0; i < chunks; i++) {
                if (cancelled || !success) {
                    return success;
                }

                int start = i * chunkSize + offset;
                byte[] buffer = Arrays.copyOfRange(allData, start, start + chunkSize);
                success = conn.write(BandCharacteristic.FIRMWARE_DATA, buffer);
                lastSent += chunkSize;
                sent += chunkSize;

                if ((i + 1) % acksPerUpdate == 0) {
                    sendStatus(context, pendingIntent, dataState, lastSent);
                }
            }
            // The tail is written only when the block is not a multiple of chunkSize. Its write
            // result replaces success.
            if (sent < sendLimit) {
                int start = chunks * chunkSize + offset;
                byte[] buffer = Arrays.copyOfRange(allData, start, sendLimit - sent + start);
                success = conn.write(BandCharacteristic.FIRMWARE_DATA, buffer);
            }
        } else {
            int chunks = dataLen / chunkSize;
            // Spaces status reports to about 200 per file. For example, 100000 bytes in 20-byte
            // chunks gives 5000 chunks and a report every 25 chunks (500 bytes).
            int acksPerUpdate = chunks / 200;
            if (acksPerUpdate < 1) {
                acksPerUpdate = 1;
            }

            int sent = 0;
            success = true;
            for (int i = 0; i < chunks; i++) {
                if (cancelled || !success) {
                    return success;
                }

                int start = i * chunkSize;
                byte[] buffer = Arrays.copyOfRange(allData, start, start + chunkSize);
                success = conn.write(BandCharacteristic.FIRMWARE_DATA, buffer);
                sent += chunkSize;

                int ackInterval;
                // With 244-byte chunks the indication payload is written every 9 chunks (2196
                // bytes), or every 135 chunks for device ordinals 6 and 7. With 20-byte chunks it
                // is written every 100 chunks (2000 bytes).
                if (chunkSize == 244) {
                    int ordinal = device.ordinal();
                    if (ordinal != 6 && ordinal != 7) {
                        ackInterval = 9;
                    } else {
                        ackInterval = 135;
                    }
                } else {
                    ackInterval = 100;
                }

                if ((i + 1) % ackInterval == 0) {
                    success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, BandConnection.enableIndicationPayload);
                }
                if ((i + 1) % acksPerUpdate == 0) {
                    sendStatus(context, pendingIntent, dataState, sent);
                }
            }
            // The remainder after whole chunks goes in one short write. For example, 1000 bytes in
            // 244-byte chunks leaves a 24-byte tail after 976.
            if (sent < dataLen) {
                byte[] buffer = Arrays.copyOfRange(allData, chunks * chunkSize, dataLen);
                if (!conn.write(BandCharacteristic.FIRMWARE_DATA, buffer)) {
                    return false;
                }
            }

            // Once the data is out, the final command write decides the returned result.
            success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, BandConnection.enableIndicationPayload);
        }

        return success;
    }

    /**
     * Non-BLE5 devices, and the two device models checked below when the file is firmware, send no
     * finish command. They set endAck and transferDone directly, so runUpdate's waits and finish
     * loop pass at once.
     */
    public final boolean sendFinish(BandConnection conn) {
        boolean success = true;

        if (firmware.device.isSupportBLE5()) {
            if (patchData != null) {
                success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, new byte[] {(byte) 0xD6});
            } else {
                DeviceModel device = firmware.device;
                boolean skipEndState = (device == DeviceModel.AMAZFIT_BIP_S || device == DeviceModel.AMAZFIT_BIP_S_LITE)
                        && firmware.firmwareInfo.status == FileType.FIRMWARE;
                if (!skipEndState) {
                    success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, BandConnection.finishPayload);
                } else {
                    endAck = true;
                    transferDone = true;
                }
            }
        } else {
            endAck = true;
            transferDone = true;
        }

        return success;
    }

    /**
     * Enables firmware notifications, then writes a header whose layout depends on the BLE link,
     * the file type and whether patchData has arrived. Since runUpdate clears patchData first, it
     * is set here only if setPatchData ran after that reset.
     */
    public final boolean sendHeader(BandConnection conn) {
        BandCharacteristic notification = BandCharacteristic.NOTIFICATION_FIRMWARE;
        boolean success = conn.setNotification(notification, true);
        DeviceModel device = firmware.device;

        if (firmware.firmwareInfo.status == FileType.WATCHFACE) {
            // Only device ordinals 6 and 7 get this extra watchface setting write. Other ordinals
            // fall out of the switch unchanged.
            switch (device.ordinal()) {
                case 6:
                case 7:
                    conn.writeDefault(BandCharacteristic.FIRMWARE_SETTING_1);
                    // Byte 0 is the first byte of FIRMWARE_SETTING_2's value, bytes 2 to 4 are the
                    // three bytes from intToBytes3, and bytes 6 to 9 copy file bytes 18 to 21. A
                    // file shorter than 22 bytes throws into runUpdate's catch.
                    byte[] wfPayload = new byte[10];
                    wfPayload[0] = BandCharacteristic.FIRMWARE_SETTING_2.getValue()[0];
                    wfPayload[1] = 0x00;
                    byte[] senLen = BandConnection.intToBytes3(firmware.firmwareInfo.data.length);
                    wfPayload[2] = senLen[0];
                    wfPayload[3] = senLen[1];
                    wfPayload[4] = senLen[2];
                    wfPayload[5] = 0x00;
                    wfPayload[6] = firmware.firmwareInfo.data[18];
                    wfPayload[7] = firmware.firmwareInfo.data[19];
                    wfPayload[8] = firmware.firmwareInfo.data[20];
                    wfPayload[9] = firmware.firmwareInfo.data[21];
                    success = conn.write(BandCharacteristic.FIRMWARE_SETTING_2, wfPayload);
                    if (cancelled || !success) {
                        success = false;
                    }
                break;
            }
        }

        if (success) {
            int dataLen = firmware.firmwareInfo.data.length;
            if (device.isSupportBLE5()) {
                if (patchData != null) {
                    // patchData is assumed here to be at least 6 bytes, unlike in transferData,
                    // where a shorter array returns false.
                    int blockSize = patchData[4] & 0xff | (patchData[5] & 0xff) << 8;
                    // The 19-byte layout is: 0xD2, the type code, the four toBytes bytes of the
                    // size, the four toBytes bytes of the CRC-32, the two block size bytes, two
                    // zero bytes, 0x01, and the size again.
                    byte[] payload = new byte[19];
                    byte[] fileSize = BandConnection.toBytes(dataLen);
                    payload[0] = (byte) 0xD2;
                    payload[1] = firmware.firmwareInfo.status.getCode(device);
                    payload[2] = fileSize[0];
                    payload[3] = fileSize[1];
                    payload[4] = fileSize[2];
                    payload[5] = fileSize[3];

                    byte[] crc32 = BandConnection.toBytes(firmware.firmwareInfo.crc32);
                    payload[6] = crc32[0];
                    payload[7] = crc32[1];
                    payload[8] = crc32[2];
                    payload[9] = crc32[3];

                    byte[] ble5BlockSize = BandConnection.shortToBytes(blockSize);
                    payload[10] = ble5BlockSize[0];
                    payload[11] = ble5BlockSize[1];

                    payload[12] = 0x00;
                    payload[13] = 0x00;

                    payload[14] = 0x01;
                    payload[15] = fileSize[0];
                    payload[16] = fileSize[1];
                    payload[17] = fileSize[2];
                    payload[18] = fileSize[3];

                    success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, payload);
                } else {
                    // The 10-byte layout is: 0x01, the type code, the three intToBytes3 size
                    // bytes, a zero byte, and the four toBytes bytes of the CRC-32.
                    byte[] payload = new byte[10];
                    byte[] fileSize = BandConnection.intToBytes3(dataLen);
                    payload[0] = 0x01;
                    payload[1] = firmware.firmwareInfo.status.getCode(device);

                    payload[2] = fileSize[0];
                    payload[3] = fileSize[1];
                    payload[4] = fileSize[2];
                    payload[5] = 0x00;

                    byte[] crc32 = BandConnection.toBytes(firmware.firmwareInfo.crc32);
                    payload[6] = crc32[0];
                    payload[7] = crc32[1];
                    payload[8] = crc32[2];
                    payload[9] = crc32[3];
                    success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, payload);
                }
            }
            else {
                boolean fw = firmware.firmwareInfo.status == FileType.FIRMWARE;
                // Firmware gets a 4-byte header: 0x01 and the three intToBytes3 size bytes. Every
                // other type adds its type code as a fifth byte.
                byte[] payload = new byte[(fw) ? 4 : 5];
                byte[] fileSize = BandConnection.intToBytes3(dataLen);
                payload[0] = 0x01;
                payload[1] = fileSize[0];
                payload[2] = fileSize[1];
                payload[3] = fileSize[2];
                if (!fw) {
                    payload[4] = firmware.firmwareInfo.status.getCode(device);
                }
                success = conn.write(BandCharacteristic.FIRMWARE_COMMANDS, payload);
            }
        }
        else {
            // After a failed header the notifications are turned off here, and runUpdate returns
            // at once.
            conn.setNotification(notification, false);
        }

        return success;
    }

    /**
     * The extras are overwritten on the shared resultIntent before each send. A cancelled
     * PendingIntent is only logged, so the update goes on even when nobody receives its progress.
     */
    public final void sendStatus(Context context, PendingIntent pendingIntent, ResultState state, int data) {
        try {
            resultIntent.putExtra("hu.selronia.mibandage.extra.FIRMWARE_RESULT_STATE", state);
            resultIntent.putExtra("hu.selronia.mibandage.extra.FIRMWARE_RESULT_DATA", data);

            pendingIntent.send(context, 0, resultIntent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(LOG_TAG, "FirmwareServiceHelper.sendStatus() ", e);
        }
    }
}
