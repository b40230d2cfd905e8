/*
 * Defines each supported band or watch as an enum constant that holds fixed capability flags,
 * per-field text limits, a byte limit, a page length and a line-break string, all set once by the
 * constructor. Callers get a model from fromName, which turns a user-facing name or an alternative
 * key into a constant, and then query it through getters. Many getters are aliases that return the
 * same field under the names the text and alert builders use. Static fields hold byte values and a
 * NUL separator shared by every model.
 */
package unnamed;

import java.util.Locale;

public enum DeviceModel {

    /**
     * Arguments run: id (returned by toString and getId), an alternative key matched by fromName
     * or null, then four rows of four flags (BLE5, private auth key, daylight, touch; icon text,
     * custom vibration, sender, reminder; watch face, menu alarm, alarm editable, reminder
     * editable; find device, silent, music, clear all), the sender, title, text, reminder and byte
     * limits, the page length, then the disconnection-show, language-set and enter flags, the line
     * break and the conversionExcluded string.
     */
    MI_BAND_2("Mi Band 2", null,
            false, false, false, true,
            false, false, false, false,
            false, false, false, false,
            false, false, false, false,
            0, 18, 18, 18, 18,
            18, true, false, false, System.lineSeparator(), null),

    MI_BAND_HRX("Mi Band HRX", null,
            false, false, false, true,
            false, false, false, false,
            false, false, false, false,
            false, false, false, false,
            0, 18, 18, 18, 18,
            18, true, false, false, System.lineSeparator(), null),

    AMAZFIT_ARC("Amazfit Arc", null,
            false, false, false, true,
            false, false, false, false,
            false, false, false, false,
            false, false, false, false,
            0, 18, 18, 18, 18,
            18, false, false, false, System.lineSeparator(), null),

    /**
     * Both Mi Band 3 variants share all values; the second string lets fromName also accept
     * "Xiaomi Band 3", which normalises to XIAOMI_BAND_3.
     */
    MI_BAND_3("Mi Band 3", "XIAOMI_BAND_3",
            false, false, false, false,
            true, false, true, true,
            false, false, false, false,
            true, true, false, false,
            18, 18, 170, 32, 242,
            50, false, true, true, System.lineSeparator(), "áàéèêěíìóòüúùňń"),

    MI_BAND_3I("Mi Band 3i", "MI_SMART_BAND_3I",
            false, false, false, false,
            true, false, true, true,
            false, false, false, false,
            true, true, false, false,
            18, 18, 170, 32, 242,
            50, false, true, true, System.lineSeparator(), "áàéèêěíìóòüúùňń"),

    /**
     * supportBLE5 is true here, so isPulseOffSupported and isTapFilterEnabled return false; the
     * same holds for Mi Smart Band 5, Amazfit Band 5, the Bip S pair and the models from GTS on.
     */
    MI_BAND_4("Mi Band 4", "MI_SMART_BAND_4",
            true, true, false, false,
            true, true, true, true,
            true, true, false, false,
            true, true, true, true,
            32, 25, 400, 32, 460,
            50, false, true, true, System.lineSeparator(), "áàéèêěíìóòüúùňń"),

    /**
     * The id "Mi Smart Band 5" normalises to MI_SMART_BAND_5, which is no constant name, so
     * fromName finds this model only through the alternative key.
     */
    MI_BAND_5("Mi Smart Band 5", "MI_SMART_BAND_5",
            true, true, false, false,
            true, true, true, true,
            true, true, false, false,
            true, true, true, true,
            44, 25, 800, 32, 800,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùŐŰ"),

    AMAZFIT_BAND_5("Amazfit Band 5", null,
            true, true, false, false,
            true, true, true, true,
            true, true, false, false,
            true, true, true, true,
            44, 25, 800, 32, 800,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùŐŰ"),

    /**
     * Cor and Band 2 use two spaces as their line break and pass supportEnter false, so
     * usesSimpleLineBreaks is true; fromName("Amazfit Band") returns Cor through its alternative
     * key.
     */
    AMAZFIT_COR("Amazfit Cor", "AMAZFIT_BAND",
            false, false, false, false,
            true, false, true, true,
            true, true, false, false,
            true, false, true, false,
            18, 18, 170, 32, 242,
            50, true, true, false, "  ", "ÖÜÓÚÉÁÍ"),

    AMAZFIT_BAND_2("Amazfit Band 2", null,
            false, false, false, false,
            true, false, true, true,
            true, true, false, false,
            true, false, true, false,
            18, 18, 170, 32, 242,
            50, true, true, false, "  ", "ÖÜÓÚÉÁÍ"),

    /**
     * Bip Watch and Bip Lite have the largest page length, 82, which getCooldownThreshold reports.
     */
    AMAZFIT_BIP_WATCH("Amazfit Bip Watch", null,
            false, false, false, true,
            true, false, true, true,
            true, true, false, false,
            true, false, false, false,
            32, 32, 220, 32, 250,
            82, true, true, true, System.lineSeparator(), "ÖÜÓÚÉÁÍ"),

    AMAZFIT_BIP_LITE("Amazfit Bip Lite", null,
            false, true, false, true,
            true, true, true, true,
            true, true, false, false,
            true, false, false, false,
            32, 32, 220, 32, 250,
            82, true, true, true, System.lineSeparator(), "ÖÜÓÚÉÁÍ"),

    /**
     * Bip S and Bip S Lite pass null for the excluded characters, so getConversionExcluded returns
     * null for them, as it does for the first three models.
     */
    AMAZFIT_BIP_S("Amazfit Bip S", null,
            true, true, true, false,
            true, false, true, true,
            true, true, false, false,
            true, false, true, true,
            26, 36, 320, 32, 460,
            82, false, true, true, System.lineSeparator(), null),

    AMAZFIT_BIP_S_LITE("Amazfit Bip S Lite", null,
            true, true, true, false,
            true, false, true, true,
            true, true, false, false,
            true, false, true, true,
            26, 36, 320, 32, 460,
            82, false, true, true, System.lineSeparator(), null),

    AMAZFIT_GTS("Amazfit GTS", null,
            true, true, true, true,
            true, true, true, true,
            true, true, true, true,
            true, false, true, true,
            50, 50, 600, 32, 680,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùÖÜÓÚÉÁÍ"),

    AMAZFIT_GTR("Amazfit GTR", null,
            true, true, true, true,
            true, true, true, true,
            true, true, true, true,
            true, false, true, true,
            50, 50, 600, 32, 680,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùÖÜÓÚÉÁÍ"),

    AMAZFIT_GTR_L("Amazfit GTR L", null,
            true, true, true, true,
            true, true, true, true,
            true, true, true, true,
            true, false, true, true,
            50, 50, 600, 32, 680,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùÖÜÓÚÉÁÍ"),

    AMAZFIT_T_REX("Amazfit T-Rex", null,
            true, true, true, true,
            true, true, true, true,
            true, true, true, true,
            true, false, true, true,
            50, 50, 600, 32, 680,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùÖÜÓÚÉÁÍ"),

    /**
     * The id "Amazfit Verge Lite" becomes AMAZFIT_VERGE_LITE in fromName, which differs from the
     * constant name AMAZFIT_VERGE_L and is matched only through the alternative key.
     */
    AMAZFIT_VERGE_L("Amazfit Verge Lite", "AMAZFIT_VERGE_LITE",
            true, true, false, true,
            true, true, true, true,
            true, true, true, true,
            true, false, true, true,
            50, 50, 600, 32, 680,
            50, false, true, true, System.lineSeparator(), "áàéèêíìóòüúùÖÜÓÚÉÁÍ"),

    ;

    /**
     * \00 is an octal escape for the single NUL character, the same value TEXT_SEPARATOR holds.
     */
    public static String nullChar = "\00";
    public static int frameStartCode = 0x46;
    public static int reservedByte = 0xfe;
    public static int lineFeedByte = 0xa;
    /**
     * Separates the fields of an alert text (title, body, summary, sender). It is a control
     * character, so trim() drops it at the ends of a text.
     */
    public static final String TEXT_SEPARATOR = "\00";
    /**
     * Each alias below is the same compile-time constant, so code using any of these names gets
     * the NUL separator, identical for all models.
     */
    public static final String SEPARATOR = TEXT_SEPARATOR;
    public static final String LINE_START = TEXT_SEPARATOR;
    public static final String TITLE_SEPARATOR = TEXT_SEPARATOR;
    public static final String textDelimiter = TEXT_SEPARATOR;

    private final String id;
    private final String displayName;

    private final boolean supportBLE5;
    private final boolean privateAuthKey;
    private final boolean supportDayLight;
    private final boolean supportTouch;
    private final boolean supportIconText;
    private final boolean supportCustomVibration;
    private final boolean supportSender;
    private final boolean supportReminder;
    private final boolean supportWatchFace;
    private final boolean supportMenuAlarm;
    private final boolean supportMenuAlarmEditable;
    private final boolean supportMenuReminderEditable;
    private final boolean supportMenuFindDevice;
    private final boolean supportMenuSilent;
    private final boolean supportMenuNotificationsClearAll;
    private final boolean supportMenuMusic;
    /**
     * The first three models pass 0 for senderMaxLength, matching their false sender flag.
     */
    private final int senderMaxLength;
    private final int titleMaxLength;
    private final int textMaxLength;
    private final int reminderMaxLength;
    /**
     * Ranges from 18 on the first three models to 800 on Mi Smart Band 5 and Amazfit Band 5.
     */
    private final int maxBytesLength;
    /**
     * 18, 50 or 82 depending on the model, returned by both getCooldownThreshold and
     * getDisplayTimePageLength.
     */
    private final int displayTimePageLength;
    private final boolean supportDisconnectionShow;
    private final boolean supportLanguageSet;
    private final boolean supportEnter;
    /**
     * System.lineSeparator() for every model except Cor and Band 2, which use two spaces; the
     * constructor copies it into the six public aliases below.
     */
    public final String SEPARATOR_NEW_LINE;
    /**
     * Null where a model lists no characters; in this code it is read only through
     * getConversionExcluded.
     */
    private final String conversionExcluded;
    /** The model's line break (SEPARATOR_NEW_LINE) under the names the text builders use. */
    public final String lineSeparator;
    public final String textNewline;
    public final String LINE_END;
    public final String labelSeparator;
    public final String valueSeparator;
    public final String separator;

    /**
     * The last two menu parameters come music before clear-all, unlike the field order; fields are
     * assigned by name, so reordering fields is harmless, but reordering parameters would shift
     * the values of every constant.
     */
    DeviceModel(String id, String displayName,
                boolean supportBLE5 ,boolean privateAuthKey, boolean supportDayLight ,boolean supportTouch,
                boolean supportIconText, boolean supportCustomVibration,
                boolean supportSender, boolean supportReminder, boolean supportWatchFace,
                boolean supportMenuAlarm, boolean supportMenuAlarmEditable, boolean supportMenuReminderEditable,
                boolean supportMenuFindDevice, boolean supportMenuSilent, boolean supportMenuMusic,
                boolean supportMenuNotificationsClearAll, int senderMaxLength, int titleMaxLength,
                int textMaxLength, int reminderMaxLength, int maxBytesLength, int displayTimePageLength,
                boolean supportDisconnectionShow, boolean supportLanguageSet, boolean supportEnter,
                String SEPARATOR_NEW_LINE, String conversionExcluded) {
        this.id = id;
        this.displayName = displayName;
        this.supportBLE5 = supportBLE5;
        this.privateAuthKey = privateAuthKey;
        this.supportDayLight = supportDayLight;
        this.supportTouch = supportTouch;
        this.supportIconText = supportIconText;
        this.supportCustomVibration = supportCustomVibration;
        this.supportSender = supportSender;
        this.supportReminder = supportReminder;
        this.supportWatchFace = supportWatchFace;
        this.supportMenuAlarm = supportMenuAlarm;
        this.supportMenuAlarmEditable = supportMenuAlarmEditable;
        this.supportMenuReminderEditable = supportMenuReminderEditable;
        this.supportMenuFindDevice = supportMenuFindDevice;
        this.supportMenuSilent = supportMenuSilent;
        this.supportMenuNotificationsClearAll = supportMenuNotificationsClearAll;
        this.supportMenuMusic = supportMenuMusic;
        this.senderMaxLength = senderMaxLength;
        this.titleMaxLength = titleMaxLength;
        this.textMaxLength = textMaxLength;
        this.reminderMaxLength = reminderMaxLength;
        this.maxBytesLength = maxBytesLength;
        this.displayTimePageLength = displayTimePageLength;
        this.supportDisconnectionShow = supportDisconnectionShow;
        this.supportLanguageSet = supportLanguageSet;
        this.supportEnter = supportEnter;
        this.SEPARATOR_NEW_LINE = SEPARATOR_NEW_LINE;
        this.conversionExcluded = conversionExcluded;
        // All six public names get the same reference, so for a given model they always agree with
        // SEPARATOR_NEW_LINE.
        this.lineSeparator = SEPARATOR_NEW_LINE;
        this.textNewline = SEPARATOR_NEW_LINE;
        this.LINE_END = SEPARATOR_NEW_LINE;
        this.labelSeparator = SEPARATOR_NEW_LINE;
        this.valueSeparator = SEPARATOR_NEW_LINE;
        this.separator = SEPARATOR_NEW_LINE;
    }

    /** Characters of an alert body. */
    public int getMaxLength() {
        return textMaxLength;
    }

    /**
     * Same field as getMaxLength; getMaxContentLength and getTextMaxLength return it too.
     */
    public int getMaxTextLength() {
        return textMaxLength;
    }

    public int getMaxContentLength() {
        return textMaxLength;
    }

    /** Characters of an alert title. */
    public int getTitleLimit() {
        return titleMaxLength;
    }

    /**
     * Alias of getTitleLimit and getTitleMaxLength.
     */
    public int getMaxTitleLength() {
        return titleMaxLength;
    }

    /** Characters of the sender field, which leads a three-field alert. */
    public int getBodyLimit() {
        return senderMaxLength;
    }

    /**
     * Alias of getBodyLimit, also senderMaxLength, e.g. 32 on Mi Band 4 and 44 on Mi Smart Band 5.
     */
    public int getMaxLogoLength() {
        return senderMaxLength;
    }

    /** Characters of a one-field alert shown with the alternative title. */
    public int getTitleLimitAlt() {
        // Goes through getTextMaxLengthWithIcon, so icon-capable models get 42 instead of their
        // text limit.
        return getTextMaxLengthWithIcon();
    }

    /** Bytes the band takes in one alert. */
    public int getPayloadLimit() {
        return maxBytesLength;
    }

    /** Characters shown on one page; longer alerts keep the band busy longer. */
    public int getCooldownThreshold() {
        // Same field as getDisplayTimePageLength: e.g. 50 on Mi Band 4, 82 on Bip Lite.
        return displayTimePageLength;
    }

    /** The band shows texts in fields (title, body, summary) and a sender. */
    public boolean usesRawPayload() {
        return supportSender;
    }

    /**
     * Each method from here to isDetailed, like usesRawPayload and isSupportSender, returns
     * supportSender, which is false only for Mi Band 2, Mi Band HRX and Amazfit Arc.
     */
    public boolean supportsText() {
        return supportSender;
    }

    public boolean isLogoEnabled() {
        return supportSender;
    }

    public boolean isDoneMessageEnabled() {
        return supportSender;
    }

    public boolean hasExtendedAlerts() {
        return supportSender;
    }

    public boolean isLongTextSupported() {
        return supportSender;
    }

    public boolean isDetailed() {
        return supportSender;
    }

    /** App alerts with their own icon. */
    public boolean supportsAppAlerts() {
        // supportIconText is false only on the first three models; it also makes
        // getTextMaxLengthWithIcon return 42.
        return supportIconText;
    }

    /** Alerts carry the notification's id, so they can be cleared from the band. */
    public boolean supportsIdPrefix() {
        return supportMenuNotificationsClearAll;
    }

    /**
     * Alias of supportsIdPrefix and isSupportMenuNotificationsClearAll.
     */
    public boolean supportsNotificationKeys() {
        return supportMenuNotificationsClearAll;
    }

    /** The band takes chunked transfers (reminders, texts, weather). */
    public boolean supportsChunked() {
        // Reads supportReminder, the field isSupportReminder returns; it is false only on the
        // first three models.
        return supportReminder;
    }

    /** The band takes the locale for the texts it shows itself. */
    public boolean supportsTimeText() {
        return supportLanguageSet;
    }

    /** The band shows no line breaks, so texts get the model's separator instead. */
    public boolean usesSimpleLineBreaks() {
        // True for Mi Band 2, Mi Band HRX, Amazfit Arc, Cor and Band 2, the models that pass
        // supportEnter false.
        return !supportEnter;
    }

    /** Heart rate measuring can be switched off on the band (not on the BLE5 models). */
    public boolean isPulseOffSupported() {
        return !supportBLE5;
    }

    /** Taps are filtered (the first only starts the clock) on bands before BLE5. */
    public boolean isTapFilterEnabled() {
        return !supportBLE5;
    }

    public boolean isSupportSender() {
        return supportSender;
    }

    public boolean isSupportTouch() {
        return supportTouch;
    }

    public boolean isSupportWatchFace() {
        return supportWatchFace;
    }

    public String getConversionExcluded() {
        return conversionExcluded;
    }

    public int getDisplayTimePageLength() {
        return displayTimePageLength;
    }

    public String getId() {
        return id;
    }

    public int getMaxBytesLength() {
        return maxBytesLength;
    }

    public int getTextMaxLengthWithIcon() {
        // Icon models get a fixed 42 characters whatever their textMaxLength, e.g. Mi Band 2
        // returns 18 but Mi Band 4 returns 42 rather than 400.
        if(supportIconText) {
            return 42;
        }
        return textMaxLength;
    }

    public int getReminderMaxLength() {
        return reminderMaxLength;
    }

    public int getSenderMaxLength() {
        return senderMaxLength;
    }

    public int getTextMaxLength() {
        return textMaxLength;
    }

    public int getTitleMaxLength() {
        return titleMaxLength;
    }

    public boolean isPrivateAuthKey() {
        return privateAuthKey;
    }

    public boolean isSupportBLE5() {
        return supportBLE5;
    }

    public boolean isSupportCustomVibration() {
        return supportCustomVibration;
    }

    public boolean isSupportDayLight() {
        return supportDayLight;
    }

    public boolean isSupportDisconnectionShow() {
        return supportDisconnectionShow;
    }

    public boolean isSupportEnter() {
        return supportEnter;
    }

    public boolean isSupportIconText() {
        return supportIconText;
    }

    public boolean isSupportLanguageSet() {
        return supportLanguageSet;
    }

    public boolean isSupportMenuAlarm() {
        return supportMenuAlarm;
    }

    public boolean isSupportMenuAlarmEditable() {
        return supportMenuAlarmEditable;
    }

    @Override
    public String toString() {
        // Returns the first constructor string, e.g. "Mi Band 3"; passing it back to fromName
        // yields the same constant for every model, through either the constant name or the
        // alternative key.
        return id;
    }

    public boolean isSupportMenuFindDevice() {
        return supportMenuFindDevice;
    }

    public boolean isSupportMenuMusic() {
        return supportMenuMusic;
    }

    public boolean isSupportMenuNotificationsClearAll() {
        return supportMenuNotificationsClearAll;
    }

    public boolean isSupportMenuReminderEditable() {
        return supportMenuReminderEditable;
    }

    public boolean isSupportMenuSilent() {
        return supportMenuSilent;
    }

    public boolean isSupportReminder() {
        return supportReminder;
    }

    /**
     * A null name returns MI_BAND_2, a matching name returns its model, and any other name, the
     * empty string included, returns null.
     */
    public static DeviceModel fromName(String name) {
        if (name != null) {
            // Upper-cases with the English locale so letters such as the i in "Mi Band 3i" map the
            // same whatever the default locale; spaces and hyphens become underscores, so "Amazfit
            // T-Rex" becomes AMAZFIT_T_REX.
            final String masterKey = name.toUpperCase(Locale.ENGLISH).replace(" ", "_").replace("-", "_");
            try {
                return DeviceModel.valueOf(masterKey);
            } catch (IllegalArgumentException e) {
                try {
                    // fall back to the alternative device name
                    for (DeviceModel model : DeviceModel.values()) {
                        // Needs an exact match after normalising, e.g. "Mi Smart Band 4" gives
                        // MI_SMART_BAND_4 and returns MI_BAND_4; models without an alternative key
                        // are skipped.
                        if (model.displayName != null && model.displayName.equals(masterKey)) {
                            return model;
                        }
                    }
                    // Thrown only to reach the catch below, so a name that matches nothing ends as
                    // null rather than an exception.
                    throw new IllegalArgumentException();
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }

        return MI_BAND_2;
    }

}
