/*
 * Holds the full settings of one notification group as a mutable value object: alert strings,
 * vibration and pre-vibration numbers, pre-signal settings, text-composition switches, display and
 * counter choices, grouping, filtering and correction rules, plus a long id and a byte order. The
 * string constants give a key for each setting, and BaseColumns adds its inherited _ID and _COUNT
 * names beside them. Callers build an entry through one of three constructors, then read and
 * change it through plain getters and setters. Identity is split: equals and hashCode look only at
 * id, while equalsDeep compares the settings themselves.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * Implementing Serializable means every field must itself be serializable; String, primitives and
 * the nested enums all are, so a whole entry can be written out as one object.
 */
public class NotificationGroupEntry implements BaseColumns, Serializable {
    /**
     * Fixed stream version for Java serialization; changing it makes streams written under the old
     * value fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each key string is the snake_case form of a setting field, e.g. VIBRATION_INTENSITY is
     * "vibration_intensity" for vibrationIntensity; nothing in this class reads the keys, so
     * renaming one affects only code that uses the constants.
     */
    public static final String NAME = "name";
    public static final String MONITORING = "monitoring";
    public static final String ALERT = "alert";
    public static final String VIBRATION_INTENSITY = "vibration_intensity";
    public static final String VIBRATION_PAUSE = "vibration_pause";
    public static final String VIBRATION_TIMES = "vibration_times";
    public static final String PRE_SIGNAL = "pre_signal";
    public static final String PRE_ALERT = "pre_alert";
    public static final String PRE_VIBRATION = "pre_vibration";
    public static final String PRE_VIBRATION_INTENSITY = "pre_vibration_intensity";
    public static final String PRE_VIBRATION_PAUSE = "pre_vibration_pause";
    public static final String PRE_VIBRATION_TIMES = "pre_vibration_times";
    public static final String PREFIX = "prefix";
    public static final String TEXT_APP_NAME = "text_app_name";
    public static final String TEXT_NAME = "text_name";
    public static final String TEXT_TITLE = "text_title";
    public static final String TEXT_CONTENT = "text_content";
    public static final String TEXT_BIG_CONTENT = "text_big_content";
    public static final String TEXT_CONTENT_SLICE = "text_content_slice";
    public static final String DISPLAY_TIME = "display_time";
    public static final String IMMEDIATE = "immediate";
    public static final String CONNECTING = "connecting";
    public static final String REMINDER = "reminder";
    public static final String ONGOING = "ongoing";
    public static final String SCREEN_OFF = "screen_off";
    public static final String COUNTER = "counter";
    public static final String REPEAT = "repeat";
    public static final String WAKELOCK = "wakelock";
    public static final String GROUP_DISPLAY = "group_display";
    public static final String GROUP_ORDER = "group_order";
    public static final String REMOVE_DEVICE = "remove_device";
    public static final String REMOVE_MI_BAND = "remove_mi_band";
    public static final String FILTER = "filter";
    public static final String FILTER_TITLE = "filter_title";
    public static final String FILTER_CONTENT = "filter_content";
    public static final String FILTER_REGEX = "filter_regex";
    /**
     * FILTER_CONTAINS_TEXT and FILTER_NOT_CONTAINS_TEXT are the keys of the two string filter
     * fields; the other filter and correction keys belong to boolean switches.
     */
    public static final String FILTER_CONTAINS_TEXT = "filter_contains_text";
    public static final String FILTER_NOT_CONTAINS_TEXT = "filter_not_contains_text";
    public static final String CORRECTION = "correction";
    public static final String CORRECTION_TITLE = "correction_title";
    public static final String CORRECTION_CONTENT = "correction_content";
    public static final String CORRECTION_REGEX = "correction_regex";
    /**
     * ORDER is "_order", with a leading underscore like the _id name from BaseColumns, and pairs
     * with the _order field rather than a plain order field.
     */
    public static final String ORDER = "_order";

    private String name;
    private boolean monitoring;
    private String alert;
    private int vibrationIntensity;
    private int vibrationPause;
    private int vibrationTimes;
    private boolean preSignal;
    private String preAlert;
    private boolean preVibration;
    private int preVibrationIntensity;
    private int preVibrationPause;
    private int preVibrationTimes;
    private String prefix;
    private boolean textAppName;
    private boolean textName;
    private boolean textTitle;
    private boolean textContent;
    private boolean textBigContent;
    private int textContentSlice;
    private int displayTime;
    private boolean immediate;
    private boolean connecting;
    private boolean reminder;
    private boolean ongoing;
    private boolean screenOff;
    /**
     * May be null: the constructors and setCounter store whatever is passed, and
     * CounterMode.fromId returns null for an unknown number, so readers of getCounter should allow
     * for it.
     */
    private CounterMode counter;
    private int repeat;
    private boolean wakelock;
    /**
     * Both grouping fields hold null if the full constructors receive null; only the short
     * constructor fills them, with AUTO and NORMAL.
     */
    private GroupDisplay groupDisplay;
    private GroupOrder groupOrder;
    private boolean removeDevice;
    private boolean removeMiBand;
    private boolean filter;
    private boolean filterTitle;
    private boolean filterContent;
    private boolean filterRegex;
    /**
     * Both text filters accept null; equalsDeep treats two nulls as equal but a null and an empty
     * string as different.
     */
    private String filterContainsText;
    private String filterNotContainsText;
    private boolean correction;
    private boolean correctionTitle;
    private boolean correctionContent;
    private boolean correctionRegex;

    /**
     * A byte, so the stored order ranges from -128 to 127; no constructor sets it, so it starts at
     * 0 and changes only through setOrder.
     */
    private byte _order;

    /**
     * The only field that equals and hashCode read; it stays 0 until a constructor with an id or
     * setId supplies one.
     */
    private long id;

    /**
     * Has no behavior of its own; equalsDeep compares these values with == and toString prints the
     * constant name.
     */
    public enum GroupDisplay {
        AUTO,

        ALL,

        LATEST
    }

    /**
     * Two values only; the short constructor picks NORMAL, while the full constructors take
     * whatever is passed, null included.
     */
    public enum GroupOrder {
        NORMAL,
        REVERSE
    }

    /**
     * Maps each mode to a fixed int through its own id field rather than ordinal(), so fromId
     * keeps matching by that number even if the constants are reordered; here BY_NOTIFICATION is
     * 0, BY_APP 1 and ONCE 2.
     */
    public enum CounterMode {

        BY_NOTIFICATION(0),

        BY_APP(1),

        ONCE(2);

        /**
         * Final and set once by the enum constructor, so each constant's number is fixed for the
         * life of the program.
         */
        private final int id;

        CounterMode(int id) {
            this.id = id;
        }

        /**
         * Returns the number given in the constant's declaration, the inverse of fromId:
         * BY_APP.getId2() is 1 and fromId(1) is BY_APP.
         */
        public int getId2() {
            return id;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose number matches;
         * a new constant needs a number no other constant uses, or fromId will always return the
         * earlier one for that number.
         */
        public static CounterMode fromId(int val) {
            for (CounterMode value : CounterMode.values()) {
                if (value.getId2() == val) {
                    return value;
                }
            }
            // Reached for any number outside 0 to 2, e.g. fromId(5) or fromId(-1), so a stored
            // number with no match becomes a null mode instead of an exception.
            return null;
        }

    }

    /**
     * Short constructor: takes the id and a subset of settings and leaves the rest at Java
     * defaults, so all vibration and pre-vibration numbers, displayTime and repeat are 0, and
     * preVibration, textBigContent, removeDevice, removeMiBand, filterRegex and every correction
     * switch are false.
     */
    public NotificationGroupEntry(long id, String name, boolean monitoring, String alert, boolean preSignal, String preAlert, String prefix, boolean textTitle, boolean textContent, int textContentSlice, boolean immediate, boolean connecting, boolean reminder, boolean screenOff, CounterMode counter, boolean wakelock, boolean filter, boolean filterTitle, boolean filterContent, String filterContainsText, String filterNotContainsText) {
        this.id = id;
        this.name = name;
        this.monitoring = monitoring;
        this.alert = alert;
        this.preSignal = preSignal;
        this.preAlert = preAlert;
        this.prefix = prefix;
        // These values are not parameters here: app name on, name off, ongoing on, and the
        // grouping enums set to AUTO and NORMAL, so an entry built this way never starts with null
        // grouping.
        this.textAppName = true;
        this.textName = false;
        this.textTitle = textTitle;
        this.textContent = textContent;
        this.textContentSlice = textContentSlice;
        this.immediate = immediate;
        this.connecting = connecting;
        this.reminder = reminder;
        this.ongoing = true;
        this.screenOff = screenOff;
        this.counter = counter;
        this.wakelock = wakelock;
        this.groupDisplay = GroupDisplay.AUTO;
        this.groupOrder = GroupOrder.NORMAL;
        this.filter = filter;
        this.filterTitle = filterTitle;
        this.filterContent = filterContent;
        this.filterContainsText = filterContainsText;
        this.filterNotContainsText = filterNotContainsText;
    }

    /**
     * Full constructor without an id: every setting is a parameter, in field declaration order,
     * but id stays 0 until setId is called, so under equals two entries built this way count as
     * equal even when their settings differ.
     */
    public NotificationGroupEntry(String name, boolean monitoring, String alert, int vibrationIntensity, int vibrationPause, int vibrationTimes, boolean preSignal, String preAlert, boolean preVibration, int preVibrationIntensity, int preVibrationPause, int preVibrationTimes, String prefix, boolean textAppName, boolean textName, boolean textTitle, boolean textContent, boolean textBigContent, int textContentSlice, int displayTime, boolean immediate, boolean connecting, boolean reminder, boolean ongoing, boolean screenOff, CounterMode counter, int repeat, boolean wakelock, GroupDisplay groupDisplay, GroupOrder groupOrder, boolean removeDevice, boolean removeMiBand, boolean filter, boolean filterTitle, boolean filterContent, boolean filterRegex, String filterContainsText, String filterNotContainsText, boolean correction, boolean correctionTitle, boolean correctionContent, boolean correctionRegex) {
        this.name = name;
        this.monitoring = monitoring;
        this.alert = alert;
        this.vibrationIntensity = vibrationIntensity;
        this.vibrationPause = vibrationPause;
        this.vibrationTimes = vibrationTimes;
        this.preSignal = preSignal;
        this.preAlert = preAlert;
        this.preVibration = preVibration;
        this.preVibrationIntensity = preVibrationIntensity;
        this.preVibrationPause = preVibrationPause;
        this.preVibrationTimes = preVibrationTimes;
        this.prefix = prefix;
        this.textAppName = textAppName;
        this.textName = textName;
        this.textTitle = textTitle;
        this.textContent = textContent;
        this.textBigContent = textBigContent;
        this.textContentSlice = textContentSlice;
        this.displayTime = displayTime;
        this.immediate = immediate;
        this.connecting = connecting;
        this.reminder = reminder;
        this.ongoing = ongoing;
        this.screenOff = screenOff;
        this.counter = counter;
        this.repeat = repeat;
        this.wakelock = wakelock;
        this.groupDisplay = groupDisplay;
        this.groupOrder = groupOrder;
        this.removeDevice = removeDevice;
        this.removeMiBand = removeMiBand;
        this.filter = filter;
        this.filterTitle = filterTitle;
        this.filterContent = filterContent;
        this.filterRegex = filterRegex;
        this.filterContainsText = filterContainsText;
        this.filterNotContainsText = filterNotContainsText;
        this.correction = correction;
        this.correctionTitle = correctionTitle;
        this.correctionContent = correctionContent;
        this.correctionRegex = correctionRegex;
    }

    /**
     * Same as the constructor above with the id set first; because long runs of neighbouring
     * parameters share a type (boolean and int), swapping two arguments in a call still compiles
     * and stores values in the wrong fields.
     */
    public NotificationGroupEntry(long id, String name, boolean monitoring, String alert, int vibrationIntensity, int vibrationPause, int vibrationTimes, boolean preSignal, String preAlert, boolean preVibration, int preVibrationIntensity, int preVibrationPause, int preVibrationTimes, String prefix, boolean textAppName, boolean textName, boolean textTitle, boolean textContent, boolean textBigContent, int textContentSlice, int displayTime, boolean immediate, boolean connecting, boolean reminder, boolean ongoing, boolean screenOff, CounterMode counter, int repeat, boolean wakelock, GroupDisplay groupDisplay, GroupOrder groupOrder, boolean removeDevice, boolean removeMiBand, boolean filter, boolean filterTitle, boolean filterContent, boolean filterRegex, String filterContainsText, String filterNotContainsText, boolean correction, boolean correctionTitle, boolean correctionContent, boolean correctionRegex) {
        this.id = id;
        this.name = name;
        this.monitoring = monitoring;
        this.alert = alert;
        this.vibrationIntensity = vibrationIntensity;
        this.vibrationPause = vibrationPause;
        this.vibrationTimes = vibrationTimes;
        this.preSignal = preSignal;
        this.preAlert = preAlert;
        this.preVibration = preVibration;
        this.preVibrationIntensity = preVibrationIntensity;
        this.preVibrationPause = preVibrationPause;
        this.preVibrationTimes = preVibrationTimes;
        this.prefix = prefix;
        this.textAppName = textAppName;
        this.textName = textName;
        this.textTitle = textTitle;
        this.textContent = textContent;
        this.textBigContent = textBigContent;
        this.textContentSlice = textContentSlice;
        this.displayTime = displayTime;
        this.immediate = immediate;
        this.connecting = connecting;
        this.reminder = reminder;
        this.ongoing = ongoing;
        this.screenOff = screenOff;
        this.counter = counter;
        this.repeat = repeat;
        this.wakelock = wakelock;
        this.groupDisplay = groupDisplay;
        this.groupOrder = groupOrder;
        this.removeDevice = removeDevice;
        this.removeMiBand = removeMiBand;
        this.filter = filter;
        this.filterTitle = filterTitle;
        this.filterContent = filterContent;
        this.filterRegex = filterRegex;
        this.filterContainsText = filterContainsText;
        this.filterNotContainsText = filterNotContainsText;
        this.correction = correction;
        this.correctionTitle = correctionTitle;
        this.correctionContent = correctionContent;
        this.correctionRegex = correctionRegex;
    }

    /**
     * 只有 id 參與比較
     */
    @Override
    public boolean equals(Object o) {
        // Same reference returns true before any cast or field read.
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain entry even
        // with the same id, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        NotificationGroupEntry that = (NotificationGroupEntry) o;

        // Only id is compared, matching hashCode; entries with the same id but different settings
        // are equal here, and equalsDeep is the check for changed settings.
        if (id != that.id) return false;

        return true;
    }

    /**
     * 比較除 id 與 _order 以外的所有欄位
     */
    public boolean equalsDeep(Object o) {
        // Same guards as equals: identity first, then an exact class match, so a null or a
        // subclass gives false.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationGroupEntry that = (NotificationGroupEntry) o;

        // Primitive and enum fields come first as cheap == checks; enum constants are singletons,
        // so == on counter, groupDisplay and groupOrder compares values and also handles null on
        // either side.
        if (monitoring != that.monitoring) return false;
        if (vibrationIntensity != that.vibrationIntensity) return false;
        if (vibrationPause != that.vibrationPause) return false;
        if (vibrationTimes != that.vibrationTimes) return false;
        if (preSignal != that.preSignal) return false;
        if (preVibration != that.preVibration) return false;
        if (preVibrationIntensity != that.preVibrationIntensity) return false;
        if (preVibrationPause != that.preVibrationPause) return false;
        if (preVibrationTimes != that.preVibrationTimes) return false;
        if (textAppName != that.textAppName) return false;
        if (textName != that.textName) return false;
        if (textTitle != that.textTitle) return false;
        if (textContent != that.textContent) return false;
        if (textBigContent != that.textBigContent) return false;
        if (textContentSlice != that.textContentSlice) return false;
        if (displayTime != that.displayTime) return false;
        if (immediate != that.immediate) return false;
        if (connecting != that.connecting) return false;
        if (reminder != that.reminder) return false;
        if (ongoing != that.ongoing) return false;
        if (screenOff != that.screenOff) return false;
        if (counter != that.counter) return false;
        if (repeat != that.repeat) return false;
        if (wakelock != that.wakelock) return false;
        if (groupDisplay != that.groupDisplay) return false;
        if (groupOrder != that.groupOrder) return false;
        if (removeDevice != that.removeDevice) return false;
        if (removeMiBand != that.removeMiBand) return false;
        if (filter != that.filter) return false;
        if (filterTitle != that.filterTitle) return false;
        if (filterContent != that.filterContent) return false;
        if (filterRegex != that.filterRegex) return false;
        if (correction != that.correction) return false;
        if (correctionTitle != that.correctionTitle) return false;
        if (correctionContent != that.correctionContent) return false;
        if (correctionRegex != that.correctionRegex) return false;
        // Null-safe string checks: if this side is null the other must be null too, otherwise
        // String.equals decides, so "a" against "a" passes, null against null passes and null
        // against "" fails.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (alert != null ? !alert.equals(that.alert) : that.alert != null) return false;
        if (preAlert != null ? !preAlert.equals(that.preAlert) : that.preAlert != null) return false;
        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
        if (filterContainsText != null ? !filterContainsText.equals(that.filterContainsText) : that.filterContainsText != null)
            return false;
        // The last string check returns its result directly, so the method yields true only when
        // every earlier check passed and this pair matches too.
        return filterNotContainsText != null ? filterNotContainsText.equals(that.filterNotContainsText) : that.filterNotContainsText == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, the same result as
        // Long.hashCode: id 5 gives 5, and id 0x100000002 gives 0x100000003, which cast to int is
        // 3; depending only on id keeps equal entries hashing alike.
        return (int) (id ^ (id >>> 32));
    }

    public String getAlert() {
        return alert;
    }

    public CounterMode getCounter() {
        return counter;
    }

    public int getDisplayTime() {
        return displayTime;
    }

    public String getFilterContainsText() {
        return filterContainsText;
    }

    public String getFilterNotContainsText() {
        return filterNotContainsText;
    }

    public GroupDisplay getGroupDisplay() {
        return groupDisplay;
    }

    public GroupOrder getGroupOrder() {
        return groupOrder;
    }

    /**
     * Returns 0 for an entry built by the constructor without an id until setId runs.
     */
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the raw byte; values past 127 wrap negative, e.g. (byte) 128 reads back as -128, so
     * comparisons of order should keep that in mind.
     */
    public byte getOrder() {
        return _order;
    }

    public String getPreAlert() {
        return preAlert;
    }

    public int getPreVibrationIntensity() {
        return preVibrationIntensity;
    }

    public int getPreVibrationPause() {
        return preVibrationPause;
    }

    public int getPreVibrationTimes() {
        return preVibrationTimes;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getTextContentSlice() {
        return textContentSlice;
    }

    public int getVibrationIntensity() {
        return vibrationIntensity;
    }

    public int getVibrationPause() {
        return vibrationPause;
    }

    public int getVibrationTimes() {
        return vibrationTimes;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isCorrection() {
        return correction;
    }

    public boolean isCorrectionContent() {
        return correctionContent;
    }

    public boolean isCorrectionRegex() {
        return correctionRegex;
    }

    public boolean isCorrectionTitle() {
        return correctionTitle;
    }

    public boolean isFilter() {
        return filter;
    }

    public boolean isFilterContent() {
        return filterContent;
    }

    public boolean isFilterRegex() {
        return filterRegex;
    }

    public boolean isFilterTitle() {
        return filterTitle;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public boolean isPreSignal() {
        return preSignal;
    }

    public boolean isPreVibration() {
        return preVibration;
    }

    public boolean isReminder() {
        return reminder;
    }

    public boolean isRemoveDevice() {
        return removeDevice;
    }

    public boolean isRemoveMiBand() {
        return removeMiBand;
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public boolean isTextAppName() {
        return textAppName;
    }

    public boolean isTextBigContent() {
        return textBigContent;
    }

    public boolean isTextContent() {
        return textContent;
    }

    public boolean isTextName() {
        return textName;
    }

    public boolean isTextTitle() {
        return textTitle;
    }

    public boolean isWakelock() {
        return wakelock;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public void setCorrection(boolean correction) {
        this.correction = correction;
    }

    public void setCorrectionContent(boolean correctionContent) {
        this.correctionContent = correctionContent;
    }

    public void setCorrectionRegex(boolean correctionRegex) {
        this.correctionRegex = correctionRegex;
    }

    public void setCorrectionTitle(boolean correctionTitle) {
        this.correctionTitle = correctionTitle;
    }

    /**
     * Accepts null as a mode; getCounter then returns null and toString prints "counter=null".
     */
    public void setCounter(CounterMode counter) {
        this.counter = counter;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    /**
     * Stored as given, with no trimming or null check.
     */
    public void setFilterContainsText(String filterContainsText) {
        this.filterContainsText = filterContainsText;
    }

    public void setFilterContent(boolean filterContent) {
        this.filterContent = filterContent;
    }

    public void setFilterNotContainsText(String filterNotContainsText) {
        this.filterNotContainsText = filterNotContainsText;
    }

    public void setFilterRegex(boolean filterRegex) {
        this.filterRegex = filterRegex;
    }

    public void setFilterTitle(boolean filterTitle) {
        this.filterTitle = filterTitle;
    }

    public void setGroupDisplay(GroupDisplay groupDisplay) {
        this.groupDisplay = groupDisplay;
    }

    public void setGroupOrder(GroupOrder groupOrder) {
        this.groupOrder = groupOrder;
    }

    /**
     * Changes the value that equals and hashCode use, so an entry held in a HashSet or as a
     * HashMap key must be removed before its id changes and re-added after, or lookups will miss
     * it.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /**
     * Order takes no part in equals, hashCode or equalsDeep, so reordering entries never makes
     * them compare different.
     */
    public void setOrder(byte _order) {
        this._order = _order;
    }

    public void setPreAlert(String preAlert) {
        this.preAlert = preAlert;
    }

    public void setPreSignal(boolean preSignal) {
        this.preSignal = preSignal;
    }

    public void setPreVibration(boolean preVibration) {
        this.preVibration = preVibration;
    }

    public void setPreVibrationIntensity(int preVibrationIntensity) {
        this.preVibrationIntensity = preVibrationIntensity;
    }

    public void setPreVibrationPause(int preVibrationPause) {
        this.preVibrationPause = preVibrationPause;
    }

    public void setPreVibrationTimes(int preVibrationTimes) {
        this.preVibrationTimes = preVibrationTimes;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public void setRemoveDevice(boolean removeDevice) {
        this.removeDevice = removeDevice;
    }

    public void setRemoveMiBand(boolean removeMiBand) {
        this.removeMiBand = removeMiBand;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setScreenOff(boolean screenOff) {
        this.screenOff = screenOff;
    }

    public void setTextAppName(boolean textAppName) {
        this.textAppName = textAppName;
    }

    public void setTextBigContent(boolean textBigContent) {
        this.textBigContent = textBigContent;
    }

    public void setTextContent(boolean textContent) {
        this.textContent = textContent;
    }

    /**
     * Takes any int with no range check; the value passes unchanged to getTextContentSlice.
     */
    public void setTextContentSlice(int textContentSlice) {
        this.textContentSlice = textContentSlice;
    }

    public void setTextName(boolean textName) {
        this.textName = textName;
    }

    public void setTextTitle(boolean textTitle) {
        this.textTitle = textTitle;
    }

    public void setVibrationIntensity(int vibrationIntensity) {
        this.vibrationIntensity = vibrationIntensity;
    }

    public void setVibrationPause(int vibrationPause) {
        this.vibrationPause = vibrationPause;
    }

    public void setVibrationTimes(int vibrationTimes) {
        this.vibrationTimes = vibrationTimes;
    }

    public void setWakelock(boolean wakelock) {
        this.wakelock = wakelock;
    }

    @Override
    public String toString() {
        // Lists every field, id first and _order last; string fields are wrapped in single quotes,
        // so a null prints as 'null' and an empty string as ''.
        return "NotificationGroupEntry{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", monitoring=" + monitoring +
                ", alert='" + alert + '\'' +
                ", vibrationIntensity=" + vibrationIntensity +
                ", vibrationPause=" + vibrationPause +
                ", vibrationTimes=" + vibrationTimes +
                ", preSignal=" + preSignal +
                ", preAlert='" + preAlert + '\'' +
                ", preVibration=" + preVibration +
                ", preVibrationIntensity=" + preVibrationIntensity +
                ", preVibrationPause=" + preVibrationPause +
                ", preVibrationTimes=" + preVibrationTimes +
                ", prefix='" + prefix + '\'' +
                ", textAppName=" + textAppName +
                ", textName=" + textName +
                ", textTitle=" + textTitle +
                ", textContent=" + textContent +
                ", textBigContent=" + textBigContent +
                ", textContentSlice=" + textContentSlice +
                ", displayTime=" + displayTime +
                ", immediate=" + immediate +
                ", connecting=" + connecting +
                ", reminder=" + reminder +
                ", ongoing=" + ongoing +
                ", screenOff=" + screenOff +
                ", counter=" + counter +
                ", repeat=" + repeat +
                ", wakelock=" + wakelock +
                ", groupDisplay=" + groupDisplay +
                ", groupOrder=" + groupOrder +
                ", removeDevice=" + removeDevice +
                ", removeMiBand=" + removeMiBand +
                ", filter=" + filter +
                ", filterTitle=" + filterTitle +
                ", filterContent=" + filterContent +
                ", filterRegex=" + filterRegex +
                ", filterContainsText='" + filterContainsText + '\'' +
                ", filterNotContainsText='" + filterNotContainsText + '\'' +
                ", correction=" + correction +
                ", correctionTitle=" + correctionTitle +
                ", correctionContent=" + correctionContent +
                ", correctionRegex=" + correctionRegex +
                ", _order=" + _order +
                '}';
    }

}
