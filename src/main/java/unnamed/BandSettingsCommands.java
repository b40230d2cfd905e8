package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Writes the band settings of MiBandSettingActivity's tabs to the band's control point, each as
 * its command byte followed by the stored values: the user profile and wear location (auth tab),
 * the display and behaviour settings (band tab), and the menu and shortcut screens in their order
 * (menu tab).
 */
public final class BandSettingsCommands {

    /** Longest nickname the profile carries, in UTF-8 bytes. */
    public static final int NICKNAME_MAX_BYTES = 10;

    private BandSettingsCommands() {
    }

    /**
     * USER_INFO: birth year (2 bytes, little endian), month, day, gender (0 male, 1 female,
     * 2 other), height cm (2 bytes), weight kg (2 bytes), then the nickname.
     */
    public static boolean sendUserInfo(BandConnection connection, MiBandPreferences settings) {
        Calendar birthday = GregorianCalendar.getInstance();
        birthday.setTimeInMillis(settings.getUserBirthday());
        byte[] year = BandConnection.shortToBytes(birthday.get(Calendar.YEAR));
        byte[] height = BandConnection.shortToBytes(settings.getUserHeight());
        byte[] weight = BandConnection.shortToBytes(settings.getUserWeight());
        String gender = settings.getUserGender();
        byte genderCode = (byte) ("FEMALE".equals(gender) ? 1 : "MALE".equals(gender) ? 0 : 2);
        byte[] nickname = settings.getUserNickname() == null ? new byte[0]
                : settings.getUserNickname().getBytes(StandardCharsets.UTF_8);
        if (nickname.length > NICKNAME_MAX_BYTES) {
            int cut = NICKNAME_MAX_BYTES;
            while (cut > 0 && (nickname[cut] & 0xC0) == 0x80) {
                cut--;
            }
            nickname = Arrays.copyOf(nickname, cut);
        }
        byte[] profile = new byte[]{BandCharacteristic.USER_INFO.getValue()[0], year[0], year[1],
                (byte) (birthday.get(Calendar.MONTH) + 1), (byte) birthday.get(Calendar.DAY_OF_MONTH),
                genderCode, height[0], height[1], weight[0], weight[1]};
        return connection.write(BandCharacteristic.USER_INFO, BandConnection.concatBytes(profile, nickname));
    }

    /** WEAR_LOCATION: 0 left wrist, 1 right wrist. */
    public static boolean sendWearLocation(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.WEAR_LOCATION, command(BandCharacteristic.WEAR_LOCATION,
                "RIGHT_WRIST".equals(settings.getUserWearLocation()) ? 1 : 0));
    }

    /** DISTANCE_UNIT: 0 metric, 1 imperial. */
    public static boolean sendDistanceUnit(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.DISTANCE_UNIT, command(BandCharacteristic.DISTANCE_UNIT,
                "IMPERIAL".equals(settings.getUserDistanceUnit()) ? 1 : 0));
    }

    /** TIME_FORMAT: 1 for the 24-hour clock. */
    public static boolean sendTime24h(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.TIME_FORMAT, command(BandCharacteristic.TIME_FORMAT,
                settings.getMiBandTime24h() ? 1 : 0));
    }

    /** DATE_DISPLAY: 1 when the band shows the date. */
    public static boolean sendDate(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.DATE_DISPLAY, command(BandCharacteristic.DATE_DISPLAY,
                settings.getMiBandDate() ? 1 : 0));
    }

    /** LOCK_SCREEN: 1 when the band locks its screen. */
    public static boolean sendLockScreen(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.LOCK_SCREEN, command(BandCharacteristic.LOCK_SCREEN,
                settings.getMiBandLockScreen() ? 1 : 0));
    }

    /**
     * IDLE_ALERT: on, minutes, start hour and minute, end hour and minute, do-not-disturb on, its
     * start and end.
     */
    public static boolean sendIdleAlert(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.IDLE_ALERT, command(BandCharacteristic.IDLE_ALERT,
                settings.getMiBandIdleAlert() ? 1 : 0, settings.getMiBandIdleAlertTime(),
                hour(settings.getMiBandIdleAlertTimeStart()), minute(settings.getMiBandIdleAlertTimeStart()),
                hour(settings.getMiBandIdleAlertTimeEnd()), minute(settings.getMiBandIdleAlertTimeEnd()),
                settings.getMiBandIdleAlertDnd() ? 1 : 0,
                hour(settings.getMiBandIdleAlertDndTimeStart()), minute(settings.getMiBandIdleAlertDndTimeStart()),
                hour(settings.getMiBandIdleAlertDndTimeEnd()), minute(settings.getMiBandIdleAlertDndTimeEnd())));
    }

    /** NIGHT_MODE: on, type (0 from sunset, 1 scheduled), start hour and minute, end hour and minute. */
    public static boolean sendNightMode(BandConnection connection, MiBandPreferences settings) {
        return connection.write(BandCharacteristic.NIGHT_MODE, command(BandCharacteristic.NIGHT_MODE,
                settings.getMiBandNightMode() ? 1 : 0, "SCHEDULED".equals(settings.getMiBandNightModeType()) ? 1 : 0,
                hour(settings.getMiBandNightModeTimeStart()), minute(settings.getMiBandNightModeTimeStart()),
                hour(settings.getMiBandNightModeTimeEnd()), minute(settings.getMiBandNightModeTimeEnd())));
    }

    /**
     * DISPLAY_MENU with the screen ids of the menu in its stored order, then DISPLAY_SHORTCUT with
     * those of the shortcuts, for models that have them.
     */
    public static boolean sendMenuAndShortcuts(BandConnection connection, MiBandPreferences settings, DeviceModel model) {
        boolean sent = connection.write(BandCharacteristic.DISPLAY_MENU, BandConnection.concatBytes(
                BandCharacteristic.DISPLAY_MENU.getValue(), screenIds(settings.getMenuItems(model), settings.getDefaultMenu(model))));
        int ordinal = model.ordinal();
        if (ordinal == 6 || ordinal == 7 || ordinal == 10 || ordinal == 11 || ordinal == 12 || ordinal == 13) {
            sent &= connection.write(BandCharacteristic.DISPLAY_SHORTCUT, BandConnection.concatBytes(
                    BandCharacteristic.DISPLAY_SHORTCUT.getValue(), screenIds(settings.getShortcuts(model), settings.getDefaultMenu(model))));
        }
        return sent;
    }

    /**
     * The band's id of each screen name, from MiBandPreferences' screen tables; a name no table
     * lists is sent as 0x80 plus its place in the model's full menu.
     */
    public static byte[] screenIds(String[] names, String fullMenuText) {
        String[][] nameTables = {MiBandPreferences.screenNamesSetA, MiBandPreferences.screenNamesSetB,
                MiBandPreferences.screenNamesSetC, MiBandPreferences.screenNamesSetE,
                MiBandPreferences.screenNamesSetH, MiBandPreferences.screenNamesSetK};
        byte[][] idTables = {MiBandPreferences.screenIdsSetA, MiBandPreferences.screenIdsSetB,
                MiBandPreferences.screenIdsSetC, MiBandPreferences.screenIdsSetE,
                MiBandPreferences.screenIdsSetH, MiBandPreferences.screenIdsSetK};
        List<String> fullMenu = Arrays.asList(fullMenuText.split(","));
        List<Byte> ids = new ArrayList<>();
        for (String name : names) {
            if (name.isEmpty()) {
                continue;
            }
            Byte id = null;
            for (int t = 0; t < nameTables.length && id == null; t++) {
                int index = Arrays.asList(nameTables[t]).indexOf(name);
                if (index >= 0) {
                    id = idTables[t][index];
                }
            }
            ids.add(id != null ? id : (byte) (0x80 + Math.max(0, fullMenu.indexOf(name))));
        }
        byte[] out = new byte[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    private static byte[] command(BandCharacteristic characteristic, int... values) {
        byte[] out = new byte[values.length + 1];
        out[0] = characteristic.getValue()[0];
        for (int i = 0; i < values.length; i++) {
            out[i + 1] = (byte) values[i];
        }
        return out;
    }

    private static int hour(long timeOfDay) {
        return (int) (timeOfDay / 3600000L % 24);
    }

    private static int minute(long timeOfDay) {
        return (int) (timeOfDay / 60000L % 60);
    }
}
