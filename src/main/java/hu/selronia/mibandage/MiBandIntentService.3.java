package hu.selronia.mibandage;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.ArrayMap;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.AppSettings;
import unnamed.DeviceNotification;

public class MiBandIntentService extends IntentService {
    private static Pattern ignorePattern;
    private static Pattern pattern;
    /**
     * Static, so the throttle is shared across all intents handled by this process.
     */
    private static long nextTimeTextTime = 0L;
    /**
     * Static timestamp of the last text write on the plain text path, used for the 8-second reset
     * rule.
     */
    private static long lastAlertTime = 0L;
    private static final Object[][] cyrillicTable;
    private static final Object[][] greekTable;
    private static final char[][] charReplacementPairs;
    private static final Object[][] hebrewTable;
    private static final Object[][] arabicTable;
    /**
     * Applied in map iteration order. Each pattern sees the output of the earlier ones.
     */
    private static final ArrayMap<Pattern, String> emoticonPatterns;
    private static final String[][] rareWords;
    private static String cachedLocaleKey;
    private static ArrayMap<Pattern, String> decompositionPatterns;
    private static final Pattern combiningMarkPattern;
    private static final Pattern combiningMarkKeepEmojiPattern;
    private static final Pattern nonAsciiPatternLocale;
    private static final Pattern nonAsciiPattern;
    private static final Pattern stripNonLatinPattern;
    private static final Pattern splitPattern;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void sendAlertIntent(Context context, AppSettings settings) {
        if (settings.isAlertEnabled()) {
            final String alertAction = settings.getAlertAction();
            Intent notifyIntent = new Intent(context, MiBandIntentService.class);
            notifyIntent.putExtra("hu.example.mibandage.extra.NOTIFICATION_COUNTER", 1);
            notifyIntent.setAction(alertAction);

            // valueOf throws IllegalArgumentException if the stored action is not an AlertAction
            // constant.
            if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(alertAction)) {
                // The array order is on duration, pause duration, repeat count.
                notifyIntent.putExtra("hu.example.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{
                        settings.getVibrateOnDuration(),
                        settings.getVibratePauseDuration(),
                        settings.getVibrateRepeatCount()
                });
            }

            MiBandIntentService.start(context, notifyIntent);
        }
    }

    private static void dismissNotifications(Intent intent, DeviceModel deviceModel,
                                             BandConnection connection) {
        AndroidNotificationListenerService notificationService = AndroidNotificationListenerService.getInstance();
        DeviceNotification notification = (DeviceNotification) intent.getSerializableExtra("hu.example.mibandage.extra.NOTIFICATION_GROUP_ENTRY");
        String[] notificationIds = intent.getStringArrayExtra("hu.example.mibandage.extra.NOTIFICATION_IDS");
        String[] notificationKeys = intent.getStringArrayExtra("hu.example.mibandage.extra.NOTIFICATION_KEYS");
        long now = System.currentTimeMillis();

        // Every ID is recorded with the same timestamp. When present, notificationKeys needs at
        // least as many entries as notificationIds.
        if (notificationService != null && notification != null && notificationIds != null) {
            for (int i = 0, notificationIdsLength = notificationIds.length; i < notificationIdsLength; i++) {
                String id = notificationIds[i];
                if (id != null) {
                    notificationService.recordNotification(id, notification, now);
                }
                if (notificationKeys != null) {
                    notificationService.getBandId(notificationKeys[i]);
                }
            }
        }
    }

    private static void sendTextNotification(SharedPreferences sharedPreferences, AppSettings settings, Intent intent, DeviceModel deviceModel, BandCharacteristic characteristic, BandConnection connection) {
        ArrayMap<String, Boolean> textOptions = settings.getTextOptions();
        // These unbox Boolean values, so textOptions must contain all three keys or this throws
        // NullPointerException.
        boolean convertASCII = textOptions.get("pref_text_conversion");
        boolean replaceEmoticons = textOptions.get("pref_text_emoticon");
        boolean useUppercase = textOptions.get("pref_text_uppercase");
        String[] contentArr = intent.getStringArrayExtra("hu.example.mibandage.extra.TEXT_ARRAY");
        if (contentArr == null) {
            // Falls back to the single TEXT extra. If that is absent too, the element is null and
            // transformText turns it into "".
            contentArr = new String[]{intent.getStringExtra("hu.example.mibandage.extra.TEXT")};
        }

        DeviceNotification notification = (DeviceNotification) intent.getSerializableExtra("hu.example.mibandage.extra.NOTIFICATION_GROUP_ENTRY");
        String[] notificationIds = intent.getStringArrayExtra("hu.example.mibandage.extra.NOTIFICATION_IDS");
        String[] notificationKeys = intent.getStringArrayExtra("hu.example.mibandage.extra.NOTIFICATION_KEYS");

        // send the time text if it is due
        if(deviceModel.supportsTimeText() && settings.isTimeTextEnabled()){
            // The time text is sent before any notification, and it is throttled in sendTimeText.
            sendTimeText(sharedPreferences, settings, connection, deviceModel,false);
        }

        AndroidNotificationListenerService notificationService = AndroidNotificationListenerService.getInstance();

        // The characteristic's value is the command prefix. Its first byte is the opcode used in
        // the ID header.
        byte[] commandId = characteristic.getValue();

        int[] colorArray = null;

        for (int k = 0; k < contentArr.length; k++) {
            // Sends when deduplication cannot be checked (no entry, no listener service, or no ID
            // at index k), or when the service says this ID should notify.
            if (notification == null || notificationService == null || notificationIds == null || notificationIds.length <= k || notificationIds[k] == null || notificationService.shouldNotify(notificationIds[k], notification)) {
                String content = transformText(settings, deviceModel,
                        convertASCII, replaceEmoticons, useUppercase, contentArr[k]);

                if (!deviceModel.usesRawPayload()) {
                    content = content.trim();

                    int messageAreaSize = deviceModel.getMaxLength();
                    if (deviceModel == DeviceModel.MI_BAND_2) {
                        // Mi Band 2 gets a double-size area plus the command bytes. For example,
                        // max length 10 and a 2-byte command ID give 22.
                        messageAreaSize = deviceModel.getMaxLength() * 2 + commandId.length;
                    }

                    // encoding text into prepended data to be written
                    byte[] payload = BandConnection.encodePayload(commandId,
                            encodeUtf8Limited(settings, deviceModel, content,
                                    Math.min(content.length(), settings.getMaxTextLength()),
                                    messageAreaSize));

                    // a text was sent less than 8 seconds ago
                    long mCurTime = System.currentTimeMillis();
                    // A new alert within 8000 ms of the previous one resets the band's alert
                    // first. lastAlertTime is updated even when the write fails.
                    if (mCurTime < lastAlertTime + 8000) {
                        connection.sendCommand(BandCharacteristic.RESET_ALERT);
                    }

                    if (connection.writeCharacteristic(characteristic, payload)) {
                        if (notificationService != null && notificationIds != null && (notificationIds.length > k && notificationIds[k] != null)) {
                            notificationService.recordNotification(notificationIds[k], notification, mCurTime);
                        }
                    }
                    lastAlertTime = mCurTime;
                } else {

                    // count the leading separators
                    int prefix = 0;
                    // Leading separators are counted before trim() because trim() removes them if
                    // the separator is a control or space character. Re-adding them keeps an empty
                    // leading field, so the title and body stay at the same split positions.
                    if (content.startsWith(DeviceModel.TEXT_SEPARATOR + DeviceModel.TEXT_SEPARATOR)) {
                        prefix = 2;
                    } else if (content.startsWith(DeviceModel.TEXT_SEPARATOR)) {
                        prefix = 1;
                    }

                    // trimming but keep the needed prefixes
                    content = content.trim();
                    switch (prefix) {
                        case 1:
                            content = DeviceModel.TEXT_SEPARATOR + content;
                            break;
                        case 2:
                            content = DeviceModel.TEXT_SEPARATOR + DeviceModel.TEXT_SEPARATOR + content;
                            break;
                    }

                    // split() treats the separator as a regex and drops trailing empty fields, so
                    // "Title;Body;" yields 2 fields and a string made only of separators yields 0.
                    String[] strlist = content.split(DeviceModel.TEXT_SEPARATOR);
                    int strlength = strlist.length;
                    int bytesWritten = 0;

                    // Zero fields means nothing visible is left, so only the bare characteristic
                    // command is sent in the else branch.
                    if (strlength > 0) {
                        ByteBuffer allBuffer;
                        if (deviceModel.supportsIdPrefix()) {
                            byte notificationID = 0;
                            if (notificationService != null) {
                                String key = (notificationKeys != null && notificationKeys.length > k) ? notificationKeys[k] : null;
                                notificationID = notificationService.getBandId(key);
                            }
                            // adding notification ID after operation ID
                            allBuffer = ByteBuffer.allocate(commandId.length + 5 + (deviceModel.getTitleLimit() + deviceModel.getBodyLimit() + deviceModel.getMaxLength()) * 4);
                            allBuffer.put(commandId[0]);
                            allBuffer.put((byte) 0);
                            allBuffer.put(notificationID);
                            allBuffer.put((byte) 0);
                            allBuffer.put((byte) 0);
                            allBuffer.put((byte) 0);
                            if (commandId.length > 2)
                                allBuffer.put(commandId[2]);
                        } else {
                            // standard opcode without notification ID
                            allBuffer = ByteBuffer.allocate(commandId.length + (deviceModel.getTitleLimit() + deviceModel.getBodyLimit() + deviceModel.getMaxLength()) * 4);
                            allBuffer.put(commandId);
                        }

                        switch (strlength) {
                            case 1:
                                String casestr = strlist[0];
                                int clength = characteristic == BandCharacteristic.ALT_TITLE_ALERT ? Math.min(casestr.length(), deviceModel.getTitleLimitAlt()) : Math.min(casestr.length(), deviceModel.getBodyLimit());
                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, clength, clength * 3));
                                break;

                            default:
                                // GTR: try to reduce the fields to two: title; body
                                if (deviceModel == DeviceModel.AMAZFIT_GTR) {
                                    if (strlength == 3) {
                                        if (!strlist[0].isEmpty() && !strlist[1].isEmpty() && !strlist[2].isEmpty()) {
                                            // prepend the summary to the title
                                            strlist[0] = strlist[2] + " - " + strlist[0];
                                            strlength = 2;
                                        } else {
                                            // an empty title is replaced by the summary
                                            if (strlist[0].isEmpty() && !strlist[2].isEmpty()) {
                                                strlist[0] = strlist[2];
                                                strlength = 2;
                                            }
                                        }
                                    }
                                } else {
                                    if (deviceModel == DeviceModel.AMAZFIT_VERGE_L) {
                                        if (strlength == 3) {
                                            if (!strlist[0].isEmpty() && !strlist[1].isEmpty() && !strlist[2].isEmpty()) {
                                                // prepend the summary to the title
                                                strlist[0] = strlist[2] + " - " + strlist[0];
                                                strlength = 2;
                                            } else {
                                                // an empty title is replaced by the summary
                                                if (strlist[0].isEmpty() && !strlist[2].isEmpty()) {
                                                    strlist[0] = strlist[2];
                                                    strlength = 2;
                                                }
                                            }
                                        }
                                    } else {
                                        // Bip: try to reduce the fields to two: title; body
                                        if (deviceModel == DeviceModel.AMAZFIT_BIP_WATCH || deviceModel == DeviceModel.AMAZFIT_BIP_LITE) {
                                            if (strlength == 3) {
                                                if (!strlist[0].isEmpty() && !strlist[1].isEmpty() && !strlist[2].isEmpty()) {
                                                    // prepend the summary to the title, but limit it to 12 chars
                                                    strlist[0] = strlist[2].substring(0, Math.min(strlist[2].length(), 12)) + deviceModel.labelSeparator + strlist[0];
                                                    strlength = 2;
                                                } else {
                                                    // an empty title is replaced by the summary
                                                    if (strlist[0].isEmpty() && !strlist[2].isEmpty()) {
                                                        strlist[0] = strlist[2];
                                                        strlength = 2;
                                                    }
                                                }
                                            }
                                        } else {

                                            if (deviceModel == DeviceModel.MI_BAND_3 && characteristic == BandCharacteristic.SUMMARY_AS_TITLE_ALERT) {
                                                // Band 3: the summary becomes the title, the title is prepended to the body
                                                if (strlength == 3) {
                                                    if (!strlist[2].isEmpty()) {
                                                        String temptitle = strlist[0];
                                                        strlist[0] = strlist[2];
                                                        // For example, "Chat", "Hi", "Bob" becomes "Bob",
                                                        // "Chat:Hi". An empty title adds no colon.
                                                        strlist[1] = (temptitle.isEmpty() ? "" : temptitle + ":") + strlist[1];
                                                        strlength = 2;
                                                    }
                                                }
                                            } else {
                                                // Mi Band 4: move the summary to the title
                                                if (deviceModel == DeviceModel.MI_BAND_4 && characteristic != BandCharacteristic.KEEP_FIELDS_ALERT) {
                                                    if (strlength == 3) {
                                                        if (!strlist[2].isEmpty()) {
                                                            if (strlist[0].isEmpty()) {
                                                                // if first field empty, just move string from summary
                                                                strlist[0] = strlist[2];
                                                            } else {
                                                                if (strlist[1].isEmpty()) {
                                                                    // if second field empty, just move string from summary to short text
                                                                    strlist[1] = strlist[2];
                                                                } else {
                                                                    // first field prepended to the body
                                                                    String temptitle = strlist[0];
                                                                    strlist[0] = strlist[2];
                                                                    strlist[1] = (temptitle.isEmpty() ? "" : temptitle + ":") + deviceModel.labelSeparator + strlist[1];
                                                                }
                                                            }
                                                        }
                                                        // Mi Band 4 always reduces three fields to two here.
                                                        // A summary left unmoved (for example, an empty one)
                                                        // is dropped.
                                                        strlength = 2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < strlength; i++) {
                                    casestr = strlist[i];
                                    if (!casestr.isEmpty()) {
                                        switch (i) {
                                            case 0:
                                                // Title
                                                int textToWrite = strlength > 2 ? deviceModel.getBodyLimit() : deviceModel.getTitleLimit();
                                                textToWrite = Math.min(casestr.length(), textToWrite);
                                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, textToWrite, deviceModel.getPayloadLimit()));
                                                // on these models the title is not counted against the body limit
                                                if (deviceModel == DeviceModel.AMAZFIT_GTR
                                                        || deviceModel == DeviceModel.AMAZFIT_VERGE_L
                                                        || deviceModel == DeviceModel.AMAZFIT_BIP_WATCH
                                                        || deviceModel == DeviceModel.AMAZFIT_BIP_LITE
                                                        || deviceModel == DeviceModel.MI_BAND_3 && characteristic == BandCharacteristic.SUMMARY_AS_TITLE_ALERT
                                                        || deviceModel == DeviceModel.MI_BAND_4 && characteristic != BandCharacteristic.KEEP_FIELDS_ALERT)
                                                    bytesWritten += 0;
                                                else
                                                    bytesWritten += textToWrite;
                                                break;
                                            case 1:
                                                // Short Text
                                                textToWrite = deviceModel.getPayloadLimit();
                                                int currentByteLength = deviceModel.getMaxLength();
                                                if (notification != null) {
                                                    // a text limit below 30 falls back to the model's limit
                                                    if (notification.getTextLimit() == 0 || notification.getTextLimit() < 30)
                                                        currentByteLength = deviceModel.getMaxLength();
                                                    else
                                                        currentByteLength = notification.getTextLimit();

                                                    // The body gets the character limit minus the title
                                                    // characters already counted in bytesWritten.
                                                    currentByteLength = Math.min(casestr.length(), currentByteLength - bytesWritten);
                                                    // The byte limit shrinks by everything already in
                                                    // the buffer, including the header and the title,
                                                    // plus one separator.
                                                    textToWrite -= allBuffer.position();
                                                    textToWrite -= DeviceModel.TEXT_SEPARATOR.getBytes().length;
                                                } else {
                                                    currentByteLength = Math.min(casestr.length(), deviceModel.getMaxLength());
                                                }

                                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, currentByteLength, textToWrite));
                                                bytesWritten += currentByteLength;
                                                break;
                                            case 2:
                                                // Summary
                                                int byteLength = Math.min(casestr.length(), deviceModel.getTitleLimit());
                                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, byteLength, deviceModel.getPayloadLimit()));
                                                break;
                                        }
                                    }
                                    // A separator follows every field, even an empty one, so the
                                    // band can still tell title, body and summary apart by
                                    // position.
                                    allBuffer.put(DeviceModel.TEXT_SEPARATOR.getBytes());
                                }
                                // we need a final delimiter if there was no summary field but "Title; Body" only
                                if (strlength == 2) {
                                    allBuffer.put(DeviceModel.TEXT_SEPARATOR.getBytes());
                                }
                                // some models get one more trailing delimiter
                                switch (deviceModel) {
                                    case AMAZFIT_GTR:
                                    case AMAZFIT_VERGE_L:
                                        allBuffer.put(DeviceModel.TEXT_SEPARATOR.getBytes());
                                        break;
                                    case MI_BAND_4:
                                        allBuffer.put(DeviceModel.TEXT_SEPARATOR.getBytes());
                                        break;
                                    default:
                                        break;
                                }
                        }
                        // Bip payloads are capped at 254 bytes minus the command length. For
                        // example, a 3-byte command allows 251 bytes.
                        byte[] payload = (deviceModel == DeviceModel.AMAZFIT_BIP_WATCH || deviceModel == DeviceModel.AMAZFIT_BIP_LITE) ?
                                Arrays.copyOf(allBuffer.array(), Math.min(allBuffer.position(), 254 - commandId.length)) : Arrays.copyOf(allBuffer.array(), allBuffer.position());
                        allBuffer.clear();

                        if (connection.sendPayload(BandConnection.BandServiceType.TEXT, payload, deviceModel) && notificationService != null && notificationIds != null && notificationIds.length > k && notificationIds[k] != null) {
                            notificationService.recordNotification(notificationIds[k], notification, System.currentTimeMillis());
                        }
                    } else {
                        if (connection.sendCommand(characteristic) && notificationService != null && notificationIds != null && notificationIds.length > k && notificationIds[k] != null) {
                            notificationService.recordNotification(notificationIds[k], notification, System.currentTimeMillis());
                        }
                    }

                    if (notification != null) {
                        switch (notification.getVibrateIndex()) {
                            case 0:
                                // Cooldown grows with the number of characters written. With a
                                // threshold of 40, 30 characters give 3200 ms, 50 give 4400 ms and
                                // 90 give 5600 ms.
                                scheduleCooldownFor(characteristic,
                                        bytesWritten < deviceModel.getCooldownThreshold() ? 3200
                                                : bytesWritten < deviceModel.getCooldownThreshold() * 2 ? 4400 : 5600);
                                break;
                            default:
                                if (colorArray == null) {
                                    // Loaded at most once per call and indexed by the vibrate
                                    // index. The index must be inside the array.
                                    colorArray = MiBandageApp.getInstance().getResources().getIntArray(2130903042);
                                }
                                scheduleCooldownFor(characteristic, colorArray[notification.getVibrateIndex()]);
                                break;
                        }
                        // Skips the default cooldown below, because a cooldown was already
                        // scheduled.
                        continue;
                    }
                }
                // Reached on the plain text path, and on the field path when there is no
                // notification entry.
                scheduleCooldown(characteristic);
            }
        }
    }

    /**
     * Emoticons are replaced before the empty check, so the result is never null.
     */
    static String transformText(AppSettings settings, DeviceModel targetDeviceModel,
                                boolean convertASCII, boolean replaceEmoticons,
                                boolean useUppercase, String input) {
        if (replaceEmoticons && input != null && !input.isEmpty()) {
            for (Map.Entry<Pattern, String> emoticon : emoticonPatterns.entrySet()) {
                input = emoticon.getKey().matcher(input).replaceAll(emoticon.getValue());
            }
        }
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (useUppercase) {
            Locale textLocale = convertASCII ? Locale.ENGLISH : Locale.getDefault();
            input = input.toUpperCase(textLocale);
        }
        if (convertASCII) {
            input = normalizeText(settings, input, targetDeviceModel, replaceEmoticons);
        } else {
            input = removeUnsupportedChars(input, targetDeviceModel, replaceEmoticons);
        }
        return input;
    }

    /**
     * Pairs are applied in table order, so a later pair sees the output of earlier ones.
     */
    private static String replaceSymbols(String input) {
        for (String[] replacement : rareWords) {
            input = input.replace(replacement[0], replacement[1]);
        }
        return input;
    }

    /**
     * The tables run in a fixed order: Cyrillic, Greek, single characters, Hebrew, Arabic. Each
     * entry rewrites the whole text, so reordering them can change the result. An entry's key and
     * value are both Strings or both Characters.
     */
    private static String normalizeText(AppSettings settings, String text, DeviceModel targetDeviceModel, boolean allowAscii) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        for (final Object[] replacement : cyrillicTable) {
            if (replacement[0] instanceof String) {
                text = text.replace((String) replacement[0], (String) replacement[1]);
            } else {
                text = text.replace((Character) replacement[0], (Character) replacement[1]);
            }
        }

        for (final Object[] replacement : greekTable) {
            if (replacement[0] instanceof String) {
                text = text.replace((String) replacement[0], (String) replacement[1]);
            } else {
                text = text.replace((Character) replacement[0], (Character) replacement[1]);
            }
        }

        // Apply single character replacements
        for (final char[] replacement : charReplacementPairs) {
            text = text.replace(replacement[0], replacement[1]);
        }

        for (final Object[] replacement : hebrewTable) {
            if (replacement[0] instanceof String) {
                text = text.replace((String) replacement[0], (String) replacement[1]);
            } else {
                text = text.replace((Character) replacement[0], (Character) replacement[1]);
            }
        }

        for (final Object[] replacement : arabicTable) {
            if (replacement[0] instanceof String) {
                text = text.replace((String) replacement[0], (String) replacement[1]);
            } else {
                text = text.replace((Character) replacement[0], (Character) replacement[1]);
            }
        }

        // Apply language specific special character handling
        String languageCode = settings.getLocaleTag();
        String decomposed;

        if (languageCode != null && !languageCode.isEmpty()) {
            // Decompose text into base characters and combining marks
            decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);

            // rebuild the patterns when the language has changed
            if (cachedLocaleKey == null || !cachedLocaleKey.equals(languageCode)) {
                cachedLocaleKey = languageCode;
                buildAccentPatterns(languageCode);
                buildDecompositionPatterns(languageCode);
            }

            // Locale replacements run on the decomposed text, before the combining marks are
            // removed.
            for (Map.Entry<Pattern, String> entry : decompositionPatterns.entrySet()) {
                decomposed = entry.getKey().matcher(decomposed).replaceAll(entry.getValue());
            }
        } else {
            decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        }

        // The flag passed from transformText decides which combining-mark pattern is used.
        decomposed = (allowAscii ? combiningMarkPattern : combiningMarkKeepEmojiPattern)
                .matcher(decomposed).replaceAll("");

        // The final strip pattern depends on whether a locale tag is set and on the flag.
        return languageCode != null && !languageCode.isEmpty()
                ? (allowAscii ? pattern : ignorePattern).matcher(decomposed).replaceAll("")
                : (allowAscii ? nonAsciiPatternLocale : nonAsciiPattern).matcher(decomposed).replaceAll("");
    }

    private static String removeUnsupportedChars(String input, DeviceModel targetDeviceModel, boolean allowAscii) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        // Without ASCII conversion, characters are only removed, never transliterated.
        return (allowAscii ? stripNonLatinPattern : splitPattern).matcher(input).replaceAll("");
    }

    /**
     * Encodes one UTF-16 unit at a time and stops before a unit that would push the output past
     * BYTE_LIMIT, so a multi-byte character is never cut in half. For example, "héllo" with
     * TRUNCATE_LIMIT 5 and BYTE_LIMIT 3 gives h (1 byte) and é (2 bytes) and stops before l,
     * returning 3 bytes. TRUNCATE_LIMIT must not exceed str.length(), or substring throws.
     */
    static byte[] encodeUtf8Limited(AppSettings settings, DeviceModel deviceModel, String str, int TRUNCATE_LIMIT, int BYTE_LIMIT) {
        // encodes character by character until the byte limit would be exceeded
        ByteBuffer allBuffer = ByteBuffer.allocate(TRUNCATE_LIMIT * 4);
        for (int i = 0; i < TRUNCATE_LIMIT; i++) {
            // Charset.encode replaces malformed input, so each half of a surrogate pair becomes
            // the UTF-8 replacement byte '?' rather than part of an emoji.
            ByteBuffer currentByte = StandardCharsets.UTF_8.encode(str.substring(i, i + 1));
            if (allBuffer.position() + currentByte.limit() > BYTE_LIMIT) {
                break;
            }
            allBuffer.put(currentByte);
        }
        byte[] payload = Arrays.copyOf(allBuffer.array(), allBuffer.position());
        allBuffer.clear();

        return payload;
    }

    private static void sendTimeText(SharedPreferences sharedPreferences, AppSettings settings, BandConnection connection, DeviceModel deviceModel, boolean force) {
        // Time text is sent at most every 45 seconds. A forced send is allowed at any time but
        // then blocks the next unforced one for 4 seconds.
        if (System.currentTimeMillis() >= nextTimeTextTime || force) {
            nextTimeTextTime = System.currentTimeMillis() + (force ? 4000 : 45000);
            String locale = settings.getBandLocale();
            if (locale == null) {
                locale = "";
            }
            if (!locale.isEmpty()) {
                switch (locale) {
                    case "":
                    case "DEFAULT":
                        // "DEFAULT" is replaced with the app's default locale string.
                        locale = MiBandageApp.getDefaultLocale().toString();
                        break;
                }
                byte[] payload = BandConnection.encodePayload(BandCharacteristic.BAND_LOCALE.getValue(), locale.getBytes());
                connection.writeCharacteristic(BandCharacteristic.BAND_LOCALE, payload);
                // the next command waits at least 40 ms
                BandConnection.nextCommandTime = System.currentTimeMillis() + 40L;
            }
        }
    }
}
