package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandException;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.PulseContinuousService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's one Bluetooth LE link to the band. The link is shared by the whole process: open()
 * connects (or reuses the live link), discovers the services, subscribes to the control points and
 * runs the key handshake when the app pairs on its own. Every GATT operation goes through one fair
 * queue and waits for its callback, so only one request is in flight at a time. Notifications the
 * band sends on its own (fetch header and data, firmware replies, touch presses, heart rate) are
 * routed to their handlers as they arrive.
 */
public class BandConnection implements AutoCloseable {
    private static final String TAG = "BandConnection";
    private static final UUID CCCD = BandCharacteristic.Gatt.toUuid(0x2902);
    private static final long CONNECT_TIMEOUT = 15000L;
    private static final long REQUEST_TIMEOUT = 5000L;
    private static final long BUSY_WAIT_LIMIT = 6000L;

    /** The band of the current link, or of the last connect attempt. */
    public static volatile BluetoothDevice device;
    /**
     * True once the link is set up and the handshake (if any) passed; null until then and again
     * after the band disconnects.
     */
    public static volatile Boolean connectionState;
    /** Whether the band took the switch-on of the chunked transfer on this link. */
    public static volatile boolean chunkedTransferEnabled;
    /** The band shows an alert until this time; the next alert waits for it. */
    public static volatile long busyUntil;
    /** No command is written before this time. */
    public static volatile long nextCommandTime;
    /** Set while the link runs with a large MTU, so 244 bytes fit in one write. */
    public static volatile boolean isConnectInProgress;
    /** Continuous heart rate measuring is on; its readings go to PulseContinuousService. */
    public static volatile boolean continuousPulseMode;
    /** A one-off heart rate measurement is running; its readings go to pulse.db (storePulse). */
    public static volatile boolean pulseContinuousOneOn;
    /** Written to the firmware control point as a sync point while data is sent. */
    public static final byte[] enableIndicationPayload = {0x00};
    /** Asks the band to install what it received. */
    public static final byte[] finishPayload = {0x05};
    /** AES key of the backup files. */
    public static final byte[] developerSignature = {
            0x3d, 0x71, (byte) 0xa4, 0x0e, 0x58, (byte) 0xc2, 0x19, (byte) 0xf7,
            0x62, (byte) 0x8b, 0x05, (byte) 0xde, 0x44, 0x2a, (byte) 0x9f, 0x13};

    /** What a chunked transfer carries; the code goes into each frame. */
    public enum BandServiceType {
        TEXT(0x01),
        REMINDER(0x02),
        WEATHER(0x03);

        public final byte code;

        BandServiceType(int code) {
            this.code = (byte) code;
        }
    }

    private static final int OP_WRITE = 1;
    private static final int OP_READ = 2;
    private static final int OP_DESCRIPTOR = 3;
    private static final int OP_MTU = 4;
    private static final int OP_RSSI = 5;

    /** Guards linkState and servicesReady; the callback notifies it. */
    private static final Object STATE = new Object();
    /** The request queue: fair, so requests run in the order they came. */
    private static final ReentrantLock QUEUE = new ReentrantLock(true);
    private static volatile BluetoothGatt gatt;
    private static volatile int linkState = BluetoothProfile.STATE_DISCONNECTED;
    private static volatile boolean servicesReady;
    /** Set while open() makes a new link (connect, discovery, handshake), until it is ready. */
    private static volatile boolean linking;
    private static volatile int mtu = 23;
    private static volatile Request pending;
    private static final List<Request> answers = new CopyOnWriteArrayList<>();

    private final DeviceModel model;
    /** Set on a connection to the link that was up when it was opened; its close() leaves the link up. */
    private boolean reused;

    private BandConnection(DeviceModel model) {
        this.model = model;
    }

    /** One GATT request and its outcome, filled in by the callback. */
    private static final class Request {
        final int kind;
        final UUID uuid;
        final int opcode;
        final CountDownLatch done = new CountDownLatch(1);
        volatile int status = BluetoothGatt.GATT_FAILURE;
        volatile byte[] value;
        volatile int number;

        Request(int kind, UUID uuid, int opcode) {
            this.kind = kind;
            this.uuid = uuid;
            this.opcode = opcode;
        }

        void finish(int status, byte[] value, int number) {
            this.status = status;
            this.value = value;
            this.number = number;
            done.countDown();
        }

        boolean await() {
            try {
                return done.await(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }

        boolean succeeded() {
            return status == BluetoothGatt.GATT_SUCCESS;
        }
    }

    /** Starts one GATT call; false when the stack refused it. */
    private interface Operation {
        boolean start(BluetoothGatt g);
    }

    /**
     * Runs one GATT operation through the queue and waits for its callback. The request is pending
     * before the call starts, so a callback that arrives inside the call is not lost.
     */
    private static Request execute(Request request, Operation operation) {
        QUEUE.lock();
        try {
            BluetoothGatt g = gatt;
            if (g == null || linkState != BluetoothProfile.STATE_CONNECTED) {
                return request;
            }
            pending = request;
            if (operation.start(g)) {
                request.await();
            }
            return request;
        } finally {
            pending = null;
            QUEUE.unlock();
        }
    }

    private static final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (STATE) {
                // a connect holds STATE until gatt is set, so the check sees the current link
                if (g != gatt) {
                    return;
                }
                linkState = status == BluetoothGatt.GATT_SUCCESS ? newState : BluetoothProfile.STATE_DISCONNECTED;
                if (linkState != BluetoothProfile.STATE_CONNECTED) {
                    servicesReady = false;
                }
                STATE.notifyAll();
            }
            if (linkState == BluetoothProfile.STATE_DISCONNECTED) {
                dropLink(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (STATE) {
                servicesReady = status == BluetoothGatt.GATT_SUCCESS;
                STATE.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete(OP_WRITE, c.getUuid(), status, null, 0);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            complete(OP_READ, c.getUuid(), status, value, 0);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete(OP_READ, c.getUuid(), status, c.getValue(), 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            complete(OP_DESCRIPTOR, d.getCharacteristic().getUuid(), status, null, 0);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
                isConnectInProgress = newMtu >= 247;
            }
            complete(OP_MTU, null, status, null, newMtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            complete(OP_RSSI, null, status, null, rssi);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            dispatch(c.getUuid(), value.clone());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            dispatch(c.getUuid(), value == null ? new byte[0] : value.clone());
        }
    };

    private static void complete(int kind, UUID uuid, int status, byte[] value, int number) {
        Request request = pending;
        if (request != null && request.kind == kind && (uuid == null || uuid.equals(request.uuid))) {
            request.finish(status, value, number);
        }
    }

    /**
     * Hands a notification to whoever waits for it (answers to commands: 0x10, opcode, status), then
     * to the handler of its channel.
     */
    private static void dispatch(UUID uuid, byte[] value) {
        for (Request answer : answers) {
            if (answer.uuid.equals(uuid) && value.length >= 2 && value[0] == 0x10 && (value[1] & 0xFF) == answer.opcode) {
                answer.finish(BluetoothGatt.GATT_SUCCESS, value, 0);
            }
        }
        if (BandCharacteristic.Gatt.FETCH_CONTROL.uuid.equals(uuid)) {
            if (value.length >= 3 && value[0] == 0x10) {
                if (value[2] != 0x01) {
                    FetchServiceHelper.cancel();
                } else if (value[1] == 0x01) {
                    FetchServiceHelper.handleHeader(value);
                } else if (value[1] == 0x02) {
                    FetchServiceHelper.acknowledge();
                }
            }
        } else if (BandCharacteristic.Gatt.FETCH_DATA.uuid.equals(uuid)) {
            FetchServiceHelper.handleData(value);
        } else if (BandCharacteristic.Gatt.FIRMWARE_CONTROL.uuid.equals(uuid)) {
            onFirmwareReply(value);
        } else if (BandCharacteristic.Gatt.EVENT.uuid.equals(uuid)) {
            if (value.length >= 1 && value[0] == 0x01) {
                Intent touch = new Intent("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT");
                touch.putExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", System.currentTimeMillis());
                touch.setPackage(MiBandageApp.instance.getPackageName());
                MiBandageApp.instance.sendBroadcast(touch);
            } else if (value.length >= 2 && value[0] == 0x02) {
                // the wearer cleared a notification on the band: 0x02, the id it was sent under
                Intent clear = new Intent(MiBandageApp.instance, AndroidNotificationListenerService.class);
                clear.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_CLEAR");
                clear.putExtra("hu.selronia.mibandage.extra.HAVE_NOTIF_CLEAR_ID", new byte[]{value[1]});
                AndroidNotificationListenerService.startServiceCompat(MiBandageApp.instance, clear, false);
            } else if (value.length >= 2 && value[0] == (byte) 0xFE && value[1] == (byte) 0xE0) {
                // music control 0xFE: the wearer opened the band's music screen (0xE0)
                new Handler(Looper.getMainLooper()).post(MusicTouchRunnable.INSTANCE);
            }
        } else if (BandCharacteristic.Gatt.PULSE_MEASUREMENT.uuid.equals(uuid)) {
            // Heart Rate Measurement: bit 0 of the flags tells an 8-bit from a 16-bit value
            if (value.length >= 2 && (continuousPulseMode || pulseContinuousOneOn)) {
                int pulse = (value[0] & 0x01) == 0 || value.length < 3 ? value[1] & 0xFF : (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                if (continuousPulseMode) {
                    PulseContinuousService.sendPulse(MiBandageApp.instance, pulse);
                }
                if (pulseContinuousOneOn) {
                    storePulse(pulse);
                }
            }
        }
    }

    /**
     * A one-off measurement's value goes into pulse.db as a phone-side (unsynchronized) reading of
     * its minute, where the widget, the status notification and the daily tab read the latest
     * pulse; a later value of the same minute replaces it.
     */
    private static void storePulse(int pulse) {
        Calendar at = GregorianCalendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        try (PulseDatabase db = new PulseDatabase(MiBandageApp.instance)) {
            db.insertPulse(new PulseReading(at.getTimeInMillis(), at.get(Calendar.YEAR), at.get(Calendar.WEEK_OF_YEAR),
                    at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY),
                    at.get(Calendar.MINUTE), pulse, false));
        }
    }

    /** Firmware control point replies: 0x10, the opcode answered, then status or data. */
    private static void onFirmwareReply(byte[] value) {
        if (value.length < 3 || value[0] != 0x10) {
            return;
        }
        int opcode = value[1] & 0xFF;
        if (opcode == 0xD4) {
            // the band took a block; bytes 2-5 are the offset to go on from
            FirmwareServiceHelper.setResumeInfo(value);
            return;
        }
        if (opcode == 0xD0) {
            // block mode offered; bytes 4-5 are the block size
            if (value[2] == 0x01 && value.length >= 6) {
                FirmwareServiceHelper.setPatchData(value);
            }
            return;
        }
        if (value[2] != 0x01) {
            FirmwareServiceHelper.cancel();
            return;
        }
        switch (opcode) {
            case 0x01:
            case 0xD2:
                FirmwareServiceHelper.setAckReceived();
                break;
            case 0x03:
            case 0xD3:
                FirmwareServiceHelper.setCommandAck();
                break;
            case 0x04:
                FirmwareServiceHelper.setDataAck();
                break;
            case 0x05:
            case 0xD6:
                FirmwareServiceHelper.setEndAck();
                break;
            case 0x06:
            case 0xD5:
                FirmwareServiceHelper.setTransferDone();
                break;
            case 0x07:
                FirmwareServiceHelper.setRebootPending();
                break;
            default:
                break;
        }
    }

    /** Forgets a link that went down and wakes every request still waiting on it. */
    private static void dropLink(BluetoothGatt g) {
        Request request = pending;
        if (request != null) {
            request.finish(BluetoothGatt.GATT_FAILURE, null, 0);
        }
        for (Request answer : answers) {
            answer.finish(BluetoothGatt.GATT_FAILURE, null, 0);
        }
        synchronized (STATE) {
            if (g == gatt) {
                gatt = null;
                connectionState = null;
                chunkedTransferEnabled = false;
                isConnectInProgress = false;
            }
        }
        g.close();
    }

    // ---------------------------------------------------------------- connecting

    /**
     * Connects to the band stored in the preferences, for a caller that closes the connection when
     * done.
     */
    public static BandConnection open(SharedPreferences preferences) throws MiBandException {
        return open(preferences, MiBandageApp.getSettings());
    }

    /** Connects to the band stored in the preferences, or reuses the live link. */
    public static BandConnection open(SharedPreferences preferences, MiBandPreferences settings) throws MiBandException {
        return link(preferences.getString("pref_mi_band_mac_address", null),
                MiBandSessionState.getBondedDevice(preferences), settings);
    }

    /** Connects to a band that is not stored yet, as the discovery screen does. */
    public static BandConnection connectToAddress(String macAddress, DeviceModel model) throws MiBandException {
        return link(macAddress, model, MiBandageApp.getSettings());
    }

    /** Connects and switches the band's touch events on; each touch is broadcast as MI_BAND_TOUCH_EVENT. */
    public static void enableTouch(SharedPreferences preferences, MiBandPreferences settings) throws MiBandException {
        BandConnection connection = open(preferences, settings);
        if (connection.setNotification(BandCharacteristic.TOUCH_EVENT, true)) {
            connection.writeDefault(BandCharacteristic.TOUCH_READ);
        }
    }

    private static BandConnection link(String macAddress, DeviceModel model, MiBandPreferences settings) throws MiBandException {
        Context context = MiBandageApp.instance;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new MiBandException(MiBandException.ErrorType.BLUETOOTH_DISABLED);
        }
        if (macAddress == null || macAddress.isEmpty()) {
            throw new MiBandException(MiBandException.ErrorType.MAC_ADDRESS_NULL);
        }
        synchronized (BandConnection.class) {
            BluetoothGatt g = gatt;
            if (g != null && linkState == BluetoothProfile.STATE_CONNECTED && Boolean.TRUE.equals(connectionState)
                    && g.getDevice().getAddress().equalsIgnoreCase(macAddress)) {
                BandConnection connection = new BandConnection(model);
                connection.reused = true;
                return connection;
            }
            disconnect();
            linking = true;
            device = adapter.getRemoteDevice(macAddress.toUpperCase(Locale.ROOT));
            mtu = 23;
            synchronized (STATE) {
                linkState = BluetoothProfile.STATE_CONNECTING;
                servicesReady = false;
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
                if (!waitFor(true, false)) {
                    disconnect();
                    throw new MiBandException(MiBandException.ErrorType.STATE_DISCONNECTED);
                }
                if (!gatt.discoverServices() || !waitFor(false, true)) {
                    disconnect();
                    throw new MiBandException(MiBandException.ErrorType.STATE_DISCONNECTED);
                }
            }
            if (gatt == null) {
                throw new MiBandException(MiBandException.ErrorType.STATE_DISCONNECTED);
            }
            if (gatt.getService(BandCharacteristic.Gatt.CONTROL.service) == null) {
                disconnect();
                throw new MiBandException(MiBandException.ErrorType.NOT_MIBAND);
            }
            BandConnection connection = new BandConnection(model);
            if (model != null && model.isSupportBLE5()) {
                execute(new Request(OP_MTU, null, 0), gg -> gg.requestMtu(247));
            }
            connection.subscribe(BandCharacteristic.Gatt.CONTROL, true);
            connection.subscribe(BandCharacteristic.Gatt.AUTH, true);
            if (!connection.authenticate(macAddress, settings)) {
                disconnect();
                throw new MiBandException(MiBandException.ErrorType.OTHER);
            }
            connectionState = Boolean.TRUE;
            linking = false;
            // a notification cleared on the band clears the phone's one where its group asks for it:
            // the band tells of clearing through its events
            if (model != null && model.supportsIdPrefix()) {
                connection.subscribe(BandCharacteristic.Gatt.EVENT, true);
            }
            return connection;
        }
    }

    /** Waits under STATE until the link is up (or the services are found); false on timeout or drop. */
    private static boolean waitFor(boolean connected, boolean discovered) {
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
        try {
            while (true) {
                if (linkState == BluetoothProfile.STATE_DISCONNECTED) {
                    return false;
                }
                if ((!connected || linkState == BluetoothProfile.STATE_CONNECTED) && (!discovered || servicesReady)) {
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                STATE.wait(left);
            }
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * With pref_auth STANDALONE the app proves it holds the band's key: the band sends a 16-byte
     * challenge and takes back the first 16 bytes of its HMAC-SHA256 under the key. A pending
     * authentication (pref_auth_authenticated false) gets its result broadcast as AUTH_RESULT.
     */
    private boolean authenticate(String macAddress, MiBandPreferences settings) {
        boolean[] flags = settings.readAuthFlags();
        if (flags[0]) {
            return true;
        }
        boolean success = false;
        byte[] key = findKey(settings.getAuthKey(), macAddress);
        if (key != null && subscribe(BandCharacteristic.Gatt.AUTH, true)) {
            byte[] challenge = request(BandCharacteristic.AUTH, new byte[]{0x01});
            if (challenge != null && challenge.length >= 19 && challenge[2] == 0x01) {
                try {
                    Mac hmac = Mac.getInstance("HmacSHA256");
                    hmac.init(new SecretKeySpec(key, "HmacSHA256"));
                    byte[] proof = Arrays.copyOf(hmac.doFinal(Arrays.copyOfRange(challenge, 3, 19)), 16);
                    byte[] answer = request(BandCharacteristic.AUTH, concatBytes(new byte[]{0x02}, proof));
                    success = answer != null && answer.length >= 3 && answer[2] == 0x01;
                } catch (Exception e) {
                    Log.e(TAG, "authenticate()", e);
                }
            }
        }
        if (!flags[1]) {
            Intent result = new Intent("hu.selronia.mibandage.action.AUTH_RESULT");
            result.putExtra("hu.selronia.mibandage.extra.AUTH_SUCCESS ", success);
            result.setPackage(MiBandageApp.instance.getPackageName());
            MiBandageApp.instance.sendBroadcast(result);
        }
        return success;
    }

    /** The 16-byte key stored for the MAC in pref_auth_key ("MAC;HEXKEY,MAC;HEXKEY"). */
    private static byte[] findKey(String authKeys, String macAddress) {
        if (authKeys == null) {
            return null;
        }
        for (String entry : authKeys.split(",")) {
            String[] parts = entry.split(";");
            if (parts.length > 1 && parts[0].equalsIgnoreCase(macAddress) && parts[1].length() >= 32 && parts[1].length() % 2 == 0) {
                byte[] key = new byte[parts[1].length() / 2];
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) Integer.parseInt(parts[1].substring(i * 2, i * 2 + 2), 16);
                }
                return Arrays.copyOf(key, 16);
            }
        }
        return null;
    }

    /** Drops the link to the band. */
    public static void disconnect() {
        BluetoothGatt g;
        // A close from another thread while a link is made is for the link before it (its
        // ACL_DISCONNECTED comes while the next one is under way): the attempt goes on, and ends
        // on its own if the band does not answer. The connecting caller's own closes end it.
        if (linking && gatt != null && !Thread.holdsLock(BandConnection.class)) {
            return;
        }
        synchronized (STATE) {
            g = gatt;
            gatt = null;
            connectionState = null;
            chunkedTransferEnabled = false;
            isConnectInProgress = false;
        }
        synchronized (STATE) {
            linkState = BluetoothProfile.STATE_DISCONNECTED;
            servicesReady = false;
            STATE.notifyAll();
        }
        if (g != null) {
            try {
                g.disconnect();
            } finally {
                g.close();
            }
        }
    }

    /** Closes the link this connection made; a link that was up before it was opened stays up. */
    @Override
    public void close() {
        if (!reused) {
            disconnect();
        }
    }

    /** The band's address from an ACL or state intent: EXTRA_DEVICE as a device or as text. */
    public static String getDeviceAddress(Intent intent) {
        Bundle extras = intent.getExtras();
        Object extra = extras == null ? null : extras.get(BluetoothDevice.EXTRA_DEVICE);
        if (extra instanceof BluetoothDevice) {
            return ((BluetoothDevice) extra).getAddress();
        }
        return extra instanceof String ? (String) extra : null;
    }

    /**
     * The auth key stored for the band's MAC in pref_auth_key ("MAC;HEXKEY,MAC;HEXKEY"), as the
     * user typed it, or null when none is stored for it.
     */
    public static String findBandMac(MiBandPreferences settings, SharedPreferences preferences) {
        String mac = preferences.getString("pref_mi_band_mac_address", null);
        String authKeys = settings.getAuthKey();
        if (mac == null || authKeys == null) {
            return null;
        }
        for (String entry : authKeys.split(",")) {
            String[] parts = entry.split(";");
            if (parts.length > 1 && parts[0].equalsIgnoreCase(mac)) {
                return parts[1];
            }
        }
        return null;
    }

    /** Asks for the fast connection interval, when enabled, for fetch and upload. */
    public static void setConnectionPriorityHigh(boolean enabled) {
        BluetoothGatt g = gatt;
        if (enabled && g != null) {
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /** Goes back to the balanced connection interval after setConnectionPriorityHigh. */
    public static void setConnectionPriorityBalanced(boolean enabled) {
        BluetoothGatt g = gatt;
        if (enabled && g != null) {
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    /** Creates the bond to the connected band if there is none; with wait, until it is bonded. */
    public void updateBond(boolean wait) {
        BluetoothDevice bandDevice = device;
        if (bandDevice == null || bandDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return;
        }
        if (bandDevice.getBondState() == BluetoothDevice.BOND_NONE && !bandDevice.createBond()) {
            return;
        }
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
        while (wait && bandDevice.getBondState() != BluetoothDevice.BOND_BONDED && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- requests

    private static BluetoothGattCharacteristic find(UUID service, UUID uuid) {
        BluetoothGatt g = gatt;
        BluetoothGattService gattService = g == null ? null : g.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(uuid);
    }

    /** Writes the bytes to the characteristic and waits for the write to be acknowledged. */
    @SuppressWarnings("deprecation")
    public boolean write(BandCharacteristic characteristic, byte[] value) {
        final BluetoothGattCharacteristic c = find(characteristic.getService(), characteristic.getUuid());
        if (c == null || value == null) {
            return false;
        }
        waitUntil(nextCommandTime);
        if (characteristic.getUuid().equals(BandCharacteristic.Gatt.ALERT.uuid)
                || characteristic.getUuid().equals(BandCharacteristic.Gatt.VIBRATION.uuid)) {
            waitUntil(Math.min(busyUntil, System.currentTimeMillis() + BUSY_WAIT_LIMIT));
        }
        final int type = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        return execute(new Request(OP_WRITE, c.getUuid(), 0), g -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return g.writeCharacteristic(c, value, type) == BluetoothStatusCodes.SUCCESS;
            }
            c.setWriteType(type);
            c.setValue(value);
            return g.writeCharacteristic(c);
        }).succeeded();
    }

    /** Writes the characteristic's own command bytes. */
    public boolean writeDefault(BandCharacteristic characteristic) {
        return write(characteristic, characteristic.getValue());
    }

    /**
     * Writes a command and waits for the band's answer on the same characteristic (0x10, the
     * opcode, status, data); null without an answer.
     */
    private byte[] request(BandCharacteristic characteristic, byte[] value) {
        Request answer = new Request(0, characteristic.getUuid(), value[0] & 0xFF);
        answers.add(answer);
        try {
            if (!write(characteristic, value) || !answer.await()) {
                return null;
            }
            return answer.value;
        } finally {
            answers.remove(answer);
        }
    }

    /** Sends the command and tells whether the band reported success for it. */
    public boolean checkFlag(BandCharacteristic characteristic) {
        byte[] answer = request(characteristic, characteristic.getValue());
        return answer != null && answer.length >= 3 && answer[2] == 0x01;
    }

    /**
     * Sends data of the given type in frames on the chunked transfer characteristic: 0x01, flags
     * (bit 0 first, bit 1 last), type, sequence number, then the part. The transfer is switched on
     * first on this link.
     */
    public boolean writeChunked(BandServiceType type, byte[] data, DeviceModel deviceModel) throws MiBandException {
        if (gatt == null || linkState != BluetoothProfile.STATE_CONNECTED) {
            throw new MiBandException(MiBandException.ErrorType.STATE_DISCONNECTED);
        }
        if (!chunkedTransferEnabled) {
            if (!writeDefault(BandCharacteristic.CHUNKED_TRANSFER)) {
                return false;
            }
            chunkedTransferEnabled = true;
        }
        int partSize = mtu - 3 - 4;
        int count = Math.max(1, (data.length + partSize - 1) / partSize);
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(data, i * partSize, Math.min(data.length, (i + 1) * partSize));
            int flags = (i == 0 ? 0x01 : 0) | (i == count - 1 ? 0x02 : 0);
            if (!write(BandCharacteristic.CHUNKED_TRANSFER, concatBytes(new byte[]{0x01, (byte) flags, type.code, (byte) i}, part))) {
                return false;
            }
        }
        return true;
    }

    /** Switches the band's notifications of the characteristic on or off (CCCD write). */
    public boolean setNotification(BandCharacteristic characteristic, boolean enable) {
        for (BandCharacteristic.Gatt channel : BandCharacteristic.Gatt.values()) {
            if (channel.uuid.equals(characteristic.getUuid())) {
                return subscribe(channel, enable);
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private boolean subscribe(BandCharacteristic.Gatt channel, boolean enable) {
        final BluetoothGattCharacteristic c = find(channel.service, channel.uuid);
        BluetoothGatt g = gatt;
        if (c == null || g == null || !g.setCharacteristicNotification(c, enable)) {
            return false;
        }
        final BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
        if (descriptor == null) {
            return true;
        }
        final byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        return execute(new Request(OP_DESCRIPTOR, c.getUuid(), 0), gg -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gg.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
            }
            descriptor.setValue(value);
            return gg.writeDescriptor(descriptor);
        }).succeeded();
    }

    /** Reads the characteristic; null when the read failed. */
    private byte[] read(BandCharacteristic characteristic) {
        final BluetoothGattCharacteristic c = find(characteristic.getService(), characteristic.getUuid());
        if (c == null) {
            return null;
        }
        Request request = execute(new Request(OP_READ, c.getUuid(), 0), g -> g.readCharacteristic(c));
        return request.succeeded() ? request.value : null;
    }

    private String readText(BandCharacteristic characteristic) {
        byte[] value = read(characteristic);
        return value == null ? null : new String(value, StandardCharsets.UTF_8).trim();
    }

    /**
     * The firmware revision from Device Information: BandConnectTask keeps it as
     * pref_mi_band_firmware, the firmware the band page and the state broadcasts show.
     */
    public String readDeviceName() {
        return readText(BandCharacteristic.FIRMWARE_VERSION);
    }

    /** The hardware revision from Device Information, kept as pref_mi_band_hardware. */
    public String readFirmwareVersion() {
        return readText(BandCharacteristic.HARDWARE_VERSION);
    }

    /** Whether the band's model number names the NFC edition of the model. */
    public boolean supports(DeviceModel deviceModel) {
        String modelNumber = readText(BandCharacteristic.MODEL_NUMBER);
        return deviceModel != null && modelNumber != null && modelNumber.toUpperCase(Locale.ROOT).contains("NFC");
    }

    /**
     * Battery: {level %, level at the last charge %, time of the last charge}; null when the read
     * failed. The band sends the two levels and the charge time as encodeDateTime bytes.
     */
    public long[] readBattery() {
        byte[] value = read(BandCharacteristic.BATTERY_INFO);
        if (value == null || value.length < 9) {
            return null;
        }
        return new long[]{value[0] & 0xFF, value[1] & 0xFF,
                parseBandTime(Arrays.copyOfRange(value, 2, 9), false).getTimeInMillis()};
    }

    /** Today's totals of the tracker (steps, meters, kcal, each u32 LE); null when the read failed. */
    public GoalSettings readTracker() {
        byte[] value = read(BandCharacteristic.ACTIVITY_INFO);
        if (value == null || value.length < 12) {
            return null;
        }
        return new GoalSettings(readUInt32(value, 0), readUInt32(value, 4), readUInt32(value, 8));
    }

    /** Signal strength of the link in dBm; 0 when it could not be read. */
    public int readRssi() {
        Request request = execute(new Request(OP_RSSI, null, 0), BluetoothGatt::readRemoteRssi);
        return request.succeeded() ? request.number : 0;
    }

    // ---------------------------------------------------------------- heart rate

    /** Switches the heart rate readings of the band on or off. */
    public boolean setPulse(boolean enable) {
        return setNotification(BandCharacteristic.PULSE_MEASUREMENT, enable)
                && (enable || writeDefault(BandCharacteristic.PULSE_STOP));
    }

    /** Continuous measuring on the live link: readings on, or readings and measuring off. */
    public static boolean setPulseContinuous(boolean enable) throws MiBandException {
        continuousPulseMode = enable;
        return live().setPulse(enable) && (enable || live().writeDefault(BandCharacteristic.PULSE_CONTINUOUS_STOP));
    }

    /** One continuous measurement on the live link, as setPulseContinuous. */
    public static boolean setPulseContinuousOne(boolean enable) throws MiBandException {
        pulseContinuousOneOn = enable;
        return live().setPulse(enable) && (enable || live().writeDefault(BandCharacteristic.PULSE_CONTINUOUS_STOP));
    }

    private static BandConnection live() throws MiBandException {
        if (gatt == null || !Boolean.TRUE.equals(connectionState)) {
            throw new MiBandException(MiBandException.ErrorType.STATE_DISCONNECTED);
        }
        return new BandConnection(MiBandSessionState.getBondedDevice(MiBandageApp.getServicePreferences(MiBandageApp.instance)));
    }

    // ---------------------------------------------------------------- byte helpers

    private static void waitUntil(long time) {
        long wait = time - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static long readUInt32(byte[] value, int offset) {
        return (value[offset] & 0xFFL) | (value[offset + 1] & 0xFFL) << 8 | (value[offset + 2] & 0xFFL) << 16 | (value[offset + 3] & 0xFFL) << 24;
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Little-endian 32-bit value. */
    public static byte[] toBytes(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Little-endian 16-bit value. */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /** Little-endian 24-bit value. */
    public static byte[] intToBytes3(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16)};
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x ", b));
        }
        return builder.toString().trim();
    }

    /** The band's date: year (u16 LE), month, day, hour, minute, second in local time. */
    public static byte[] encodeDateTime(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND)};
    }

    /**
     * Reads encodeDateTime bytes. With withZone, byte 7 is the band's UTC offset in quarter hours
     * and the time is read in that zone; the result is in the phone's zone.
     */
    public static Calendar parseBandTime(byte[] value, boolean withZone) {
        TimeZone zone = TimeZone.getDefault();
        if (withZone && value.length > 7) {
            int minutes = Math.abs(value[7] * 15);
            zone = TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d", value[7] < 0 ? "-" : "+", minutes / 60, minutes % 60));
        }
        Calendar band = new GregorianCalendar(zone);
        band.clear();
        band.set((value[0] & 0xFF) | (value[1] & 0xFF) << 8, (value[2] & 0xFF) - 1, value[3] & 0xFF,
                value[4] & 0xFF, value[5] & 0xFF, value[6] & 0xFF);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(band.getTimeInMillis());
        return calendar;
    }

    /** The zone's offset from UTC at the calendar's time, daylight saving included, in quarter hours. */
    public static byte getUtcOffsetQuarters(Calendar calendar) {
        return (byte) ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (15 * 60 * 1000));
    }

    /** The zone's standard offset from UTC, without daylight saving, in quarter hours. */
    public static byte timeZoneQuarterHours(TimeZone timeZone) {
        return (byte) (timeZone.getRawOffset() / (15 * 60 * 1000));
    }

    // Touch patterns. A pattern is a comma-separated list: with timing patterns the first entry is
    // 0 and each later one the gap in milliseconds before that touch ("0,400,250" is three
    // touches); otherwise one touch type per entry (1 for a press).

    /** Largest difference between a recorded gap and a pattern's gap that still matches, in ms. */
    public static final long TOUCH_GAP_TOLERANCE = 300L;

    /**
     * Whether the band's touches are read as timing patterns: bands with a touch button, unless
     * no detection method is set.
     */
    public static boolean isReadyForSync(DeviceModel device, MiBandPreferences settings) {
        return device != null && device.isSupportTouch()
                && (settings == null || !"".equals(settings.getTouchDetectionMethod()));
    }

    /** The pattern string of the given touch times, in the band's pattern style. */
    public static String formatTimestamps(DeviceModel device, List<Long> touchTimes) {
        boolean timing = isReadyForSync(device, MiBandageApp.getSettings());
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < touchTimes.size(); i++) {
            if (i > 0) {
                pattern.append(',');
            }
            pattern.append(timing ? (i == 0 ? 0L : touchTimes.get(i) - touchTimes.get(i - 1)) : 1L);
        }
        return pattern.toString();
    }

    /**
     * Whether the touch times match the pattern's entries: the same number of touches and, with
     * timing patterns, each gap within TOUCH_GAP_TOLERANCE of the pattern's.
     */
    public static boolean matchesSamples(boolean timing, String[] samples, List<Long> touchTimes) {
        if (samples == null || touchTimes == null || samples.length != touchTimes.size() || touchTimes.isEmpty()) {
            return false;
        }
        for (int i = 1; i < samples.length; i++) {
            try {
                long sample = Long.parseLong(samples[i].trim());
                if (timing && Math.abs(touchTimes.get(i) - touchTimes.get(i - 1) - sample) > TOUCH_GAP_TOLERANCE) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /** How many phone actions have a touch pattern or a press gesture set. */
    public static int countEnabledTouchPatterns(MiBandPreferences settings) {
        int count = 0;
        for (java.util.Map.Entry<String, Boolean> flag : settings.getTouchPatternFlags().entrySet()) {
            if (flag.getValue() && !"pref_touch_recognition_start_trigger_pattern".equals(flag.getKey())) {
                count++;
            }
        }
        return count;
    }

    /** A connection to the stored band (open()), for callers that hold only the shared preferences. */
    public static BandConnection connectIfKnown(SharedPreferences preferences) throws MiBandException {
        return open(preferences, MiBandageApp.getSettings());
    }
}
