package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Every GATT characteristic the app talks to on the band, each with the command bytes written to it
 * by default. Several constants share one characteristic and differ only in their command; a
 * constant with no command bytes is a plain data or notification channel. getValue() hands out a
 * copy, so callers may fill in the template.
 */
public enum BandCharacteristic {

    // settings and commands on the control point; the band answers 0x10, opcode, status
    TIME_SET(Gatt.CONTROL, 0x20, 0x00, 0x00, 0x00),
    ALARM_SET(Gatt.CONTROL, 0x21, 0x00, 0x00, 0x00),
    TIME_ALARM_SET(Gatt.CONTROL, 0x22, 0x00, 0x00, 0x00, 0x00),
    TIME_ALARMS_ADD_CURRENT(Gatt.CONTROL, 0x23, 0x00, 0x00, 0x00, 0x00),
    // clears an alarm slot (sendTimeReminder): same layout as TIME_ALARM_SET, the band drops the slot
    TIME_ALARMS_SET(Gatt.CONTROL, 0x2E, 0x00, 0x00, 0x00, 0x00),
    TIME_ALARM_ENABLED(Gatt.CONTROL, 0x24, 0x00),
    TIME_ALARM_EXTENDED(Gatt.CONTROL, 0x24, 0x01),
    TIMER_ALARM(Gatt.CONTROL, 0x25, 0x00, 0x00, 0x00),
    TIMER_ALARM_UNIQUE(Gatt.CONTROL, 0x25, 0x01, 0x00, 0x00),
    GOAL(Gatt.CONTROL, 0x26, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00),
    LIFT_WRIST_SCHEDULED(Gatt.CONTROL, 0x27, 0x01),
    LIFT_WRIST_CLEARED(Gatt.CONTROL, 0x27, 0x00),
    SLEEP_ASSISTANT_ON(Gatt.CONTROL, 0x28, 0x01),
    SLEEP_ASSISTANT_OFF(Gatt.CONTROL, 0x28, 0x00),
    CLEAR_PULSE_OFFLINE(Gatt.CONTROL, 0x29, 0x00),
    BAND_LOCALE(Gatt.CONTROL, 0x2A),
    TOUCH_READ(Gatt.CONTROL, 0x2B, 0x01),
    FIRMWARE_SETTING_1(Gatt.CONTROL, 0x2C, 0x01),
    FIRMWARE_SETTING_2(Gatt.CONTROL, 0x2D),
    // the band settings of the settings screen's tabs (BandSettingsCommands)
    USER_INFO(Gatt.CONTROL, 0x30),
    WEAR_LOCATION(Gatt.CONTROL, 0x31),
    DISTANCE_UNIT(Gatt.CONTROL, 0x32),
    TIME_FORMAT(Gatt.CONTROL, 0x33),
    DATE_DISPLAY(Gatt.CONTROL, 0x34),
    LOCK_SCREEN(Gatt.CONTROL, 0x35),
    IDLE_ALERT(Gatt.CONTROL, 0x36),
    NIGHT_MODE(Gatt.CONTROL, 0x37),
    DISPLAY_MENU(Gatt.CONTROL, 0x38),
    DISPLAY_SHORTCUT(Gatt.CONTROL, 0x39),
    WEATHER(Gatt.WEATHER),

    // heart rate control point and measurements
    PULSE_START(Gatt.PULSE_CONTROL, 0x01, 0x01),
    PULSE_STOP(Gatt.PULSE_CONTROL, 0x01, 0x00),
    PULSE_CONTINUOUS_START(Gatt.PULSE_CONTROL, 0x02, 0x01),
    PULSE_CONTINUOUS_STOP(Gatt.PULSE_CONTROL, 0x02, 0x00),
    PULSE_CONTINUOUS_REPEAT(Gatt.PULSE_CONTROL, 0x03),
    PULSE_OFFLINE_ON(Gatt.PULSE_CONTROL, 0x04),
    PULSE_SPO2_ON(Gatt.PULSE_CONTROL, 0x05, 0x01),
    PULSE_SPO2_OFF(Gatt.PULSE_CONTROL, 0x05, 0x00),
    PULSE_CARDIO_ON(Gatt.PULSE_CONTROL, 0x06, 0x01),
    PULSE_CARDIO_CONFIGURATION(Gatt.PULSE_CONTROL, 0x06, 0x02, 0x00, 0x00, 0x00),
    PULSE_MEASUREMENT(Gatt.PULSE_MEASUREMENT),

    // activity and pulse history
    FETCH_DATA_START_ACTIVITY(Gatt.FETCH_CONTROL, 0x01, 0x01),
    FETCH_DATA_START_PULSE(Gatt.FETCH_CONTROL, 0x01, 0x02),
    FETCH_DATA(Gatt.FETCH_CONTROL, 0x02),
    FETCH_DATA_CANCEL(Gatt.FETCH_CONTROL, 0x03),
    NOTIFICATION_FETCH_START(Gatt.FETCH_CONTROL),
    NOTIFICATION_FETCH_DATA(Gatt.FETCH_DATA),

    // firmware and watch face upload
    FIRMWARE_COMMANDS(Gatt.FIRMWARE_CONTROL),
    NOTIFICATION_FIRMWARE(Gatt.FIRMWARE_CONTROL),
    FIRMWARE_DATA(Gatt.FIRMWARE_DATA),
    REBOOT(Gatt.FIRMWARE_CONTROL, 0x07),

    // chunked transfer of texts, reminders and weather; the command switches the transfer on
    CHUNKED_TRANSFER(Gatt.CHUNKED, 0x00, 0x01),

    // band state, device information, pairing and touch events
    BATTERY_INFO(Gatt.BATTERY),
    ACTIVITY_INFO(Gatt.ACTIVITY),
    DEVICE_NAME(Gatt.DEVICE_NAME),
    MODEL_NUMBER(Gatt.MODEL_NUMBER),
    FIRMWARE_VERSION(Gatt.FIRMWARE_REVISION),
    HARDWARE_VERSION(Gatt.HARDWARE_REVISION),
    AUTH(Gatt.AUTH),
    TOUCH_EVENT(Gatt.EVENT),

    // alerts: category, count, icon
    RESET_ALERT(Gatt.ALERT, 0x00),
    // the band drops the notification it shows under the id that follows
    REMOVE_NOTIFICATION(Gatt.ALERT, 0x0B),
    EMPTY_ALERT(Gatt.ALERT, 0x01, 0x01, 0x00),
    ALT_TITLE_ALERT(Gatt.ALERT, 0x01, 0x01, 0x01),
    SUMMARY_AS_TITLE_ALERT(Gatt.ALERT, 0x01, 0x01, 0x02),
    KEEP_FIELDS_ALERT(Gatt.ALERT, 0x01, 0x01, 0x03),
    NUMBER_ALERT(Gatt.ALERT, 0x02, 0x01, 0x00),
    ALERT_VIBRATE_DEFINED(Gatt.VIBRATION),
    ALERT_VIBRATE(Gatt.ALERT, 0x03, 0x01, 0x00),
    ALERT_VIBRATE_SHORT(Gatt.ALERT, 0x03, 0x01, 0x01),
    ALERT_BELL(Gatt.ALERT, 0x04, 0x01, 0x00),
    ALERT_CALL(Gatt.ALERT, 0x05, 0x01, 0x00),
    ALERT_CALL_TEXT(Gatt.ALERT, 0x05, 0x01, 0x01),
    ALERT_CALL_MESSAGE(Gatt.ALERT, 0x06, 0x01, 0x00),
    ALERT_MESSAGE(Gatt.ALERT, 0x07, 0x01, 0x00),
    ALERT_MESSAGE_TEXT(Gatt.ALERT, 0x07, 0x01, 0x01),
    ALERT_NOTIFICATION(Gatt.ALERT, 0x08, 0x01, 0x00),
    ALERT_TIMER_SHOW(Gatt.ALERT, 0x09, 0x01, 0x00),
    ALERT_PULSE_SHOW(Gatt.ALERT, 0x09, 0x01, 0x01),
    ALERT_APP(Gatt.ALERT, 0x0A, 0x01, 0x00),
    ALERT_WHATSAPP(Gatt.ALERT, 0x0A, 0x01, 0x01),
    ALERT_EMAIL(Gatt.ALERT, 0x0A, 0x01, 0x02),
    ALERT_RENMINBI(Gatt.ALERT, 0x0A, 0x01, 0x03),
    ALERT_WECHAT(Gatt.ALERT, 0x0A, 0x01, 0x04),
    ALERT_MIFIT(Gatt.ALERT, 0x0A, 0x01, 0x05),
    ALERT_MICHAT(Gatt.ALERT, 0x0A, 0x01, 0x06),
    ALERT_LOVE(Gatt.ALERT, 0x0A, 0x01, 0x07),
    ALERT_WEATHER(Gatt.ALERT, 0x0A, 0x01, 0x08),
    ALERT_YOUTUBE(Gatt.ALERT, 0x0A, 0x01, 0x09),
    ALERT_FACEBOOK(Gatt.ALERT, 0x0A, 0x01, 0x0A),
    ALERT_TWITTER(Gatt.ALERT, 0x0A, 0x01, 0x0B),
    ALERT_SNAPCHAT(Gatt.ALERT, 0x0A, 0x01, 0x0C),
    ALERT_WEIBO(Gatt.ALERT, 0x0A, 0x01, 0x0D),
    ALERT_QQ(Gatt.ALERT, 0x0A, 0x01, 0x0E),
    ALERT_TAOBAO(Gatt.ALERT, 0x0A, 0x01, 0x0F),
    ALERT_TENCENT(Gatt.ALERT, 0x0A, 0x01, 0x10),
    ALERT_AMAZFIT(Gatt.ALERT, 0x0A, 0x01, 0x11),
    ALERT_INSTAGRAM(Gatt.ALERT, 0x0A, 0x01, 0x12),
    ALERT_MOMO(Gatt.ALERT, 0x0A, 0x01, 0x13),
    ALERT_QIANNIU(Gatt.ALERT, 0x0A, 0x01, 0x14),
    ALERT_ALIBABA(Gatt.ALERT, 0x0A, 0x01, 0x15),
    ALERT_ALIPAY(Gatt.ALERT, 0x0A, 0x01, 0x16),
    ALERT_QZONE(Gatt.ALERT, 0x0A, 0x01, 0x17),
    ALERT_XIANYU(Gatt.ALERT, 0x0A, 0x01, 0x18),
    ALERT_JINGDONG(Gatt.ALERT, 0x0A, 0x01, 0x19),
    ALERT_DINGTALK(Gatt.ALERT, 0x0A, 0x01, 0x1A),
    ALERT_CALENDAR(Gatt.ALERT, 0x0A, 0x01, 0x1B),
    ALERT_MESSENGER(Gatt.ALERT, 0x0A, 0x01, 0x1C),
    ALERT_VIBER(Gatt.ALERT, 0x0A, 0x01, 0x1D),
    ALERT_LINE(Gatt.ALERT, 0x0A, 0x01, 0x1E),
    ALERT_TELEGRAM(Gatt.ALERT, 0x0A, 0x01, 0x1F),
    ALERT_KAKAOTALK(Gatt.ALERT, 0x0A, 0x01, 0x20),
    ALERT_SKYPE(Gatt.ALERT, 0x0A, 0x01, 0x21),
    ALERT_VK(Gatt.ALERT, 0x0A, 0x01, 0x22),
    ALERT_HANGOUTS(Gatt.ALERT, 0x0A, 0x01, 0x23),
    ALERT_MI(Gatt.ALERT, 0x0A, 0x01, 0x24),
    ALERT_POKEMONGO(Gatt.ALERT, 0x0A, 0x01, 0x25);

    private final Gatt gatt;
    private final byte[] value;

    BandCharacteristic(Gatt gatt, int... value) {
        this.gatt = gatt;
        this.value = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            this.value[i] = (byte) value[i];
        }
    }

    /**
     * A fresh copy of the command bytes, so the caller may change it.
     */
    public byte[] getValue() {
        return value.clone();
    }

    public UUID getService() {
        return gatt.service;
    }

    public UUID getUuid() {
        return gatt.uuid;
    }

    /**
     * BluetoothGattCharacteristic.PROPERTY_* flags of the characteristic behind this constant.
     */
    public int getProperties() {
        return gatt.properties;
    }

    /**
     * The band's GATT table: service, characteristic and properties of each channel.
     */
    public enum Gatt {
        CONTROL(Gatt.BAND, 0x0101, Gatt.WRITE | Gatt.NOTIFY),
        ALERT(Gatt.BAND, 0x0102, Gatt.WRITE),
        EVENT(Gatt.BAND, 0x0103, Gatt.NOTIFY),
        AUTH(Gatt.BAND, 0x0104, Gatt.WRITE | Gatt.NOTIFY),
        FETCH_CONTROL(Gatt.BAND, 0x0105, Gatt.WRITE | Gatt.NOTIFY),
        FETCH_DATA(Gatt.BAND, 0x0106, Gatt.NOTIFY),
        FIRMWARE_CONTROL(Gatt.BAND, 0x0107, Gatt.WRITE | Gatt.NOTIFY),
        FIRMWARE_DATA(Gatt.BAND, 0x0108, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
        CHUNKED(Gatt.BAND, 0x0109, Gatt.WRITE | Gatt.NOTIFY),
        BATTERY(Gatt.BAND, 0x010A, Gatt.READ),
        ACTIVITY(Gatt.BAND, 0x010B, Gatt.READ),
        WEATHER(Gatt.BAND, 0x010C, Gatt.WRITE),
        VIBRATION(Gatt.BAND, 0x010D, Gatt.WRITE),
        PULSE_MEASUREMENT(0x180D, 0x2A37, Gatt.NOTIFY),
        PULSE_CONTROL(0x180D, 0x2A39, Gatt.WRITE),
        DEVICE_NAME(0x1800, 0x2A00, Gatt.READ),
        MODEL_NUMBER(0x180A, 0x2A24, Gatt.READ),
        FIRMWARE_REVISION(0x180A, 0x2A26, Gatt.READ),
        HARDWARE_REVISION(0x180A, 0x2A27, Gatt.READ);

        /** The band's own service; the others are the standard ones. */
        static final int BAND = 0xFEE0;
        static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
        static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
        static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

        public final UUID service;
        public final UUID uuid;
        public final int properties;

        Gatt(int service, int uuid, int properties) {
            this.service = toUuid(service);
            this.uuid = toUuid(uuid);
            this.properties = properties;
        }

        /** A 16-bit id in the Bluetooth base UUID. */
        public static UUID toUuid(int shortId) {
            return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
        }
    }
}
