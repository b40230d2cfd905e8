/*
 * Turns app intents into commands for a paired Bluetooth wearable. Callers build an intent and
 * pass it to start. On newer Android versions start routes it through the notification listener, a
 * broadcast relay or a foreground service, and every intent ends in handleAction, whose switch
 * calls one worker per action. Workers open a BandConnection, write fixed or encoded payloads,
 * retry a few times with short sleeps, and arm exact AlarmManager alarms. Those alarms carry
 * PendingIntents to AndroidBroadcastReceiver with action strings that handleAction also accepts,
 * so timers, pulse windows, reminders and band alarms are handled again when due. Notification
 * text passes through transformText and encodeUtf8Limited before sendTextNotification packs it for
 * each model. Static fields shared across calls hold the compiled text patterns and the
 * last-alert, time-text and cooldown clocks (BandConnection.busyUntil).
 */
package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;

import hu.selronia.mibandage.ui.AlarmActivity;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.ui.TimeActivity;
import hu.selronia.mibandage.widget.ReminderWidgetProvider;
import hu.selronia.mibandage.widget.TimeAlarmWidgetProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.regex.Pattern;

import unnamed.DeviceModel;
import unnamed.FetchServiceHelper;
import unnamed.FirmwareServiceHelper;
import unnamed.AlarmRequest;
import unnamed.AlarmScheduler;
import unnamed.MiBandPreferences;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.BandSettingsCommands;
import unnamed.UiUtils;
import unnamed.NotificationGroupEntry;
import unnamed.GoalSettings;
import unnamed.StepDatabaseHelper;
import unnamed.BatteryEntry;
import unnamed.TimeReminderEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.TouchRecognizer;
import unnamed.LayoutUtils;
import unnamed.TimeAlarmEntry;
import unnamed.TimeIntervalEntry;
import unnamed.StepGoalEntry;
import unnamed.TemperatureUnit;
import unnamed.WeatherDatabase;
import unnamed.WeatherEntry;
import unnamed.MiBandSessionState;
import unnamed.MiBandageUtils;
import unnamed.PulseDatabase;
import unnamed.PulseReading;
import unnamed.StepEntry;

/**
 * Besides the IntentService entry point, nearly all work lives in static methods that take a
 * Context, SharedPreferences and MiBandPreferences. They can therefore run with any Context, as
 * handleAction does for every intent, and they call each other directly or queue new intents
 * through start.
 */
public class MiBandIntentService extends IntentService {
    /**
     * Handler on the process's main looper. It stays null until initialize runs, and it is
     * replaced each time initialize is called.
     */
    public static Handler handler;
    /**
     * Built during class initialization, so whatever MiBandageApp.instance returns at that
     * moment is captured here for every later use of this intent.
     */
    public static final Intent touchReadIntent = new Intent("hu.selronia.mibandage.action.TOUCH_READ", null,
            MiBandageApp.instance, MiBandIntentService.class);

    private static long lastScheduleTime = 0L;
    /**
     * Time of the last text written by the plain (non-raw) path of sendTextNotification. A new
     * text written within 8000 ms of it first resets the band's running alert. The field is
     * static, so this window spans separate intents and separate notifications.
     */
    private static long lastAlertTime = 0L;

    /**
     * IntentService uses the given name for its worker thread. Intents are handled there one at a
     * time, in the order they arrive.
     */
    public MiBandIntentService() {
        super(MiBandIntentService.class.getName());
    }

    /**
     * Always passes force false, so on Android O and later the intent is handed on or relayed
     * rather than started with a plain startService.
     */
    public static void start(Context context, Intent intent) {
        startServiceOrForeground(context, intent, false);
    }

    /**
     * Sends the global pre-signal of notifications (pref_connected_have_notif_pre_signal_alert) to
     * the band once; a defined vibration carries its stored pattern, as the listener sends it.
     */
    public static void sendPreSignal(Context context, MiBandPreferences settings) {
        Intent preSignal = new Intent(context, MiBandIntentService.class);
        // A counter of 1 makes sendAlert send a single repetition of the plain alert.
        preSignal.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1);
        preSignal.setAction(settings.getConnectedHaveNotifPreSignalAlert());
        // valueOf throws IllegalArgumentException when the stored setting is not an AlertAction
        // name. That exception reaches the caller, because nothing here catches it.
        if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(settings.getConnectedHaveNotifPreSignalAlert())) {
            // sendAlert reads the three values as on time, pause and repeat count, in this order.
            // The repeat count ends up in a single byte of the band command.
            preSignal.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                    new int[]{settings.getConnectedHaveNotifPreSignalVibrationIntensity(), settings.getConnectedHaveNotifPreSignalVibrationPause(),
                            settings.getConnectedHaveNotifPreSignalVibrationTimes()});
        }
        // start routes the intent, so the alert may be sent later and on a different thread from
        // the caller's.
        start(context, preSignal);
    }

    // Emoji ranges replaced by text emoticons
    private static final String[][] emoticonRules = new String[][]{
        {"[\\uD83D\\uDE00\\uD83D\\uDE01\\uD83D\\uDE42]", ":)"},
        {"[\\uD83D\\uDE02]", ":')"},
        {"[\\uD83D\\uDE03\\uD83D\\uDE04]", ":D"},
        {"[\\uD83D\\uDE05]", "':)"},
        {"[\\uD83D\\uDE06]", "XD"},
        {"[\\uD83D\\uDE09]", ";)"},
        {"[\\uD83D\\uDE0A]", ":3"},
        {"[\\uD83D\\uDE0B]", ":P"},
        {"[\\uD83D\\uDE0E]", "B)"},
        {"[\\uD83D\\uDE0D\\uD83D\\uDE18\\uD83E\\uDD70\\uD83D\\uDE17-\\uD83D\\uDE1A]", ":*"},
        {"[\\uD83D\\uDE36\\uD83E\\uDD28\\uD83D\\uDE10\\uD83D\\uDE11\\uD83D\\uDE2C]", ":|"},
        {"[\\uD83D\\uDE1B]", ":P"},
        {"[\\uD83D\\uDE1C\\uD83D\\uDE1D\\uD83D\\uDE1B]", "XP"},
        {"[\\uD83D\\uDE12\\uD83D\\uDE33\\uD83D\\uDE1E\\uD83D\\uDE1F\\uD83D\\uDE14\\uD83D\\uDE26\\uD83D\\uDE27]", ":("},
        {"[\\uD83D\\uDE13]", "':("},
        {"[\\uD83D\\uDE15\\uD83D\\uDE23\\uD83D\\uDE16\\uD83D\\uDE2B\\uD83D\\uDE29]", ":/"},
        {"[\\uD83D\\uDE2E\\uD83D\\uDE31\\uD83D\\uDE2F\\uD83D\\uDE35\\uD83D\\uDE32\\uD83D\\uDE07]", ":O"},
        {"[\\uD83D\\uDE22\\uD83D\\uDE2A\\uD83D\\uDE13\\uD83D\\uDE2D]", ":'("},
        {"[\\uD83E\\uDD10]", ":X"},
        {"[\\uD83D\\uDE20\\uD83D\\uDE21\\uD83E\\uDD2C]", ">:("},
        {"[\\uD83D\\uDE35]", "%)"},
        {"[\\uD83D\\uDC4D\\uD83D\\uDD92]", "(Y)"},
        {"[\\uD83D\\uDC4E]", "(N)"},
        {"[\\u2764]", "<3"},
    };
    /**
     * Keys are Pattern objects, which compare by identity. The map keeps insertion order, so some
     * escapes that appear in more than one rule are replaced as the first of them in the table
     * above. Applied in that order; each pattern sees the output of the earlier ones.
     */
    private static final Map<Pattern, String> emoticonPatterns = new LinkedHashMap<>();
    static {
        // Each rule's first element is a character class of the listed code points. Compiling them
        // once here spares transformText a compile for every text and every rule.
        for (String[] emojiPair : emoticonRules) {
            emoticonPatterns.put(Pattern.compile(emojiPair[0]), emojiPair[1]);
        }
    }

    // Hebrew to Latin transliteration
    private static final Object[][] hebrewTable = {
        {"\u05D0", "a"},
        {"\u05D0\u05B7", "a"},
        {"\u05D1\u05BC", "b"},
        {"\u05D1\u05BF", "v"},
        {"\u05DB\u05BC", "k"},
        {"\u05E4\u05BC", "p"},
        {"\u05E4\u05BF", "f"},
        {"\u05E9\u05C2", "s"},
        {"\u05EA\u05BC", "t"},
        {"\u05D5\u05BC", "\uFB35"},
        {"\u05D5\u05B9", "\uFB4B"},
        {"\u05D9\u05B4", "\uFB1D"},
        {"\u05F2\u05B7", "\uFB1F"},
        {"\u05D1", "b"},
        {"\uFB31", "b"},
        {"\uFB4C", "v"},
        {"\u05D2", "g"},
        {"\u05D2\u05BC", "g"},
        {"\u05D3", "d"},
        {"\u05D4", "h"},
        {"\u05D6", "z"},
        {"\u05D7", "H"},
        {"\u05D8", "t"},
        {"\uFB3B", "k"},
        {"\u05DB", "k"},
        {"\u05DA", "k"},
        {"\u05DC", "l"},
        {"\u05DE", "m"},
        {"\u05DD", "m"},
        {"\u05E0", "n"},
        {"\u05DF", "n"},
        {"\u05E1", "s"},
        {"\uFB44", "p"},
        {"\u05E4", "p"},
        {"\uFB4E", "p"},
        {"\u05E3", "p"},
        {"\u05E6", "Z"},
        {"\u05E5", "Z"},
        {"\u05E7", "q"},
        {"\u05E8", "r"},
        {"\uFB2B", "s"},
        {"\u05E9", "x"},
        {"\u05EA", "T"},
        {"\uFB4A", "t"},
        {"\uFB2E", "a"},
        {"\uFB2F", "o"},
        {"\u05E2", "e"},
        {"\u05D5", "u"},
        {"\uFB35", "u"},
        {"\u05F0", "v"},
        {"\uFB4B", "v"},
        {"\u05F1", "oy"},
        {"\u05F2", "ey"},
        {"\uFB1F", "ay"},
        {"\u05D9", "y"},
        {"\uFB1D", "i"},
    };

    // Arabic and Persian to Latin transliteration
    private static final Object[][] arabicTable = {
        {"\u0627", "a"},
        {"\u0628", "b"},
        {"\u062A", "t"},
        {"\u062B", "th"},
        {"\u062C", "j"},
        {"\u062D", "7"},
        {"\u062E", "5"},
        {"\u062F", "d"},
        {"\u0630", "th"},
        {"\u0631", "r"},
        {"\u0632", "z"},
        {"\u0633", "s"},
        {"\u0634", "sh"},
        {"\u0635", "9"},
        {"\u0636", "9"},
        {"\u0637", "6"},
        {"\u0638", "6"},
        {"\u0639", "3"},
        {"\u063A", "3"},
        {"\u0641", "f"},
        {"\u0642", "q"},
        {"\u0643", "k"},
        {"\u0644", "l"},
        {"\u0645", "m"},
        {"\u0646", "n"},
        {"\u0647", "h"},
        {"\u0648", "w"},
        {"\u064A", "y"},
        {"\u0649", "a"},
        {"\uFE93", ""},
        // Hamza cases
        {"\u0622", "2"},
        {"\u0626", "2"},
        {"\u0625", "2"},
        {"\u0624", "2"},
        {"\u0623", "2"},
        {"\u0621", "2"},
        {"\u067E", "p"},
        {"\u0686", "ch"},
        {"\u0698", "zh"},
        {"\u06A9", "k"},
        {"\u06AF", "g"},
        {"\u06CC", "y"},
        {"\u061F", "?"},
        {"\u066A", "%"},
        {"\u061B", ";"},
        {"\u060C", ","},
        {"\u06F1", "1"},
        {"\u06F2", "2"},
        {"\u06F3", "3"},
        {"\u06F4", "4"},
        {"\u06F5", "5"},
        {"\u06F6", "6"},
        {"\u06F7", "7"},
        {"\u0667", "7"},
        {"\u06F8", "8"},
        {"\u0668", "8"},
        {"\u06F9", "9"},
        {"\u0669", "9"},
        {"\u06F0", "0"},
        {"\u0650", "e"},
        {"\u064E", "a"},
        {"\u064F", "o"},
        {"\u0651", ""},
    };

    // Cyrillic and other letters to Latin transliteration
    private static final Object[][] cyrillicTable = {
        {'\u0430', 'a'},
        {"\u0430\u0439", "ai"},
        {'\u0431', 'b'},
        {'\u0432', 'v'},
        {'\u0433', 'g'},
        {'\u0434', 'd'},
        {'\u0435', 'e'},
        {"\u0451", "yo"},
        {"\u0435\u0439", "ei"},
        {"\u0451\u0439", "yoi"},
        {"\u0436", "zh"},
        {"\u0436\u0451", "zho"},
        {"\u0436\u0435", "zhe"},
        {"\u0436\u0451\u0439", "zhoi"},
        {'\u0437', 'z'},
        {'\u0438', 'i'},
        {'\u0439', 'y'},
        {"\u0438\u0439", "ii"},
        {'\u043a', 'k'},
        {'\u043b', 'l'},
        {'\u043c', 'm'},
        {'\u043d', 'n'},
        {'\u043e', 'o'},
        {"\u043e\u0439", "oi"},
        {'\u043f', 'p'},
        {'\u0440', 'r'},
        {'\u0441', 's'},
        {'\u0442', 't'},
        {'\u0443', 'u'},
        {"\u0443\u0439", "ui"},
        {'\u0444', 'f'},
        {"\u0445", "kh"},
        {"\u0446", "ts"},
        {"\u0447", "ch"},
        {"\u0447\u0451", "cho"},
        {"\u0447\u0435", "che"},
        {"\u0447\u0451\u0439", "choi"},
        {"\u0448", "sh"},
        {"\u0448\u0451", "sho"},
        {"\u0448\u0435", "she"},
        {"\u0448\u0451\u0439", "shoi"},
        {"\u0449", "shch"},
        {"\u0449\u0451", "shcho"},
        {"\u0449\u0435", "shche"},
        {"\u0449\u0451\u0439", "shchoi"},
        {"\u044a", ""},
        {"\u044a\u0435", "ye"},
        {"\u044a\u0451", "yo"},
        {"\u044a\u0438", "yi"},
        {"\u044a\u043e", "yo"},
        {"\u044a\u043e", "yo"},
        {"\u044a\u044e", "yu"},
        {"\u044a\u044f", "ya"},
        {'\u044b', 'y'},
        {"\u044b\u0439", "yi"},
        {"\u044c", ""},
        {"\u044c\u0435", "ye"},
        {"\u044c\u0451", "yo"},
        {"\u044c\u0438", "yi"},
        {"\u044c\u043e", "yo"},
        {"\u044c\u043e", "yo"},
        {"\u044c\u044e", "yu"},
        {"\u044c\u044f", "ya"},
        {'\u044d', 'e'},
        {"\u044d\u0439", "ei"},
        {"\u044e", "yu"},
        {"\u044e\u0439", "yui"},
        {"\u044f", "ya"},
        {"\u044f\u0439", "yai"},
        {'\u0410', 'A'},
        {'\u0411', 'B'},
        {'\u0412', 'V'},
        {'\u0413', 'G'},
        {'\u0414', 'D'},
        {'\u0415', 'E'},
        {"\u0401", "Yo"},
        {"\u0416", "Zh"},
        {'\u0417', 'Z'},
        {'\u0418', 'I'},
        {'\u0419', 'Y'},
        {'\u041a', 'K'},
        {'\u041b', 'L'},
        {'\u041c', 'M'},
        {'\u041d', 'N'},
        {'\u041e', 'O'},
        {'\u041f', 'P'},
        {'\u0420', 'R'},
        {'\u0421', 'S'},
        {'\u0422', 'T'},
        {'\u0423', 'U'},
        {'\u0424', 'F'},
        {"\u0425", "Kh"},
        {"\u0426", "Ts"},
        {"\u0427", "Ch"},
        {"\u0428", "Sh"},
        {"\u0429", "Shch"},
        {"\u042a", ""},
        {"\u042b", "Y"},
        {"\u042c", ""},
        {"\u042d", "E"},
        {"\u042e", "Yu"},
        {"\u042f", "Ya"},
        {"\u0490", "GH"},
        {"\u0491", "gh"},
        {"\u0404", "JE"},
        {"\u0454", "je"},
        {"\u0406", "I"},
        {"\u0456", "i"},
        {"\u0457", "ji"},
        {"\u0407", "JI"},
        {"\u0105", "a"},
        {"\u010d", "c"},
        {'\u0141', 'L'},
        {'\u0142', 'l'},
        {"\u1e9e", "SS"},
        {"\u00df", "ss"},
        {"\u00c6", "AE"},
        {"\u00e6", "ae"},
        {"\u0152", "OE"},
        {"\u0153", "oe"},
        {"\u0131", "i"}, // Turkish
        {"\u0401", "\u00bc"},
        {"\u0410", "\u00bd"},
    };
    // Greek to Latin transliteration
    private static final Object[][] greekTable = {
        {'\u03b1', 'a'},
        {'\u03ac', 'a'},
        {'\u0391', 'A'},
        {'\u0386', 'A'},
        {'\u03b2', 'b'},
        {'\u0392', 'B'},
        {'\u03b3', 'g'},
        {'\u0393', 'G'},
        {'\u03b4', 'd'},
        {'\u0394', 'D'},
        {'\u03b5', 'e'},
        {'\u03ad', 'e'},
        {'\u0395', 'E'},
        {'\u0388', 'E'},
        {'\u03b6', 'z'},
        {'\u0396', 'Z'},
        {'\u03b7', 'h'},
        {'\u03ae', 'h'},
        {'\u0397', 'H'},
        {'\u0389', 'H'},
        {"\u03b8", "th"},
        {"\u0398", "Th"},
        {'\u03b9', 'i'},
        {'\u03af', 'i'},
        {'\u03ca', 'i'},
        {'\u0390', 'i'},
        {'\u0399', 'I'},
        {'\u038a', 'I'},
        {'\u03aa', 'I'},
        {'\u03ba', 'k'},
        {'\u039a', 'K'},
        {'\u03bb', 'l'},
        {'\u039b', 'L'},
        {'\u03bc', 'm'},
        {'\u039c', 'M'},
        {'\u03bd', 'n'},
        {'\u039d', 'N'},
        {'\u03be', 'x'},
        {'\u039e', 'X'},
        {'\u03bf', 'o'},
        {'\u03cc', 'o'},
        {'\u039f', 'O'},
        {'\u038c', 'O'},
        {'\u03c0', 'p'},
        {'\u03a0', 'P'},
        {'\u03c1', 'r'},
        {'\u03a1', 'R'},
        {'\u03c3', 's'},
        {'\u03c2', 's'},
        {'\u03a3', 'S'},
        {'\u03c4', 't'},
        {'\u03a4', 'T'},
        {'\u03c5', 'y'},
        {'\u03cd', 'y'},
        {'\u03cb', 'y'},
        {'\u03b0', 'y'},
        {'\u03a5', 'Y'},
        {'\u038e', 'Y'},
        {'\u03ab', 'Y'},
        {'\u03c6', 'f'},
        {'\u03a6', 'F'},
        {'\u03c7', 'x'},
        {'\u03a7', 'X'},
        {"\u03c8", "ps"},
        {"\u03a8", "Ps"},
        {'\u03c9', 'w'},
        {'\u03ce', 'w'},
        {'\u03a9', 'W'},
        {'\u038f', 'W'},
    };
    /**
     * Single-character pairs that normalizeText applies with String.replace(char, char), after the
     * Greek table and before the Hebrew one, so only characters still present at that stage are
     * changed.
     */
    private static final char[][] charReplacementPairs = {
        {'\u0103', 'a'},
        {'\u00e2', 'a'},
        {'\u0111', 'd'},
        {'\u0110', 'D'},
        {'\u00ea', 'e'},
        {'\u00f4', 'o'},
        {'\u01a1', 'o'},
        {'\u01b0', 'u'},
    };

    /**
     * Whole-word pairs that replaceSymbols substitutes literally and case-sensitively. Only the
     * AM_PM forecast descriptions of syncWeatherData pass through it.
     */
    private static final String[][] rareWords = {{"sz\u00f3rv\u00e1nyos", "ritka"}};

    /**
     * Key that decompositionPatterns, pattern and ignorePattern were built from. The static block
     * builds them from this default character set. normalizeText replaces both the key and the
     * patterns whenever the excluded-characters setting is non-empty and differs from it, and from
     * then on the key holds that setting's string.
     */
    private static String cachedLocaleKey = "\u00e1\u00e0\u00e9\u00e8\u00ea\u011b\u00ed\u00ec\u00f3\u00f2\u00fc\u00fa\u00f9\u0148\u0144"; // Default accented chars
    /**
     * One Pattern per key character, mapping that character's NFD form back to the character
     * itself. buildAccentPatterns clears it first and then rebuilds it in place. Pattern compares
     * by identity, so each entry is distinct.
     */
    private static ArrayMap<Pattern, String> decompositionPatterns = new ArrayMap<>();
    /**
     * Removes the combining diacritical marks, modifier letters and modifier symbols that are left
     * after NFD decomposition. normalizeText uses it when emoticons were replaced.
     */
    private static final Pattern combiningMarkPattern;
    /**
     * Performs the same removal as combiningMarkPattern, but the listed emoji and symbol ranges
     * are subtracted from the class. normalizeText uses it when emoticons are kept.
     */
    private static final Pattern combiningMarkKeepEmojiPattern;
    /**
     * Final filter when no excluded characters are set and emoticons were replaced. Anything
     * outside ASCII, digits, math symbols, arrows and the few listed signs is dropped.
     */
    private static final Pattern nonAsciiPatternLocale;
    /**
     * Final filter when no excluded characters are set and emoticons are kept. It allows the same
     * set as nonAsciiPatternLocale and also lets the listed emoji ranges through.
     */
    private static final Pattern nonAsciiPattern;
    /**
     * Same class as nonAsciiPatternLocale with a %s slot. buildPatterns puts the excluded
     * characters into that slot to compile pattern.
     */
    private static String searchPatternFormat;
    /**
     * Format for ignorePattern. The excluded characters go into the %s slot, next to the emoji
     * ranges that are kept.
     */
    private static String fuzzyPatternFormat;

    static {
        // decompositionPatterns is initialised by its own field declaration above. That
        // declaration runs before this block, so the map exists when it is filled here.
        buildAccentPatterns(cachedLocaleKey);
        // Nonspacing Mark / Spacing Modifier Letters or Diacritics, keep emoji diacritics
        combiningMarkPattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{Lm}\\p{Sk}]");
        combiningMarkKeepEmojiPattern = Pattern.compile(
            "[\\p{InCombiningDiacriticalMarks}\\p{Lm}\\p{Sk}&&[^\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]]"
        );
        // Here we allow most common characters, like numbers, signs, math symbols, arrows
        nonAsciiPatternLocale = Pattern.compile("[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015]");
        nonAsciiPattern = Pattern.compile("[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]");
        searchPatternFormat =
            "[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015%s]";
        // Same as above, also keeping the emoji ranges
        fuzzyPatternFormat =
            "[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015%s\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]";
        // Fills pattern and ignorePattern. It must run after both format strings are assigned just
        // above, because String.format reads them.
        buildPatterns(cachedLocaleKey);
    }

    /**
     * removeUnsupportedChars uses this when text conversion is off and emoticons were replaced.
     * Unlike the conversion filters it keeps letters of every script (\p{L}), so non-Latin text
     * survives without transliteration.
     */
    private static final Pattern stripNonLatinPattern = Pattern.compile(
        "[^\\p{ASCII}\\p{L}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015]"
    );
    /**
     * Counterpart of stripNonLatinPattern for when emoticons are kept. Letters of every script and
     * the listed emoji ranges both survive.
     */
    private static final Pattern splitPattern = Pattern.compile(
        "[^\\p{ASCII}\\p{L}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]"
    );

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Whatever MiBandageApp.applySavedLocale returns becomes this service's base context, so every
        // Context call the service makes goes through the wrapped one.
        super.attachBaseContext(
            MiBandageApp.applySavedLocale(base)
        );
    }

    /**
     * Starts the given service intent. On Android O and later, unless {@code force} is set, the intent is
     * handed to the notification listener, relayed through {@link AndroidBroadcastReceiver}, or started via
     * {@link ForegroundIntentService}.
     */
    public static void startServiceOrForeground(Context context, Intent intent, boolean force) {
        // Any exception from the routing below, such as a refused background start, falls through
        // to the catch, which tries the foreground service instead.
        try
        {
            // Before Android O a service may be started directly from the background. force asks
            // for a direct start on any version.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || force) {
                context.startService(intent);
            }
            else {
                // When the listener service and its handler exist, the handler takes the intent
                // and no service is started. The tag names this service as the target.
                if(null != AndroidNotificationListenerService.getInstance() && null != AndroidNotificationListenerService.getNotificationHandler()) {
                    intent.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                    AndroidNotificationListenerService.getNotificationHandler().dispatchIntent(intent);
                    return;
                }
                // An intent that already carries SEND_UI_TO_SERVICE has passed through the relay
                // once. It is not wrapped again and goes straight to the foreground service below,
                // which keeps the relay from sending it in a loop.
                if((null == intent.getParcelableExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE")))
                {
                    // The original intent travels as a Parcelable inside a Bundle extra under the
                    // same key. The check above looks for that key when the intent comes back.
                    Intent intentBroadCast = new Intent(context, AndroidBroadcastReceiver.class);
                    intentBroadCast.setAction("hu.selronia.mibandage.action.SEND_UI_TO_SERVICE");
                    Bundle extras = new Bundle();
                    intentBroadCast.putExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE", extras);
                    extras.putParcelable("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE", intent);
                    intentBroadCast.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                    // An empty query result means no enabled receiver matches the relay intent. In
                    // that case the broadcast is not sent.
                    if(false == context.getPackageManager().queryBroadcastReceivers(intentBroadCast, 0).isEmpty()) {
                        context.sendBroadcast(intentBroadCast);
                        return;
                    }
                    // receiver not available: reset it to its default state and fall back to the foreground service
                    ComponentName name = new ComponentName(context, AndroidBroadcastReceiver.class);
                    // Sets the receiver back to its manifest-declared enabled state, and
                    // DONT_KILL_APP keeps the process alive during the change. The intent then
                    // goes on to the foreground service below.
                    context.getPackageManager()
                            .setComponentEnabledSetting(
                                    name,
                                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                    PackageManager.DONT_KILL_APP);
                }
                // Reached when the relay branch was skipped or when no receiver matched the relay
                // intent.
                Intent iServiceForeground = new Intent(context, ForegroundIntentService.class);
                // fillIn copies the action, data and categories, which are unset on the new
                // intent, and copies the selector because FILL_IN_SELECTOR is given. The component
                // is not copied without FILL_IN_COMPONENT, so ForegroundIntentService stays the
                // target.
                iServiceForeground.fillIn(intent, Intent.FILL_IN_SELECTOR);
                iServiceForeground.putExtras(intent);
                iServiceForeground.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                // startForegroundService obliges the started service to call startForeground
                // shortly afterwards. If it does not, the system stops it with an error.
                context.startForegroundService(iServiceForeground);
            }
        }
        catch (Exception e) {
            // Runs after a failure from any branch above, including the direct startService on
            // versions before O.
            try{
                // fall back to the foreground service
                Intent iServiceForeground = new Intent(context, ForegroundIntentService.class);
                iServiceForeground.fillIn(intent, Intent.FILL_IN_SELECTOR);
                iServiceForeground.putExtras(intent);
                iServiceForeground.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                // startForegroundService exists only from Android O on, so older versions use
                // startService for the same intent.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    context.startService(iServiceForeground);
                }
                else
                {
                    context.startForegroundService(iServiceForeground);
                }
            }
            catch (Exception f) {
                // A failed fallback is logged on its own, before the original failure is logged.
                Crashlytics.log(Log.ERROR, "MiBandIntentService", ".startServiceOrStartForegroundService() ForegroundIntentService");
                Crashlytics.logException(f);
            }
            // The first failure is always logged, whether or not the fallback worked.
            Crashlytics.log(Log.ERROR, "MiBandIntentService", ".startServiceOrStartForegroundService()");
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread. handleAction catches its own exceptions, so
        // none of them reach IntentService.
        MiBandIntentService.handleAction(this, intent);
    }

    /**
     * Creates the main-thread handler of the process; MiBandageApp calls it in the process that
     * runs this service.
     */
    public static void initialize(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Picks up a band that is already connected when the process starts: its ACL broadcast went
     * to the process before, so the on-connect read is started here.
     */
    public static void initializeState(Context context) {
        // Without a stored band address there is nothing to check.
        String macAddress = MiBandageApp.getServicePreferences(context).getString("pref_mi_band_mac_address", null);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager is treated the same as a missing adapter.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // getRemoteDevice accepts only upper-case hexadecimal addresses, hence the Locale.ROOT
        // conversion. The GATT connection state comes from the system's BluetoothManager, not from
        // BandConnection.
        if (macAddress != null && adapter != null && adapter.isEnabled()
                && manager.getConnectionState(adapter.getRemoteDevice(macAddress.toUpperCase(Locale.ROOT)), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            requestBatteryAndTracker(context);
        }
    }

    /**
     * Throws any throwable unchecked; callers write {@code throw rethrow(t)} so the compiler sees
     * the method end.
     */
    static RuntimeException rethrow(Throwable throwable) {
        // The type argument makes the compiler treat the generic throws clause as unchecked. At
        // run time the cast is erased and the original throwable propagates unchanged, so the
        // return below is never reached.
        MiBandIntentService.<RuntimeException>throwUnchecked(throwable);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
        // After erasure this is a cast to Throwable, so the cast never fails, even for a checked
        // exception.
        throw (T) throwable;
    }

    /**
     * The band-command switch: every intent of this service ends here, keyed by its action, and
     * does its job on the band through BandConnection. Runs on the service's worker thread, or on
     * the thread of the dispatcher that hands the intent on.
     */
    public static void handleAction(Context context, Intent intent) {
        // A null intent, or an intent without an action, is ignored.
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        // All three are read once per intent and passed to every worker below. deviceModel is the
        // bonded model stored in the preferences.
        final SharedPreferences preferences = MiBandageApp.getServicePreferences(context);
        final MiBandPreferences settings = MiBandageApp.getSettings();
        final DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);
        // Both catches end the intent. A MiBandException is only logged as a warning with its
        // type; anything else goes to MiBandageApp.logError. No exception leaves handleAction.
        try {
            switch (action) {
                // The system's ACL-connected broadcast and the app's explicit request run the same
                // read, so a new connection refreshes battery and tracker data at once.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                case "hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER":
                    readBatteryAndTracker(context, intent, preferences, settings, deviceModel);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // the receivers dropped the link as the event came; a close here, in turn
                    // behind the queued commands, would end the link made since
                    break;
                // Closes the shared band connection on request.
                case "hu.selronia.mibandage.action.CONNECTION_CLOSE":
                    BandConnection.disconnect();
                    break;
                case "hu.selronia.mibandage.action.SERVICE_RESTART":
                    // the scheduled band jobs are armed again after a restart
                    if (settings.getPulse()) {
                        // false keeps the skip rule: no measurement starts when the last stored
                        // pulse is newer than half the interval.
                        schedulePulse(context, preferences, settings, deviceModel, false);
                    }
                    if (settings.getPulseOffline()) {
                        // Re-arms the offline measurement window, and writes the band settings
                        // when now lies inside it.
                        setPulseOffline2(context, preferences, settings, deviceModel);
                    }
                    // isRecentlyConnected decides whether the timer reuses the shared connection
                    // and whether the stopper shows elapsed or remaining time.
                    setTimeTimer2(context, preferences, settings, AndroidBroadcastReceiver.isRecentlyConnected(preferences));
                    // nextInterval false shows the running interval timer and re-arms its alarm
                    // without moving on to the next interval.
                    scheduleTimeAlarm(context, settings, false, deviceModel);
                    if (settings.getAlarmMiBandService()) {
                        // A null request keeps the stored alarm times, which lets setAlarm use its
                        // fallback re-arming if the write fails.
                        setAlarm(context, preferences, settings, deviceModel, null, false);
                    }
                    // The database is open only for the lookup. The null second argument means
                    // only the next reminder's alarm is armed and no alert is raised.
                    try (TimeDatabaseHelper store = new TimeDatabaseHelper(context)) {
                        scheduleReminder(context, settings, deviceModel, store.findNextReminder(), null);
                    }
                    break;
                case "hu.selronia.mibandage.action.LANGUAGE":
                    // force true skips the 45-second throttle of sendTimeText.
                    sendTimeText(preferences, settings, BandConnection.open(preferences, settings), deviceModel, true);
                    break;
                case ACTION_ALARM_BLE_ON:
                    // Writes the next band alarm and re-arms the phone alarm. The stored user-side
                    // keys are kept because the request is null.
                    setAlarm(context, preferences, settings, deviceModel, null, false);
                    break;
                case ACTION_PULSE_ALARM_ON:
                    // The PULSE_ON alarm lands here. schedulePulse arms the following alarm
                    // itself.
                    schedulePulse(context, preferences, settings, deviceModel, false);
                    break;
                case "hu.selronia.mibandage.action.PULSE_OFF":
                    // Removes the stored next time, cancels the alarm and switches the band's
                    // pulse off where the model and mode allow it.
                    cancelPulse(context, preferences, settings);
                    break;
                case ACTION_PULSE_ALARM_OFFLINE:
                    setPulseOffline2(context, preferences, settings, deviceModel);
                    break;
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_ON":
                    // The one-shot measurement reports its outcome through the caller's
                    // PENDING_INTENT.
                    sendResult(context, intent, pulseContinuousOne2(context, preferences, settings));
                    break;
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_OFF":
                    sendResult(context, intent, pulseContinuousOff(context, preferences, settings, deviceModel));
                    break;
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_ON":
                    // The boolean result is dropped; no PendingIntent is answered for this action.
                    pulseContinuous2(context, preferences, settings);
                    break;
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_OFF":
                    stopPulseContinuous(context, preferences, settings, deviceModel);
                    break;
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_REPEAT":
                    pulseContinuousRepeatOff(context, preferences, settings);
                    break;
                case ACTION_TIMER_STOPPER_ALARM_ON:
                    // The timer/stopper alarm fires this action. setTimeTimer2 alerts when the
                    // time is due, or otherwise shows the timer text and re-arms.
                    setTimeTimer2(context, preferences, settings, AndroidBroadcastReceiver.isRecentlyConnected(preferences));
                    break;
                case "hu.selronia.mibandage.action.TIME_TIMER_STOPPER_OFF":
                    // secondTry false opens and closes its own connection, and resets the timer
                    // settings only when the stop succeeded.
                    stopTimeAlarm(context, preferences, settings, false);
                    break;
                case ACTION_TIME_INTERVAL:
                    // true moves on to the next interval, counts a repeat when a round restarts,
                    // and alerts for the new interval.
                    scheduleTimeAlarm(context, settings, true, deviceModel);
                    break;
                case ACTION_TIME_ALARM:
                    // the entry id is the fragment of the alarm's data uri
                    try (TimeDatabaseHelper store = new TimeDatabaseHelper(context)) {
                        // A missing data uri gives no entry. A fragment that is not a number makes
                        // parseLong throw NumberFormatException, which the outer catch logs.
                        TimeAlarmEntry entry = intent.getData() == null ? null : store.findAlarmById(Long.parseLong(intent.getData().getFragment()));
                        if (entry != null) {
                            // Mode 1 raises the alert or pre-alert for the entry and re-arms its
                            // alarm. It does not write the band slot.
                            setTimeAlarm2(context, preferences, settings, entry, 1, false);
                        }
                    }
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_ALARM_GET_STATES":
                case "hu.selronia.mibandage.action.TIME_ALARM_SYNC":
                    // the band's alarm table is written again from the stored alarms; a state
                    // request reports each alarm whose state the write changed (a passed one-time
                    // alarm goes off), or every alarm when the caller asks for it ALWAYS
                    boolean statesAlways = intent.getBooleanExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_GET_STATES_ALWAYS", false);
                    // clearing the list (CLEAR_ALL) writes each alarm's slot as a switched-off
                    // alarm, which also cancels its trigger, then deletes the stored alarms
                    boolean clearAll = intent.getBooleanExtra("hu.selronia.mibandage.extra.TIME_ALARM_SYNC_CLEAR_ALL", false);
                    try (TimeDatabaseHelper store = new TimeDatabaseHelper(context)) {
                        // Each stored alarm is written in turn, so the band's alarm table mirrors
                        // the database.
                        for (TimeAlarmEntry entry : store.getAllAlarms()) {
                            boolean wasEnabled = entry.isEnabled();
                            if (clearAll) {
                                entry.setEnabled(false);
                            }
                            // Mode 0 writes the band slot. For a passed one-time alarm the call
                            // may also switch the entry off, which the comparison below detects.
                            setTimeAlarm2(context, preferences, settings, entry, 0, false);
                            if (action.equals("hu.selronia.mibandage.action.MI_BAND_ALARM_GET_STATES") && (statesAlways || wasEnabled != entry.isEnabled())) {
                                context.sendBroadcast(new Intent("hu.selronia.mibandage.action.MI_BAND_ALARM_STATE_EVENT")
                                        .setPackage(context.getPackageName())
                                        .putExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_ID ", entry.getMiBandAlarmId()));
                            }
                        }
                        // The alarms are deleted only after every slot was written, so the loop
                        // above still saw all of them.
                        if (clearAll) {
                            store.deleteAllAlarms();
                        }
                    }
                    break;
                case "hu.selronia.mibandage.action.REMINDER":
                    // a reminder is due: alert for it and arm the next one
                    try (TimeDatabaseHelper store = new TimeDatabaseHelper(context)) {
                        // -1 is the default when the extra is absent. If no reminder has that id
                        // the lookup gives null, and only the next alarm is armed.
                        scheduleReminder(context, settings, deviceModel, store.findNextReminder(),
                                store.findReminderById(intent.getLongExtra(EXTRA_REMINDER_ID, -1L)));
                    }
                    break;
                case "hu.selronia.mibandage.action.REMINDER_SYNC":
                case "hu.selronia.mibandage.action.REMINDER_SYNC_ONLY_NEXT":
                case "hu.selronia.mibandage.action.REMINDER_CALENDAR_SYNC":
                case "hu.selronia.mibandage.action.MI_BAND_REMINDER_GET_STATES":
                    // All four actions share one writer, which reads the action again to choose
                    // which reminders to send.
                    sendReminders(context, intent, preferences, settings);
                    break;
                case "hu.selronia.mibandage.action.FETCH":
                case "hu.selronia.mibandage.action.RESTART":
                    // Fetch and restart requests are passed on unchanged to the fetch helper
                    // singleton.
                    FetchServiceHelper.getInstance().handleIntent(intent);
                    break;
                case "hu.selronia.mibandage.action.FIRMWARE":
                    FirmwareServiceHelper.getInstance().runUpdate(intent);
                    break;
                case "hu.selronia.mibandage.action.WEATHER":
                    // Sends the whole weather set. syncWeatherData retries each command on its
                    // own.
                    syncWeatherData(context, preferences, settings, BandConnection.open(preferences, settings), deviceModel);
                    break;
                case "hu.selronia.mibandage.action.WEATHER_MESSAGE": {
                    // tells the wearer on the band that the weather was updated
                    WeatherDatabase weatherDatabase = new WeatherDatabase(context);
                    // With no current weather stored, no TEXT extra is added, and sendAlert sends
                    // the plain weather alert instead.
                    WeatherEntry current = weatherDatabase.getCurrentWeather();
                    // Closed before any band write, so the database is not held open during
                    // Bluetooth traffic.
                    weatherDatabase.close();
                    if (current != null) {
                        // City and condition are separated by TEXT_SEPARATOR. The temperature is
                        // rounded to a whole number before the degree sign.
                        intent.putExtra(EXTRA_TEXT, current.getCityName() + DeviceModel.TEXT_SEPARATOR
                                + current.getConditionMain() + " " + Math.round(current.getTemperatureCurrent()) + "\u00b0");
                    }
                    sendAlert(intent, AlertAction.ALERT_WEATHER, preferences, settings, deviceModel);
                    break;
                }
                case "hu.selronia.mibandage.action.READ_RSSI": {
                    Intent result = new Intent("hu.selronia.mibandage.action.READ_RSSI_RESULT");
                    // readRssi runs on this thread, and its value goes into the result broadcast.
                    result.putExtra("hu.selronia.mibandage.extra.RSSI", BandConnection.open(preferences, settings).readRssi());
                    result.setPackage(context.getPackageName());
                    // setPackage keeps the result broadcast inside this app.
                    context.sendBroadcast(result);
                    break;
                }
                case "hu.selronia.mibandage.action.TOUCH_READ":
                    // Writes the TOUCH_READ command, with up to two attempts.
                    waitForBandReady(preferences, settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_REMOVE_NOTIFICATION":
                    // the notification was removed on the phone: the band drops it too
                    BandConnection.open(preferences, settings).write(BandCharacteristic.REMOVE_NOTIFICATION,
                            BandConnection.concatBytes(BandCharacteristic.REMOVE_NOTIFICATION.getValue(), new byte[]{
                                    intent.getByteExtra("hu.selronia.mibandage.extra.MI_BAND_REMOVE_NOTIFICATION_ID", (byte) 0)}));
                    break;
                case "hu.selronia.mibandage.action.TOUCH_READ_START":
                case "hu.selronia.mibandage.action.TOUCH_ON":
                    // Touch control recognises the band's touch patterns while it is on.
                    if (settings.getTouch()) {
                        // false starts normal recognition rather than the test mode.
                        TouchRecognizer.start(context, false);
                    }
                    // Touch events are enabled on the band even when recognition is switched off
                    // in the settings.
                    BandConnection.enableTouch(preferences, settings);
                    break;
                case "hu.selronia.mibandage.action.TOUCH_TESTING":
                    // true starts recognition in test mode.
                    TouchRecognizer.start(context, true);
                    BandConnection.enableTouch(preferences, settings);
                    break;
                case "hu.selronia.mibandage.action.DISABLE_RECOGNITION":
                    // a pattern is being recorded: the band's touches come, recognition is off
                    TouchRecognizer.stop();
                    BandConnection.enableTouch(preferences, settings);
                    break;
                case "hu.selronia.mibandage.action.TOUCH_READ_STOP":
                case "hu.selronia.mibandage.action.TOUCH_OFF":
                    TouchRecognizer.stop();
                    // Stops the band from sending touch events.
                    BandConnection.open(preferences, settings).setNotification(BandCharacteristic.TOUCH_EVENT, false);
                    break;
                case "hu.selronia.mibandage.action.USER_INFO":
                    // Each of these cases writes one band setting taken from MiBandPreferences
                    // through the shared connection.
                    BandSettingsCommands.sendUserInfo(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.WEAR_LOCATION":
                    BandSettingsCommands.sendWearLocation(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_DISTANCE_UNIT":
                    BandSettingsCommands.sendDistanceUnit(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_TIME24H":
                    BandSettingsCommands.sendTime24h(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_DATE":
                    BandSettingsCommands.sendDate(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_LOCK_SCREEN":
                    BandSettingsCommands.sendLockScreen(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT":
                    BandSettingsCommands.sendIdleAlert(BandConnection.open(preferences, settings), settings);
                    break;
                case "hu.selronia.mibandage.action.MI_BAND_NIGHT_MODE":
                    BandSettingsCommands.sendNightMode(BandConnection.open(preferences, settings), settings);
                    break;
                // the silent-mode screen is one of the menu's screens
                case "hu.selronia.mibandage.action.MI_BAND_DISPLAY_MENU_AND_SHORTCUT":
                case "hu.selronia.mibandage.action.MI_BAND_DISPLAY_SILENT_MENU":
                    // Both actions rewrite the menu, the shortcuts and the silent-mode screen in
                    // one command set for the bonded model.
                    BandSettingsCommands.sendMenuAndShortcuts(BandConnection.open(preferences, settings), settings, deviceModel);
                    break;
                case ACTION_MI_BAND_LIFT_WRIST:
                    // the window applies only while lift wrist is on and not all day
                    if (settings.getMiBandLiftWrist() && !settings.getMiBandLiftWristAllDay()) {
                        // Writes or clears the setting for the current window and arms an alarm
                        // for the next window edge.
                        scheduleMiBandLiftWrist(context, preferences, settings);
                        break;
                    }
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getLiftWristPendingIntent(context));
                    if (settings.getMiBandLiftWrist()) {
                        // All day on: the scheduled value is written once with its default bytes.
                        BandConnection.open(preferences, settings).writeDefault(BandCharacteristic.LIFT_WRIST_SCHEDULED);
                    } else {
                        // Lift wrist off: the band's setting is cleared.
                        clearMiBandLiftWrist(context, preferences, settings);
                    }
                    break;
                default:
                    // Every other action must be an AlertAction name. An unknown string makes
                    // valueOf throw IllegalArgumentException, which the generic catch logs.
                    sendAlert(intent, AlertAction.valueOf(action), preferences, settings, deviceModel);
                    break;
            }
        } catch (MiBandException e) {
            Log.w(TAG, "handleAction() " + action + ": " + e.getExceptionType());
        } catch (Exception e) {
            MiBandageApp.logError("MiBandIntentService.handleAction() " + action, e);
        }
    }

    /** Sends the caller's PENDING_INTENT, if any, with the outcome of the job. */
    private static void sendResult(Context context, Intent intent, boolean success) {
        PendingIntent pendingIntent = intent.getParcelableExtra("hu.selronia.mibandage.extra.PENDING_INTENT");
        if (pendingIntent != null) {
            try {
                // The fill-in intent always uses the REMINDER_SYNC_RESULT key, whatever job ran,
                // so every receiver of these results reads that key.
                pendingIntent.send(context, 0, new Intent().putExtra("hu.selronia.mibandage.extra.REMINDER_SYNC_RESULT", success));
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "sendResult()", e);
            }
        }
    }

    /**
     * Reads battery and tracker from the band into the settings, stores the totals as a step row
     * with the goal row they reach (alerting for a new one), and answers the PENDING_INTENT.
     */
    private static void readBatteryAndTracker(Context context, Intent intent, SharedPreferences preferences,
                                              MiBandPreferences settings, DeviceModel deviceModel) throws MiBandException {
        // open may throw MiBandException. That ends the whole read, and the exception reaches
        // handleAction.
        BandConnection connection = BandConnection.open(preferences, settings);
        // Index 0 is the current level, index 1 the level at the last charge and index 2 the last
        // charge time, as stored in the three settings below.
        long[] battery = connection.readBattery();
        if (battery != null) {
            settings.setInt("pref_battery_level_in_percent", (int) battery[0]);
            settings.setInt("pref_battery_last_level_in_percent", (int) battery[1]);
            settings.setLong("pref_battery_last_charge_time", battery[2]);
            // Runs only when a reading arrived, and updates the battery history and the
            // low-battery notification.
            recordBattery(context, settings, battery);
        }
        GoalSettings tracker = connection.readTracker();
        if (tracker != null) {
            // One Calendar snapshot supplies every date field and the stored read time, so they
            // agree even across midnight.
            Calendar now = GregorianCalendar.getInstance();
            settings.setLong("pref_tracker_step", tracker.steps);
            settings.setLong("pref_tracker_distance", tracker.distance);
            settings.setLong("pref_tracker_calorie", tracker.calories);
            settings.setLong("pref_tracker_read_last_time", now.getTimeInMillis());
            // Called before the insert below: it compares against today's stored top row, which
            // must not yet contain this reading. It may also queue goal alerts.
            int goalRow = getGoalRowNumberAndAlert(context, tracker, now, preferences, settings, deviceModel);
            try (StepDatabaseHelper database = new StepDatabaseHelper(context)) {
                // Calendar.MONTH is zero-based, hence the + 1 on every month stored in the step
                // database.
                StepEntry today = database.getTopStepForDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
                // The goal column keeps today's earlier goal row when no new one was reached.
                // Example: row 2 was alerted earlier today and goalRow is now 0, so 2 is stored
                // again. With no row yet today and goalRow 0, 0 is stored. A missing battery
                // reading stores level 0.
                database.insertStep(new StepEntry(now.getTimeInMillis(), now.get(Calendar.YEAR), now.get(Calendar.WEEK_OF_YEAR),
                        now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                        tracker.steps, tracker.distance, tracker.calories,
                        goalRow > 0 || today == null ? goalRow : today.getGoal(), battery != null ? (int) battery[0] : 0));
            }
        }
        // Reports success only when both reads returned data.
        sendResult(context, intent, battery != null && tracker != null);
    }

    /**
     * Keeps the band's battery history, one step.db battery row per charge (the level the charge
     * reached and the level the band has run down to since), and raises the low-battery alert: at
     * or below the set level, once per repeat interval, as the BATTERY_ALARM notification, which the
     * listener service also sends to the band when that is on; above the level the alert is
     * cleared, so the next low level alerts at once.
     */
    private static void recordBattery(Context context, MiBandPreferences settings, long[] battery) {
        // The level is an int percentage taken from the reading's first element.
        int level = (int) battery[0];
        try (StepDatabaseHelper database = new StepDatabaseHelper(context)) {
            BatteryEntry latest = database.getLatestBatteryRecord();
            // A different charge time means the band was charged since the last row. A new row
            // then starts, with that time in both time fields, the level the charge reached, and
            // the current level.
            if (latest == null || latest.getChargingTime() != battery[2]) {
                database.insertBatteryRecord(new BatteryEntry(battery[2], battery[2], (int) battery[1], level));
            } else if (latest.getDischargingLevel() != level) {
                latest.setDischargingLevel(level);
                database.updateBatteryRecord(latest);
            }
        }
        // Above the threshold, any raised alert is withdrawn. Removing the stored time lets the
        // next low reading alert at once.
        if (level > settings.getBatteryNotificationLevelInPercent()) {
            if (settings.getBatteryLastNotificationTime() != 0L) {
                settings.removeKey("pref_battery_last_notification_time");
                // The tag and id match those of the notify call below.
                NotificationManagerCompat.from(context).cancel("hu.selronia.mibandage.action.BATTERY_ALARM", 9000);
            }
            return;
        }
        long now = System.currentTimeMillis();
        // No alert is raised when neither the shade nor the band is a target, or when the repeat
        // interval since the last alert has not passed. Example: last alert 10:00, interval one
        // hour, now 10:30. 11:00 lies after now, so the method returns.
        if ((!settings.getBatteryNotificationShade() && !settings.getBatteryNotificationMiBand())
                || settings.getBatteryLastNotificationTime() + settings.getBatteryNotificationRepeatInterval() > now) {
            return;
        }
        // Stored before posting, so the repeat interval counts from this alert.
        settings.setLong("pref_battery_last_notification_time", now);
        // Notification channels are required from Android O on; the helper creates the
        // high-importance battery channel.
        MiBandageUtils.createNotificationChannel2(context, "CHANNEL_ID_BATTERY", NotificationManager.IMPORTANCE_HIGH, R.string.band_battery_channel_name);
        Intent dismiss = new Intent(context, AndroidBroadcastReceiver.class);
        dismiss.setAction("hu.selronia.mibandage.action.BATTERY_ALARM_DISMISS");
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent for both the swipe and
        // the button. FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, dismiss,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_BATTERY")
                .setSmallIcon(2131231413)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.band_battery_low_message, level))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setOngoing(settings.getBatteryNotificationShade() && settings.getBatteryNotificationShadeOngoing())
                .setDeleteIntent(dismissIntent)
                .addAction(0, context.getString(R.string.band_battery_dismiss), dismissIntent);
        // The same tag and id are used each time, so a repeated alert replaces the earlier
        // notification.
        NotificationManagerCompat.from(context).notify("hu.selronia.mibandage.action.BATTERY_ALARM", 9000, builder.build());
    }

    /**
     * Writes the stored reminders to the band: all of them, only the next one, or the calendar
     * ones, as the action says; with the CLEAR_ALL extras the band's old slots are freed first.
     */
    private static void sendReminders(Context context, Intent intent, SharedPreferences preferences,
                                      MiBandPreferences settings) throws MiBandException {
        String action = intent.getAction();
        // Either clear-all extra, from the normal sync or from the calendar sync, frees the band's
        // old slots.
        boolean clearAll = intent.getBooleanExtra("hu.selronia.mibandage.extra.REMINDER_SYNC_CLEAR_ALL", false)
                || intent.getBooleanExtra("hu.selronia.mibandage.extra.REMINDER_CALENDAR_SYNC_CLEAR_ALL", false);
        List<TimeReminderEntry> reminders = new ArrayList<>();
        // The database is closed before any band write. In the condition below, && binds tighter
        // than ||: ONLY_NEXT always takes the first branch, while GET_STATES takes it only without
        // the ALWAYS extra.
        try (TimeDatabaseHelper store = new TimeDatabaseHelper(context)) {
            // a state request refreshes only the next reminder unless the caller asks ALWAYS
            // (after connecting), which writes them all
            if ("hu.selronia.mibandage.action.REMINDER_SYNC_ONLY_NEXT".equals(action)
                    || "hu.selronia.mibandage.action.MI_BAND_REMINDER_GET_STATES".equals(action)
                    && !intent.getBooleanExtra("hu.selronia.mibandage.extra.MI_BAND_REMINDER_GET_STATES_ALWAYS", false)) {
                // findNextReminder gives the entry at index 0 and its time at index 1, or null
                // when none is due. With null an empty list is sent.
                Object[] next = store.findNextReminder();
                if (next != null) {
                    reminders.add((TimeReminderEntry) next[0]);
                }
            } else if ("hu.selronia.mibandage.action.REMINDER_CALENDAR_SYNC".equals(action)) {
                // Calendar sync writes only reminders of type CALENDAR.
                reminders.addAll(store.getRemindersByType(TimeReminderEntry.ReminderType.CALENDAR));
            } else {
                // Plain syncs, and GET_STATES with ALWAYS, write every once, weekly and yearly
                // reminder.
                reminders.addAll(store.getOnceWeeklyYearlyReminders());
            }
        }
        // Starts true, so an empty list reports success to the caller.
        boolean success = true;
        // One shared connection serves every reminder in the list.
        BandConnection connection = BandConnection.open(preferences, settings);
        for (TimeReminderEntry reminder : reminders) {
            // &= keeps the loop going after a failure, so every reminder is tried and any single
            // failure makes the result false. clearAll is passed as setReminder's last argument,
            // which frees the reminder's old band ids and takes fresh ones.
            success &= setReminder(context, preferences, settings, connection, reminder, clearAll);
        }
        sendResult(context, intent, success);
    }

    /**
     * Sends an alert to the band: a stop, a defined vibration, a text (TEXT or TEXT_ARRAY, the timer
     * values, a pulse value) or a plain alert repeated NOTIFICATION_COUNTER times on the band.
     */
    private static void sendAlert(Intent intent, AlertAction alertAction, SharedPreferences preferences,
                                  MiBandPreferences settings, DeviceModel deviceModel) throws MiBandException {
        // Opened before the switch, so even a stop needs a connection.
        BandConnection connection = BandConnection.open(preferences, settings);
        switch (alertAction) {
            case ALERT_STOP:
            case ALERT_CALL_TEXT_STOP:
                // Records the dismissed notifications in the listener before the band's alert is
                // reset.
                dismissNotifications(intent, deviceModel, connection);
                connection.writeDefault(BandCharacteristic.RESET_ALERT);
                // Zero ends any cooldown set by an earlier alert, so the next command is not held
                // back.
                BandConnection.busyUntil = 0L;
                return;
            case ALERT_VIBRATE_DEFINED: {
                // on and pause in milliseconds, then the number of repeats
                int[] vibration = intent.getIntArrayExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE");
                // Fewer than three values send nothing and set no cooldown.
                if (vibration != null && vibration.length >= 3) {
                    byte[] on = BandConnection.shortToBytes(vibration[0]);
                    byte[] pause = BandConnection.shortToBytes(vibration[1]);
                    // Five bytes: two for the on time, two for the pause, and the repeat count cut
                    // to one byte.
                    connection.write(BandCharacteristic.ALERT_VIBRATE_DEFINED, new byte[]{on[0], on[1], pause[0], pause[1], (byte) vibration[2]});
                    // The cooldown covers the whole pattern, and a count of 0 still counts once.
                    // Example: 300 on, 200 pause and 3 repeats give 1500 ms.
                    scheduleCooldownBy((vibration[0] + vibration[1]) * Math.max(1, vibration[2]));
                }
                return;
            }
            case ALERT_TIMER_SHOW:
                if (!intent.hasExtra(EXTRA_TEXT)) {
                    // A caller may pass a ready text; otherwise timerText formats the timer
                    // extras.
                    intent.putExtra(EXTRA_TEXT, timerText(intent, deviceModel));
                }
                break;
            case ALERT_PULSE_SHOW:
                if (!intent.hasExtra(EXTRA_TEXT)) {
                    // Defaults to 0 when no pulse value was passed.
                    intent.putExtra(EXTRA_TEXT, String.valueOf(intent.getIntExtra("hu.selronia.mibandage.extra.PULSE_VALUE", 0)));
                }
                break;
            default:
                break;
        }
        // Every AlertAction that reaches this line needs a BandCharacteristic of the same name,
        // otherwise valueOf throws IllegalArgumentException.
        BandCharacteristic characteristic = BandCharacteristic.valueOf(alertAction.name());
        // Any text, single or array, takes the text path, which handles its own cooldown.
        if (intent.hasExtra(EXTRA_TEXT) || intent.hasExtra("hu.selronia.mibandage.extra.TEXT_ARRAY")) {
            sendTextNotification(preferences, settings, intent, deviceModel, characteristic, connection);
        } else {
            byte[] alert = characteristic.getValue();
            // The second byte carries the repeat count, at least 1. A one-byte value carries no
            // count.
            if (alert.length > 1) {
                alert[1] = (byte) Math.max(1, intent.getIntExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1));
            }
            connection.write(characteristic, alert);
            // Sets 4600 ms, or 2000 ms for EMPTY_ALERT.
            scheduleCooldown(characteristic);
        }
    }

    /** The timer text of ALERT_TIMER_SHOW: title, function, time value and remaining or elapsed time. */
    private static String timerText(Intent intent, DeviceModel deviceModel) {
        // 24-hour time of day in the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String title = intent.getStringExtra("hu.selronia.mibandage.extra.TIME_ALARM_TITLE");
        long remaining = intent.getLongExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", 0L);
        if (intent.getBooleanExtra("hu.selronia.mibandage.extra.TIME_ALARM_ROUND_UP", false)) {
            // Rounds up to a whole minute. Example: 61000 ms gives (61000 + 59999) / 60000 = 2, so
            // 120000 ms, shown as 02:00.
            remaining = (remaining + 59999L) / 60000L * 60000L;
        }
        // The title falls back to the function name. The value title, value, remaining title and
        // remaining time are joined by the model's textNewline and end with the function.
        // TEXT_SEPARATOR splits the text into the fields that sendTextNotification packs.
        return (title != null ? title : intent.getStringExtra("hu.selronia.mibandage.extra.TIME_ALARM_FUNCTION"))
                + DeviceModel.TEXT_SEPARATOR
                + intent.getStringExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE_TITLE") + deviceModel.textNewline
                + format.format(new Date(intent.getLongExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE", 0L))) + deviceModel.textNewline
                + intent.getStringExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE") + deviceModel.textNewline
                + DateUtils.formatElapsedTime(remaining / 1000L)
                + DeviceModel.TEXT_SEPARATOR + intent.getStringExtra("hu.selronia.mibandage.extra.TIME_ALARM_FUNCTION") + DeviceModel.TEXT_SEPARATOR;
    }

    /**
     * Earliest time at which sendTimeText writes the band language again, unless forced. 0 lets
     * the first call through.
     */
    private static long nextTimeTextTime = 0L;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When the step-goal alert is on, queues the configured alert action once. A defined vibration
     * carries the stored goal vibration values.
     */
    public static void sendAlertIntent(Context context, MiBandPreferences settings) {
        if (settings.getStepGoalAlert()) {
            // The setting holds an AlertAction name, which becomes the intent's action.
            final String alertAction = settings.getStepGoalAlertAction();
            Intent notifyIntent = new Intent(context, MiBandIntentService.class);
            notifyIntent.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1);
            notifyIntent.setAction(alertAction);

            // valueOf throws for a stored name that is not an AlertAction.
            if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(alertAction)) {
                notifyIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", settings.getCustomVibrationGoal());
            }

            MiBandIntentService.start(context, notifyIntent);
        }
    }

    /**
     * Marks dismissed notifications in the listener with the current time and looks up each key's
     * band id. Nothing happens unless the listener, the group entry and the id array are all
     * present. The key array is read at the same index as the ids, so when present it must be at
     * least as long.
     */
    private static void dismissNotifications(Intent intent, DeviceModel deviceModel,
                                             BandConnection connection) {
        AndroidNotificationListenerService notificationService = AndroidNotificationListenerService.getInstance();
        NotificationGroupEntry notification = (NotificationGroupEntry) intent.getSerializableExtra("hu.selronia.mibandage.extra.NOTIFICATION_GROUP_ENTRY");
        String[] notificationIds = intent.getStringArrayExtra("hu.selronia.mibandage.extra.NOTIFICATION_IDS");
        String[] notificationKeys = intent.getStringArrayExtra("hu.selronia.mibandage.extra.NOTIFICATION_KEYS");
        long now = System.currentTimeMillis();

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

    /**
     * For each text the listener first decides whether it may be shown; the text is then converted
     * and written in one of two forms. Non-raw models get the command bytes plus one encoded text,
     * throttled by lastAlertTime. Raw models get a chunked payload whose fields are split on
     * TEXT_SEPARATOR and packed per model. A sent notification is recorded in the listener, and a
     * cooldown follows from its display time or the default.
     */
    private static void sendTextNotification(SharedPreferences sharedPreferences, MiBandPreferences settings, Intent intent, DeviceModel deviceModel, BandCharacteristic characteristic, BandConnection connection) throws MiBandException {
        // The three flags are unboxed from Boolean, so each key must be present in the map.
        ArrayMap<String, Boolean> textOptions = settings.getTextPrefs();
        boolean convertASCII = textOptions.get("pref_text_conversion");
        boolean replaceEmoticons = textOptions.get("pref_text_emoticon");
        boolean useUppercase = textOptions.get("pref_text_uppercase");
        String[] contentArr = intent.getStringArrayExtra("hu.selronia.mibandage.extra.TEXT_ARRAY");
        // Without TEXT_ARRAY the single TEXT extra is used. A missing TEXT gives a one-element
        // array holding null, which transformText turns into an empty string.
        if (contentArr == null) {
            contentArr = new String[]{intent.getStringExtra("hu.selronia.mibandage.extra.TEXT")};
        }

        NotificationGroupEntry notification = (NotificationGroupEntry) intent.getSerializableExtra("hu.selronia.mibandage.extra.NOTIFICATION_GROUP_ENTRY");
        String[] notificationIds = intent.getStringArrayExtra("hu.selronia.mibandage.extra.NOTIFICATION_IDS");
        String[] notificationKeys = intent.getStringArrayExtra("hu.selronia.mibandage.extra.NOTIFICATION_KEYS");

        // send the time text if it is due
        if(deviceModel.supportsTimeText() && settings.getMiBandTimeText()){
            // force false: the language is rewritten at most once every 45 seconds.
            sendTimeText(sharedPreferences, settings, connection, deviceModel,false);
        }

        AndroidNotificationListenerService notificationService = AndroidNotificationListenerService.getInstance();

        // Command bytes of the characteristic. The plain path prepends all of them; the raw path
        // uses the first and, where present, the third.
        byte[] commandId = characteristic.getValue();

        // Display-time cooldowns, loaded from resources on first need and reused for the remaining
        // texts of this call.
        int[] colorArray = null;

        for (int k = 0; k < contentArr.length; k++) {
            // A text is sent when it is not a tracked notification (listener, entry or id
            // missing), or when the listener's shouldNotify allows its id.
            if (notification == null || notificationService == null || notificationIds == null || notificationIds.length <= k || notificationIds[k] == null || notificationService.shouldNotify(notificationIds[k], notification)) {
                String content = transformText(settings, deviceModel,
                        convertASCII, replaceEmoticons, useUppercase, contentArr[k]);

                if (!deviceModel.usesRawPayload()) {
                    // Trimmed here. The raw path below restores any leading separators after
                    // trimming.
                    content = content.trim();

                    int messageAreaSize = deviceModel.getMaxLength();
                    if (deviceModel == DeviceModel.MI_BAND_2) {
                        // MI_BAND_2 gets twice the model length plus the command bytes as its byte
                        // limit.
                        messageAreaSize = deviceModel.getMaxLength() * 2 + commandId.length;
                    }

                    // encoding text into prepended data to be written
                    byte[] payload = BandConnection.concatBytes(commandId,
                            encodeUtf8Limited(settings, deviceModel, content,
                                    Math.min(content.length(), settings.getTextLength()),
                                    messageAreaSize));

                    // a text was sent less than 8 seconds ago
                    long mCurTime = System.currentTimeMillis();
                    // Within 8 seconds of the last text, the running alert is reset first.
                    // lastAlertTime is static and spans intents.
                    if (mCurTime < lastAlertTime + 8000) {
                        connection.writeDefault(BandCharacteristic.RESET_ALERT);
                    }

                    // Only a successful write is recorded in the listener.
                    if (connection.write(characteristic, payload)) {
                        if (notificationService != null && notificationIds != null && (notificationIds.length > k && notificationIds[k] != null)) {
                            notificationService.recordNotification(notificationIds[k], notification, mCurTime);
                        }
                    }
                    // Updated even when the write failed, so a retry within 8 seconds still resets
                    // first.
                    lastAlertTime = mCurTime;
                } else {

                    // count the leading separators
                    int prefix = 0;
                    // Counted before trimming, so one or two empty leading fields survive in case
                    // trim removes the separator; they are put back below.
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

                    // split reads the separator as a regular expression and drops trailing empty
                    // fields but keeps leading ones. Example: SEP+SEP+body gives three fields, two
                    // of them empty. A text made only of separators gives no fields and takes the
                    // default-characteristic branch below.
                    String[] strlist = content.split(DeviceModel.TEXT_SEPARATOR);
                    int strlength = strlist.length;
                    // Counts characters, not bytes, of title and body. The short-text budget and
                    // the cooldown both use it.
                    int bytesWritten = 0;

                    if (strlength > 0) {
                        ByteBuffer allBuffer;
                        if (deviceModel.supportsIdPrefix()) {
                            byte notificationID = 0;
                            if (notificationService != null) {
                                String key = (notificationKeys != null && notificationKeys.length > k) ? notificationKeys[k] : null;
                                // The key is null when the key array is missing or too short. The
                                // listener maps the key to the byte id the band uses.
                                notificationID = notificationService.getBandId(key);
                            }
                            // adding notification ID after operation ID
                            allBuffer = ByteBuffer.allocate(commandId.length + 5 + (deviceModel.getTitleLimit() + deviceModel.getBodyLimit() + deviceModel.getMaxLength()) * 4);
                            // Header: the first command byte, 0, the notification id, three zeros,
                            // then the third command byte when the command has one.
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
                            // Plain header: all command bytes.
                            allBuffer.put(commandId);
                        }

                        switch (strlength) {
                            case 1:
                                String casestr = strlist[0];
                                // A single field is treated as the body. ALT_TITLE_ALERT uses the
                                // alternative title limit and every other alert uses the body
                                // limit, with at most three bytes per character.
                                int clength = characteristic == BandCharacteristic.ALT_TITLE_ALERT ? Math.min(casestr.length(), deviceModel.getTitleLimitAlt()) : Math.min(casestr.length(), deviceModel.getBodyLimit());
                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, clength, clength * 3));
                                break;

                            default:
                                // GTR: try to reduce the fields to two: title; body
                                if (deviceModel == DeviceModel.AMAZFIT_GTR) {
                                    // split drops trailing empty fields, so with three fields the
                                    // summary is never empty.
                                    if (strlength == 3) {
                                        if (!strlist[0].isEmpty() && !strlist[1].isEmpty() && !strlist[2].isEmpty()) {
                                            // prepend the summary to the title
                                            strlist[0] = strlist[2] + " - " + strlist[0];
                                            strlength = 2;
                                        } else {
                                            // an empty title is replaced by the summary
                                            if (strlist[0].isEmpty() && !strlist[2].isEmpty()) {
                                                // With the title empty the summary takes its place.
                                                // With a title present but the body empty, three
                                                // fields remain.
                                                strlist[0] = strlist[2];
                                                strlength = 2;
                                            }
                                        }
                                    }
                                } else {
                                    // AMAZFIT_VERGE_L gets the same merge as AMAZFIT_GTR.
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

                                            // Only MI_BAND_3 with SUMMARY_AS_TITLE_ALERT; its
                                            // other alerts keep three fields.
                                            if (deviceModel == DeviceModel.MI_BAND_3 && characteristic == BandCharacteristic.SUMMARY_AS_TITLE_ALERT) {
                                                // Band 3: the summary becomes the title, the title is prepended to the body
                                                if (strlength == 3) {
                                                    if (!strlist[2].isEmpty()) {
                                                        String temptitle = strlist[0];
                                                        strlist[0] = strlist[2];
                                                        // Example: Title, Body, App become App and
                                                        // "Title:Body". An empty title gives App and Body.
                                                        strlist[1] = (temptitle.isEmpty() ? "" : temptitle + ":") + strlist[1];
                                                        strlength = 2;
                                                    }
                                                }
                                            } else {
                                                // Mi Band 4: move the summary to the title
                                                if (deviceModel == DeviceModel.MI_BAND_4 && characteristic != BandCharacteristic.KEEP_FIELDS_ALERT) {
                                                    // Three fields always become two here. Example:
                                                    // Title, Body, App give App and "Title:" +
                                                    // labelSeparator + Body. With the body empty the
                                                    // summary fills the body and the title stays in
                                                    // place.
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
                                                        strlength = 2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // A separator follows each field, even an empty one, so the band
                                // sees every field in its fixed position.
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
                                                // With a notification entry, its text slice sets the
                                                // character budget, and the bytes already in the
                                                // buffer plus one separator are taken off the byte
                                                // limit.
                                                if (notification != null) {
                                                    // a text limit below 30 falls back to the model's limit
                                                    if (notification.getTextContentSlice() == 0 || notification.getTextContentSlice() < 30)
                                                        currentByteLength = deviceModel.getMaxLength();
                                                    else
                                                        currentByteLength = notification.getTextContentSlice();

                                                    // Characters left after the title's count. Example:
                                                    // slice 100 and a 20-character title leave 80, cut
                                                    // further to the body's length.
                                                    currentByteLength = Math.min(casestr.length(), currentByteLength - bytesWritten);
                                                    // Example: with a payload limit of 230, 40 bytes
                                                    // already written and a one-byte separator, 189
                                                    // bytes remain for the body.
                                                    textToWrite -= allBuffer.position();
                                                    textToWrite -= DeviceModel.TEXT_SEPARATOR.getBytes().length;
                                                } else {
                                                    // Without an entry, the model length bounds the
                                                    // characters and the byte limit stays at the payload
                                                    // limit.
                                                    currentByteLength = Math.min(casestr.length(), deviceModel.getMaxLength());
                                                }

                                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, currentByteLength, textToWrite));
                                                // Adds characters, so the cooldown below reflects
                                                // the length of the text.
                                                bytesWritten += currentByteLength;
                                                break;
                                            case 2:
                                                // Summary
                                                int byteLength = Math.min(casestr.length(), deviceModel.getTitleLimit());
                                                allBuffer.put(encodeUtf8Limited(settings, deviceModel, casestr, byteLength, deviceModel.getPayloadLimit()));
                                                break;
                                        }
                                    }
                                    allBuffer.put(DeviceModel.TEXT_SEPARATOR.getBytes());
                                }
                                // we need a final delimiter if there was no summary field but "Title; Body" only
                                if (strlength == 2) {
                                    // Two fields get a second closing separator, so the band sees
                                    // an empty summary field.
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
                        // Bip models cap the payload at 254 bytes minus the command length; bytes
                        // past that point are dropped.
                        byte[] payload = (deviceModel == DeviceModel.AMAZFIT_BIP_WATCH || deviceModel == DeviceModel.AMAZFIT_BIP_LITE) ?
                                Arrays.copyOf(allBuffer.array(), Math.min(allBuffer.position(), 254 - commandId.length)) : Arrays.copyOf(allBuffer.array(), allBuffer.position());
                        // clear resets position and limit. The array was already copied above.
                        allBuffer.clear();

                        // Written through the chunked TEXT service. Only a successful write is
                        // recorded.
                        if (connection.writeChunked(BandConnection.BandServiceType.TEXT, payload, deviceModel) && notificationService != null && notificationIds != null && notificationIds.length > k && notificationIds[k] != null) {
                            notificationService.recordNotification(notificationIds[k], notification, System.currentTimeMillis());
                        }
                    } else {
                        // No fields: only the characteristic's default value is written, which
                        // still alerts.
                        if (connection.writeDefault(characteristic) && notificationService != null && notificationIds != null && notificationIds.length > k && notificationIds[k] != null) {
                            notificationService.recordNotification(notificationIds[k], notification, System.currentTimeMillis());
                        }
                    }

                    if (notification != null) {
                        // Display time 0 derives the cooldown from the written characters: 3200 ms
                        // below the threshold, 4400 ms below twice the threshold, else 5600 ms.
                        // Example with a threshold of 50: 30 gives 3200, 70 gives 4400, 120 gives
                        // 5600. Any other display time indexes an array resource.
                        switch (notification.getDisplayTime()) {
                            case 0:
                                scheduleCooldownFor(characteristic,
                                        bytesWritten < deviceModel.getCooldownThreshold() ? 3200
                                                : bytesWritten < deviceModel.getCooldownThreshold() * 2 ? 4400 : 5600);
                                break;
                            default:
                                if (colorArray == null) {
                                    colorArray = MiBandageApp.getInstance().getResources().getIntArray(2130903042);
                                }
                                scheduleCooldownFor(characteristic, colorArray[notification.getDisplayTime()]);
                                break;
                        }
                        // Skips the default cooldown below, since one has already been set.
                        continue;
                    }
                }
                // Reached by the plain path, and by raw texts without a notification entry.
                scheduleCooldown(characteristic);
            }
        }
    }

    /**
     * Steps, in order: the user's replacements, emoticons, upper case, then either transliteration
     * with normalization (conversion on) or stripping of unsupported characters only. Emoticons
     * come before the filters, because the filters could remove the emoji they match.
     */
    static String transformText(MiBandPreferences settings, DeviceModel targetDeviceModel,
                                boolean convertASCII, boolean replaceEmoticons,
                                boolean useUppercase, String input) {
        // Runs before the null check, because replaceCharacters returns null and empty input
        // unchanged.
        input = replaceCharacters(settings, input);
        if (replaceEmoticons && input != null && !input.isEmpty()) {
            for (Map.Entry<Pattern, String> emoticon : emoticonPatterns.entrySet()) {
                input = emoticon.getKey().matcher(input).replaceAll(emoticon.getValue());
            }
        }
        // Callers take .length() of the result, so null and empty input both become an empty
        // string.
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (useUppercase) {
            // With conversion on, English rules avoid locale-specific mappings, such as Turkish
            // dotted capital I, before the text is reduced to Latin letters.
            Locale textLocale = convertASCII ? Locale.ENGLISH : Locale.getDefault();
            input = input.toUpperCase(textLocale);
        }
        if (convertASCII) {
            // replaceEmoticons chooses the filters: true drops any leftover emoji, false lets the
            // emoji ranges through.
            input = normalizeText(settings, input, targetDeviceModel, replaceEmoticons);
        } else {
            input = removeUnsupportedChars(input, targetDeviceModel, replaceEmoticons);
        }
        return input;
    }

    /**
     * The user's character replacements of the text settings (pref_text_character_replacement_value,
     * [{"f": from, "r": to}]), while they are switched on; applied before the other conversions.
     */
    static String replaceCharacters(MiBandPreferences settings, String input) {
        String rules = settings.getTextCharacterReplacementValue();
        // Nothing to do for empty input, switched-off replacements or an empty rule set.
        if (input == null || input.isEmpty() || !settings.getTextCharacterReplacement() || rules == null || rules.isEmpty()) {
            return input;
        }
        try {
            // The JSON is parsed on every call. Rules apply in array order, and each one sees the
            // output of the earlier ones.
            JSONArray pairs = new JSONArray(rules);
            for (int i = 0; i < pairs.length(); i++) {
                JSONObject pair = pairs.getJSONObject(i);
                // An empty source is skipped, because String.replace with an empty target would
                // insert the replacement between every character.
                if (!pair.optString("f").isEmpty()) {
                    // optString returns "" for a missing key, so a rule without r deletes its
                    // source text.
                    input = input.replace(pair.optString("f"), pair.optString("r"));
                }
            }
        } catch (JSONException e) {
            // On a parse error, rules before the bad element stay applied; an unparsable array
            // applies none.
            Log.w(TAG, "replaceCharacters()", e);
        }
        return input;
    }

    private static String replaceSymbols(String input) {
        // Literal, case-sensitive replacement of each pair, in table order.
        for (String[] replacement : rareWords) {
            input = input.replace(replacement[0], replacement[1]);
        }
        return input;
    }

    /**
     * Transliterates Cyrillic, Greek, some Latin letters, Hebrew and Arabic to Latin, decomposes
     * with NFD, and restores the excluded characters from the setting. It then strips combining
     * marks and drops whatever the final filter does not allow. allowAscii true means emoticons
     * were replaced, so leftover emoji are removed as well.
     */
    private static String normalizeText(MiBandPreferences settings, String text, DeviceModel targetDeviceModel, boolean allowAscii) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Longer Cyrillic keys run first, so multi-letter entries are seen before their letters
        for (int keyLength = 3; keyLength > 0; keyLength--) {
            for (final Object[] replacement : cyrillicTable) {
                if (replacement[0] instanceof String) {
                    if (((String) replacement[0]).length() == keyLength) {
                        text = text.replace((String) replacement[0], (String) replacement[1]);
                    }
                } else if (keyLength == 1) {
                    // Character entries are single letters and run only in the last pass.
                    text = text.replace((Character) replacement[0], (Character) replacement[1]);
                }
            }
        }

        // Greek entries apply in table order.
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

        // Hebrew entries apply in table order, each seeing the result of the earlier ones.
        for (final Object[] replacement : hebrewTable) {
            if (replacement[0] instanceof String) {
                text = text.replace((String) replacement[0], (String) replacement[1]);
            } else {
                text = text.replace((Character) replacement[0], (Character) replacement[1]);
            }
        }

        // Arabic and Persian entries follow the same table-order rule.
        for (final Object[] replacement : arabicTable) {
            if (replacement[0] instanceof String) {
                text = text.replace((String) replacement[0], (String) replacement[1]);
            } else {
                text = text.replace((Character) replacement[0], (Character) replacement[1]);
            }
        }

        // Apply language specific special character handling
        String languageCode = settings.getTextConversionExcluded();
        String decomposed;

        if (languageCode != null && !languageCode.isEmpty()) {
            // Decompose text into base characters and combining marks
            decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);

            // rebuild the patterns when the language has changed
            if (cachedLocaleKey == null || !cachedLocaleKey.equals(languageCode)) {
                cachedLocaleKey = languageCode;
                buildAccentPatterns(languageCode);
                buildPatterns(languageCode);
            }

            // Each excluded character's decomposed form is turned back into the character.
            // Example: with é in the setting, the NFD pair e plus acute becomes é again. It
            // survives the mark filter and is kept by pattern, whose class lists é.
            for (Map.Entry<Pattern, String> entry : decompositionPatterns.entrySet()) {
                decomposed = entry.getKey().matcher(decomposed).replaceAll(entry.getValue());
            }
        } else {
            decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        }

        // Strips the remaining marks, leaving bare base letters.
        decomposed = (allowAscii ? combiningMarkPattern : combiningMarkKeepEmojiPattern)
                .matcher(decomposed).replaceAll("");

        // With excluded characters set, the built patterns keep them; otherwise the fixed filters
        // apply.
        return languageCode != null && !languageCode.isEmpty()
                ? (allowAscii ? pattern : ignorePattern).matcher(decomposed).replaceAll("")
                : (allowAscii ? nonAsciiPatternLocale : nonAsciiPattern).matcher(decomposed).replaceAll("");
    }

    /**
     * Without conversion no letter is transliterated. A character is dropped only when it is not a
     * letter of any script, ASCII, a digit, a math symbol, an arrow or one of the listed signs.
     */
    private static String removeUnsupportedChars(String input, DeviceModel targetDeviceModel, boolean allowAscii) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        return (allowAscii ? stripNonLatinPattern : splitPattern).matcher(input).replaceAll("");
    }

    /**
     * Encodes one character at a time, a surrogate pair as one, and stops before a character that
     * would push the output past BYTE_LIMIT, so a multi-byte character is never cut in half. For
     * example, "héllo" with TRUNCATE_LIMIT 5 and BYTE_LIMIT 3 gives h (1 byte) and é (2 bytes) and
     * stops before l, returning 3 bytes. TRUNCATE_LIMIT must not exceed str.length(), or it throws.
     */
    static byte[] encodeUtf8Limited(MiBandPreferences settings, DeviceModel deviceModel, String str, int TRUNCATE_LIMIT, int BYTE_LIMIT) {
        // encodes character by character until the byte limit would be exceeded
        ByteBuffer allBuffer = ByteBuffer.allocate(TRUNCATE_LIMIT * 4);
        for (int i = 0; i < TRUNCATE_LIMIT; i++) {
            // A surrogate pair is encoded together, so an emoji keeps its 4-byte UTF-8 form; a
            // pair that would cross TRUNCATE_LIMIT is left out.
            int end = Character.isHighSurrogate(str.charAt(i)) && i + 1 < str.length()
                    && Character.isLowSurrogate(str.charAt(i + 1)) ? i + 2 : i + 1;
            if (end > TRUNCATE_LIMIT) {
                break;
            }
            // Charset.encode turns a lone surrogate into the replacement byte '?', which takes one
            // byte.
            ByteBuffer currentByte = StandardCharsets.UTF_8.encode(str.substring(i, end));
            // Stops before the character that would push the output past BYTE_LIMIT.
            if (allBuffer.position() + currentByte.limit() > BYTE_LIMIT) {
                break;
            }
            allBuffer.put(currentByte);
            // Moves past the low surrogate of a pair; the loop's increment supplies the final
            // step.
            i = end - 1;
        }
        // Only the written bytes are returned. TRUNCATE_LIMIT 0 gives an empty array.
        byte[] payload = Arrays.copyOf(allBuffer.array(), allBuffer.position());
        allBuffer.clear();

        return payload;
    }

    /**
     * Writes the band language (BAND_LOCALE plus the language string) at most once per window.
     * After a normal send the next one waits 45 seconds; after a forced send it waits 4 seconds.
     */
    private static void sendTimeText(SharedPreferences sharedPreferences, MiBandPreferences settings, BandConnection connection, DeviceModel deviceModel, boolean force) {
        if (System.currentTimeMillis() >= nextTimeTextTime || force) {
            // The window starts before the write, so a failed write also has to wait.
            nextTimeTextTime = System.currentTimeMillis() + (force ? 4000 : 45000);
            String locale = settings.getLanguageMiBand();
            // A null setting counts as empty, and nothing is sent.
            if (locale == null) {
                locale = "";
            }
            if (!locale.isEmpty()) {
                switch (locale) {
                    case "":
                    case "DEFAULT":
                        // DEFAULT becomes the system locale's toString form, for example en_US.
                        locale = MiBandageApp.getSystemLocale().toString();
                        break;
                }
                // getBytes uses the platform's default charset.
                byte[] payload = BandConnection.concatBytes(BandCharacteristic.BAND_LOCALE.getValue(), locale.getBytes());
                connection.write(BandCharacteristic.BAND_LOCALE, payload);
                // the next command waits at least 40 ms
                BandConnection.nextCommandTime = System.currentTimeMillis() + 40L;
            }
        }
    }


    /**
     * Sends the stored weather as chunked commands in a fixed order: the 0x04 header, the 0x01
     * forecast list, the 0x02 current condition and, for some models, the 0x08 location. Nothing
     * is sent without a current entry. Each command goes through sendWithRetry, whose outcome is
     * not checked, so one failed command does not stop the later ones.
     */
    private static void syncWeatherData(Context context, SharedPreferences sharedPreferences, MiBandPreferences appSettings, BandConnection connection, DeviceModel deviceModel) {
        // The database is opened through MiBandageApp.instance, not through the passed context.
        WeatherDatabase weatherDatabase = new WeatherDatabase(MiBandageApp.instance);
        WeatherEntry current = weatherDatabase.getCurrentWeather();
        List<WeatherEntry> list = weatherDatabase.getDailyForecasts();
        // Closed before any band write.
        weatherDatabase.close();

        if (current != null) {
            // The city name is kept for the location text and for the separate city command.
            String oldLocation = current.getCityName();

            final Calendar now = GregorianCalendar.getInstance();
            // The same offset byte goes into every timed command below.
            byte timeByte = BandConnection.getUtcOffsetQuarters(now);

            // MI_BAND_3 only: when the zone uses daylight saving but is outside it now, the time
            // moves back by the DST amount, for example one hour for 3600000 ms.
            if (deviceModel == DeviceModel.MI_BAND_3 && now.getTimeZone().useDaylightTime() && !now.getTimeZone().inDaylightTime(now.getTime()))
                now.add(Calendar.MILLISECOND, -now.getTimeZone().getDSTSavings());

            // The current entry carries this time. The forecast list below uses a time one minute
            // earlier.
            current.setTime(now.getTimeInMillis());
            now.add(Calendar.MINUTE, -1);

            final TemperatureUnit unitSystem = appSettings.getWeatherUnit();
            final boolean writeConditionsToLocation = appSettings.getWeatherCurrentLocation();
            final boolean useCurrentTimeAndMinMax = appSettings.getWeatherCurrentTemperature();
            ArrayMap<String, Boolean> textConversion = appSettings.getTextPrefs();
            boolean enableConversion = textConversion.get("pref_text_conversion");
            boolean enableEmoticons = textConversion.get("pref_text_emoticon");
            boolean enablePowerUserMode = textConversion.get("pref_text_uppercase");

            byte[] bytes;
            // text limits for the forecast entries
            int charLimit = 30;
            int byteLimit = 30;
            // Six models use 29 instead of 30 for the forecast descriptions.
            switch (deviceModel) {
                case AMAZFIT_COR:
                case AMAZFIT_BAND_2:
                case AMAZFIT_BIP_LITE:
                case AMAZFIT_BIP_WATCH:
                case AMAZFIT_GTR:
                case AMAZFIT_VERGE_L:
                    byteLimit = 29;
                    charLimit = 29;
                    break;
            }

            // Nine little-endian bytes: 0x04, the time in seconds as four bytes, the offset byte,
            // 0xff, 0xff and 0x00.
            ByteBuffer headerCommand = ByteBuffer.allocate(9);
            headerCommand.order(ByteOrder.LITTLE_ENDIAN);
            headerCommand.put((byte) 0x04);
            // Seconds since the epoch, cut to int.
            headerCommand.putInt((int)(current.getTime() / 1000L));
            headerCommand.put(timeByte);
            headerCommand.put((byte) 0xff);
            headerCommand.put((byte) 0xff);
            headerCommand.put((byte) 0x00);
            // CHUNKED_TRANSFER is not WEATHER, so sendWithRetry writes it through the chunked
            // WEATHER service.
            sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, headerCommand.array());

            String currentDisplaySetting = appSettings.getWeatherForecastDisplay();

            // The day count goes into a single byte of the command.
            byte dailyForecastCount = (byte)list.size();
            List<byte[]> locationArrays = new ArrayList<>(dailyForecastCount);
            int locationArraysByteCount = 0;
            for (WeatherEntry entry : list) {
                String location;
                // A display setting other than AVERAGE or AM_PM sends a fixed placeholder text,
                // with weather codes 0.
                switch (currentDisplaySetting) {
                    case "AVERAGE":
                        location = entry.conditionDescriptionAverage;
                        break;
                    case "AM_PM":
                        location = replaceSymbols(entry.conditionDescriptionAmPm);
                        break;
                    default:
                        location = "Unknown current display setting";
                        break;
                }
                // The same conversion as for notifications, so the band gets text it can show.
                location = transformText(appSettings, deviceModel, enableConversion, enableEmoticons, enablePowerUserMode, location);
                bytes = encodeUtf8Limited(appSettings, deviceModel, location, Math.min(location.length(), charLimit), byteLimit);
                locationArraysByteCount += bytes.length;
                locationArrays.add(bytes);
            }

            // Seven header bytes, five per day (two codes, maximum, minimum and a terminator) and
            // the text bytes. Example: three days with 10, 12 and 8 text bytes need 7 + 15 + 30 =
            // 52 bytes.
            ByteBuffer listDataCommand = ByteBuffer.allocate(1 + 4 + 1 + 1 + 5 * dailyForecastCount + locationArraysByteCount);
            listDataCommand.order(ByteOrder.LITTLE_ENDIAN);
            listDataCommand.put((byte) 0x01);
            // A time one minute before the header time.
            listDataCommand.putInt((int)(now.getTimeInMillis() / 1000L));
            listDataCommand.put(timeByte);
            listDataCommand.put(dailyForecastCount);

            for (int i = 0; i < list.size(); i++) {
                WeatherEntry entry = list.get(i);
                byte weatherCode;
                byte secondWeatherCode;
                switch (currentDisplaySetting) {
                    case "AVERAGE":
                        weatherCode = entry.getWeatherAvgId();
                        secondWeatherCode = entry.getWeatherAvgId();
                        break;
                    case "AM_PM":
                        weatherCode = entry.getWeatherId();
                        secondWeatherCode = entry.getWeather2Id();
                        break;
                    default:
                        weatherCode = 0;
                        secondWeatherCode = 0;
                        break;
                }
                listDataCommand.put(weatherCode);
                listDataCommand.put(secondWeatherCode);
                // Temperatures are rounded and cast to a signed byte, so -3.6 becomes -4.
                listDataCommand.put((byte) Math.round(entry.getTemperatureMax()));
                listDataCommand.put((byte) Math.round(entry.getTemperatureMin()));
                listDataCommand.put(locationArrays.get(i));
                // Each description ends with a zero byte.
                listDataCommand.put((byte) 0x00);
            }
            sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, listDataCommand.array());

            // shift the reference time back by 12 hours unless the current time is used
            if (!useCurrentTimeAndMinMax || current.getType() != WeatherEntry.EntryType.CURRENT) {
                // now already lies one minute back, so the current entry ends up 12 hours and one
                // minute before the header time.
                now.add(Calendar.HOUR_OF_DAY, -12);
                current.setTime(now.getTimeInMillis());
            }
            // Rounded and cast to a byte, like the forecast temperatures.
            byte temperature = (byte) Math.round(current.getTemperatureCurrent());

            String location;
            byte weatherCode;
            String currentDisplay = appSettings.getWeatherCurrentDisplay();
            // A display setting with no matching case sends the placeholder text with weather code
            // 0.
            switch (currentDisplay) {
                case "CURRENT":
                    location = current.getConditionDescription();
                    weatherCode = current.getWeatherId();
                    break;
                case "CURRENT_PRECIP_CC":
                    location = current.getConditionDescription();
                    // Adds precipitation and cloud cover, or nothing when every value is below its
                    // threshold.
                    String conditions = buildConditionSuffix(context, true, true, current, unitSystem);
                    if (!conditions.isEmpty()) {
                        location += conditions;
                    }
                    weatherCode = current.getWeatherId();
                    break;
                case "AVERAGE":
                    // AVERAGE and AM_PM read the first forecast, so they need at least one stored
                    // day.
                    location = list.get(0).conditionDescriptionAverage;
                    weatherCode = list.get(0).getWeatherAvgId();
                    break;
                case "AM_PM":
                    location = replaceSymbols(list.get(0).conditionDescriptionAmPm);
                    // AM_PM takes its text from the morning/afternoon description but its weather
                    // code from the average.
                    weatherCode = list.get(0).getWeatherAvgId();
                    break;
                default:
                    location = "Unknown current display setting";
                    weatherCode = 0;
                    break;
            }

            // Limits for the current text, by model. Models not listed keep the forecast limits
            // set above.
            switch (deviceModel) {
                case MI_BAND_3:
                    byteLimit = charLimit = 30;
                    break;
                case AMAZFIT_COR:
                case AMAZFIT_BAND_2:
                    byteLimit = charLimit = 23;
                    break;
                case AMAZFIT_BIP_WATCH:
                case AMAZFIT_BIP_LITE:
                case AMAZFIT_GTR:
                case AMAZFIT_VERGE_L:
                    byteLimit = charLimit = 29;
                    break;
                case MI_BAND_4:
                    byteLimit = charLimit = 48;
                    break;
            }

            // Joins the city into the current text, except on AMAZFIT_GTR and AMAZFIT_VERGE_L,
            // which get the city as a command of its own below.
            if (writeConditionsToLocation && deviceModel != DeviceModel.AMAZFIT_GTR && deviceModel != DeviceModel.AMAZFIT_VERGE_L) {
                location = joinWeatherText(deviceModel, useCurrentTimeAndMinMax, charLimit, oldLocation, location, currentDisplay);
            }

            location = transformText(appSettings, deviceModel, enableConversion, enableEmoticons, enablePowerUserMode, location);
            bytes = encodeUtf8Limited(appSettings, deviceModel, location, Math.min(location.length(), charLimit), byteLimit);

            // One byte each for opcode, offset, code and temperature, four for the time, then the
            // text and a terminating zero.
            ByteBuffer pendingWeatherCommand = ByteBuffer.allocate(1 + 4 + 1 + 1 + 1 + (bytes.length) + 1);
            pendingWeatherCommand.order(ByteOrder.LITTLE_ENDIAN);
            pendingWeatherCommand.put((byte) 0x02);
            pendingWeatherCommand.putInt((int)(current.getTime()/1000L));
            pendingWeatherCommand.put(timeByte);
            pendingWeatherCommand.put(weatherCode);
            pendingWeatherCommand.put(temperature);
            pendingWeatherCommand.put(bytes);
            pendingWeatherCommand.put((byte) 0x00);
            sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, pendingWeatherCommand.array());

            // AMAZFIT_COR, AMAZFIT_BAND_2 and MI_BAND_4 get the current text again as the
            // location. AMAZFIT_GTR and AMAZFIT_VERGE_L get only the converted city name.
            switch (deviceModel) {
                case AMAZFIT_COR:
                case AMAZFIT_BAND_2:
                case MI_BAND_4:
                    ByteBuffer cityNameCommand = ByteBuffer.allocate(1 + bytes.length + 1);
                    cityNameCommand.order(ByteOrder.LITTLE_ENDIAN);
                    cityNameCommand.put((byte) 0x08);
                    cityNameCommand.put(bytes);
                    cityNameCommand.put((byte) 0x00);
                    sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, cityNameCommand.array());
                    break;
                case AMAZFIT_GTR:
                case AMAZFIT_VERGE_L:
                    location = transformText(appSettings, deviceModel, enableConversion, enableEmoticons, enablePowerUserMode, oldLocation);
                    bytes = encodeUtf8Limited(appSettings, deviceModel, location, Math.min(location.length(), charLimit), byteLimit);

                    cityNameCommand = ByteBuffer.allocate(1 + bytes.length + 1);
                    cityNameCommand.order(ByteOrder.LITTLE_ENDIAN);
                    cityNameCommand.put((byte) 0x08);
                    cityNameCommand.put(bytes);
                    cityNameCommand.put((byte) 0x00);
                    sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, cityNameCommand.array());
                    break;
            }
        }
    }

    /**
     * Joins city and condition. The city is cut to 10 characters (6 for CURRENT_PRECIP_CC) only
     * when the two together exceed charLimit. Example for MI_BAND_3 with limit 30: a 19-character
     * city and a 15-character text make 34, so the city is cut to 10 and the result has 10 + 1 +
     * 15 = 26 characters. Models not listed get the text unchanged.
     */
    private static String joinWeatherText(DeviceModel model, boolean useCurrentTimeAndMinMax, int charLimit, String oldLocation, String newText, String currentDisplay) {
        int currentDisplayMaxLocationLength = 10;
        if (currentDisplay.equals("CURRENT_PRECIP_CC")) {
            currentDisplayMaxLocationLength = 6;
        }
        switch (model) {
            case MI_BAND_3:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                newText = oldLocation + "," + newText;
                break;
            case AMAZFIT_COR:
            case AMAZFIT_BAND_2:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                newText = oldLocation + "," + newText;
                break;
            case AMAZFIT_BIP_WATCH:
            case AMAZFIT_BIP_LITE:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                // With current time and min/max on, the Bip models put the city after the text,
                // joined by the model's separator.
                if (useCurrentTimeAndMinMax) {
                    newText = newText + model.separator + oldLocation;
                } else {
                    newText = oldLocation + "," + newText;
                }
                break;
            case MI_BAND_4:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                // MI_BAND_4 joins with a comma and a space.
                newText = oldLocation + ", " + newText;
                break;
        }
        return newText;
    }

    /**
     * Two attempts. A false write waits 300 ms, BLUETOOTH_DISABLED stops at once, and any other
     * exception waits on the first attempt and is logged on the second. The outcome is not
     * returned to the caller.
     */
    private static void sendWithRetry(SharedPreferences sharedPreferences, BandConnection connection, BandCharacteristic characteristic, DeviceModel model, byte[] data) {
        boolean success = false;
        for (int i = 0; i < 2; i++) {
            try {
                // Only the WEATHER characteristic is written directly; every other characteristic
                // goes through the chunked WEATHER service.
                success = characteristic == BandCharacteristic.WEATHER ? connection.write(characteristic, data) : connection.writeChunked(BandConnection.BandServiceType.WEATHER, data, model);
                if (success) {
                    break;
                } else if (i < 2) {
                    // wait 6 x 50 ms, an interrupt only ends the waiting
                    for (int j = 0; j < 6; j++) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e2) {
                            break;
                        }
                    }
                }
            } catch (MiBandException e) {
                // Any other MiBandException type goes on to the next attempt without waiting.
                if (e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                    break;
                }
            } catch (Exception e) {
                if (i == 1) {
                    AlarmScheduler.logDeviceModel(model);
                    Crashlytics.log(Log.WARN, "MiBandIntentService", ".sendWeatherData() i: " + i);
                    Crashlytics.logException(e);
                } else {
                    for (int j = 0; j < 6; j++) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e2) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string, or a text that starts with ", ". Rain and snow are listed only when
     * strictly above 0.1 (0.01 with two decimals for imperial). Cloud cover is listed
     * from 5 upward. Numbers use the default locale, so the decimal mark may be a comma. For
     * example, metric rain 1.24 and cloud cover 40 give ", <rain label>:1.2<rain unit>, <cloud
     * label>:40%".
     */
    private static String buildConditionSuffix(Context context, boolean addPrecipitation, boolean addCloudCover, WeatherEntry current, TemperatureUnit unitSystem) {
        String conditions = "";
        if (addPrecipitation || addCloudCover) {
            // Metric default: one decimal place and a 0.1 threshold.
            String format = "%.1f";
            float minRain = 0.1f;
            switch (unitSystem) {
                case IMPERIAL:
                    format = "%.2f";
                    minRain = 0.01f;
                    break;
            }
            if (addPrecipitation) {
                // Float.compare > 0 means strictly greater, so exactly 0.1 is not shown.
                if (Float.compare(current.getRainValue(), minRain) > 0) {
                    conditions = context.getString(2131821386) + ":";
                    conditions += String.format(Locale.getDefault(), format, current.getRainValue()) + current.getRainUnit();
                }
                if (Float.compare(current.getSnowValue(), minRain) > 0) {
                    if (!conditions.isEmpty())
                        conditions += ", ";
                    conditions = conditions + context.getString(2131821387) + ":";
                    conditions += String.format(Locale.getDefault(), format, current.getSnowValue()) + current.getSnowUnit();
                }
            }
            // Cloud cover is an integer percentage; values from 5 up are listed.
            if (addCloudCover && current.getCloudsAll() >= 5) {
                if (!conditions.isEmpty())
                    conditions += ", ";
                conditions = conditions + context.getString(2131821379) + ":";
                conditions += String.format(Locale.getDefault(), "%d", current.getCloudsAll()) + "%";
            }
            if (!conditions.isEmpty()) {
                conditions = ", " + conditions;
            }
        }
        return conditions;
    }

    /**
     * Queues a battery and tracker read. The result goes out as READ_BATTERY_AND_TRACKER_RESULT
     * through the PendingIntent that sendResult fires.
     */
    public static void requestBatteryAndTracker(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", pendingIntent);
        start(context, intent);
    }

    /**
     * Queues TOUCH_READ_START, which enables touch events and starts recognition when it is
     * switched on.
     */
    public static void startTouchRead(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.TOUCH_READ_START");
        start(context, intent);
    }

    /**
     * Queues TOUCH_READ_STOP, which stops recognition and the band's touch events.
     */
    public static void stopTouchRead(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.TOUCH_READ_STOP");
        start(context, intent);
    }

    /**
     * Queues a one-shot pulse measurement; its outcome arrives as a PULSE_RESULT broadcast.
     */
    public static void startPulseContinuous(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_ON");
        // Same request code and intent as in stopPulseContinuous, so both methods share one
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("hu.selronia.mibandage.action.PULSE_RESULT"), 0);
        intent.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", pi);
        // The application context is passed here, unlike in the other starters.
        start(context.getApplicationContext(), intent);
    }

    public static void stopPulseContinuous(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_OFF");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("hu.selronia.mibandage.action.PULSE_RESULT"), 0);
        intent.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", pi);
        start(context, intent);
    }

    /**
     * Starts PulseContinuousService with the ON action, as a foreground service from O on.
     */
    public static void startPulseContinuousService(Context context) {
        Intent intent = new Intent(context, PulseContinuousService.class);
        intent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ON");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Even the OFF action is delivered as a foreground start on O and later.
     */
    public static void stopPulseContinuousService(Context context) {
        Intent intent = new Intent(context, PulseContinuousService.class);
        intent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_OFF");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Queues PULSE_CONTINUOUS_REPEAT, which writes the repeat command with up to two attempts.
     */
    public static void repeatPulseContinuous(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_REPEAT");
        start(context, intent);
    }

    /**
     * Computes the next band alarm as now plus the set interval, rounded up to a whole minute and
     * moved to the end of the do-not-disturb window when it falls inside it. Writes it to the band
     * with up to three attempts and arms a phone alarm half the interval earlier. A user request
     * (alarmRequest not null) clears the stored times first and skips the fallback at the end.
     * connectionCheck opens and closes a connection per attempt.
     */
    public static void setAlarm(Context context, SharedPreferences preferences,
            MiBandPreferences appSettings, DeviceModel deviceModel, AlarmRequest alarmRequest,
            boolean connectionCheck) {

        if(alarmRequest != null) {
            // Cleared so the fallback below finds no stale set_next time.
            appSettings.removeKey("pref_alarm_mi_band_time_set_next");
            appSettings.removeKey("pref_alarm_mi_band_time_set_prev");
            appSettings.removeKey("pref_alarm_mi_band_time");

        }

        Date start = null; Date end = null;
        // The window exists only with do-not-disturb on. Otherwise start stays null, and every
        // time counts as in time.
        if(appSettings.getAlarmMiBandDnd()) {
            long s = appSettings.getAlarmMiBandDndStart(); long e = appSettings.getAlarmMiBandDndEnd();
            start = UiUtils.toDate(s); end = UiUtils.toDate(e);
            // A window whose start is not before its end crosses midnight, so the end moves one
            // day on. Example: 22:00 to 06:00 ends at 06:00 the next day.
            if(start.getTime() >= end.getTime()) {
                Calendar c = GregorianCalendar.getInstance();
                c.setTime(end);
                c.add(Calendar.DATE, 1);
                end = c.getTime();
            }
        }

        // Interval in milliseconds; it is cast to int when added below.
        long offset = appSettings.getAlarmMiBandInterval();

        boolean messageSent = false;
        Calendar c = GregorianCalendar.getInstance();
        //now
        appSettings.setLong("pref_alarm_mi_band_time_set_prev", c.getTimeInMillis());

        //next zero second
        c.add(Calendar.MILLISECOND, (int) offset);
        //increase with 1 min if current time is bigger than 0 seconds
        if(c.get(Calendar.SECOND) != 0) {
            // Example: at 10:00:20.500 with 15 minutes, 10:15:20.500 becomes 10:16:00.000. A time
            // on a whole second, such as 10:15:00.400, only loses its milliseconds.
            c.add(Calendar.MINUTE, 1);
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        }
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));

        long next = c.getTimeInMillis();

        boolean inTime = true;
        // Inside the window, the band alarm is cleared and the next alarm moves to the window's
        // end, on a whole minute.
        if(start != null && next >= start.getTime() && next <= end.getTime()) {
            inTime = false;
            //inside the time range: clear the band alarm and move the alarm to the end of the range
            clearAlarm2(context, preferences, appSettings, deviceModel, alarmRequest, connectionCheck);

            c.setTime(end);
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
            next = c.getTimeInMillis();
        }

        BandCharacteristic characteristic;
        byte[] messageBytes = null;
        // Chunked models get a command through the REMINDER service: 11, 0xff, 9, three zeros, the
        // encoded date and time, a short text and a zero. The buffer size assumes a 7-byte
        // date/time from encodeDateTime.
        if(deviceModel.supportsChunked()) {
            characteristic = BandCharacteristic.CHUNKED_TRANSFER;
            String message = transformText(appSettings, deviceModel, appSettings.getTextConversion(), true, appSettings.getTextUppercase(), context.getString(R.string.notif_status_saat));
            // At most 16 characters and 48 bytes of the converted status text.
            byte[] messageRaw = encodeUtf8Limited(appSettings, deviceModel, message, Math.min(message.length(), 16), 48);

            ByteBuffer buffer = ByteBuffer.allocate(6 + 7 + 1 + messageRaw.length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //index 0
            buffer.put((byte) 11);

            //1
            buffer.put((byte) 0xff);
            //2
            buffer.put((byte) 9);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put(BandConnection.encodeDateTime(c));
            buffer.put(messageRaw);
            buffer.put((byte) 0x00);
            messageBytes = buffer.array();
        }
        else {
            // Other models get TIME_SET with the hour and minute in bytes 2 and 3.
            characteristic = BandCharacteristic.TIME_SET;
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);

            //minute resolution
            messageBytes = BandCharacteristic.TIME_SET.getValue();
            messageBytes[2] = (byte) h;
            messageBytes[3] = (byte) m;

            byte[] msgBytesSchedule = BandCharacteristic.ALARM_SET.getValue();
            msgBytesSchedule[2] = (byte) h;
            msgBytesSchedule[3] = (byte) m;

        }

        //read time is half of the offset before the alarm
        c.add(Calendar.MILLISECOND, (int) (offset/2 * -1));
        long nextRead = c.getTimeInMillis();

        if(AndroidBroadcastReceiver.isDeviceSet(preferences)) {

            for (int i = 0; i < 3; i++) {
                BandConnection connection = null;
                try {
                    // connectionCheck true uses a separate connection, closed in finally; false
                    // reuses the shared one.
                    connection = connectionCheck ? BandConnection.open(preferences) : BandConnection.open(preferences, appSettings);

                    //wait for device to set up if related
                    int wait = 0;
                    // Six 50 ms sleeps give the connection about 300 ms to set up; an interrupt
                    // ends the wait early.
                    while (wait < 6) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                        wait++;
                    }

                    if(characteristic == BandCharacteristic.CHUNKED_TRANSFER) {
                        messageSent = connection.writeChunked(BandConnection.BandServiceType.REMINDER, messageBytes, deviceModel);
                    }
                    else {
                        messageSent = connection.write(characteristic, messageBytes);
                    }

                    if (!messageSent) {
                        // A false write waits 1.5 seconds before the next attempt, except after
                        // the third.
                        if (i < 2) {
                            //wait a bit
                            int x = 0;
                            while (x < 3) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                    break;
                                }
                                x++;
                            }
                        }
                        //retry
                    } else {
                        // Stored only after a successful write.
                        appSettings.setLong("pref_alarm_mi_band_time", next);
                        appSettings.setLong("pref_alarm_mi_band_time_set_next", nextRead);
                        boolean useAlarmManager = appSettings.getAlarmMiBandService();
                        // Inside the window with the service option on, either an alarm clock
                        // (which the system shows to the user) or LostAlarmService arms the read.
                        if(inTime && useAlarmManager) {
                            if(appSettings.getAlarmMiBandClock() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                Intent nowIntent = new Intent(context.getApplicationContext(), AlarmActivity.class);
                                PendingIntent viewIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, nowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextRead, viewIntent), MiBandIntentService.getAlarmPendingIntent(context));
                            }
                            else {
                                Intent lostIntent = new Intent(context, LostAlarmService.class);
                                lostIntent.putExtra("hu.selronia.mibandage.extra.ALARM_MI_BAND_NEXT_TIME", nextRead);
                                LostAlarmService.startServiceOrStartForegroundService(context, lostIntent);
                            }
                        }
                        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP, nextRead, p2);
                        }
                        else {
                            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                            // Cancelled first, so only one alarm with this PendingIntent remains.
                            manager.cancel(p2);
                            manager.setExact(AlarmManager.RTC_WAKEUP, nextRead, p2);
                        }
                        //finish
                        break;
                    }
                } catch (MiBandException e) {
                    // Bluetooth off ends the attempts at once.
                    if(e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    //open connection error
                    if(i != 2) {
                        //wait a bit
                        int x = 0;
                        while (x < 3) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                            x++;
                        }
                    }
                    else {
                        AlarmScheduler.logDeviceModel(deviceModel);
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".onHandleIntent() ACTION_ALARM_MI_BAND_ON i: " + String.valueOf(i));
                        Crashlytics.logException(e);
                    }
                } finally {
                    // Only a connection opened here is closed; the shared one stays open.
                    if(connection != null && connectionCheck) connection.close();
                }
            }
        }

        // The flag is stored, and the ongoing notification refreshed, only when the window state
        // changed.
        if(inTime != appSettings.getAlarmMiBandInTime()) {
            appSettings.setBoolean("pref_alarm_mi_band_in_time", inTime);
            AndroidNotificationListenerService.requestOngoingUpdate(context, appSettings);
        }
        // A written alarm or a user request needs no fallback.
        if(messageSent || alarmRequest != null) {
            //alarm set completed or user command
            return;
        }


        // Fallback after a failed write: set_next holds the read time of the last successful
        // write, and set_prev was set to now above.
        long n = appSettings.getAlarmMiBandTimeSetNext();
        long p = appSettings.getAlarmMiBandTimeSetPrev();
        long footprint = 15000;
        long nf = n - footprint;

        // When a set_next is stored and, moved 15 seconds earlier, differs from set_prev, it is
        // rewritten and the read is armed again at nextRead. With no stored set_next, nothing is
        // armed.
        if(n != 0 && nf != p) {
            appSettings.setLong("pref_alarm_mi_band_time_set_next", nf);

            // Without the service option, or outside the window, an exact AlarmManager alarm is
            // used.
            if(!appSettings.getAlarmMiBandService() || !inTime) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, nextRead, p2);
                }
                else {
                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                    manager.cancel(p2);
                    manager.setExact(AlarmManager.RTC_WAKEUP, nextRead, p2);
                }
                return;
            }
            else if(appSettings.getAlarmMiBandClock() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent nowIntent = new Intent(context.getApplicationContext(), AlarmActivity.class);
                PendingIntent viewIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, nowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextRead, viewIntent), MiBandIntentService.getAlarmPendingIntent(context));
                return;
            }
            else {
                //use lost alarm service to restore the alarm
                Intent lostIntent = new Intent(context, LostAlarmService.class);
                lostIntent.putExtra("hu.selronia.mibandage.extra.ALARM_MI_BAND_NEXT_TIME", nextRead);
                LostAlarmService.startServiceOrStartForegroundService(context, lostIntent);
                return;
            }

        }
    }

    /**
     * Removes the band alarm: stops LostAlarmService, cancels the phone alarm and writes an empty
     * alarm with up to three attempts. A user request clears the stored next and previous times
     * first, and the stored alarm time only after the band accepted the clear.
     */
    public static void clearAlarm2(Context context, SharedPreferences preferences, MiBandPreferences appSettings, DeviceModel deviceModel, AlarmRequest alarmRequest, boolean connectionCheck) {

        if(alarmRequest != null) {
            //remove next and prev

            appSettings.removeKey("pref_alarm_mi_band_time_set_next");
            appSettings.removeKey("pref_alarm_mi_band_time_set_prev");

        }

        // Cleared before the write, so no restore runs while the band alarm is being cleared.
        LostAlarmService.clear(context);

        //remove android alarm
        PendingIntent broadcast = MiBandIntentService.getAlarmPendingIntent(context);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);

        byte[] messageBytes;
        BandCharacteristic characteristic;
        boolean messageSent = false;
        if(AndroidBroadcastReceiver.isDeviceSet(preferences)) {
            if(deviceModel.supportsChunked()) {
                // Chunked models get six bytes: 11, 0xff and four zeros.
                ByteBuffer buffer = ByteBuffer.allocate(6);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                //index 0
                buffer.put((byte) 11);
                //1
                buffer.put((byte) 0xff);
                //2
                buffer.put((byte) 0x00);

                buffer.put((byte) 0x00);
                buffer.put((byte) 0x00);
                buffer.put((byte) 0x00);
                messageBytes = buffer.array();
                characteristic = BandCharacteristic.CHUNKED_TRANSFER;

            }
            else {
                characteristic = BandCharacteristic.ALARM_SET;
                // ALARM_SET is written with its default value, so no bytes are built.
                messageBytes = null;
            }

            for (int i = 0; i < 3; i++) {
                BandConnection connection = null;
                try {
                    connection = connectionCheck ? BandConnection.open(preferences) : BandConnection.open(preferences, appSettings);

                    //wait for device to set up if related
                    int wait = 0;
                    while (wait < 6) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                        wait++;
                    }

                    if(characteristic == BandCharacteristic.CHUNKED_TRANSFER) {
                        messageSent = connection.writeChunked(BandConnection.BandServiceType.REMINDER, messageBytes, deviceModel);
                    }
                    else {
                        messageSent = connection.writeDefault(characteristic);
                    }
                    // Success ends the attempts. A false write waits 1.5 seconds before the next
                    // attempt, except after the third.
                    if (messageSent) {
                        break;
                    }
                    //retry
                    if(i < 2) {
                        //wait a bit
                        int x = 0;
                        while (x < 3) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                            x++;
                        }
                    }
                }
                catch (MiBandException e) {
                    if(e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                }
                catch (Exception e) {
                    //open connection error
                    if(i != 2) {
                        //wait a bit
                        int x = 0;
                        while (x < 3) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                            x++;
                        }
                    }
                    else {
                        AlarmScheduler.logDeviceModel(deviceModel);
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearAlarm() index: " + String.valueOf(i));
                        Crashlytics.logException(e);
                    }
                }
                finally {
                    if(connection != null && connectionCheck) connection.close();
                }
            }
        }

        // The stored alarm time is removed only for a user request that reached the band.
        if(messageSent && alarmRequest != null) {
            appSettings.removeKey("pref_alarm_mi_band_time");
        }
    }


    /**
     * Starts a pulse measurement with up to two attempts: pulse on, then PULSE_START, or
     * PULSE_CONTINUOUS_START for AMAZFIT_ARC. Returns true at the first full success;
     * BLUETOOTH_DISABLED ends the attempts.
     */
    private static boolean pulse2(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData) {
        boolean result = false;

        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);

                    result = miBand2X.setPulse(true);
                    if (result) {
                        if (MiBandSessionState.getBondedDevice(sharedPreferences) != DeviceModel.AMAZFIT_ARC) {
                            result = miBand2X.writeDefault(BandCharacteristic.PULSE_START);
                        } else {
                            result = miBand2X.writeDefault(BandCharacteristic.PULSE_CONTINUOUS_START);
                        }

                        if (result) return true;
                    }

                    // No wait after the second attempt.
                    if (i > 0) break;

                    // Wait up to about a second before the next attempt
                    try {
                        final long startTime = System.currentTimeMillis();
                        // Up to 190 sleeps of 5 ms, nominally 950 ms. The elapsed-time check caps
                        // the wait at one second when sleeps run long.
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception ex) {
                    // A generic exception on the first attempt only pauses before the retry. Only
                    // a failure on the last attempt is reported to AlarmScheduler and
                    // Crashlytics.
                    if (i==1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulse() i: " + i);
                        Crashlytics.logException(ex);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Switches the pulse off with up to two attempts. Only models that support pulse off, or any
     * model outside PULSE mode, get the command; otherwise result stays false and false is
     * returned. AMAZFIT_ARC also needs PULSE_STOP.
     */
    private static boolean pulseOff2(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData){
        boolean result = false;

        final DeviceModel deviceModel = MiBandSessionState.getBondedDevice(sharedPreferences);
        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);
                    final String pulseMode = miBand2XPreferenceData.getPulseMode();
                    // In PULSE mode, on a model without pulse off, nothing is written.
                    if ((deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode))) {
                        result = miBand2X.setPulse(false);
                    }
                    if (result) {
                        if (deviceModel != DeviceModel.AMAZFIT_ARC) {
                            return true;
                        } else {
                            result = miBand2X.writeDefault(BandCharacteristic.PULSE_STOP);
                        }

                        if (result) return true;
                    }

                    if (i > 0) {
                        break;
                    }

                    try {
                        final long startTime = System.currentTimeMillis();
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(deviceModel);
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseOff() index: " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Decides whether now is inside the pulse window, arms the next PULSE_ON alarm and, inside the
     * window, starts a measurement unless the last one is recent. The in-window flag is stored,
     * and the ongoing notification updated, when it changes. Outside the window the band's pulse
     * is switched off where allowed.
     */
    private static void schedulePulse(Context c, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData, DeviceModel deviceModel, boolean disableSkipByDuration) {
        final boolean pulse = miBand2XPreferenceData.getPulseTimeAllDay();
        final Date start = UiUtils.toDate(miBand2XPreferenceData.getPulseTimeStart());
        final Date end = UiUtils.toDate(miBand2XPreferenceData.getPulseTimeEnd());
        final long interval = miBand2XPreferenceData.getPulseInterval();
        final Calendar calendar = GregorianCalendar.getInstance();
        final long now = calendar.getTimeInMillis();
        final PulseDatabase dbHelper = new PulseDatabase(c);
        final PulseReading lastPulse = dbHelper.getLatestPulse();
        // With no stored reading the time is 0, so the recency check below always passes.
        final long lastTimePulsed = lastPulse == null ? 0L : lastPulse.getTimestamp();
        dbHelper.close();

        // By default, skip pulse
        boolean pulseInTime = false;
        long timeToSetAlarm = 0;
        // True when all day; in a normal window with start <= now < end; or in a window across
        // midnight (start >= end) with now >= start or now < end. Equal start and end count as
        // crossing, which covers the whole day. Example: 22:00 to 06:00 at 23:30 is inside.
        if (pulse || (start.getTime()<end.getTime() && now>=start.getTime() && now<end.getTime()) || (start.getTime()>=end.getTime() && (now>=start.getTime() || now<end.getTime()))) {
            // Inside the set time: schedule the next pulse after the interval
            calendar.add(Calendar.MILLISECOND, (int) interval);
            if (calendar.get(Calendar.SECOND)!=0) {
                // Seconds and milliseconds are zeroed, so the time is rounded down. Example:
                // 10:00:40 plus 10 minutes gives 10:10:00.
                calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            }
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            timeToSetAlarm = calendar.getTimeInMillis();

            if (!pulse) {
                // The next pulse is not set later than the end of the set time
                if (start.getTime() < end.getTime()) {
                    if (timeToSetAlarm > end.getTime())
                        timeToSetAlarm = end.getTime();
                } else if (timeToSetAlarm > end.getTime() && timeToSetAlarm < start.getTime()) {
                    timeToSetAlarm = end.getTime();
                }
            }

            // Stored for the user interface; the alarm itself is armed at the end of the method.
            miBand2XPreferenceData.setLong("pref_pulse_time_set_next",
                    timeToSetAlarm
            );

            pulseInTime = true;
        } else {
            // Outside the set time: schedule the next pulse at the next start
            if (now<start.getTime()) {
                // Before today's start the next time is that start; otherwise it is tomorrow's
                // start.
                timeToSetAlarm = start.getTime();
            } else {
                calendar.setTime(start);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                timeToSetAlarm = calendar.getTimeInMillis();
            }

            miBand2XPreferenceData.setLong("pref_pulse_time_set_next",
                    timeToSetAlarm
            );

            // Turn the pulse off unless the model keeps it on in PULSE mode
            String pulseMode = miBand2XPreferenceData.getPulseMode();
            if ((deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode))) {
                try {
                    BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);
                    // Failures are ignored; the next alarm tries again.
                    miBand2X.setPulse(false);
                } catch (Exception ignored) { }
            }
        }

        // Update setting if a different value was calculated
        if (pulseInTime != miBand2XPreferenceData.getPulseInTime()) {
            miBand2XPreferenceData.setBoolean("pref_pulse_in_time",
                    pulseInTime
            );

            // Update the notification's content
            AndroidNotificationListenerService.requestOngoingUpdate(c, miBand2XPreferenceData);

            // Leaving the window with the shade notification on refreshes the online pulse
            // service.
            if (!pulseInTime && miBand2XPreferenceData.getPulseNotificationShade()) {
                PulseOnlineIntentService.startUpdate(MiBandageApp.instance);
            }
        }

        // disableSkipByDuration forces the measurement. Example: interval 30 minutes and the last
        // pulse 10 minutes ago: 10 is below 15, so no measurement is taken.
        if (pulseInTime && (disableSkipByDuration || (lastTimePulsed+interval/2L)<=now)) {
            if (pulse2(c, sharedPreferences, miBand2XPreferenceData)) {
                // After a measurement starts, the start signal vibrates with the stored values.
                if (miBand2XPreferenceData.getPulseSignalStart()) {
                    final Intent vibrateIntent = new Intent(c, MiBandIntentService.class);
                    vibrateIntent.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                    vibrateIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{
                            miBand2XPreferenceData.getPulseSignalStartIntensity(),
                            miBand2XPreferenceData.getPulseSignalStartPause(),
                            miBand2XPreferenceData.getPulseSignalStartTimes()
                    });
                    start(c, vibrateIntent);
                }
            }
        }

        if (timeToSetAlarm != 0) {
            AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = getPulseOnPendingIntent(c);
            // Cancelled first, so exactly one PULSE_ON alarm remains.
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToSetAlarm,
                        pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToSetAlarm,
                        pendingIntent);
            }
        }
    }

    /**
     * Stops scheduled pulses: removes the stored next time, cancels the alarm, then switches the
     * band off through pulseOff2.
     */
    private static void cancelPulse(Context c, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData) {
        miBand2XPreferenceData.removeKey("pref_pulse_time_set_next");

        PendingIntent pendingIntent = getPulseOnPendingIntent(c);
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        pulseOff2(c, sharedPreferences, miBand2XPreferenceData);
    }

    /**
     * One-shot measurement on, with up to two attempts: the static one-shot flag first, then
     * PULSE_CONTINUOUS_START. open is called at the start of each attempt; BLUETOOTH_DISABLED ends
     * the attempts.
     */
    private static boolean pulseContinuousOne2(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData) {
        boolean result = false;

        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);

                    result = BandConnection.setPulseContinuousOne(true);
                    if (result) {
                        result = miBand2X.writeDefault(BandCharacteristic.PULSE_CONTINUOUS_START);

                        if (result) return true;
                    }

                    if (i > 0) break;

                    try {
                        final long startTime = System.currentTimeMillis();
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i==1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOne() " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes PULSE_CONTINUOUS_REPEAT with up to two attempts and returns at the first success.
     */
    private static void pulseContinuousRepeatOff(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData) {
        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);

                    if (miBand2X.writeDefault(BandCharacteristic.PULSE_CONTINUOUS_REPEAT)) return;

                    if (i > 0) break;

                    try {
                        final long startTime = System.currentTimeMillis();
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i==1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOneOff() " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }
    }

    /**
     * Ends the one-shot measurement: true when the band switched it off, or when it is left on (a
     * continuous measurement still runs, or the model keeps it on); false when the band could not
     * be told.
     */
    private static boolean pulseContinuousOff(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData, DeviceModel deviceModel) {
        // Cleared before anything else, even when the band is never told.
        BandConnection.pulseContinuousOneOn = false;

        final String pulseMode = miBand2XPreferenceData.getPulseMode();
        // The band is asked only while neither the continuous service nor continuous mode is
        // running, and only where pulse off is allowed.
        if (!PulseContinuousService.running && !BandConnection.continuousPulseMode && (deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode))) {
            if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
                for (int i = 0; i < 2; i++) {
                    try {
                        // The connection is opened before the static call; the returned object is
                        // not used.
                        BandConnection.open(sharedPreferences, miBand2XPreferenceData);

                        if (BandConnection.setPulseContinuousOne(false)) return true;

                        if (i > 0) break;

                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    } catch (MiBandException e) {
                        if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break;
                        }
                    } catch (Exception e) {
                        if (i==1) {
                            AlarmScheduler.logDeviceModel(deviceModel);
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOneOff() " + i);
                            Crashlytics.logException(e);
                        } else {
                            try {
                                final long startTime = System.currentTimeMillis();
                                for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                    Thread.sleep(5L);
                                }
                            } catch (InterruptedException ignored) { }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Continuous measurement on, with up to three attempts. It waits after the first two failures
     * and logs an exception only on the third.
     */
    private static boolean pulseContinuous2(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData) {
        boolean result = false;

        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 3; i++) {
                try {
                    BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);

                    result = BandConnection.setPulseContinuous(true);
                    if (result) {
                        result = miBand2X.writeDefault(BandCharacteristic.PULSE_CONTINUOUS_START);

                        if (result) return true;
                    }

                    if (i < 2) {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                } catch (MiBandException e) {
                    if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i==2) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuous() " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Ends continuous mode; the band is told only when PulseContinuousService is not running. In
     * PULSE mode, on a model without pulse off, result stays true and the method returns at once.
     */
    private static void stopPulseContinuous(Context context, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData, DeviceModel deviceModel) {
        BandConnection.continuousPulseMode = false;
        if (!PulseContinuousService.running) {
            if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
                for (int i = 0; i < 3; i++) {
                    try {
                        // Nothing to turn off when the model keeps the pulse on in PULSE mode
                        boolean result = true;
                        final String pulseMode = miBand2XPreferenceData.getPulseMode();
                        if (deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode)) {
                            result = BandConnection.setPulseContinuous(false);
                        }
                        if (result) return;

                        // From the second attempt on, a failure goes straight to the next attempt
                        // without the wait.
                        if (i > 0) continue;

                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    } catch (MiBandException e) {
                        if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break;
                        }
                    } catch (Exception e) {
                        if (i==1) {
                            AlarmScheduler.logDeviceModel(deviceModel);
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOneOff() " + i);
                            Crashlytics.logException(e);
                        } else {
                            try {
                                final long startTime = System.currentTimeMillis();
                                for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                    Thread.sleep(5L);
                                }
                            } catch (InterruptedException ignored) { }
                        }
                    }
                }
            }
        }
    }

    /**
     * Offline pulse. Inside its window, writes the interval and, for MI_BAND_4, AMAZFIT_GTR and
     * AMAZFIT_VERGE_L, the SpO2 and cardio settings, then arms an alarm at the window's end; a
     * failure retries in 15 minutes. Outside the window, or with the option off, the band setting
     * is cleared; outside the window the next start is also armed. The PULSE_OFFLINE alarm leads
     * back here, so each window edge is re-evaluated.
     */
    private static void setPulseOffline2(Context c, SharedPreferences sharedPreferences, MiBandPreferences miBand2XPreferenceData, DeviceModel deviceModel) {
        if (miBand2XPreferenceData.getPulseOffline()) {
            final boolean pulseOffline = miBand2XPreferenceData.getPulseOfflineTimeAllDay();
            final long start = miBand2XPreferenceData.getPulseOfflineTimeStart();
            final long end = miBand2XPreferenceData.getPulseOfflineTimeEnd();
            final boolean includeSpOFF = miBand2XPreferenceData.getPulseOfflineSpo2();
            final boolean includeCardioActivity = miBand2XPreferenceData.getPulseOfflineAlertHigh();
            final Date startDate = UiUtils.toDate(start);
            final Date endDate = UiUtils.toDate(end);
            final Calendar calendar = GregorianCalendar.getInstance();
            final long now = calendar.getTimeInMillis();
            // All day, or inside the set time
            if (pulseOffline || (startDate.getTime() < endDate.getTime() && now >= startDate.getTime() && now < endDate.getTime()) || (startDate.getTime() >= endDate.getTime() && (now >= startDate.getTime() || now < endDate.getTime()))) {
                boolean result = false;
                if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
                    for (int i = 0; i < 2; i++) {
                        try {
                            BandConnection miBand2X = BandConnection.open(sharedPreferences, miBand2XPreferenceData);
                            byte[] pulseOfflineValue = BandConnection.concatBytes(
                                    BandCharacteristic.PULSE_OFFLINE_ON.getValue(),
                                    new byte[] { (byte) (int) (miBand2XPreferenceData.getPulseOfflineInterval() / 60000L) }
                            );
                            result = miBand2X.write(BandCharacteristic.PULSE_OFFLINE_ON, pulseOfflineValue);
                            // Mi Band 4, Amazfit GTR and Amazfit Verge L
                            if (result && (deviceModel == DeviceModel.MI_BAND_4 || deviceModel == DeviceModel.AMAZFIT_GTR || deviceModel == DeviceModel.AMAZFIT_VERGE_L)) {
                                if (includeSpOFF) {
                                    result = miBand2X.writeDefault(BandCharacteristic.PULSE_SPO2_ON);
                                } else {
                                    result = miBand2X.writeDefault(BandCharacteristic.PULSE_SPO2_OFF);
                                }

                                if (includeCardioActivity) {
                                    final byte[] cardioConfiguration = BandCharacteristic.PULSE_CARDIO_CONFIGURATION.getValue();
                                    // Byte 4 of the cardio command holds the high heart-rate
                                    // limit.
                                    cardioConfiguration[4] = (byte) miBand2XPreferenceData.getPulseOfflineAlertHighValue();
                                    result = miBand2X.write(BandCharacteristic.PULSE_CARDIO_CONFIGURATION, cardioConfiguration);
                                } else {
                                    result = miBand2X.writeDefault(BandCharacteristic.PULSE_CARDIO_ON);
                                }
                            }

                            if (result) break;

                            if (i > 0) break;

                            try {
                                final long startTime = System.currentTimeMillis();
                                for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                    Thread.sleep(5L);
                                }
                            } catch (InterruptedException ignored) { }
                        } catch (MiBandException e) {
                            if (e.getExceptionType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                                // No further try is scheduled
                                result = true;
                                break;
                            }
                        } catch (Exception e) {
                            if (i == 1) {
                                AlarmScheduler.logDeviceModel(deviceModel);
                                Crashlytics.log(Log.WARN, "MiBandIntentService", ".setPulseOffline()" + i);
                                Crashlytics.logException(e);
                            } else {
                                try {
                                    final long startTime = System.currentTimeMillis();
                                    for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                        Thread.sleep(5L);
                                    }
                                } catch (InterruptedException ignored) { }
                            }
                        }
                    }
                }

                // Success
                if (result) {
                    // All day, or equal start and end: no end alarm is armed, and the setting
                    // stays on.
                    if (!pulseOffline && startDate.getTime() != endDate.getTime()) {
                        long toMorning = endDate.getTime();
                        // Across midnight and after the end time, the end is tomorrow. Example:
                        // 22:00 to 06:00 at 23:00 arms 06:00 the next day.
                        if (startDate.getTime() > endDate.getTime() && now>endDate.getTime()) {
                            calendar.setTime(endDate);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            toMorning = calendar.getTimeInMillis();
                        }
                        AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
                        PendingIntent pendingIntent = getPulseOfflinePendingIntent(c);
                        alarmManager.cancel(pendingIntent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, toMorning,
                                    pendingIntent);
                        } else {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, toMorning,
                                    pendingIntent);
                        }
                    }
                } else { // Failed: schedule another try
                    AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
                    PendingIntent pendingIntent = getPulseOfflinePendingIntent(c);
                    alarmManager.cancel(pendingIntent);
                    // Retry in 15 minutes.
                    final long startConnecting = now+15*60*1000;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startConnecting,
                                pendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, startConnecting,
                                pendingIntent);
                    }
                }
            } else {
                // Outside the set time: clear pulse offline and schedule it at the next start
                long toMorning = startDate.getTime();
                // Today's start if it is still ahead, else tomorrow's.
                if (now>=startDate.getTime()) {
                    calendar.setTime(startDate);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    toMorning = calendar.getTimeInMillis();
                }

                // Clears first. The clear may arm its own 15-minute retry, which the cancel below
                // replaces with the start alarm.
                scheduleClearPulseOffline(c, sharedPreferences, miBand2XPreferenceData);

                AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
                PendingIntent pendingIntent = getPulseOfflinePendingIntent(c);
                alarmManager.cancel(pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, toMorning,
                            pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, toMorning,
                            pendingIntent);
                }
            }
        } else {
            // Option off: the band setting is cleared.
            scheduleClearPulseOffline(c, sharedPreferences, miBand2XPreferenceData);
        }
    }

    /**
     * Cancels the PULSE_OFFLINE alarm, then writes CLEAR_PULSE_OFFLINE with up to two attempts.
     * With the adapter off, no alarm is left armed. A failed clear arms a retry in 15 minutes on
     * the same alarm, which leads back into setPulseOffline2.
     */
    private static void scheduleClearPulseOffline(final Context context, final SharedPreferences sharedPref, final MiBandPreferences appSettings) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pi = getPulseOfflinePendingIntent(context);
        alarmMgr.cancel(pi);
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            boolean success = false;
            if (AndroidBroadcastReceiver.isDeviceSet(sharedPref)) {
                for (int i = 0; i < 2; i++) {
                    try {
                        success = BandConnection.open(sharedPref, appSettings).writeDefault(BandCharacteristic.CLEAR_PULSE_OFFLINE);
                        // The pause follows the first attempt even after a successful write,
                        // because it comes before the success check below.
                        if (i <= 0) {
                            try {
                                final long now = System.currentTimeMillis();
                                for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                        }
                    } catch (MiBandException me) {
                        if (me.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            // No reschedule while Bluetooth is off
                            success = true;
                            break;
                        }
                    } catch (Exception e) {
                        if (i == 1) {
                            AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPref));
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearPulseOffline() i: " + i);
                            Crashlytics.logException(e);
                        } else {
                            try {
                                long now = System.currentTimeMillis();
                                for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                        }
                    }
                    if (success) {
                        break;
                    }
                }
            }

            if (!success) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 15 * 60 * 1000L, pi);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 15 * 60 * 1000L, pi);
                }
            }
        }
    }

    /**
     * Writes SLEEP_ASSISTANT_ON or SLEEP_ASSISTANT_OFF with up to two attempts and returns whether
     * it succeeded. enabled false returns false without contacting the band. ownConnection opens a
     * connection per attempt and closes it.
     */
    public static boolean setSleepAssistant2(
            final boolean enabled,
            final SharedPreferences sharedPref,
            final MiBandPreferences appSettings,
            final boolean on,
            final boolean ownConnection) {
        boolean success = false;
        if (enabled) {
            for (int i = 0; i < 2; i++) {
                BandConnection bandConnection = null;
                try {
                    bandConnection = ownConnection ?
                            BandConnection.open(sharedPref) :
                            BandConnection.open(sharedPref, appSettings);
                    success = bandConnection.writeDefault(
                            on ? BandCharacteristic.SLEEP_ASSISTANT_ON : BandCharacteristic.SLEEP_ASSISTANT_OFF);
                    if (success) {
                        return success;
                    } else if (i <= 0) {
                        try {
                            final long now = System.currentTimeMillis();
                            for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ie) {
                            // Ignore
                        }
                    }
                } catch (MiBandException me) {
                    if (me.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        // Bluetooth off returns the result so far, which is false.
                        return success;
                    }
                } catch (Exception e) {
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPref));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".setSleepAssistant() i: " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long now = System.currentTimeMillis();
                            for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ie) {
                            // Ignore
                        }
                    }
                } finally {
                    // Only a connection opened here is closed here
                    if (bandConnection != null && ownConnection) {
                        bandConnection.close();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Drives the one-time timer or the stopper. If neither is active, or there is no alert time,
     * the alarm is cancelled. Once the alert time is reached it rings or shows the message, resets
     * all four settings and may turn touch on. Before then it shows the timer text, writes the
     * band alarm for the ALARM type and arms the next wake-up. Any throwable is rethrown
     * unchanged.
     */
    public static void setTimeTimer2(final Context context, final SharedPreferences sharedPreferences, final MiBandPreferences appSettings, final boolean connected) {
        try {
            final boolean onceStopperTimer = appSettings.getTimeTimer();
            final boolean autoStartStopperTimer = appSettings.getTimeStopper();
            long t = appSettings.getTimeTimerTimeAlert();
            final long currentTimeTimerTimeStart = appSettings.getTimeTimerTimeStart();
            // && binds tighter than ||: the alarm is cancelled when both are off, or when the
            // alert time is not positive.
            if (!onceStopperTimer && !autoStartStopperTimer || t <= 0) {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(getTimerStopperPendingIntent(context));
                return;
            }
            final String onceType;
            final boolean onceNotification;
            final String onceTitle;
            final boolean entireOnceRepeat;
            final long entireOnceFirstDelay;
            final long entireOnceRepeatDelay;
            final boolean syncSettings;
            final boolean touchMode;
            final boolean touchAfterAlert;
            final boolean touchAfterStop;
            // The timer's settings win when both are on.
            if (onceStopperTimer) {
                onceType = appSettings.getTimeTimerAlert();
                onceNotification = appSettings.getTimeTimerText();
                onceTitle = appSettings.getTimeTimerTextMessage();
                entireOnceRepeat = appSettings.getTimeTimerReminder();
                entireOnceFirstDelay = appSettings.getTimeTimerReminderIntervalBefore();
                entireOnceRepeatDelay = appSettings.getTimeTimerReminderIntervalRepeat();
                syncSettings = appSettings.getTimeTimerEnableBluetooth();
                touchMode = false;
                touchAfterAlert = false;
                touchAfterStop = false;
            } else {
                onceType = appSettings.getTimeStopperAlert();
                onceNotification = appSettings.getTimeStopperText();
                onceTitle = appSettings.getTimeStopperTextMessage();
                entireOnceRepeat = appSettings.getTimeStopperReminder();
                entireOnceFirstDelay = appSettings.getTimeStopperReminderIntervalBefore();
                entireOnceRepeatDelay = appSettings.getTimeStopperReminderIntervalRepeat();
                touchMode = appSettings.getTimeStopperTouch();
                touchAfterAlert = appSettings.getTimeStopperTouchShow();
                touchAfterStop = appSettings.getTimeStopperTouchRecord();
                syncSettings = appSettings.getTimeStopperEnableBluetooth();
            }
            final long now = System.currentTimeMillis();
            if (syncSettings) {
                // The chosen settings may switch Bluetooth on first.
                MiBandageUtils.enableBluetooth(sharedPreferences);
            }
            // Due: alerts once, then clears the timer and stopper state.
            if (now >= t) {
                switch (onceType) {
                    case "BELL": {
                        Intent alert = new Intent(context, MiBandIntentService.class);
                        alert.setAction(AlertAction.ALERT_BELL.toString());
                        MiBandIntentService.start(context, alert);
                        if (onceNotification && onceTitle != null) {
                            final DeviceModel deviceModel = MiBandSessionState.getBondedDevice(sharedPreferences);
                            // Models with long text get the title, the label and the time, then
                            // the function name, joined by SEPARATOR; others get only the title.
                            if (deviceModel != null && deviceModel.isLongTextSupported()) {
                                final String functionName =
                                        context.getString(onceStopperTimer ? 2131821268 : 2131821267);
                                final String timeAlarmListTitle =
                                        context.getString(onceStopperTimer ? 2131821274 : 2131821256) + ":";
                                final String timeAlarmListValue = onceTitle + DeviceModel.SEPARATOR + timeAlarmListTitle + deviceModel.valueSeparator + UiUtils.formatDateTime(context, t) + DeviceModel.SEPARATOR + functionName + DeviceModel.SEPARATOR;
                                // The notifier enables touch, waits up to 12 seconds or for a
                                // touch, then sends the text.
                                new AlarmNotifier(null, timeAlarmListValue);
                            } else {
                                new AlarmNotifier(onceTitle, null);
                            }
                        }
                        break;
                    }
                    // ALARM type: the band alarm written earlier rings, so only the message is
                    // shown.
                    case "ALARM": {
                        if (onceNotification && onceTitle != null) {
                            final DeviceModel deviceModel = MiBandSessionState.getBondedDevice(sharedPreferences);
                            if (deviceModel != null && deviceModel.isLongTextSupported()) {
                                final String functionName =
                                        context.getString(onceStopperTimer ? 2131821268 : 2131821267);
                                final String timeAlarmListTitle =
                                        context.getString(onceStopperTimer ? 2131821274 : 2131821256) + ":";
                                final String timeAlarmListValue = onceTitle + DeviceModel.SEPARATOR + timeAlarmListTitle + deviceModel.valueSeparator + UiUtils.formatDateTime(context, t) + DeviceModel.SEPARATOR + functionName + DeviceModel.SEPARATOR;
                                new AlarmNotifier(null, timeAlarmListValue);
                            } else {
                                new AlarmNotifier(onceTitle, null);
                            }
                        }
                        break;
                    }
                }
                appSettings.setLong("pref_time_timer_time_alert", 0);
                appSettings.setLong("pref_time_timer_time_start", 0);
                appSettings.setBoolean("pref_time_timer", false);
                appSettings.setBoolean("pref_time_stopper", false);
                // Turn on Touch mode
                if (autoStartStopperTimer && touchMode && (touchAfterAlert || touchAfterStop) && !onceNotification) {
                    Intent intent = new Intent(context, MiBandIntentService.class);
                    intent.setAction("hu.selronia.mibandage.action.TOUCH_ON");
                    MiBandIntentService.start(context, intent);
                }
                AndroidNotificationListenerService.requestOngoingUpdate(context, appSettings);
                return;
            }
            // Not yet due: the timer text is shown on the band.
            Intent alert = new Intent(context, MiBandIntentService.class);
            alert.setAction(AlertAction.ALERT_TIMER_SHOW.toString());
            alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_FUNCTION",
                    context.getString(onceStopperTimer ? 2131821268 : 2131821267));
            if (onceTitle != null && !onceTitle.isEmpty()) {
                alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_TITLE", onceTitle);
            }
            alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE_TITLE",
                    context.getString(onceStopperTimer ? 2131821274 : 2131821256) + ":");
            alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE", t);
            if (onceStopperTimer) {
                alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE",
                        context.getString(2131821275) + ":");
                // Timer: the remaining time until the alert.
                alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", t - now);
            } else {
                if (!connected) {
                    // Stopper without a recent connection: the remaining time, rounded up to whole
                    // minutes.
                    alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_ROUND_UP", true);
                    alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE",
                            context.getString(2131821275) + ":");
                    alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", t - now);
                } else {
                    alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE",
                            context.getString(2131821257) + ":");
                    // Stopper while connected: the time elapsed since its start.
                    alert.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", now - currentTimeTimerTimeStart);
                }
            }
            MiBandIntentService.start(context, alert);
            // ALARM type writes the hour and minute of the alert time as a band alarm.
            if (onceType.equals("ALARM")) {
                final Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(t);
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                final int minute = calendar.get(Calendar.MINUTE);
                final byte[] timeValue = BandCharacteristic.TIMER_ALARM.getValue();
                timeValue[2] = (byte) hour;
                timeValue[3] = (byte) minute;
                final byte[] timeUniqueValue = BandCharacteristic.TIMER_ALARM_UNIQUE.getValue();
                timeUniqueValue[2] = timeValue[2];
                timeUniqueValue[3] = timeValue[3];
                if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
                    for (int i = 0; i < 2; i++) {
                        BandConnection bandConnection = null;
                        try {
                            // connected reuses the shared connection; otherwise a separate one is
                            // opened and closed in finally.
                            bandConnection = connected ? BandConnection.open(sharedPreferences, appSettings) :
                                    BandConnection.open(sharedPreferences);
                            try {
                                for (int l = 0; l < 6; l++) {
                                    Thread.sleep(50);
                                }
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                            final boolean success = bandConnection.write(BandCharacteristic.TIMER_ALARM, timeValue);
                            if (success) {
                                break;
                            } else if (i <= 0) {
                                try {
                                    final long now2 = System.currentTimeMillis();
                                    for (int l = 0; l < 190 && System.currentTimeMillis() - now2 < 1000L; l++) {
                                        Thread.sleep(5);
                                    }
                                } catch (InterruptedException ie) {
                                    // Ignore
                                }
                            }
                        } catch (MiBandException me) {
                            if (me.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                                break;
                            }
                        } catch (Exception e) {
                            if (i == 1) {
                                AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                                Crashlytics.log(Log.WARN, "MiBandIntentService", ".setTimeTimer() i: " + i);
                                Crashlytics.logException(e);
                            } else {
                                try {
                                    final long now2 = System.currentTimeMillis();
                                    for (int l = 0; l < 190 && System.currentTimeMillis() - now2 < 1000L; l++) {
                                        Thread.sleep(5);
                                    }
                                } catch (InterruptedException ie) {
                                    // Ignore
                                }
                            }
                        } finally {
                            // Only a connection opened here is closed here
                            if (bandConnection != null && !connected) {
                                bandConnection.close();
                            }
                        }
                    }
                }
            }
            // Next wake-up: the earlier of the first reminder and the next repeated reminder
            if (entireOnceRepeat && (entireOnceFirstDelay > 0 || entireOnceRepeatDelay > 0)) {
                long resultFirstDelayTime = 0;
                if (entireOnceFirstDelay > 0) {
                    // The first reminder lies the set delay before the alert, and is dropped when
                    // already past. Example: alert 12:00, delay 10 minutes, now 11:55: 11:50 has
                    // passed, so 0.
                    resultFirstDelayTime = t - entireOnceFirstDelay;
                    if (resultFirstDelayTime <= now) {
                        resultFirstDelayTime = 0;
                    }
                }
                long subSequentTime = 0;
                if (entireOnceRepeatDelay > 0) {
                    if (onceStopperTimer) {
                        // Timer: steps back from the alert by the repeat delay to the earliest
                        // point still after now. Example: alert 12:00, delay 15 minutes, now
                        // 11:20: 11:45, 11:30, then 11:15 is not after now, so 11:30.
                        subSequentTime = t - entireOnceRepeatDelay;
                        if (subSequentTime > now) {
                            while (true) {
                                final long subSequentTime2 = subSequentTime - entireOnceRepeatDelay;
                                if (subSequentTime2 <= now) {
                                    break;
                                }
                                subSequentTime = subSequentTime2;
                            }
                        } else {
                            subSequentTime = 0;
                        }
                    } else if (now + entireOnceRepeatDelay < t) {
                        // Stopper: steps forward from its start to the first point not before now.
                        // Example: start 10:00, delay 20 minutes, now 10:45 gives 11:00.
                        subSequentTime = currentTimeTimerTimeStart;
                        do {
                            subSequentTime += entireOnceRepeatDelay;
                        } while (subSequentTime < now);
                    }
                }
                // The earlier positive candidate wins. With none, t stays at the alert time.
                if (resultFirstDelayTime > 0 && subSequentTime > 0) {
                    t = Math.min(resultFirstDelayTime, subSequentTime);
                } else if (resultFirstDelayTime > 0) {
                    t = resultFirstDelayTime;
                } else if (subSequentTime > 0) {
                    t = subSequentTime;
                }
            }
            if (t > 0) {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

                PendingIntent pIn = getTimerStopperPendingIntent(context);

                // Cancel, then set, so only one timer alarm remains.
                alarmManager.cancel(pIn);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pIn);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, t, pIn);
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked throwables pass without a throws clause.
            throw rethrow(thrown);
        }
    }


    /**
     * Stops the timer or stopper; a stopper first queues TOUCH_ON. For the ALARM type the band's
     * flags are checked while recently connected, and ok is the outcome; other types count as
     * stopped. The alarm is always cancelled, but the settings are reset only when ok and this is
     * not a second try.
     */
    public static boolean stopTimeAlarm(Context context, SharedPreferences preferences, MiBandPreferences settings, boolean secondTry) {
        boolean timerEnabled = settings.getTimeTimer();
        boolean stopperEnabled = settings.getTimeStopper();
        String alarmType;

        if (timerEnabled) {
            alarmType = settings.getTimeTimerAlert();
        } else if (stopperEnabled) {
            alarmType = settings.getTimeStopperAlert();
            Intent networkIntent = new Intent(context, MiBandIntentService.class);
            networkIntent.setAction("hu.selronia.mibandage.action.TOUCH_ON");
            start(context, networkIntent);
        } else {
            alarmType = null;
        }

        boolean ok;
        if ("ALARM".equals(alarmType)) { //csak ha van használatban a riasztás
            ok = false;
            if (AndroidBroadcastReceiver.isRecentlyConnected(preferences)) {
                DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);

                for (int i = 0; i < 2; i++) { // up to two attempts
                    BandConnection bluetoothConnection = null;
                    try {
                        // secondTry reuses the shared connection; otherwise a separate one is
                        // opened and closed in finally.
                        bluetoothConnection = secondTry ? BandConnection.open(preferences, settings) : BandConnection.open(preferences);

                        try {
                            for (int t = 0; t < 6; t++) {
                                Thread.sleep(50);
                            }
                        } catch (InterruptedException ignored) {
                        }

                        // Models with extended alerts must also pass the second flag.
                        ok = bluetoothConnection.checkFlag(BandCharacteristic.TIME_ALARM_ENABLED);
                        if (ok && deviceModel.hasExtendedAlerts()) {
                            ok = bluetoothConnection.checkFlag(BandCharacteristic.TIME_ALARM_EXTENDED);
                        }
                        if (ok) {
                            break;
                        }

                        if (i < 2) {
                            try {
                                // wait at most 1 second before the next attempt
                                for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } catch (MiBandException bleEx) {
                        ok = false;
                        if (bleEx.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break; //nem lehet miatta vesződni
                        }
                    } catch (Exception ex) {
                        ok = false;
                        if (i == 1) {
                            AlarmScheduler.logDeviceModel(deviceModel);

                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearTimeTimer() " + i);
                            Crashlytics.logException(ex);
                        } else {
                            try {
                                for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } finally {
                        if (bluetoothConnection != null && !secondTry) {
                            bluetoothConnection.close();
                        }
                    }
                }
            }
        } else {
            // Without the ALARM type there is no band state to check.
            ok = true;
        }

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getTimerStopperPendingIntent(context));

        if (ok && !secondTry) {
            settings.setLong("pref_time_timer_time_alert", 0);
            settings.setLong("pref_time_timer_time_start", 0);
            settings.setBoolean("pref_time_timer", false);
            settings.setBoolean("pref_time_stopper", false);
        }

        return ok;
    }

    /**
     * Mode 1 raises the pre-alert or alert at trigger time, mode 0 writes the band slot, and any
     * other mode only re-arms. An enabled entry is re-armed for its next time or pre-alert, unless
     * a passed one-time alarm was switched off. A disabled entry goes through sendTimeReminder,
     * which also cancels its alarm. The ongoing notification, shortcut and widget are refreshed on
     * every call.
     */
    public static boolean setTimeAlarm2(Context context, SharedPreferences preferences, MiBandPreferences settings, TimeAlarmEntry item, int mode, boolean secondTry) {
        boolean ok;

        new StringBuilder("setTimeAlarm: timeAlarmEntry: ").append(item);
        if (item.isEnabled()) {
            Calendar cal = Calendar.getInstance();
            Date alarmDate = UiUtils.toDate(item.getTime());

            // non-zero when the next alarm has to be scheduled
            int enabledInt;

            if (mode == 1) {

                boolean v;
                if (!item.isDayMonday()
                        && !item.isDayTuesday()
                        && !item.isDayWednesday()
                        && !item.isDayThursday()
                        && !item.isDayFriday()
                        && !item.isDaySaturday()
                        && !item.isDaySunday()) {  //ha nincsenek napok bejelölve
                    if (cal.getTimeInMillis() >= alarmDate.getTime()) { //ebben az esetben ha már lejátszódott, akkor automatikusan kikapcsoljuk
                        item.setEnabled(false);

                        TimeDatabaseHelper dbHelper = new TimeDatabaseHelper(context);
                        dbHelper.updateAlarm(item);
                        dbHelper.close();

                        // A passed one-time alarm still alerts now, but enabledInt 0 stops the
                        // re-arm below.
                        v = true;
                        enabledInt = 0;
                    } else {
                        v = true;
                        enabledInt = 1;
                    }
                } else { //ha vannak napok előírva
                    // With weekdays set, today's day decides whether to alert; the re-arm runs
                    // either way.
                    switch (cal.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.MONDAY:
                            v = item.isDayMonday();
                            break;
                        case Calendar.TUESDAY:
                            v = item.isDayTuesday();
                            break;
                        case Calendar.WEDNESDAY:
                            v = item.isDayWednesday();
                            break;
                        case Calendar.THURSDAY:
                            v = item.isDayThursday();
                            break;
                        case Calendar.FRIDAY:
                            v = item.isDayFriday();
                            break;
                        case Calendar.SATURDAY:
                            v = item.isDaySaturday();
                            break;
                        case Calendar.SUNDAY:
                            v = item.isDaySunday();
                            break;
                        default:
                            v = false;
                            break;
                    }
                    enabledInt = 1;
                }

                if (v) {
                    if (item.isEnableBluetooth()) {
                        MiBandageUtils.enableBluetooth(preferences);
                    }

                    if (item.isPreAlarm() && cal.getTimeInMillis() < alarmDate.getTime()) { // reminder before the alarm time
                        switch (item.getPreAlarmType()) {
                            case REMAINING_TIME: {
                                // Time left until the alarm; the timer text rounds it up to
                                // minutes.
                                long valueRemaining = alarmDate.getTime() - cal.getTimeInMillis();

                                Intent i = new Intent(context, MiBandIntentService.class);
                                i.setAction(AlertAction.ALERT_TIMER_SHOW.toString());
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_FUNCTION", context.getString(R.string.pref_title_time_alarm));
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_TITLE", item.getTitle());
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE_TITLE", context.getString(R.string.pref_title_time_alarm_time) + ":");
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE", alarmDate.getTime());
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE", context.getString(R.string.pref_title_time_alarm_time_elapsed) + ":");
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", valueRemaining);
                                i.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_ROUND_UP", true);

                                start(context, i);
                                break;
                            }
                            case VIBRATION: {
                                Intent i = new Intent(context, MiBandIntentService.class);
                                i.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                                i.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{item.getPreVibrationIntensity1(), item.getPreVibrationPause1(), item.getPreVibrationTimes()});

                                start(context, i);
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        // At or after the alarm time the main alert runs.
                        switch (item.getAlert()) {
                            case ALARM: {
                                // ALARM type: the band rings from its own slot, so only the
                                // optional message is sent.
                                if (item.isShowMessage()) {
                                    DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);

                                    // Extended models get the title, time and function as text
                                    // fields; others get only the title.
                                    if (deviceModel != null && deviceModel.hasExtendedAlerts()) {
                                        String functionTitle = context.getString(R.string.pref_title_time_alarm);
                                        String titleTitle = item.getTitle();
                                        String valueTitle = context.getString(R.string.pref_title_time_alarm_time) + ":";
                                        long value = alarmDate.getTime();

                                        String text = titleTitle + DeviceModel.TEXT_SEPARATOR;
                                        text += valueTitle + deviceModel.textNewline;
                                        text += UiUtils.formatDateTime(context, value) + deviceModel.textNewline;
                                        text += DeviceModel.TEXT_SEPARATOR + functionTitle + DeviceModel.TEXT_SEPARATOR;

                                        new AlarmNotifier(null, text);
                                    } else {
                                        new AlarmNotifier(item.getTitle(), null);
                                    }
                                }
                                break;
                            }
                            case BELL: { //csengés
                                Intent i = new Intent(context, MiBandIntentService.class);
                                i.setAction(AlertAction.ALERT_BELL.toString());

                                start(context, i);

                                if (item.isShowMessage()) {
                                    DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);

                                    if (deviceModel != null && deviceModel.hasExtendedAlerts()) {
                                        String functionTitle = context.getString(R.string.pref_title_time_alarm);
                                        String titleTitle = item.getTitle();
                                        String valueTitle = context.getString(R.string.pref_title_time_alarm_time) + ":";
                                        long value = alarmDate.getTime();

                                        String text = titleTitle + DeviceModel.TEXT_SEPARATOR;
                                        text += valueTitle + deviceModel.textNewline;
                                        text += UiUtils.formatDateTime(context, value) + deviceModel.textNewline;
                                        text += DeviceModel.TEXT_SEPARATOR + functionTitle + DeviceModel.TEXT_SEPARATOR;

                                        new AlarmNotifier(null, text);
                                    } else {
                                        new AlarmNotifier(item.getTitle(), null);
                                    }
                                }

                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Mode 1 always reports success.
                ok = true;
            } else if (mode == 0)
            {
                switch (item.getAlert()) {
                    case ALARM: { //BLE
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(alarmDate);
                        int alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int alarmMinute = calendar.get(Calendar.MINUTE);
                        int dayOfWeek = 0;

                        byte[] data = Arrays.copyOf(BandCharacteristic.TIME_ALARM_SET.getValue(), 5);
                        // The alarm id is added to byte 1 of the base command, which selects the
                        // band slot. Example: id 2 adds 2.
                        data[1] += (byte) item.getMiBandAlarmId();
                        data[2] = (byte) alarmHour;
                        data[3] = (byte) alarmMinute;

                        // day bits: Monday = 1 ... Sunday = 64
                        if (!item.isDayMonday()
                                && !item.isDayTuesday()
                                && !item.isDayWednesday()
                                && !item.isDayThursday()
                                && !item.isDayFriday()
                                && !item.isDaySaturday()
                                && !item.isDaySunday()) {  //nincsenek napok bejelölve
                            // 128 marks a one-time alarm without weekdays. Example: Monday and
                            // Friday give 1 + 16 = 17.
                            dayOfWeek = 128;
                        } else { //vannak bejelölt napok
                            if (item.isDayMonday()) {
                                dayOfWeek += 1;
                            }
                            if (item.isDayTuesday()) {
                                dayOfWeek += 2;
                            }
                            if (item.isDayWednesday()) {
                                dayOfWeek += 4;
                            }
                            if (item.isDayThursday()) {
                                dayOfWeek += 8;
                            }
                            if (item.isDayFriday()) {
                                dayOfWeek += 16;
                            }
                            if (item.isDaySaturday()) {
                                dayOfWeek += 32;
                            }
                            if (item.isDaySunday()) {
                                dayOfWeek += 64;
                            }
                        }
                        data[4] = (byte) dayOfWeek;

                        ok = false;
                        // Written only while recently connected; otherwise ok stays false and no
                        // re-arm follows.
                        if (AndroidBroadcastReceiver.isRecentlyConnected(preferences)) {
                            for (int i = 0; i < 2; i++) { // up to two attempts
                                BandConnection bluetoothConnection = null;
                                try {
                                    // secondTry opens a separate connection, closed in finally;
                                    // otherwise the shared one is used.
                                    bluetoothConnection = secondTry ? BandConnection.open(preferences) : BandConnection.open(preferences, settings);

                                    try {
                                        for (int t = 0; t < 6; t++) {
                                            Thread.sleep(50);
                                        }
                                    } catch (InterruptedException ignored) {
                                    }

                                    ok = bluetoothConnection.write(BandCharacteristic.TIME_ALARM_SET, data);

                                    if (ok) {
                                        break;
                                    }

                                    if (i < 2) {
                                        try {
                                            // wait at most 1 second before the next attempt
                                            for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                                Thread.sleep(5);
                                            }
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                } catch (MiBandException bleEx) {
                                    if (bleEx.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                                        break; //nem lehet miatta vesződni
                                    }
                                } catch (Exception ex) {
                                    if (i == 1) {
                                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(preferences));

                                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".setTimeAlarm() i: " + i);
                                        Crashlytics.logException(ex);
                                    } else {
                                        try {
                                            for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                                Thread.sleep(5);
                                            }
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                } finally {
                                    if (bluetoothConnection != null && secondTry) {
                                        bluetoothConnection.close();
                                    }
                                }
                            }
                        }

                        enabledInt = 1;
                        break;
                    }
                    case BELL: { //csengés
                        // BELL type writes the slot through sendTimeReminder, which cancels the
                        // entry's alarm; the re-arm below then sets it again.
                        sendTimeReminder(preferences, settings, context, item, true, mode, true);

                        enabledInt = 1;
                        ok = true;
                        break;
                    }
                    default:
                        enabledInt = 1;
                        ok = true;
                        break;
                }
            } else {
                enabledInt = 1;
                ok = true;
            }

            if (ok && enabledInt != 0) {
                //the code of setting the next time
                long nowInMillis = cal.getTimeInMillis();
                cal.setTime(alarmDate);

                // A time already past today moves one day on. Example: now 08:00 and alarm 07:30
                // give 07:30 tomorrow.
                if (nowInMillis > alarmDate.getTime()) {
                    cal.add(Calendar.DAY_OF_WEEK, 1);
                }

                // The pre-alert is armed instead while it is still ahead. Example: 07:30 with 10
                // minutes arms 07:20.
                if (item.isPreAlarm() && nowInMillis + item.getPreAlarmInterval() < cal.getTimeInMillis()) {
                    cal.add(Calendar.MILLISECOND, (int) (item.getPreAlarmInterval() * -1L));
                }

                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Each entry has its own PendingIntent, distinguished by its data uri.
                PendingIntent pi = getTimeAlarmPendingIntent(context, item);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                }
            }
        } else
        {
            // Disabled: the slot is written and the alarm cancelled. BELL entries also add the
            // current alarm where the model supports it.
            ok = sendTimeReminder(preferences, settings, context, item, secondTry, mode, item.getAlert() == TimeAlarmEntry.AlertType.BELL);
        }

        AndroidNotificationListenerService.requestOngoingUpdate(context, null);

        addTimeAlarmShortcut(context);

        TimeAlarmWidgetProvider.sendUpdateBroadcast(context);

        return ok;
    }

    /**
     * For modes 0 and 1, writes TIME_ALARMS_SET with the id, hour, minute and weekday mask, with
     * up to two attempts. When hasPreviousAlarm is set and the model supports editable menu
     * alarms, TIME_ALARMS_ADD_CURRENT follows. Other modes write nothing and return true. The
     * entry's phone alarm is always cancelled at the end.
     */
    public static boolean sendTimeReminder(SharedPreferences preferences, MiBandPreferences appSettings,
                                           Context context, TimeAlarmEntry timeAlarm,
                                           boolean useExtraConnection, int setAddCurrent,
                                           boolean hasPreviousAlarm) {
        boolean result = true;

        if (setAddCurrent == 0
                || setAddCurrent == 1) {

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(UiUtils.toDate(timeAlarm.getTime()));
            int alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = calendar.get(Calendar.MINUTE);

            byte[] alarmHex = Arrays.copyOf(
                    BandCharacteristic.TIME_ALARMS_SET.getValue(), 5);
            // Byte 1 plus the alarm id selects the slot.
            alarmHex[1] += timeAlarm.getMiBandAlarmId();

            alarmHex[2] = (byte) alarmHour;
            alarmHex[3] = (byte) alarmMinute;
            // one bit per weekday; 0x80 when the alarm has no weekdays
            if (timeAlarm.isDayMonday()
                    || timeAlarm.isDayTuesday()
                    || timeAlarm.isDayWednesday()
                    || timeAlarm.isDayThursday()
                    || timeAlarm.isDayFriday()
                    || timeAlarm.isDaySaturday()
                    || timeAlarm.isDaySunday()) {
                byte daysByte = (byte) 0;
                if (timeAlarm.isDayMonday()) {
                    daysByte += 1;
                }
                if (timeAlarm.isDayTuesday()) {
                    daysByte += 2;
                }
                if (timeAlarm.isDayWednesday()) {
                    daysByte += 4;
                }
                if (timeAlarm.isDayThursday()) {
                    daysByte += 8;
                }
                if (timeAlarm.isDayFriday()) {
                    daysByte += 16;
                }
                if (timeAlarm.isDaySaturday()) {
                    daysByte += 32;
                }
                if (timeAlarm.isDaySunday()) {
                    daysByte += 64;
                }
                // Example: Tuesday, Thursday and Saturday give 2 + 8 + 32 = 42.
                alarmHex[4] = daysByte;
            } else {
                alarmHex[4] = (byte) 128;
            }

            DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);
            byte[] addAlarmHex = Arrays.copyOf(
                    BandCharacteristic.TIME_ALARMS_ADD_CURRENT.getValue(), 5);
            addAlarmHex[1] += timeAlarm.getMiBandAlarmId();
            addAlarmHex[2] = (byte) alarmHour;
            addAlarmHex[3] = (byte) alarmMinute;

            result = false;
            for (int i = 0; i < 2; i++) {
                BandConnection bandService = null;
                try {
                    if (useExtraConnection) {
                        bandService = BandConnection.open(preferences);
                    } else {
                        bandService = BandConnection.open(preferences, appSettings);
                    }

                    try {
                        for (int j = 0; j < 6; j++) {
                            Thread.sleep(50L);
                        }
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }

                    result = bandService.write(BandCharacteristic.TIME_ALARMS_SET, alarmHex);
                    if (result) {
                        // Both writes must succeed for the attempt to count.
                        if (hasPreviousAlarm && deviceModel.isSupportMenuAlarmEditable()) {
                            result = bandService.write(BandCharacteristic.TIME_ALARMS_ADD_CURRENT, addAlarmHex);
                            if (result) {

                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (i < 2) {
                        try {
                            long before = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis() - before < 1000; j++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignored) {
                            // interrupted
                        }
                    }
                } catch (MiBandException e) {
                    if (e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (final Exception e) {
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(deviceModel);

                        Crashlytics.log(5, "MiBandIntentService",
                                ".clearTimeAlarm() i: " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            long before = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis() - before < 1000; j++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignored) {
                            // interrupted
                        }
                    }
                } finally {
                    // Only a connection opened here is closed.
                    if (bandService != null && useExtraConnection) {
                        bandService.close();
                    }
                }

            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // Cancelled for every mode, even after a failed write.
        alarmManager.cancel(getTimeAlarmPendingIntent(context, timeAlarm));

        return result;
    }

    /**
     * Writes one reminder to the band. On models with reminders, an enabled ONCE reminder with a
     * future time, or any enabled WEEKLY reminder, is sent as one chunked command per occurrence,
     * each under its own band id; otherwise its stored band ids are freed. useExtraConnection
     * frees the old ids first and needs enough free ids, or it throws MiBandException OTHER. On
     * success the next reminder's alarm is armed; the notification, shortcut and widget are always
     * refreshed.
     */
    public static boolean setReminder(Context context, SharedPreferences mechanicalBandSettings,
                                      MiBandPreferences appSettings, BandConnection bandService,
                                      TimeReminderEntry reminderEntry,
                                      boolean useExtraConnection)
            throws MiBandException {
        boolean result = false;
        // Without a set device nothing is written, and false is returned.
        if (!AndroidBroadcastReceiver.isDeviceSet(mechanicalBandSettings)) {
            return result;
        }
        DeviceModel deviceModel = MiBandSessionState.getBondedDevice(mechanicalBandSettings);

        Object[] nextReminder = null;
        try {
            try (TimeDatabaseHelper dbStore = new TimeDatabaseHelper(context)) {
                // Read before any write; the finally block arms the alarm for it.
                nextReminder = dbStore.findNextReminder();
                if (deviceModel.isSupportReminder()) {
                    // -1 means the reminder has no future time.
                    long nextTime = UiUtils.getNextTime(reminderEntry, null);

                    if (reminderEntry.isEnabled()
                            && ((reminderEntry.getType() == TimeReminderEntry.ReminderType.ONCE && nextTime > -1)
                            || reminderEntry.getType() == TimeReminderEntry.ReminderType.WEEKLY)) {

                        Calendar calendarMin = GregorianCalendar.getInstance();
                        byte monthDaysByte = (byte) 0;
                        byte days = (byte) 0;
                        long minTime = 0;
                        long maxTime = 0;
                        switch (reminderEntry.getType()) {
                            case ONCE:
                                minTime = nextTime;
                                maxTime = reminderEntry.getTimeEnd();
                                // 9 is the base value of the day byte; ONCE keeps the second byte
                                // at 0.
                                monthDaysByte = (byte) 9;

                                break;
                            case WEEKLY:
                                // Weekly reminders take their time range from UiUtils.
                                long[] calendarField = UiUtils.getWeeklyTimeRange(reminderEntry);
                                minTime = calendarField[0];
                                maxTime = calendarField[1];

                                // weekdays are spread over two bytes: Monday..Wednesday in the
                                // upper bits of the first, Thursday..Sunday in the second
                                monthDaysByte = (byte) 9;
                                days = (byte) 0;
                                if (reminderEntry.isDayMonday()) {
                                    // Example: Monday and Thursday give 9 + 32 = 41, and days 1.
                                    monthDaysByte += 32;
                                }
                                if (reminderEntry.isDayTuesday()) {
                                    monthDaysByte += 64;
                                }
                                if (reminderEntry.isDayWednesday()) {
                                    // (byte) 128 is -128, and adding it wraps to set the top bit.
                                    // Example: Monday to Wednesday give 9 + 32 + 64 = 105; adding
                                    // -128 gives -23, the byte 0xE9, which is 233 = 105 + 128.
                                    monthDaysByte += (byte) 128;
                                }
                                if (reminderEntry.isDayThursday()) {
                                    days += (byte) 1;
                                }
                                if (reminderEntry.isDayFriday()) {
                                    days += (byte) 2;
                                }
                                if (reminderEntry.isDaySaturday()) {
                                    days += (byte) 4;
                                }
                                if (reminderEntry.isDaySunday()) {
                                    days += (byte) 8;
                                }
                                break;
                        }

                        ArraySet<Byte> sentIds = new ArraySet<>();
                        ArraySet<Integer> reminderIds;
                        if (useExtraConnection) {
                            String[] oldIdStrings = reminderEntry.getMiBandIds().split(
                                    ",");
                            for (String oldIdStr : oldIdStrings) {
                                if (oldIdStr.isEmpty()) {
                                    continue;
                                }
                                // A failed free stops the loop and leaves result false, so the
                                // stored ids are kept.
                                if (!(result = sendReminderId(bandService, deviceModel, Byte.parseByte(oldIdStr)))) {
                                    break;
                                }
                            }
                            if (result) {
                                reminderEntry.setMiBandIds("");
                                dbStore.updateReminder(reminderEntry);
                            }

                            // Counts occurrences from minTime in steps of the repeat interval up
                            // to maxTime. Example: 09:00 to 10:00 every 30 minutes counts 09:00,
                            // 09:30 and 10:00, which is three.
                            int count = 0;
                            calendarMin.setTimeInMillis(minTime);
                            while (calendarMin.getTimeInMillis() <= maxTime) {
                                count++;
                                calendarMin.add(Calendar.MILLISECOND,
                                        reminderEntry.getRepeatInterval());
                            }
                            reminderIds = dbStore.getAvailableBandIds(reminderEntry.getType());
                            if (reminderIds.size() < count) {
                                // Too few free ids: OTHER is rethrown below and ends the whole
                                // sync.
                                throw MiBandException.otherException();
                            }
                        } else {
                            // Reuses the ids already stored for the reminder, or takes free ones
                            // if there are none.
                            if (!reminderEntry.getMiBandIds().isEmpty()) {
                                reminderIds = new ArraySet<>();
                                String[] oldIdStrings = reminderEntry.getMiBandIds().split(
                                        ",");
                                for (String oldIdStr : oldIdStrings) {
                                    if (oldIdStr.isEmpty()) {
                                        continue;
                                    }
                                    reminderIds.add(Integer.parseInt(oldIdStr));
                                }
                            } else {
                                reminderIds = dbStore.getAvailableBandIds(reminderEntry.getType());
                            }
                        }

                        result = false;
                        String alertMessage = transformText(appSettings, deviceModel,
                                appSettings.getTextConversion(), appSettings.getTextEmoticon(), appSettings.getTextUppercase(),
                                reminderEntry.getTitle());

                        // At most the model's reminder length in characters, and three bytes per
                        // character.
                        byte[] titleBytes = encodeUtf8Limited(
                                appSettings, deviceModel, alertMessage,
                                Math.min(alertMessage.length(), deviceModel.getReminderMaxLength()),
                                deviceModel.getReminderMaxLength() * 3
                        );

                        calendarMin.setTimeInMillis(minTime);
                        boolean remainingHandled = false;
                        while (calendarMin.getTimeInMillis() <= maxTime) {
                            // Takes the first id of the set for this occurrence.
                            Byte reminderId = reminderIds.removeAt(0).byteValue();
                            // Six header bytes, seven for date and time, the title and a
                            // terminating zero.
                            ByteBuffer reminderCommand = ByteBuffer.allocate(
                                    1 + 1 + 1 + 1 + 1 + 1 + 7 + titleBytes.length + 1);
                            reminderCommand.order(ByteOrder.LITTLE_ENDIAN);
                            // Header: 11, the id, the two day bytes and two zeros.
                            reminderCommand.put((byte) 11);
                            reminderCommand.put(reminderId);
                            reminderCommand.put(monthDaysByte);
                            reminderCommand.put(days);
                            reminderCommand.put((byte) 0);
                            reminderCommand.put((byte) 0);
                            reminderCommand.put(BandConnection.encodeDateTime(calendarMin));
                            reminderCommand.put(titleBytes);
                            reminderCommand.put((byte) 0);
                            result = sendReminderData(bandService,
                                    deviceModel, reminderCommand.array());

                            if (result) {
                                sentIds.add(reminderId);
                            }

                            // An occurrence exactly at maxTime is the last one.
                            if (calendarMin.getTimeInMillis() == maxTime) {
                                break;
                            }
                            calendarMin.add(Calendar.MILLISECOND,
                                    reminderEntry.getRepeatInterval());
                            if (remainingHandled) {
                                break;
                            }
                            // the last occurrence is sent at the end of the range
                            if (calendarMin.getTimeInMillis() > maxTime) {
                                // Example: 09:00 to 10:00 every 25 minutes sends 09:00, 09:25 and
                                // 09:50; then 10:15 is clamped to 10:00 and sent as the last.
                                calendarMin.setTimeInMillis(maxTime);
                                remainingHandled = true;
                            }
                        }
                        // Stored as a comma list without spaces. Example: the ArraySet prints {3,
                        // 5}, which becomes "3,5".
                        if (!sentIds.isEmpty()) {
                            String sentIdsStr = sentIds.toString();
                            reminderEntry.setMiBandIds(sentIdsStr.substring(1,
                                    sentIdsStr.length() - 1
                            ).replaceAll(" ", ""));
                            dbStore.updateReminder(reminderEntry);
                        }
                    } else {
                        result = true;
                        // Switches on the type's ordinal: the first three enum constants free
                        // their ids, and any other type reports false.
                        switch (reminderEntry.getType().ordinal()) {
                            case 0:
                            case 1:
                            case 2:
                                if (!reminderEntry.getMiBandIds().isEmpty()) {
                                    result = false;
                                    String[] idStrings = reminderEntry.getMiBandIds().split(",");
                                    for (String idStr : idStrings) {
                                        if (idStr.isEmpty()) {
                                            continue;
                                        }
                                        if (!(result = sendReminderId(bandService, deviceModel,
                                                Byte.parseByte(idStr)))) {
                                            break;
                                        }
                                    }
                                    if (result) {
                                        reminderEntry.setMiBandIds("");
                                        dbStore.updateReminder(reminderEntry);
                                    }
                                }
                                break;
                            default:
                                result = false;
                                break;
                        }
                    }
                } else {
                    // Models without reminders count as done, so the phone alarm is still armed.
                    result = true;
                }
            }
        } catch (MiBandException e) {
            // Only OTHER reaches the caller; other band errors end with the current result.
            if (e.getExceptionType() == MiBandException.ErrorType.OTHER) {
                throw e;
            }
        } catch (Exception e) {
            AlarmScheduler.logDeviceModel(deviceModel);

            Crashlytics.log(5, "MiBandIntentService",
                    ".setTimeReminder()");
            Crashlytics.logException(e);
        } finally {
            // Runs even when OTHER is rethrown. The alarm is armed only after a success.
            if (result) {
                scheduleReminder(context, appSettings, deviceModel, nextReminder, null);
            }

            AndroidNotificationListenerService.requestOngoingUpdate(
                    context, null);
            addReminderShortcut(context);
            ReminderWidgetProvider.sendUpdateBroadcast(context);
        }

        return result;
    }

    /**
     * nextReminder holds the TimeReminderEntry at index 0 and its trigger time in milliseconds at index 1.
     * The alarm for that reminder is cancelled and, if one exists, set exactly at that time.
     */
    private static void scheduleReminder(Context context, MiBandPreferences appSettings,
                                         DeviceModel deviceModel,
                                         Object[] nextReminder, TimeReminderEntry alertReminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE
        );
        // The reminder found at lookup time; its id goes into the PendingIntent.
        TimeReminderEntry prevReminder = null;
        if (nextReminder != null) {
            prevReminder = (TimeReminderEntry) nextReminder[0];
        }
        // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent with the same action and request
        // code, so an alarm armed with it can no longer fire.
        PendingIntent pendingIntent = getReminderPendingIntent(
                context,
                prevReminder
        );
        alarmManager.cancel(pendingIntent);
        // With no next reminder, nothing new is armed.
        if (nextReminder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, (Long) nextReminder[1],
                        pendingIntent);
            } else {
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        (Long) nextReminder[1],
                        pendingIntent
                );
            }
        }
        // A due reminder that is missing or disabled raises no alert.
        if (alertReminder != null && alertReminder.isEnabled()) {
            // Models without band reminders get a bell and the title as a message, when the phone
            // alert option is on.
            if (!deviceModel.isSupportReminder()
                    && appSettings.getTimeReminderAlertPhone()) {
                Intent alertIntent = new Intent(context, MiBandIntentService.class);
                alertIntent.setAction(
                        AlertAction.ALERT_BELL.toString()
                );
                MiBandIntentService.start(context, alertIntent);
                new AlarmNotifier(alertReminder.getTitle(), null);
            }

            // Also posts a phone notification when the reminder asks for one.
            if (alertReminder.isNotification()) {
                Drawable wearableImage = AppCompatResources.getDrawable(context, R.drawable.ic_alarm_dark_24dp);

                String channelId = "CHANNEL_ID_REMINDER";
                String deviceName = deviceModel != null ? deviceModel.getId() : null;

                String time = UiUtils.formatTime(context, System.currentTimeMillis());

                String when = "";
                // CUSTOM repeats show their time range after the title.
                if (alertReminder.getRepeat() == TimeReminderEntry.RepeatMode.CUSTOM) {
                    when = " (" + DateUtils.formatDateRange(
                            context, alertReminder.getTimeStart(), alertReminder.getTimeEnd(),
                            DateUtils.FORMAT_SHOW_TIME) + ")";
                }
                // Importance 4 is IMPORTANCE_HIGH.
                MiBandageUtils.createNotificationChannel2(context, "CHANNEL_ID_REMINDER", 4, R.string.reminder);
                // setDefaults(-1) is DEFAULT_ALL, priority 1 is PRIORITY_HIGH and visibility 1 is
                // VISIBILITY_PUBLIC.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channelId)
                                .setSubText(deviceName)
                                .setCategory("alarm")
                                .setSmallIcon(R.drawable.ic_notification_24dp)
                                .setLargeIcon(UiUtils.drawableToBitmap(wearableImage))
                                .setContentTitle((CharSequence) (time + " " + context.getString(R.string.reminder) + when))
                                .setContentText((CharSequence) alertReminder.getTitle())
                                .setDefaults(-1)
                                .setShowWhen(true)
                                .setPriority(1)
                                .setVisibility(1)
                                .setTicker((CharSequence) context.getString(2131820635))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(alertReminder.getTitle()))
                                .setAutoCancel(true)
                                .setOngoing(false);

                Intent resultIntent = new Intent(context, ReminderActivity.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The same tag and id are used each time, so a newer reminder notification
                // replaces the older one.
                notificationManager.notify("hu.selronia.mibandage.action.REMINDER",
                        8996,
                        mBuilder.build());
            }
        }
    }

    /**
     * Writes one reminder command through the chunked REMINDER service, with up to two attempts
     * 200 ms apart; BLUETOOTH_DISABLED ends them.
     */
    private static boolean sendReminderData(BandConnection bandService, DeviceModel deviceModel,
                                            byte[] reminderData) {
        boolean result = false;
        for (int i = 0; i < 2; i++) {
            try {
                result = bandService.writeChunked(BandConnection.BandServiceType.REMINDER, reminderData, deviceModel);
                if (result) {
                    break;
                }

                if (i < 2) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            } catch (MiBandException e) {
                if (e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                    break;
                }
            } catch (final Exception e) {
                if (i == 1) {
                    AlarmScheduler.logDeviceModel(deviceModel);

                    Crashlytics.log(5, "MiBandIntentService",
                            ".sendTimeReminderData() i: " + i);
                    Crashlytics.logException(e);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            }
        }
        return result;
    }

    /**
     * Frees one band reminder id by sending command 11, the id and four zeros, with the same
     * two-attempt rule as sendReminderData.
     */
    public static boolean sendReminderId(BandConnection bandService, DeviceModel deviceModel,
                                         byte reminderId) {
        boolean result = false;
        for (int i = 0; i < 2; i++) {
            try {
                ByteBuffer reminderCommand = ByteBuffer.allocate(6);
                reminderCommand.order(ByteOrder.LITTLE_ENDIAN);
                reminderCommand.put((byte) 11);
                reminderCommand.put(reminderId);
                reminderCommand.put((byte) 0);
                reminderCommand.put((byte) 0);
                reminderCommand.put((byte) 0);
                reminderCommand.put((byte) 0);
                byte[] reminderHex = reminderCommand.array();

                result = bandService.writeChunked(BandConnection.BandServiceType.REMINDER, reminderHex, deviceModel);
                if (result) {
                    break;
                }

                if (i < 2) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            } catch (MiBandException e) {
                if (e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                    break;
                }
            } catch (final Exception e) {
                if (i == 1) {
                    AlarmScheduler.logDeviceModel(deviceModel);

                    Crashlytics.log(5, "MiBandIntentService",
                            ".sendTimeReminderData() i: " + i);
                    Crashlytics.logException(e);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            }
        }
        return result;
    }


    private static long lastEventTime = 0L;
    private static long lastCheckTime = 0L;

    /**
     * From Android 7.1 on, adds or updates the dynamic touch shortcut, unless an immutable pinned
     * shortcut with the same id exists. Every exception from ShortcutManager, such as rate
     * limiting, is ignored.
     */
    public static void addTouchShortcut(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            try {
                boolean pinnedTouch = false;
                for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                    // isImmutable marks shortcuts declared in the manifest, which cannot be
                    // updated dynamically.
                    if (shortcutInfo.getId().equals("shortcut_touch") && shortcutInfo.isImmutable()) {
                        pinnedTouch = true;
                        break;
                    }
                }
                if (!pinnedTouch) {
                    boolean dynamicTouch = false;

                    for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
                        if (shortcutInfo.getId().equals("shortcut_touch")) {
                            dynamicTouch = true;
                            break;
                        }
                    }

                    Intent touchIntent = new Intent(Intent.ACTION_VIEW);
                    touchIntent.setPackage(context.getPackageName());
                    touchIntent.setClassName(context.getPackageName(), context.getPackageName() + ".ui.TouchActivity");
                    touchIntent.addCategory(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION);

                    Icon icon = Icon.createWithResource(context, R.drawable.shortcut_touch);

                    String text = context.getString(R.string.touch_title);
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "shortcut_touch")
                            .setShortLabel(text)
                            .setLongLabel(text)
                            .setDisabledMessage(text)
                            .setIcon(icon)
                            .setIntent(touchIntent)
                            .setRank(1)
                            .build();
                    // updateShortcuts for an existing dynamic shortcut, addDynamicShortcuts
                    // otherwise.
                    if (dynamicTouch) {
                        shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                    } else {
                        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Keeps a dynamic time-alarm shortcut whose short label is the earliest next alarm time, or
     * the plain title when there are no alarms.
     */
    public static void addTimeAlarmShortcut(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            TimeDatabaseHelper timeAlarmStore = new TimeDatabaseHelper(context);
            List<TimeAlarmEntry> list = timeAlarmStore.getAllAlarms();
            timeAlarmStore.close();
            // Long.MAX_VALUE stands for no alarm.
            long minDate = Long.MAX_VALUE;
            if (!list.isEmpty()) {
                for (TimeAlarmEntry entry : list) {
                    long alarmTime = UiUtils.getNextAlarmTime(entry);
                    if (alarmTime < minDate) {
                        minDate = alarmTime;
                    }
                }
            }

            Intent timeIntent = new Intent(Intent.ACTION_VIEW);
            timeIntent.setPackage(context.getPackageName());
            timeIntent.setClassName(context.getPackageName(), context.getPackageName() + ".ui.TimeActivity");
            timeIntent.addCategory(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION);

            // Example: an earliest alarm at 07:30 gives the short label 07:30 and the long label
            // title (07:30).
            String shortText = minDate == Long.MAX_VALUE ? context.getString(R.string.shortcut_time_alarm) : UiUtils.formatTime(context, minDate);
            String longText = context.getString(R.string.shortcut_time_alarm) + (minDate == Long.MAX_VALUE ? "" : " (" + UiUtils.formatTime(context, minDate) + ")");
            Icon icon = Icon.createWithResource(context, R.drawable.shortcut_time_alarm);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "shortcut_time_alarm")
                    .setShortLabel(shortText)
                    .setLongLabel(longText)
                    .setDisabledMessage(longText)
                    .setIcon(icon)
                    .setIntent(timeIntent)
                    .setRank(2)
                    .build();
            try {
                boolean timeAlarmExists = false;

                for(ShortcutInfo shortcutInfo2: shortcutManager.getDynamicShortcuts()) {
                    if (shortcutInfo2.getId().equals("shortcut_time_alarm")) {
                        timeAlarmExists = true;
                        break;
                    }
                }

                if (timeAlarmExists) {
                    shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                } else {
                    shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                }
            } catch (Exception ignore) { }
        }
    }
    /**
     * Same as for alarms, but the label shows the next reminder time.
     */
    public static void addReminderShortcut(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            TimeDatabaseHelper timeAlarmStore = new TimeDatabaseHelper(context);
            Object[] reminderInfo = timeAlarmStore.findNextReminder();
            timeAlarmStore.close();
            long alarmTime = Long.MAX_VALUE;
            if (reminderInfo != null) {
                // Index 1 holds the trigger time in milliseconds.
                alarmTime = (long) reminderInfo[1];
            }

            Intent timeIntent = new Intent(Intent.ACTION_VIEW);
            timeIntent.setPackage(context.getPackageName());
            timeIntent.setClassName(context.getPackageName(), context.getPackageName() + ".ui.ReminderActivity");
            timeIntent.addCategory(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION);

            String shortText = alarmTime == Long.MAX_VALUE ? context.getString(R.string.reminder_title) : UiUtils.formatTime(context, alarmTime);
            String longText = context.getString(R.string.reminder_title) + (alarmTime == Long.MAX_VALUE ? "" : " (" + UiUtils.formatTime(context, alarmTime) + ")");
            Icon icon = Icon.createWithResource(context, R.drawable.shortcut_reminder);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "shortcut_reminder")
                    .setShortLabel(shortText)
                    .setLongLabel(longText)
                    .setDisabledMessage(longText)
                    .setIcon(icon)
                    .setIntent(timeIntent)
                    .setRank(3)
                    .build();
            try {
                boolean reminderExists = false;
                for(ShortcutInfo shortcutInfo2: shortcutManager.getDynamicShortcuts()) {
                    if (shortcutInfo2.getId().equals("shortcut_reminder")) {
                        reminderExists = true;
                        break;
                    }
                }

                if (reminderExists) {
                    shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                } else {
                    shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                }
            } catch (Exception ignore) {}
        }
    }
    /**
     * Drives the interval timer. When the total alert time has passed, it rings the bell and
     * clears the state. Otherwise, without nextInterval it shows the timer text; with it, it moves
     * to the next interval, stores the new state, and vibrates or sends its message. In both cases
     * the alarm is armed at the current interval's end.
     */
    public static void scheduleTimeAlarm(Context context, MiBandPreferences settings, boolean nextInterval, DeviceModel device) {
        boolean timeAlarm = settings.getTimeInterval();
        long timeAlarmTime = settings.getTimeIntervalTimeAlert();
        // Id of the interval that just ended; 0 after a clear.
        long timeAlarmIntervalId = settings.getTimeIntervalCurrentIntervalId();

        TimeDatabaseHelper store = new TimeDatabaseHelper(context);
        // First interval in page order; null when there are no intervals.
        TimeIntervalEntry currentInterval = store.findFirstInterval();
        // The chosen interval is the one after the interval that just ended, in the page's order
        // (lowest _id first); after the last one it is the first again.
        TimeIntervalEntry timeInterval = currentInterval;
        for (TimeIntervalEntry interval : store.getAllIntervals()) {
            if (interval.getId() > timeAlarmIntervalId) {
                timeInterval = interval;
                break;
            }
        }
        // Read before the store is closed.
        int intervalCount = store.countIntervals();
        store.close();

        if (timeAlarm && timeAlarmTime > 0) {
            final long currentTime = System.currentTimeMillis();
            // The whole run has ended: bell, state cleared and notification updated.
            if (currentTime >= timeAlarmTime) {
                Intent alertIntent = new Intent(context, MiBandIntentService.class);
                alertIntent.setAction(AlertAction.ALERT_BELL.toString());
                MiBandIntentService.start(context, alertIntent);

                clearTimeAlarm2(context, settings, false);

                AndroidNotificationListenerService.requestOngoingUpdate(context, settings);
                return;
            }

            // End time of the current interval.
            long realAlarm = settings.getTimeIntervalCurrentTimeAlert();

            if (!nextInterval) {
                Intent alertIntent = new Intent(context, MiBandIntentService.class);
                alertIntent.setAction(AlertAction.ALERT_TIMER_SHOW.toString());
                alertIntent.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_FUNCTION", context.getString(R.string.time_alarm_title));
                alertIntent.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE_TITLE", context.getString(R.string.time_alarm_time) + ":");
                alertIntent.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE", timeAlarmTime);
                alertIntent.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE", context.getString(R.string.time_alarm_time_remaining) + ":");
                alertIntent.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", timeAlarmTime - currentTime);

                MiBandIntentService.start(context, alertIntent);
            } else {
                int currentRepeat = settings.getTimeIntervalCurrentRepeat();
                // A new round starts when the chosen interval is the first one. Example: with
                // intervals 1, 2, 3, after 3 no id is larger, so 1 is chosen and the repeat
                // counter grows; after 1, interval 2 adds nothing.
                if (intervalCount == 1 || timeInterval.getId() == currentInterval.getId()) {
                    currentRepeat++;
                }
                // Added to the previous end, not to now, so delays in handling do not shift later
                // intervals. Example: end 10:00 with a 5-minute interval gives 10:05.
                realAlarm = realAlarm + timeInterval.getTime();

                settings.setBoolean("pref_time_interval", true);
                settings.setInt("pref_time_interval_current_repeat", currentRepeat);
                settings.setLong("pref_time_interval_current_interval_id", timeInterval.getId());
                settings.setLong("pref_time_interval_current_time_alert", realAlarm);
                settings.setLong("pref_time_interval_current_time_start", currentTime);

                if (timeInterval.isVibration()) {
                    Intent alertIntent = new Intent(context, MiBandIntentService.class);
                    alertIntent.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                    int[] vibrateDefined = {timeInterval.getVibrationIntensity(), timeInterval.getVibrationPause(), timeInterval.getVibrationTimes()};
                    alertIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", vibrateDefined);
                    MiBandIntentService.start(context, alertIntent);
                }
                if (timeInterval.getAlert() != null) {
                    int repeatCount = settings.getTimeIntervalRepeat();
                    Intent alertIntent = new Intent(context, MiBandIntentService.class);
                    alertIntent.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                    String alertText;
                    if (device.isDetailed()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        alertText = context.getString(R.string.time_alarm_title) + DeviceModel.LINE_START;
                        // Shown 1-based. Example: repeat 1 of 3 reads 2/4.
                        alertText += (currentRepeat + 1) + "/" + (repeatCount + 1) + ", " + timeInterval.getTitle() + ": " + DateUtils.formatElapsedTime(timeInterval.getTime() / 1000) + device.LINE_END;
                        alertText += context.getString(R.string.time_alarm_time) + ":" + device.LINE_END;
                        alertText += sdf.format(timeAlarmTime) + device.LINE_END;
                        alertText += context.getString(R.string.time_alarm_time_remaining) + ":" + device.LINE_END;
                        alertText += sdf.format(UiUtils.toDate(timeAlarmTime - currentTime));
                    } else {
                        // Short models get the counter and the interval title.
                        alertText = (currentRepeat + 1) + "/" + (repeatCount + 1) + ", " + timeInterval.getTitle();
                    }
                    alertIntent.putExtra("hu.selronia.mibandage.extra.TEXT", alertText);

                    MiBandIntentService.start(context, alertIntent);
                }
            }

            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmPendingIntent = getTimeIntervalPendingIntent(context);

            alarmMgr.cancel(alarmPendingIntent);

            // From Android N, an alarm clock with TimeActivity as its shown intent; otherwise an
            // exact alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent timeIntent = new Intent(context.getApplicationContext(), TimeActivity.class);
                PendingIntent timePendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(realAlarm, timePendingIntent), alarmPendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, realAlarm, alarmPendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, realAlarm, alarmPendingIntent);
            }
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getTimeIntervalPendingIntent(context));
        }
    }
    /**
     * Cancels the interval alarm and, unless ongoingOnly, also resets all interval state. Always
     * returns true.
     */
    public static boolean clearTimeAlarm2(Context context, MiBandPreferences settings, boolean ongoingOnly) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getTimeIntervalPendingIntent(context));

        if (!ongoingOnly) {
            settings.setBoolean("pref_time_interval", false);
            settings.setLong("pref_time_interval_time_alert", 0);
            settings.setLong("pref_time_interval_time_start", 0);
            settings.setInt("pref_time_interval_current_repeat", 0);
            settings.setLong("pref_time_interval_current_interval_id", 0);
            settings.setLong("pref_time_interval_current_time_alert", 0);
            settings.setLong("pref_time_interval_current_time_start", 0);
        }

        return true;
    }
    /**
     * Inside the lift-wrist window, writes LIFT_WRIST_SCHEDULED with up to two attempts and arms
     * an alarm at the window's end. Outside it, clears the setting and arms the next start. The
     * window test matches schedulePulse: equal start and end count as all day.
     */
    private static void scheduleMiBandLiftWrist(Context context, SharedPreferences sharedPreferences, MiBandPreferences settings) {
        long quietStartTime = settings.getMiBandLiftWristTimeStart();
        long quietEndTime = settings.getMiBandLiftWristTimeEnd();

        Date quietStart = UiUtils.toDate(quietStartTime);
        Date quietEnd = UiUtils.toDate(quietEndTime);
        Calendar calendar = GregorianCalendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        if ((quietStart.getTime() < quietEnd.getTime() && (currentTime >= quietStart.getTime() && currentTime < quietEnd.getTime())) || (quietStart.getTime() >= quietEnd.getTime() && (currentTime >= quietStart.getTime() || currentTime < quietEnd.getTime()))) {
            if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
                for (int i = 0; i < 2; i++) {
                    try {
                        if (BandConnection.open(sharedPreferences, settings).writeDefault(BandCharacteristic.LIFT_WRIST_SCHEDULED)) {
                            break;
                        }
                        if (i <= 0) {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        }
                    } catch (MiBandException mbEx) {
                        if (mbEx.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break;
                        }
                    } catch (Exception ex) {
                        if (i == 1) {
                            AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".setMiBandLiftWristScheduled() " + String.valueOf(i));
                            Crashlytics.logException(ex);
                        } else {
                            try {
                                long millis = System.currentTimeMillis();
                                for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                }
            }
            // Equal start and end arm nothing.
            if (quietStart.getTime() != quietEnd.getTime()) {
                // Across midnight and after the end time, the end is tomorrow.
                if (quietStart.getTime() > quietEnd.getTime() && currentTime > quietEnd.getTime()) {
                    calendar.setTime(quietEnd);
                    calendar.add(Calendar.DATE, 1);
                    quietEnd = calendar.getTime();
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent = getLiftWristPendingIntent(context);
                alarmManager.cancel(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quietEnd.getTime(), pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, quietEnd.getTime(), pendingIntent);
                }
            }
        } else {
            clearMiBandLiftWrist(context, sharedPreferences, settings);
            // Past today's start, the next start is tomorrow's.
            if (currentTime >= quietStart.getTime()) {
                calendar.setTime(quietStart);
                calendar.add(Calendar.DATE, 1);
                quietStart = calendar.getTime();
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = getLiftWristPendingIntent(context);
            alarmManager.cancel(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quietStart.getTime(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, quietStart.getTime(), pendingIntent);
            }
        }
    }
    /**
     * Clears the band's lift-wrist setting with up to two attempts, when Bluetooth is on and a
     * device is set.
     */
    private static void clearMiBandLiftWrist(Context context, SharedPreferences sharedPreferences, MiBandPreferences settings) {
        BluetoothAdapter instance = BluetoothAdapter.getDefaultAdapter();

        if (instance != null && instance.isEnabled() && AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    if (BandConnection.open(sharedPreferences, settings).writeDefault(BandCharacteristic.LIFT_WRIST_CLEARED)) {
                        break;
                    }
                    if (i <= 0) {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                } catch (MiBandException mbEx) {
                    if (mbEx.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception ex) {
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearMiBandLiftWristScheduled() i: " + String.valueOf(i));
                        Crashlytics.logException(ex);
                    } else {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the default step goal with up to two attempts, each on a connection closed by
     * try-with-resources. Bytes 3 and 4 of a 7-byte copy of GOAL take the first two bytes of
     * BandConnection.toBytes(steps).
     */
    public static boolean setGoalDefault2(Context context, SharedPreferences sharedPreferences, int steps) {
        byte[] goalSteps = BandConnection.toBytes(steps);

        byte[] goal = Arrays.copyOf(BandCharacteristic.GOAL.getValue(), 7);
        goal[3] = goalSteps[0];
        goal[4] = goalSteps[1];

        boolean result = false;

        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try (BandConnection bandConnection = BandConnection.open(sharedPreferences)) {
                    result = bandConnection.write(BandCharacteristic.GOAL, goal);
                    if (result) {
                        break;
                    }
                    if (i <= 0) {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                } catch (MiBandException mbEx) {
                    if (mbEx.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception ex) {
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".setGoalDefault() i: " + String.valueOf(i));
                        Crashlytics.logException(ex);
                    } else {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }

        return result;
    }

    private static final String TAG = "MiBandIntentService";

    private static final String EXTRA_REMINDER_ID = "hu.selronia.mibandage.extra.REMINDER_ID";
    /**
     * Default cooldown after a plain alert.
     */
    private static final int COOLDOWN_DEFAULT = 4600;
    /**
     * Cooldown after EMPTY_ALERT.
     */
    private static final int COOLDOWN_SHORT = 2000;
    /**
     * Cooldown after the goal number alert.
     */
    private static final int COOLDOWN_LONG = 3200;
    private static final String EXTRA_TEXT = "hu.selronia.mibandage.extra.TEXT";

    /**
     * These actions are handled by handleAction and also used in the PendingIntents below, so
     * renaming one affects both.
     */
    private static final String ACTION_ALARM_BLE_ON = "hu.selronia.mibandage.action.ALARM_MI_BAND_ON";
    private static final String ACTION_PULSE_ALARM_ON = "hu.selronia.mibandage.action.PULSE_ON";
    private static final String ACTION_PULSE_ALARM_OFFLINE = "hu.selronia.mibandage.action.PULSE_OFFLINE";
    private static final String ACTION_TIMER_STOPPER_ALARM_ON = "hu.selronia.mibandage.action.TIME_TIMER_STOPPER_ON";
    private static final String ACTION_TIME_INTERVAL = "hu.selronia.mibandage.action.TIME_INTERVAL";
    private static final String ACTION_TIME_ALARM = "hu.selronia.mibandage.action.TIME_ALARM";
    private static final String ACTION_MI_BAND_LIFT_WRIST = "hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST";

    /**
     * Opaque part of the time-alarm data uri.
     */
    private static final String EXTRA_TIME_ALARM_ENTRY_ID = "time_alarm_entry";

    /**
     * The names serve as intent actions, as stored setting values and, in sendAlert, as
     * BandCharacteristic names; renaming a constant breaks all three uses.
     */
    public enum AlertAction {
        ALERT_STOP,
        ALERT_CALL,
        ALERT_CALL_TEXT,
        ALERT_CALL_TEXT_STOP,
        ALERT_CALL_MESSAGE,
        ALERT_MESSAGE,
        ALERT_MESSAGE_TEXT,
        ALERT_NOTIFICATION,
        ALERT_TIMER_SHOW,
        ALERT_VIBRATE,
        ALERT_VIBRATE_SHORT,
        ALERT_WHATSAPP,
        ALERT_EMAIL,
        ALERT_RENMINBI,
        ALERT_WECHAT,
        ALERT_MIFIT,
        ALERT_MICHAT,
        ALERT_LOVE,
        ALERT_WEATHER,
        ALERT_YOUTUBE,
        ALERT_FACEBOOK,
        ALERT_TWITTER,
        ALERT_SNAPCHAT,
        ALERT_WEIBO,
        ALERT_QQ,
        ALERT_TAOBAO,
        ALERT_TENCENT,
        ALERT_APP,
        ALERT_BELL,
        ALERT_AMAZFIT,
        ALERT_INSTAGRAM,
        ALERT_MOMO,
        ALERT_QIANNIU,
        ALERT_ALIBABA,
        ALERT_ALIPAY,
        ALERT_QZONE,
        ALERT_XIANYU,
        ALERT_JINGDONG,
        ALERT_DINGTALK,
        ALERT_CALENDAR,
        ALERT_MESSENGER,
        ALERT_VIBER,
        ALERT_LINE,
        ALERT_TELEGRAM,
        ALERT_KAKAOTALK,
        ALERT_SKYPE,
        ALERT_VK,
        ALERT_HANGOUTS,
        ALERT_MI,
        ALERT_POKEMONGO,
        ALERT_VIBRATE_DEFINED,
        ALERT_PULSE_SHOW
    };

    // Two attempts, 400 ms apart; gives up at once when Bluetooth is off
    private static boolean waitForBandReady(SharedPreferences sharedPreferences, MiBandPreferences appSettings) {
        boolean isConnected = false;
        if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    // Writes the default TOUCH_READ command.
                    isConnected = BandConnection.open(sharedPreferences, appSettings).writeDefault(BandCharacteristic.TOUCH_READ);
                    if ( isConnected ) {
                        break;
                    } else if ( i > 0 ) {
                        break;
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ignored) {}
                } catch (MiBandException bandExc) {
                    if (bandExc.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception exc) {
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(MiBandSessionState.getBondedDevice(sharedPreferences));
                        Crashlytics.log(Log.WARN, TAG, ".setTouchRead() i: " + i);
                        Crashlytics.logException(exc);
                    } else {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException ignored) {}
                    }
                }
            }
        }
        return isConnected;
    }

    private static void scheduleCooldown(BandCharacteristic emptyAlert) {
        scheduleCooldownFor(emptyAlert, COOLDOWN_DEFAULT);
    }

    private static void scheduleCooldownFor(BandCharacteristic bandCharacteristic, int milliseconds) {
        // EMPTY_ALERT always gets the short cooldown, whatever number of milliseconds was passed.
        if ( bandCharacteristic == BandCharacteristic.EMPTY_ALERT ) {
            scheduleCooldownShort();
        } else {
            // busyUntil is static on BandConnection, so it applies to every later command.
            BandConnection.busyUntil = System.currentTimeMillis() + milliseconds;
        }
    }

    private static void scheduleCooldownShort() {
        BandConnection.busyUntil = System.currentTimeMillis() + COOLDOWN_SHORT;
    }

    private static void scheduleCooldownLong() {
        BandConnection.busyUntil = System.currentTimeMillis() + COOLDOWN_LONG;
    }

    private static void scheduleCooldownBy(int milliseconds) {
        BandConnection.busyUntil = System.currentTimeMillis() + milliseconds;
    }

    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_ALARM_BLE_ON);
        ini.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent for every band-alarm
        // read, so cancel and set always target the same one.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the same intent as getAlarmPendingIntent, so a PendingIntent made from it matches
     * that one.
     */
    static Intent createAlarmIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_ALARM_BLE_ON);
        ini.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return ini;
    }

    private static PendingIntent getPulseOnPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_PULSE_ALARM_ON);
        // Flags 0 and request code 0: the same action always yields the same PendingIntent, which
        // the cancel-before-set pattern relies on.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getPulseOfflinePendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_PULSE_ALARM_OFFLINE);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getTimerStopperPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_TIMER_STOPPER_ALARM_ON);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getTimeIntervalPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_TIME_INTERVAL);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getTimeAlarmPendingIntent(Context context, TimeAlarmEntry timeAlarmEntry) {
        int requestCode = 0;

        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_TIME_ALARM);
        // The entry id in the data uri keeps each alarm's PendingIntent distinct
        ini.setDataAndNormalize(new Uri.Builder().scheme(context.getPackageName()).opaquePart(EXTRA_TIME_ALARM_ENTRY_ID).fragment(String.valueOf(timeAlarmEntry.getId())).build());

        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, ini, requestCode);
    }

    private static PendingIntent getReminderPendingIntent(Context context, TimeReminderEntry reminder) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction("hu.selronia.mibandage.action.REMINDER");
        if ( reminder != null ) {
            ini.putExtra(EXTRA_REMINDER_ID, reminder.getId());
        }
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getLiftWristPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_MI_BAND_LIFT_WRIST);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static int getGoalRowNumberAndAlert(Context context, GoalSettings goalSettingsEntry, Calendar c, SharedPreferences sharedPreferences, MiBandPreferences appSettings, DeviceModel deviceModel) {
        StepEntry dayEntry;
        int goalRowNumber = 0;
        StepDatabaseHelper MiBandageDb = new StepDatabaseHelper(context);

        dayEntry = MiBandageDb.getTopStepForDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        if (dayEntry == null) {
            dayEntry = new StepEntry(c.getTimeInMillis(), c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0L, 0L, 0L, 0, 0);
        }

        StringBuilder message = new StringBuilder();
        switch (appSettings.getStepGoalType()) {
            case "STEP": {
                StepGoalEntry trackingEntry = MiBandageDb.getGoalInRange(dayEntry.getStep(), goalSettingsEntry.steps);
                if ( trackingEntry != null ) {
                    goalRowNumber = MiBandageDb.countGoalsAtOrBelow(trackingEntry);
                    if ( deviceModel.supportsText() ) {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps))
                                .append(deviceModel.lineSeparator)
                                .append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUserDistanceUnit()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, UiUtils.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }

                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    } else {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps));
                    }
                }
                break;
            }

            case "DISTANCE": {
                StepGoalEntry trackingEntry = MiBandageDb.getGoalInRange(dayEntry.getDistance(), goalSettingsEntry.distance);
                if ( trackingEntry != null ) {
                    goalRowNumber = MiBandageDb.countGoalsAtOrBelow(trackingEntry);
                    if ( deviceModel.supportsText() ) {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps))
                                .append(deviceModel.lineSeparator)
                                .append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUserDistanceUnit()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, UiUtils.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }

                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    } else {
                        message.append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUserDistanceUnit()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, UiUtils.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }
                    }
                }
                break;
            }

            case "CALORIE": {
                StepGoalEntry trackingEntry = MiBandageDb.getGoalInRange(dayEntry.getCalorie(), goalSettingsEntry.calories);
                if ( trackingEntry != null ) {
                    goalRowNumber = MiBandageDb.countGoalsAtOrBelow(trackingEntry);
                    if ( deviceModel.supportsText() ) {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps))
                                .append(deviceModel.lineSeparator)
                                .append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUserDistanceUnit()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, UiUtils.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }

                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    } else {
                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    }
                }
                break;
            }
        }
        MiBandageDb.close();

        // Already alerted for this row today
        if ( dayEntry.getGoal() == goalRowNumber ) {
            goalRowNumber = 0;
        }

        if ( goalRowNumber > 0 ) {
            try {
                if ( ! deviceModel.supportsText() ) {
                    // Bands without text show the row number in the alert's third byte
                    byte[] alertValue = Arrays.copyOf(BandCharacteristic.NUMBER_ALERT.getValue(), BandCharacteristic.NUMBER_ALERT.getValue().length);
                    if (goalRowNumber <= 9) {
                        alertValue[2] += goalRowNumber;
                    }
                    BandConnection.open(sharedPreferences, appSettings).write(BandCharacteristic.NUMBER_ALERT, alertValue);
                    scheduleCooldownLong();
                } else {
                    message.insert(0, (goalRowNumber + 1) + ". " + context.getString(R.string.goal) + DeviceModel.TITLE_SEPARATOR);
                }

                sendAlertIntent(context, appSettings);

                Intent ini = new Intent(context, MiBandIntentService.class);
                ini.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                ini.putExtra(EXTRA_TEXT, message.toString());
                start(context, ini);

            } catch (Exception exc) {
                AlarmScheduler.logDeviceModel(deviceModel);
                Crashlytics.log(Log.WARN, TAG, ".getGoalRowNumberAndAlert()");
                Crashlytics.logException(exc);
            }
        }
        return goalRowNumber;
    }

    // Maps each character's NFD decomposition back to the character
    private static void buildAccentPatterns(String text) {
        String chr;

        decompositionPatterns.clear();
        for (int i = 0; i < text.length(); i++) {
            chr = text.substring(i, i + 1);
            String norm = Normalizer.normalize(chr, Normalizer.Form.NFD);
            decompositionPatterns.put(Pattern.compile(norm), chr);
        }
    }

    private static void buildPatterns(String table) {
        pattern = Pattern.compile(String.format(searchPatternFormat, table));
        ignorePattern = Pattern.compile(String.format(fuzzyPatternFormat, table));
    }

    private static Pattern pattern, ignorePattern;

    final static class AlarmNotifier extends BroadcastReceiver {
        Handler handler;
        java.lang.Runnable touchTimeoutTask;

        public AlarmNotifier(final String text, final String fallbackText) {
            final MiBandageApp app = MiBandageApp.getInstance();

            handler = new Handler(app.getMainLooper());
            // Sends the text, stops listening and turns touch notifications back on
            touchTimeoutTask = new java.lang.Runnable() {
                @Override
                public void run() {
                    Intent ini = new Intent(app, MiBandIntentService.class);
                    ini.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                    ini.putExtra(EXTRA_TEXT, (text != null) ? text : fallbackText);
                    start(app, ini);

                    app.unregisterReceiver(AlarmNotifier.this);

                    ini = new Intent(app, MiBandIntentService.class);
                    ini.setAction("hu.selronia.mibandage.action.TOUCH_ON");
                    start(app, ini);
                    handler = null;
                    touchTimeoutTask = null;
                }
            };

            try {
                MiBandPreferences appSettings = MiBandageApp.getSettings();
                BandConnection.enableTouch(MiBandageApp.getPreferences(app), appSettings);
            } catch (Exception exc) {
                Crashlytics.log(Log.ERROR, TAG, ".TouchBroadcastReceiver()");
                Crashlytics.logException(exc);
            }

            handler.postDelayed(touchTimeoutTask, 12000);

            MiBandageUtils.registerAppReceiver(app, this, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT"));
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT":
                    // A touch sends the text at once instead of waiting for the timeout
                    if (handler != null && touchTimeoutTask != null) {
                        handler.removeCallbacks(touchTimeoutTask);
                        touchTimeoutTask.run();
                    }
                    break;

                default:
                    break;
            }
        }
    }

}
