package hu.selronia.mibandage;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.ArrayMap;
import java.util.regex.Pattern;

/**
 * IntentService subclass whose intents are handled one at a time on a single worker thread. The
 * tables and patterns below are static, so they are built once per process when the class loads
 * and are shared by every instance.
 */
public class MiBandIntentService extends IntentService {
    private static Pattern localeCharsKeepEmojiPattern;
    private static Handler handler;
    private static Pattern localeCharsPattern;
    /**
     * Built during class initialization, so whatever MiBandageApp.getAppContext() returns at that
     * moment is captured here for every later use of this intent.
     */
    public static final Intent touchReadIntent = new Intent("hu.selronia.mibandage.action.TOUCH_READ", null,
            MiBandageApp.getAppContext(), MiBandIntentService.class);

    /**
     * Static, so the value outlives individual service instances but resets to 0 when the process
     * restarts.
     */
    private static long lastScheduleTime = 0L;
    private static long lastAlertTime = 0L;

    public MiBandIntentService() {
        // IntentService needs a no-argument constructor so the system can create the service; the
        // name passed here is used for the worker thread.
        super(MiBandIntentService.class.getName());
    }

    public static void start(Context context, Intent intent) {
        startServiceOrForeground(context, intent, false);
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
     * Keys are Pattern objects, which compare by identity, and ArrayMap iterates by key hash
     * rather than by insertion order. Some escapes appear in more than one rule, so which
     * replacement a caller sees can depend on iteration order, not on the order of the table
     * above.
     */
    private static final ArrayMap<Pattern, String> emoticonPatterns = new ArrayMap<>();
    static {
        for (String[] emojiPair : emoticonRules) {
            // Each rule is compiled once here; element 0 is the regex and element 1 is its
            // replacement.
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
        {"\u0628\u05B8", "b"},
        {"\u062A\u05BC", "t"},
        {"\u062B\u05BF", "th"},
        {"\u062C", "j"},
        {"\u062D", "7"},
        {"\u062E", "5"},
        {"\u062F\u05C2", "d"},
        {"\u0630", "th"},
        {"\u0631", "r"},
        {"\u0632\u05B9", "z"},
        {"\u0633", "s"},
        {"\u0634\u05B7", "sh"},
        {"\u0635\u05B7", "9"},
        {"\u0636\u05B7", "9"},
        {"\u0637\u05B7", "6"},
        {"\u0638\u05B7", "6"},
        {"\u0639\u05B7", "3"},
        {"\u063A\u05B7", "3"},
        {"\u0641\u05B7", "f"},
        {"\u0642\u05B7", "q"},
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
        {"\u0406", "i"},
        {"\u0456", "I"},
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
     * Every entry maps exactly one char to one char, so applying these pairs never changes the
     * text length.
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
     * Same {from, to} shape as the other tables, but keyed by a whole word instead of a character.
     */
    private static final String[][] rareWords = {{"sz\u00f3rv\u00e1nyos", "ritka"}};

    /**
     * Not final. This value is what the static block passes to both builders at class load.
     */
    private static String cachedLocaleKey = "\u00e1\u00e0\u00e9\u00e8\u00ea\u011b\u00ed\u00ec\u00f3\u00f2\u00fc\u00fa\u00f9\u0148\u0144"; // Default accented chars
    /**
     * Initialized before the static block that follows, so it is already non-null when
     * buildAccentPatterns runs there.
     */
    private static ArrayMap<Pattern, String> decompositionPatterns = new ArrayMap<>();
    /**
     * These final patterns are assigned exactly once, in the static block below.
     */
    private static final Pattern combiningMarkPattern;
    private static final Pattern combiningMarkKeepEmojiPattern;
    private static final Pattern nonAsciiPatternLocale;
    private static final Pattern nonAsciiPattern;
    private static String searchPatternFormat;
    private static String fuzzyPatternFormat;

    static {
        // Static initializers run in textual order. Fields declared above this block are already
        // set here, while stripNonLatinPattern and splitPattern further down are still null while
        // this block runs.
        buildAccentPatterns(cachedLocaleKey);
        // Nonspacing Mark / Spacing Modifier Letters or Diacritics, keep emoji diacritics
        combiningMarkPattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{Lm}\\p{Sk}]");
        combiningMarkKeepEmojiPattern = Pattern.compile(
            "[\\p{InCombiningDiacriticalMarks}\\p{Lm}\\p{Sk}-[^\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]]"
        );
        // Here we allow most common characters, like numbers, signs, math symbols, arrows
        nonAsciiPatternLocale = Pattern.compile("[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015]");
        // Matches the same characters as nonAsciiPatternLocale except the trailing emoji and
        // symbol ranges, which this pattern leaves unmatched.
        nonAsciiPattern = Pattern.compile("[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]");
        // The %s slot sits inside the negated class, so any characters put there are excluded from
        // matches. They must be valid inside a character class; an unescaped ']', '\\', '^' or '-'
        // would change what the class means.
        searchPatternFormat =
            "[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015%s]";
        // Same as above, also keeping the emoji ranges
        fuzzyPatternFormat =
            "[^\\p{ASCII}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015%s\\uD83D\\uDC00-\\uD83D\\uDEFF\\u2605\\u2606\\u2660-\\u2667\\u266A\\u2669\\u266C]";
        // Called only after both format strings are assigned; moving it above them would run it
        // while they are still null.
        buildPatterns(cachedLocaleKey);
    }

    /**
     * Declared after the static block, so this is initialized only after that block finishes.
     * Unlike the nonAscii patterns, \p{L} keeps letters of every script unmatched.
     */
    private static final Pattern stripNonLatinPattern = Pattern.compile(
        "[^\\p{ASCII}\\p{L}\\p{N}\\p{Sm}\\p{InArrows}\u2103\u2109\u00b0\u262f\u2013\u2014\u2015]"
    );
    /**
     * Same set as stripNonLatinPattern, but the added emoji and symbol ranges are also left
     * unmatched.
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
        // Whatever MiBandageApp.wrapContext returns becomes this service's base context, so every
        // Context call the service makes goes through the wrapped one.
        super.attachBaseContext(
            MiBandageApp.wrapContext(base)
        );
    }

}
