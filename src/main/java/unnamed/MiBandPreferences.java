/*
 * Wraps a SQLite key-value store (PreferenceSQLiteHelper, table "preference") behind typed getters
 * and setters, each of which supplies the value to return when a key has never been written. The
 * constructor creates the helper, turns on write-ahead logging and opens the writable database
 * once. close() releases it and clears the context, after which any accessor that reaches
 * prefStore throws NullPointerException. The typed get/set methods are synchronized on the
 * instance, so they serialize with each other and with close(), and most named getters are
 * one-line wrappers over them. Batch readers hand a static key table to the helper and get back an
 * ArrayMap, while readAuthFlags queries the table directly. Static tables pair screen names with
 * byte ids, and per-model default menus and shortcuts are chosen by the DeviceModel ordinal.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;

public class MiBandPreferences implements AutoCloseable {
  /**
   * Key of a boolean flag read by checkProbeKey. Its text is built once, when the class loads, by
   * passing the byte array through decodeBytes, so it never appears as a literal. Changing any
   * byte changes the key, and a flag stored under the old key would no longer be read.
   */
  public static final String probeKey = decodeBytes(new byte[] { 122, 124, 111, 112, 105, 122, 124, 111, 119, 115, 127, 119 });

  /**
   * Key/default pairs for the text options, read in one pass by getTextPrefs. Each row is {String
   * key, Boolean default}. The defaults equal those of the single getters: getTextConversion and
   * getTextEmoticon are true, and the other three are false. Because they match, a key that was
   * never written reads the same by either path, so change both places together.
   */
  public static final Object[][] textPrefDefaults = new Object[][]{
          new Object[]{"pref_text_conversion", true},
          new Object[]{"pref_text_emoticon", true},
          new Object[]{"pref_text_emoji", false},
          new Object[]{"pref_text_uppercase", false},
          new Object[]{"pref_text_character_replacement", false},
  };

  /**
   * Each names array is parallel to the ids array that follows it: the name at index i goes with
   * the byte at index i, so both arrays must keep the same length and order. Set A has 12 pairs;
   * for example CLOCK at index 0 pairs with 0x12 and CYCLES at index 11 with 0x1D. In the same
   * order, the names of set A are the default menu that getDefaultMenu returns for ordinal 6.
   */
  public static final String[] screenNamesSetA = new String[]{"CLOCK", "STATUS", "PAI", "HEART_RATE", "NOTIFICATION", "STRESS", "BREATHING", "REMINDER", "WEATHER", "WORKOUT", "MORE", "CYCLES"};
  public static final byte[] screenIdsSetA = new byte[]{0x12, 0x01, 0x19, 0x02, 0x06, 0x1c, 0x33, 0x15, 0x04, 0x03, 0x07, 0x1D};
  /**
   * Set B is set A with SPO2 (0x24) inserted at index 4, which makes 13 pairs. Its names match the
   * default menu for ordinal 7.
   */
  public static final String[] screenNamesSetB = new String[]{"CLOCK", "STATUS", "PAI", "HEART_RATE", "SPO2", "NOTIFICATION", "STRESS", "BREATHING", "REMINDER", "WEATHER", "WORKOUT", "MORE", "CYCLES"};
  public static final byte[] screenIdsSetB = new byte[]{0x12, 0x01, 0x19, 0x02, 0x24, 0x06, 0x1c, 0x33, 0x15, 0x04, 0x03, 0x07, 0x1D};
  /**
   * Sets C and D hold the same 11 pairs. Their names match the menu string getDefaultMenu starts
   * with, which it keeps for ordinals 12 and 13.
   */
  public static final String[] screenNamesSetC = new String[]{"STATUS", "HEART_RATE", "PAI", "WORKOUT", "WEATHER", "ALARM", "TIMER", "COMPASS", "MUSIC", "WORLD_CLOCK", "SETTINGS"};
  public static final byte[] screenIdsSetC = new byte[]{0x01, 0x02, 0x19, 0x03, 0x04, 0x09, 0x1b, 0x16, 0x0b, 0x1a, 0x13};
  public static final String[] screenNamesSetD = new String[]{"STATUS", "HEART_RATE", "PAI", "WORKOUT", "WEATHER", "ALARM", "TIMER", "COMPASS", "MUSIC", "WORLD_CLOCK", "SETTINGS"};
  public static final byte[] screenIdsSetD = new byte[]{0x01, 0x02, 0x19, 0x03, 0x04, 0x09, 0x1b, 0x16, 0x0b, 0x1a, 0x13};
  /**
   * Sets E, F and G hold the same 12 pairs, and their names match the default menu for ordinals 14
   * to 17.
   */
  public static final String[] screenNamesSetE = new String[]{"STATUS", "PAI", "HEART_RATE", "WORKOUT", "ACTIVITY", "WEATHER", "MUSIC", "NOTIFICATION", "ALARM", "REMINDER", "MORE", "SETTINGS"};
  public static final byte[] screenIdsSetE = new byte[]{0x01, 0x19, 0x02, 0x03, 0x14, 0x04, 0x0b, 0x06, 0x09, 0x15, 0x07, 0x13};
  public static final String[] screenNamesSetF = new String[]{"STATUS", "PAI", "HEART_RATE", "WORKOUT", "ACTIVITY", "WEATHER", "MUSIC", "NOTIFICATION", "ALARM", "REMINDER", "MORE", "SETTINGS"};
  public static final byte[] screenIdsSetF = new byte[]{0x01, 0x19, 0x02, 0x03, 0x14, 0x04, 0x0b, 0x06, 0x09, 0x15, 0x07, 0x13};
  public static final String[] screenNamesSetG = new String[]{"STATUS", "PAI", "HEART_RATE", "WORKOUT", "ACTIVITY", "WEATHER", "MUSIC", "NOTIFICATION", "ALARM", "REMINDER", "MORE", "SETTINGS"};
  public static final byte[] screenIdsSetG = new byte[]{0x01, 0x19, 0x02, 0x03, 0x14, 0x04, 0x0b, 0x06, 0x09, 0x15, 0x07, 0x13};
  /**
   * Set H is set E without PAI, leaving 11 pairs. Its names match the default menu for ordinal 18.
   */
  public static final String[] screenNamesSetH = new String[]{"STATUS", "HEART_RATE", "WORKOUT", "ACTIVITY", "WEATHER", "MUSIC", "NOTIFICATION", "ALARM", "REMINDER", "MORE", "SETTINGS"};
  public static final byte[] screenIdsSetH = new byte[]{0x01, 0x02, 0x03, 0x14, 0x04, 0x0b, 0x06, 0x09, 0x15, 0x07, 0x13};
  public static final String[] screenNamesSetI = new String[]{"MUSIC", "STATUS", "PAI", "HEART_RATE", "WEATHER"};
  public static final byte[] screenIdsSetI = new byte[]{0x0b, 0x01, 0x19, 0x02, 0x04};
  public static final String[] screenNamesSetJ = new String[]{"MUSIC", "STATUS", "PAI", "HEART_RATE", "WEATHER"};
  public static final byte[] screenIdsSetJ = new byte[]{0x0b, 0x01, 0x19, 0x02, 0x04};
  /**
   * Sets K and L hold 20 identical pairs. Their names match, in order, the shortcut list that
   * getDefaultShortcut returns for ordinals 6 and 7.
   */
  public static final String[] screenNamesSetK = new String[]{"CLOCK", "NOTIFICATION", "WEATHER", "MUSIC", "STATUS", "PAI", "HEART_RATE", "STRESS", "BREATHING", "CYCLES", "REMINDER", "WORKOUT", "DND", "ALARM", "PHOTO", "STOPWATCH", "TIMER", "FIND_PHONE", "SILENT", "WORLD_CLOCK"};
  public static final byte[] screenIdsSetK = new byte[]{0x12, 0x06, 0x04, 0x0b, 0x01, 0x19, 0x02, 0x1c, 0x33, 0x1d, 0x15, 0x03, 0x08, 0x09, 0x0a, 0x0c, 0x0d, 0x0e, 0x0f, 0x1a};
  public static final String[] screenNamesSetL = new String[]{"CLOCK", "NOTIFICATION", "WEATHER", "MUSIC", "STATUS", "PAI", "HEART_RATE", "STRESS", "BREATHING", "CYCLES", "REMINDER", "WORKOUT", "DND", "ALARM", "PHOTO", "STOPWATCH", "TIMER", "FIND_PHONE", "SILENT", "WORLD_CLOCK"};
  public static final byte[] screenIdsSetL = new byte[]{0x12, 0x06, 0x04, 0x0b, 0x01, 0x19, 0x02, 0x1c, 0x33, 0x1d, 0x15, 0x03, 0x08, 0x09, 0x0a, 0x0c, 0x0d, 0x0e, 0x0f, 0x1a};

  /**
   * Keys read together by getTrackerStats, each giving 0 when missing. The step key is also read
   * alone by getTrackerStep with the same default, so both paths agree on an empty store.
   */
  public static final String[] trackerPrefKeys = new String[]{"pref_tracker_step", "pref_tracker_distance", "pref_tracker_calorie"};
  /**
   * Key/default pairs for getNotifPrefs. The defaults match the single getters. For instance,
   * pref_connected_have_notif_wakelock is true here and in getConnectedHaveNotifWakelock, and both
   * missed-call keys are true here as in getCallMissed and getCallMissedNet. The remaining entries
   * default to false.
   */
  public static final Object[][] notifPrefDefaults = new Object[][]{
          new Object[]{"pref_connected_no_notif", false},
          new Object[]{"pref_connected_no_notif_wakelock", false},
          new Object[]{"pref_connected_have_notif", false},
          new Object[]{"pref_connected_have_notif_immediate", false},
          new Object[]{"pref_connected_have_notif_reminder", false},
          new Object[]{"pref_connected_have_notif_wakelock", true},
          new Object[]{"pref_connected_have_notif_ongoing", false},
          new Object[]{"pref_connected_have_notif_screen_off", false},
          new Object[]{"pref_connected_have_notif_default_app", false},
          new Object[]{"pref_call_missed", true},
          new Object[]{"pref_call_missed_net", true},
          new Object[]{"pref_connected_have_notif_pre_signal", false},
  };
  /**
   * Keys read as one batch by getTouchPatternValues and getTouchPatternFlags; the list mixes
   * _pattern and _press keys. In the string batch a missing key maps to null. So for
   * pref_touch_recognition_start_trigger_pattern the batch gives null, while
   * getTouchRecognitionStartTriggerPattern gives its own default of "0,500".
   */
  public static final String[] touchPatternKeys = new String[]{
          "pref_touch_recognition_start_trigger_pattern",
          "pref_touch_call_answer_press", "pref_touch_call_answer_pattern",
          "pref_touch_call_end_press", "pref_touch_call_end_pattern",
          "pref_touch_call_mute_press", "pref_touch_call_mute_pattern",
          "pref_touch_call_mute_toggle_function_press",
          "pref_touch_call_mute_toggle_pattern",
          "pref_touch_device_location_function_press",
          "pref_touch_music_function_press",
          "pref_touch_call_out_pattern", "pref_touch_weather_pattern",
          "pref_touch_device_location_pattern",
          "pref_touch_repeat_notif_pattern", "pref_touch_clear_notif_pattern",
          "pref_touch_flashlight_pattern",
          "pref_touch_google_assistant_pattern",
          "pref_touch_music_ply_pause_pattern",
          "pref_touch_music_skip_previous_pattern",
          "pref_touch_music_skip_next_pattern",
          "pref_touch_music_volume_up_pattern",
          "pref_touch_music_volume_down_pattern",
          "pref_touch_music_volume_track_info_pattern",
          "pref_touch_time_launch_pattern", "pref_touch_time_reminder_pattern",
          "pref_touch_camera_pattern", "pref_touch_app_launcher1_pattern",
          "pref_touch_broadcast1_pattern", "pref_touch_http_request1_pattern",
          "pref_touch_http_request2_pattern",
          "pref_touch_tasker_task_launcher1_pattern",
          "pref_touch_tasker_task_launcher2_pattern",
  };
  /**
   * Touch group keys, read by getTouchGroups with true for any missing key. That is the same
   * default used by getTouchCall, getTouchOtherFunctions, getTouchCallOther, getTouchMusic,
   * getTouchTime and getTouchOther.
   */
  public static final String[] touchGroupKeys = new String[]{
          "pref_touch_call","pref_touch_other_functions","pref_touch_call_other","pref_touch_music","pref_touch_time","pref_touch_other",
  };
  
  /**
   * Key/default pairs for getCallPrefs. pref_connected also appears in connectionPrefDefaults with
   * the same default, true, so the two maps agree on it. The other defaults match the single
   * getters, for example pref_call_net_text being true as in getCallNetText.
   */
  public static final Object[][] callPrefDefaults = new Object[][]{
          new Object[]{"pref_connected", true},
          new Object[]{"pref_time_alarm_mi_band_signal", false},
          new Object[]{"pref_call_net_text", true},
          new Object[]{"pref_dnd_in_time", false},
          new Object[]{"pref_dnd_call", false},
          new Object[]{"pref_call", false},
  };

  /**
   * Key/default pairs for getConnectionPrefs. pref_connected, pref_disconnected and
   * pref_mi_band_lift_wrist default to true, as their single getters do; the other six default to
   * false.
   */
  public static final Object[][] connectionPrefDefaults = new Object[][]{
          new Object[]{"pref_connected", true},
          new Object[]{"pref_disconnected", true},
          new Object[]{"pref_disconnected_agent", false},
          new Object[]{"pref_pulse", false},
          new Object[]{"pref_pulse_offline", false},
          new Object[]{"pref_pulse_continuous", false},
          new Object[]{"pref_mi_band_lift_wrist", true},
          new Object[]{"pref_sleep_assistant", false},
          new Object[]{"pref_weather", false},
  };

  /**
   * Builds a String by subtracting 0xa from every byte and decoding the result as UTF-8. A byte of
   * 20 becomes 10. Because of the cast, the subtraction wraps within the byte range: -128 minus 10
   * becomes 118 rather than going out of range.
   */
  public static final String decodeBytes(byte[] bytes) {
    // Stays null when the body throws. For instance, a null array throws NullPointerException on
    // its length, and the caught exception is discarded, so the caller receives null.
    String result = null;
    try {
      byte[] buffer = new byte[bytes.length];
      for (int i = 0; i < bytes.length; i++) {
        buffer[i] = (byte)(bytes[i] - 0xa);
      }
      // The String constructor replaces malformed UTF-8 sequences instead of throwing, so any
      // non-null input still yields a string.
      result = new String(buffer, "UTF-8");
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Used for resource lookups, such as the default text in getAbandonedNotifText. Set to null by
   * close().
   */
  public Context context;
  /**
   * Owns the SQLite connection. It is null after a successful close(), and every typed accessor
   * dereferences it without a check.
   */
  public PreferenceSQLiteHelper prefStore;

  /**
   * Opens the writable database during construction, so the first accessor call already runs
   * against an open connection.
   */
  public MiBandPreferences(Context context) {

    this.context = context;
    prefStore = new PreferenceSQLiteHelper(context);
    // Write-ahead logging is set on the helper before the database is opened in the block below,
    // so that connection is opened with it. Under this mode, readers can continue while a write is
    // in progress.
    prefStore.openHelper.setWriteAheadLoggingEnabled(true);
    // Locks the same monitor as the synchronized accessors and close(), so checking and opening
    // helper.database cannot interleave with them.
    synchronized (this) {
      PreferenceSQLiteHelper helper = prefStore;
      SupportSQLiteDatabase database = helper.database;
      // open the database only if it is not open yet
      if (database == null || !database.isOpen()) {
        helper.database = helper.openHelper.getWritableDatabase();
      }
    }

  }

  /**
   * Releases the database and drops the context. If prefStore.close() throws, the exception is
   * logged under the tag "MiBandage" and swallowed, and neither field is cleared, so prefStore
   * stays non-null. A second call after a successful close finds prefStore null and only clears
   * context again.
   */
  @Override
  public synchronized void close() {
    try {
      if (prefStore != null) {
        prefStore.close();
        // Clearing the field lets a repeated close() skip the helper. Any later get or set call
        // then throws NullPointerException, so the instance must not be used after closing.
        prefStore = null;
      }
      context = null;
    } catch (Exception e) {
      Log.e("MiBandage", "close: ", e);
    }
  }

  /**
   * Returns true only when the value under probeKey is stored as true. A missing key yields false.
   */
  public boolean checkProbeKey() {
    MiBandPreferences prefs = this;
    if (prefs.getBoolean(probeKey, false)) {
      return true;
    }
    return false;
  }

  /**
   * Premium unlocked by a purchase. Nothing but the purchase flow writes the flag.
   */
  public boolean isPremium() {
    return getBoolean("pref_premium", false);
  }

  /**
   * The free version's offline heart-rate limit; reached unless a purchase cleared the flag.
   */
  public boolean isLimitReached() {
    return getBoolean("pref_limit_reached", true);
  }

  /**
   * More than two band alarms (up to eight), set only by a purchase.
   */
  public boolean hasExtendedAlarmLimit() {
    return getBoolean("pref_extended_alarm_limit", false);
  }

  /**
   * The typed setters and getters delegate to the helper under the instance lock. A write and a
   * read from different threads, or a call racing close(), are therefore serialized. Each getter
   * returns defaultValue when the key has never been written.
   */
  public synchronized void setString(String key, String value) {
    prefStore.putString(key, value);
  }

  public synchronized String getString(String key, String defaultValue) {
    return prefStore.getString(key, defaultValue);
  }

  public synchronized void setInt(String key, int value) {
    prefStore.putInt(key, value);
  }

  public synchronized int getInt(String key, int defaultValue) {
    return prefStore.getInt(key, defaultValue);
  }

  public synchronized void setFloat(String key, float value) {
    prefStore.putFloat(key, value);
  }

  public synchronized float getFloat(String key, float defaultValue) {
    return prefStore.getFloat(key, defaultValue);
  }

  public synchronized void setBoolean(String key, boolean value) {
    prefStore.putBoolean(key, value);
  }

  public synchronized boolean getBoolean(String key, boolean defaultValue) {
    return prefStore.getBoolean(key, defaultValue);
  }

  public synchronized void setLong(String key, long value) {
    prefStore.putLong(key, value);
  }

  public synchronized long getLong(String key, long defaultValue) {
    return prefStore.getLong(key, defaultValue);
  }

  /**
   * Deletes the row for one key using a bound parameter, so a key containing quotes is matched
   * literally. The connection is then handed back through closeWritableDatabase. An absent key
   * deletes zero rows without error. After removal, every getter for that key returns its default
   * again.
   */
  public synchronized void removeKey(String key) {
    PreferenceSQLiteHelper helper = prefStore;
    SupportSQLiteDatabase db = helper.getWritableDatabase();
    String[] whereArgs = {key};
    SupportSQLiteDatabase sqDb = db;
    sqDb.delete("preference", "key = ?", whereArgs);
    helper.closeWritableDatabase(sqDb);
  }

  /**
   * Removes several keys through the helper in one call. An empty argument list passes an empty
   * array.
   */
  public synchronized void removeKeys(String... keys) {
    prefStore.removeKeys(keys);
  }

  /**
   * Lets a caller tell a stored value from a default, which the getters cannot do, since they
   * return the default for a missing key. For example, a stored 0.0f latitude and an unset
   * latitude both read as 0.0f.
   */
  public synchronized boolean hasKey(String key) {
    return prefStore.contains(key);
  }

  /**
   * Takes a table of {key, Boolean default} rows and returns a map from each key to its stored
   * boolean, or to that row's default. getTextPrefs, getCallPrefs, getConnectionPrefs and
   * getNotifPrefs each pass one of the static tables, so a new grouped key needs only a row there.
   */
  public synchronized ArrayMap<String, Boolean> loadPrefs(Object[][] prefs) {
    return prefStore.getBooleanMapFromPairs(prefs);
  }

  public synchronized ArrayMap<String, Boolean> getTextPrefs() {
    return loadPrefs(textPrefDefaults);
  }

  public synchronized ArrayMap<String, Boolean> getCallPrefs() {
    return loadPrefs(callPrefDefaults);
  }

  public synchronized ArrayMap<String, Boolean> getConnectionPrefs() {
    return loadPrefs(connectionPrefDefaults);
  }

  public synchronized ArrayMap<String, Boolean> getNotifPrefs() {
    return loadPrefs(notifPrefDefaults);
  }

  /**
   * Map of the three tracker counters, with 0 for any counter never written.
   */
  public synchronized ArrayMap<String, Long> getTrackerStats() {
    return prefStore.getLongMap(trackerPrefKeys, 0L);
  }

  public long getTrackerStep() {
    return getLong("pref_tracker_step", 0L);
  }

  public synchronized ArrayMap<String, Boolean> getTouchGroups() {
    return prefStore.getBooleanMap(touchGroupKeys, true);
  }

  /**
   * Stored string for each touch key, or null where nothing is stored.
   */
  public synchronized ArrayMap<String, String> getTouchPatternValues() {
    return prefStore.getStringMap(touchPatternKeys, null);
  }

  /**
   * A boolean for each key in the same list, with false passed to the helper as the value for
   * absent keys.
   */
  public synchronized ArrayMap<String, Boolean> getTouchPatternFlags() {
    return prefStore.getBooleanPresenceMap(touchPatternKeys, false);
  }

  /**
   * Reads three auth values in one query instead of three getter calls, returning {auth is MI_FIT,
   * authenticated, succeeded}. Each slot starts as true, so a key with no row leaves its slot
   * true. This matches isMiFitAuth, which treats a missing pref_auth as MI_FIT, and
   * getAuthAuthenticated, whose default is true.
   */
  public boolean[] readAuthFlags() {
    PreferenceSQLiteHelper helper = prefStore;
    SupportSQLiteDatabase db = helper.getReadableDatabase();
    SupportSQLiteQueryBuilder qb = SupportSQLiteQueryBuilder.builder("preference");
    // Column 0 is the key, 1 the numeric value and 2 the text value. The switch below reads by
    // these indexes, so their order must not change.
    qb.columns(new String[]{"key", "value_numeric", "value_text"});
    // The IN list binds the three keys as parameters. Rows come back in no guaranteed order, which
    // is why the loop dispatches on each row's key rather than on its position.
    qb.selection("key IN (?, ?, ?)", new String[]{"pref_auth", "pref_auth_authenticated", "pref_auth_succeeded"});
    SupportSQLiteDatabase  sqDb = db;
    SupportSQLiteQuery query = qb.create();
    Cursor cursor = sqDb.query(query);
    // On an empty result, the cursor counts as after the last row, so the loop does not run and
    // all three slots stay true.
    cursor.moveToFirst();
    boolean[] result = new boolean[]{true, true, true};
    while (!cursor.isAfterLast()) {
      String key = cursor.getString(0);
      switch (key) {
        case "pref_auth":
          // pref_auth is compared as text, and only the exact string MI_FIT gives true; "mi_fit"
          // or any other value gives false.
          result[0] = cursor.getString(2).equals("MI_FIT");
          break;
        case "pref_auth_authenticated":
          // Booleans are held as numbers, and any nonzero value counts as true, so 1 gives true
          // and 0 gives false.
          result[1] = cursor.getShort(1) != 0;
          break;
        case "pref_auth_succeeded":
          result[2] = cursor.getShort(1) != 0;
          break;
      }
      cursor.moveToNext();
    }
    // The cursor is closed before the connection is handed back through closeReadableDatabase.
    cursor.close();
    helper.closeReadableDatabase(sqDb);
    return result;
  }

  /**
   * Returns false when unset, so a fresh store reads this option as off.
   */
  public boolean getForegroundServiceNls() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_foreground_service_nls", false);
  }

  /**
   * The color is stored as a name string, color_brown_primary when unset, and this class does not
   * resolve it to a color value. The text color below works the same way, with color_gray_dark as
   * its default.
   */
  public String getForegroundServiceNlsColor() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_foreground_service_nls_color", "color_brown_primary");
  }

  public String getForegroundServiceNlsTextColor() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_foreground_service_nls_text_color", "color_gray_dark");
  }

  /**
   * Returns true when unset, matching the text table row for this key.
   */
  public boolean getTextConversion() {
    return getBoolean("pref_text_conversion", true);
  }

  public boolean getTextEmoji() {
    return getBoolean("pref_text_emoji", false);
  }

  public boolean getTextUppercase() {
    return getBoolean("pref_text_uppercase", false);
  }

  /**
   * Returns 18 when unset. The stored value is not checked, so zero or a negative number reaches
   * the caller unchanged.
   */
  public int getTextLength() {
    return getInt("pref_text_length", 18);
  }

  /**
   * Returns null rather than an empty string when unset, so a caller must handle null.
   */
  public String getTextConversionExcluded() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_text_conversion_excluded", null);
  }

  public boolean getTextEmoticon() {
    return getBoolean("pref_text_emoticon", true);
  }

  public boolean getTextCharacterReplacement() {
    return getBoolean("pref_text_character_replacement", false);
  }

  /**
   * Returns null when unset, even while getTextCharacterReplacement is true.
   */
  public String getTextCharacterReplacementValue() {
    return getString("pref_text_character_replacement_value", null);
  }

  /**
   * Returns true when unset, as pref_disconnected does in connectionPrefDefaults.
   */
  public boolean getDisconnected() {
    return getBoolean("pref_disconnected", true);
  }

  public boolean getDisconnectedMiBand() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_mi_band", false);
  }

  /**
   * The default 28800000 ms is 8 hours; the matching end default below, 75600000 ms, is 21 hours.
   */
  public long getDisconnectedMiBandTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_disconnected_mi_band_time_start", 28800000L);
  }

  public long getDisconnectedMiBandTimeEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_disconnected_mi_band_time_end", 75600000L);
  }

  public boolean getDisconnectedVibration() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_vibration", false);
  }

  public boolean getDisconnectedVolume() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_volume", false);
  }

  public boolean getDisconnectedVolumeAdapter() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_volume_adapter", false);
  }

  /**
   * Ring volume as an int, 0 when unset; no range is enforced here.
   */
  public int getDisconnectedVolumeRing() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_disconnected_volume_ring", 0);
  }

  public boolean getDisconnectedVolumeMute() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_volume_mute", true);
  }

  public boolean getDisconnectedWakelock() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_wakelock", false);
  }

  /**
   * Ringtone stored as a string, null when unset.
   */
  public String getDisconnectedRingtone() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_disconnected_ringtone", null);
  }

  public boolean getDisconnectedAgent() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_agent", false);
  }

  public boolean getDisconnectedAgentScreenOnAndMotion() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_agent_screen_on_and_motion", false);
  }

  public boolean getDisconnectedAgentUserPresent() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_disconnected_agent_user_present", false);
  }

  /**
   * Returns true when unset, the same default this key has in both callPrefDefaults and
   * connectionPrefDefaults.
   */
  public boolean getConnected() {
    return getBoolean("pref_connected", true);
  }

  public boolean getConnectedNoNotif() {
    return getBoolean("pref_connected_no_notif", false);
  }

  public boolean getConnectedNoNotifWakelock() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_no_notif_wakelock", false);
  }

  /**
   * Vibration defaults for the no-notification signal are intensity 80, 3 repetitions and pause
   * 100. Stored values are returned without validation.
   */
  public int getConnectedNoNotifVibrationIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_connected_no_notif_vibration_intensity", 80);
  }

  public int getConnectedNoNotifVibrationTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_connected_no_notif_vibration_times", 3);
  }

  public int getConnectedNoNotifVibrationPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_connected_no_notif_vibration_pause", 100);
  }

  public boolean getConnectedHaveNotif() {
    return getBoolean("pref_connected_have_notif", false);
  }

  public boolean getConnectedHaveNotifImmediate() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_immediate", false);
  }

  public boolean getConnectedHaveNotifReminder() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_reminder", false);
  }

  public boolean getConnectedHaveNotifWakelock() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_wakelock", true);
  }

  /**
   * Kept and returned as a string, "30" when unset, not as an int. Turning it into a number is
   * left to the caller.
   */
  public String getConnectedHaveNotifInterval() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_connected_have_notif_interval", "30");
  }

  public boolean getConnectedHaveNotifOngoing() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_ongoing", false);
  }

  public boolean getConnectedHaveNotifScreenOff() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_screen_off", false);
  }

  public boolean getConnectedHaveNotifDefaultApp() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_default_app", false);
  }

  /**
   * The counter is also kept as a string, defaulting to "-1".
   */
  public String getConnectedHaveNotifCounter() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_connected_have_notif_counter", "-1");
  }

  public boolean getConnectedHaveNotifPreSignal() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_connected_have_notif_pre_signal", false);
  }

  /**
   * The alert kind is stored by name, ALERT_VIBRATE when unset.
   */
  public String getConnectedHaveNotifPreSignalAlert() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_connected_have_notif_pre_signal_alert", "ALERT_VIBRATE");
  }

  /**
   * Pre-signal vibration defaults are intensity 120, 3 times and pause 300. The intensity and
   * pause are larger than the 80 and 100 used by the no-notification signal.
   */
  public int getConnectedHaveNotifPreSignalVibrationIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_connected_have_notif_pre_signal_vibration_intensity", 120);
  }

  public int getConnectedHaveNotifPreSignalVibrationTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_connected_have_notif_pre_signal_vibration_times", 3);
  }

  public int getConnectedHaveNotifPreSignalVibrationPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_connected_have_notif_pre_signal_vibration_pause", 300);
  }

  public boolean getConnectedVolume() {
    return getBoolean("pref_connected_volume", false);
  }

  /**
   * Ring volume is 0 when unset, the same default as the disconnected ring volume.
   */
  public int getConnectedVolumeRing() {
    return getInt("pref_connected_volume_ring", 0);
  }

  public boolean getConnectedVolumeMute() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dconnected_volume_mute", true);
  }

  public boolean getCall() {
    return getBoolean("pref_call", false);
  }

  public boolean getCallText() {
    return getBoolean("pref_call_text", false);
  }

  public boolean getCallNetText() {
    return getBoolean("pref_call_net_text", true);
  }

  public boolean getPulseOffline() {
    return getBoolean("pref_pulse_offline", false);
  }

  /**
   * Defaults for the continuous low-end signal are intensity 350 and pause 1500.
   */
  public int getPulseContinuousSignalEndLowIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_low_intensity", 350);
  }

  public int getPulseContinuousSignalEndLowPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_low_pause", 1500);
  }

  public boolean getPulseContinuousSignalEndLowShow() {
    return getBoolean("pref_pulse_continuous_signal_end_low_show", false);
  }

  public boolean getLog() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_log", false);
  }

  /**
   * Returns DEFAULT when no language is stored.
   */
  public String getLanguage() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_language", "DEFAULT");
  }

  /**
   * The default is the name of ThemeManager.ThemeName.BEIGE_TEAL, so this key stores an enum
   * constant name.
   */
  public String getTheme() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_theme", ThemeManager.ThemeName.BEIGE_TEAL.name());
  }

  public String getThemeWindowBackground() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_theme_window_background", null);
  }

  public boolean getAbandoned() {
    return getBoolean("pref_abandoned", false);
  }

  /**
   * The default text is looked up from the string resource on every call, even when a value is
   * stored, because Java evaluates the argument before the call. The lookup needs context, so this
   * getter throws NullPointerException after close().
   */
  public String getAbandonedNotifText() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_abandoned_notif_text", this.context.getString(R.string.abandoned_notif_text_default));
  }

  public String getAbandonedRingtone() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_abandoned_ringtone", null);
  }

  public boolean getAbandonedVibration() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_abandoned_vibration", true);
  }

  public boolean getAbandonedWakelock() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_abandoned_wakelock", true);
  }

  /**
   * The interval is kept as a string, "60" when unset.
   */
  public String getAbandonedNotifInterval() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_abandoned_notif_interval", "60");
  }

  public boolean getMiBandLockScreen() {
    return getBoolean("pref_mi_band_lock_screen", false);
  }

  public boolean getMiBandDate() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_date", true);
  }

  public boolean getMiBandTime24h() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_time24h", true);
  }

  /**
   * Whether the time is sent to the band as text ahead of notifications, on models that show it.
   */
  public boolean getMiBandTimeText() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_time_text", false);
  }

  /**
   * Whether a band data download asks for a high-priority connection.
   */
  public boolean getMiBandHighConnectionPriority() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_high_connection_priority", false);
  }

  public boolean getMiBandLiftWrist() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_lift_wrist", true);
  }

  /**
   * Lift-wrist defaults to all day. The start and end values below, 21600000 ms (6 hours) and
   * 79200000 ms (22 hours), are returned whatever this flag holds.
   */
  public boolean getMiBandLiftWristAllDay() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_lift_wrist_all_day", true);
  }

  public long getMiBandLiftWristTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_mi_band_lift_wrist_time_start", 21600000L);
  }

  public long getMiBandLiftWristTimeEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_mi_band_lift_wrist_time_end", 79200000L);
  }

  public String getMiBandLiftWristSensitivity() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_mi_band_lift_wrist_sensitivity", "NORMAL");
  }

  public boolean getMiBandNfc() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_nfc", false);
  }

  public boolean getMiBandNightMode() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_night_mode", false);
  }

  /**
   * Night-mode defaults are 79200000 ms (22 hours) for the start and 25200000 ms (7 hours) for the
   * end. The start is larger than the end, so a check using these two values cannot assume start
   * is less than end.
   */
  public long getMiBandNightModeTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_mi_band_night_mode_time_start", 79200000L);
  }

  public long getMiBandNightModeTimeEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_mi_band_night_mode_time_end", 25200000L);
  }

  /**
   * Returns SCHEDULED when unset.
   */
  public String getMiBandNightModeType() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_mi_band_night_mode_type", "SCHEDULED");
  }

  public boolean getMiBandIdleAlert() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_idle_alert", true);
  }

  public boolean getMiBandIdleAlertDnd() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_mi_band_idle_alert_dnd", false);
  }

  /**
   * The idle-alert quiet window defaults to 43200000 ms to 50400000 ms, which is 12 to 14 hours.
   */
  public long getMiBandIdleAlertDndTimeStart() {
    return getLong("pref_mi_band_idle_alert_dnd_time_start", 43200000L);
  }

  public long getMiBandIdleAlertDndTimeEnd() {
    return getLong("pref_mi_band_idle_alert_dnd_time_end", 50400000L);
  }

  /**
   * The idle-alert window defaults to 8 to 21 hours in milliseconds, the same pair used for the
   * disconnected band window.
   */
  public long getMiBandIdleAlertTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_mi_band_idle_alert_time_start", 28800000L);
  }

  public long getMiBandIdleAlertTimeEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_mi_band_idle_alert_time_end", 75600000L);
  }

  /**
   * Returns 60 when unset; the value is passed on unconverted.
   */
  public int getMiBandIdleAlertTime() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_mi_band_idle_alert_time", 60);
  }

  /**
   * Returns the stored comma-separated menu, or the model's default when the stored value is null
   * or empty. Unlike getShortcut, an empty stored string never comes back, because it always falls
   * through to the default.
   */
  public String getMenu(DeviceModel model) {
    String menu = this.getString("pref_mi_band_menu", null);
    if (menu == null || menu.isEmpty()) {
      menu = getDefaultMenu(model);
    }
    return menu;
  }

  /**
   * Splits the menu on commas. String.split drops trailing empty strings, so "CLOCK,STATUS," gives
   * two items. An empty item in the middle, as in "CLOCK,,STATUS", stays in the array as an empty
   * string.
   */
  public String[] getMenuItems(DeviceModel model) {
    String menu = getMenu(model);
    return menu.split(",");
  }

  /**
   * Chooses a default menu by the model's ordinal, so the result depends on the declaration order
   * of DeviceModel; moving or inserting a constant there changes which menu each model gets.
   * Ordinals 12 and 13 keep the starting string, 3 to 11 and 14 to 18 get named lists, and every
   * other ordinal gets the CLOCK,STEP,DISTANCE,CALORIE,HEART_RATE,BATTERY list. For example,
   * ordinal 5 gives the eight-item list ending in NFC.
   */
  public String getDefaultMenu(DeviceModel model) {
    int ordinal = model.ordinal();
    String menu = "STATUS,HEART_RATE,PAI,WORKOUT,WEATHER,ALARM,TIMER,COMPASS,MUSIC,WORLD_CLOCK,SETTINGS";
    switch (ordinal) {
      case 3:
      case 4:
        menu = "CLOCK,STATUS,HEART_RATE,WEATHER,WORKOUT,NOTIFICATION,MORE,TIMER,NFC";
        break;
      case 5:
        menu = "CLOCK,STATUS,HEART_RATE,WORKOUT,WEATHER,NOTIFICATION,MORE,NFC";
        break;
      case 6:
        menu = "CLOCK,STATUS,PAI,HEART_RATE,NOTIFICATION,STRESS,BREATHING,REMINDER,WEATHER,WORKOUT,MORE,CYCLES";
        break;
      case 7:
        menu = "CLOCK,STATUS,PAI,HEART_RATE,SPO2,NOTIFICATION,STRESS,BREATHING,REMINDER,WEATHER,WORKOUT,MORE,CYCLES";
        break;
      case 8:
      case 9:
        menu = "CLOCK,STATUS,NOTIFICATION,WORKOUT,WEATHER,ALARM,TIMER,MUSIC,SETTINGS,ALIPAY";
        break;
      case 10:
      case 11:
        menu = "CLOCK,STATUS,WORKOUT,WEATHER,ALARM,TIMER,COMPASS,SETTINGS,ALIPAY";
        break;
      case 12:
      case 13:
        // No assignment here, so the initial STATUS,...,SETTINGS string is returned.
        break;
      case 14:
      case 15:
      case 16:
      case 17:
        menu = "STATUS,PAI,HEART_RATE,WORKOUT,ACTIVITY,WEATHER,MUSIC,NOTIFICATION,ALARM,REMINDER,MORE,SETTINGS";
        break;
      case 18:
        menu = "STATUS,HEART_RATE,WORKOUT,ACTIVITY,WEATHER,MUSIC,NOTIFICATION,ALARM,REMINDER,MORE,SETTINGS";
        break;
      // Reached for ordinals 0, 1 and 2 and for any ordinal above 18.
      default:
        menu = "CLOCK,STEP,DISTANCE,CALORIE,HEART_RATE,BATTERY";
        break;
    }
    return menu;
  }

  /**
   * Only null falls back to the default. A stored empty string is returned as it is and means an
   * empty shortcut list.
   */
  public String getShortcut(DeviceModel model) {
    String shortcut = this.getString("pref_mi_band_shortcut", null);
    if (shortcut == null) {
      shortcut = getDefaultShortcut(model);
    }
    return shortcut;
  }

  /**
   * Uses the same lookup as getShortcut. The empty check is needed because "".split(",") yields a
   * one-element array holding an empty string, which would look like one blank shortcut; here it
   * becomes a zero-length array instead.
   */
  public String[] getShortcuts(DeviceModel model) {
    String shortcut = this.getString("pref_mi_band_shortcut", null);
    if (shortcut == null) {
      shortcut = getDefaultShortcut(model);
    }
    return shortcut.isEmpty() ? new String[0] : shortcut.split(",");
  }

  /**
   * Chooses by ordinal, as getDefaultMenu does. Ordinals 6 and 7 get the 20-item list, 12 and 13
   * keep the five-item MUSIC,STATUS,PAI,HEART_RATE,WEATHER list, and every other ordinal gets
   * WEATHER,ALIPAY. For ordinal 0, both not-equal tests are true, so the result is WEATHER,ALIPAY.
   */
  public String getDefaultShortcut(DeviceModel model) {
    int ordinal = model.ordinal();
    String shortcut = "MUSIC,STATUS,PAI,HEART_RATE,WEATHER";
    if (ordinal != 6 && ordinal != 7) {
      if (ordinal != 12 && ordinal != 13) {
        shortcut = "WEATHER,ALIPAY";
      }
    } else {
      shortcut = "CLOCK,NOTIFICATION,WEATHER,MUSIC,STATUS,PAI,HEART_RATE,STRESS,BREATHING,CYCLES,REMINDER,WORKOUT,DND,ALARM,PHOTO,STOPWATCH,TIMER,FIND_PHONE,SILENT,WORLD_CLOCK";
    }
    return shortcut;
  }

  /**
   * A missing pref_auth counts as MI_FIT, the same reading as readAuthFlags. Any other stored
   * string, including a different letter case, gives false.
   */
  public boolean isMiFitAuth() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_auth", "MI_FIT").equals("MI_FIT");
  }

  /**
   * The default is the string form of MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.
   */
  public String getCallMissedAlert() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_call_missed_alert", MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.toString());
  }

  public boolean getCallMissed() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_call_missed", true);
  }

  public boolean getCallMissedNet() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_call_missed_net", true);
  }

  /**
   * The prefix text is "T#" when unset.
   */
  public String getCallMissedTextPrefix() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_call_missed_text_prefix", "T#");
  }

  public boolean getCallNotificationEnd() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_call_notification_end", true);
  }

  public boolean getPulse() {
    return getBoolean("pref_pulse", false);
  }

  /**
   * Pulse window defaults are 25200000 ms (7 hours) to 79200000 ms (22 hours).
   */
  public long getPulseTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_time_start", 25200000L);
  }

  public boolean getPulseTimeAllDay() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_time_all_day", false);
  }

  public long getPulseTimeEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_time_end", 79200000L);
  }

  public boolean getPulseInTime() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_in_time", false);
  }

  /**
   * The default 1800000 ms is 30 minutes.
   */
  public long getPulseInterval() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_interval", 1800000L);
  }

  public boolean getPulseOfflineAlertHigh() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_offline_alert_high", false);
  }

  /**
   * The threshold is 100 when unset, and nothing here bounds it.
   */
  public int getPulseOfflineAlertHighValue() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_offline_alert_high_value", 100);
  }

  public boolean getPulseNotificationShade() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_notification_shade", false);
  }

  public boolean getPulseContinuous() {
    return getBoolean("pref_pulse_continuous", false);
  }

  public int getPulseContinuousSignalEndIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_intensity", 350);
  }

  public boolean getPulseContinuousSignalEnd() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_continuous_signal_end", false);
  }

  public boolean getPulseContinuousSignalEndShow() {
    return getBoolean("pref_pulse_continuous_signal_end_show", false);
  }

  public boolean getPulseContinuousSignalEndLow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_continuous_signal_end_low", false);
  }

  public boolean getPulseContinuousAutostart() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_continuous_autostart", false);
  }

  /**
   * The offline window defaults to all day. Its start and end, 7 and 22 hours in milliseconds, are
   * returned whatever this flag holds.
   */
  public boolean getPulseOfflineTimeAllDay() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_offline_time_all_day", true);
  }

  public long getPulseOfflineTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_offline_time_start", 25200000L);
  }

  public long getPulseOfflineTimeEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_offline_time_end", 79200000L);
  }

  public boolean getPulseOfflineDetectSport() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_offline_detect_sport", false);
  }

  /**
   * Whether the band's all-day measuring includes blood oxygen (SpO2) on models that support it.
   */
  public boolean getPulseOfflineSpo2() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_offline_spo2", false);
  }

  /**
   * How the band measures on demand; "PULSE" is the plain heart-rate measurement.
   */
  public String getPulseMode() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_pulse_mode", "PULSE");
  }

  /**
   * The default 1800000 ms, 30 minutes, is the same as in getPulseInterval.
   */
  public long getPulseOfflineInterval() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_offline_interval", 1800000L);
  }

  public boolean getPulseChartExpandable() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_chart_expandable", false);
  }

  public boolean getSleepAssistant() {
    return getBoolean("pref_sleep_assistant", false);
  }

  public boolean getAlarmMiBandClock() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_alarm_mi_band_clock", false);
  }

  public boolean getAlarmMiBandService() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_alarm_mi_band_service", false);
  }

  /**
   * These three alarm times default to 0. A getter cannot tell an unset key from a stored 0, but
   * hasKey can.
   */
  public long getAlarmMiBandTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_alarm_mi_band_time", 0L);
  }

  public long getAlarmMiBandTimeSetPrev() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_alarm_mi_band_time_set_prev", 0L);
  }

  public long getAlarmMiBandTimeSetNext() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_alarm_mi_band_time_set_next", 0L);
  }

  /**
   * The default 300000 ms is 5 minutes.
   */
  public long getAlarmMiBandInterval() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_alarm_mi_band_interval", 300000L);
  }

  public boolean getAlarmMiBandDnd() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_alarm_mi_band_dnd", false);
  }

  /**
   * Do-not-disturb defaults run from 79200000 ms (22 hours) to 25200000 ms (7 hours), with the
   * start larger than the end, as for night mode.
   */
  public long getAlarmMiBandDndStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_alarm_mi_band_dnd_start", 79200000L);
  }

  public long getAlarmMiBandDndEnd() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_alarm_mi_band_dnd_end", 25200000L);
  }

  public boolean getAlarmMiBandInTime() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_alarm_mi_band_in_time", false);
  }

  public boolean getTimeAlarmMiBandSignal() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_alarm_mi_band_signal", false);
  }

  public boolean getTimeAlarmMiBandSignalEnableBluetooth() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_alarm_mi_band_signal_enable_bluetooth", false);
  }

  public boolean getTimeAlarmMiBandSignalAlarmOff() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_alarm_mi_band_signal_alarm_off", false);
  }

  public boolean getTimeCalendar() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_calendar", false);
  }

  /**
   * The default 28800000 ms is 8 hours.
   */
  public long getTimeCalendarAllDayTimeStart() {
    return getLong("pref_time_calendar_all_day_time_start", 28800000L);
  }

  public boolean getTimeCalendarAutoSync() {
    return getBoolean("pref_time_calendar_auto_sync", false);
  }

  /**
   * Whether a reminder rings on the phone when the band cannot show reminders itself.
   */
  public boolean getTimeReminderAlertPhone() {
    return getBoolean("pref_time_reminder_alert_phone", false);
  }

  /**
   * Returns 0 when unset; the counter below returns 3 when unset.
   */
  public int getTimeCalendarNotifBeforeTime() {
    return getInt("pref_time_calendar_notif_before_time", 0);
  }

  public int getTimeCalendarCounter() {
    return getInt("pref_time_calendar_counter", 3);
  }

  public boolean getDndDisconnected() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_disconnected", false);
  }

  public boolean getDndConnected() {
    return getBoolean("pref_dnd_connected", false);
  }

  public boolean getDndCall() {
    return getBoolean("pref_dnd_call", false);
  }

  public boolean getDndInTime() {
    return getBoolean("pref_dnd_in_time", false);
  }

  public boolean getDndMiFitScheduled() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_mi_fit_scheduled", false);
  }

  public boolean getDndAuto() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_auto", false);
  }

  public boolean getDndAutoMiFit() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_auto_mi_fit", false);
  }

  public boolean getDndAutoSilent() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_auto_silent", false);
  }

  public boolean getDndAutoVibrate() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_auto_vibrate", false);
  }

  public boolean getDndTouch() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_touch", false);
  }

  public boolean getDndRememberState() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_remember_state", false);
  }

  public boolean getDndEnableBluetooth() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_dnd_enable_bluetooth", false);
  }

  /**
   * CURRENT and AVERAGE are the display modes returned when nothing is stored.
   */
  public String getWeatherCurrentDisplay() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_weather_current_display", "CURRENT");
  }

  public String getWeatherForecastDisplay() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_weather_forecast_display", "AVERAGE");
  }

  /**
   * Latitude and longitude default to 0.0f, which a getter cannot tell from a stored 0.0f; hasKey
   * can.
   */
  public float getWeatherLatitude() {
    MiBandPreferences prefs = this;
    return prefs.getFloat("pref_weather_latitude", 0.0f);
  }

  public float getWeatherLongitude() {
    MiBandPreferences prefs = this;
    return prefs.getFloat("pref_weather_longitude", 0.0f);
  }

  public boolean getWeatherCurrentLocation() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_weather_current_location", false);
  }

  /**
   * 6000 is an int literal widened to long.
   */
  public long getWeatherRefreshDistanceInMeter() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_weather_refresh_distance_in_meter", 6000);
  }

  public boolean getWeatherCurrentTemperature() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_weather_current_temperature", false);
  }

  /**
   * The unset values are null for the city name and 0 for the city id.
   */
  public String getWeatherCityName() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_weather_city_name", null);
  }

  public long getWeatherCityId() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_weather_city_id", 0L);
  }

  public boolean getWeatherLocationAutoUpdate() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_weather_location_auto_update", false);
  }

  /**
   * The provider name is kept as text, OPEN_WEATHER_MAP when unset.
   */
  public String getWeatherProvider() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_weather_provider", "OPEN_WEATHER_MAP");
  }

  /**
   * Converts the stored name with TemperatureUnit.valueOf. A missing key yields METRIC. A stored
   * string that does not exactly match a constant name, including a difference in case, throws
   * IllegalArgumentException instead of falling back.
   */
  public TemperatureUnit getWeatherUnit() {
    MiBandPreferences prefs = this;
    return TemperatureUnit.valueOf(prefs.getString("pref_weather_unit", TemperatureUnit.METRIC.name()));
  }

  public boolean getWeather() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_weather", false);
  }

  public boolean getTouchTimeLaunchRestart() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_time_launch_restart", false);
  }

  /**
   * Returns TIMER when unset.
   */
  public String getTouchTimeLaunchType() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_time_launch_type", "TIMER");
  }

  /**
   * Timer times default to 0, the same value a getter returns for a stored 0.
   */
  public long getTimeTimerTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_timer_time", 0L);
  }

  public long getTimeTimerTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_timer_time_start", 0L);
  }

  public long getTimeTimerTimeAlert() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_timer_time_alert", 0L);
  }

  public String getTimeTimerMode() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_time_timer_mode", "TIMER");
  }

  public String getTimeTimerAlert() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_time_timer_alert", "BELL");
  }

  /**
   * 30 * 60 * 1000L is 1800000 ms, 30 minutes; the L suffix makes the product a long.
   */
  public long getTimeTimerReminderIntervalBefore() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_timer_reminder_interval_before", 30 * 60 * 1000L);
  }

  public long getTimeTimerReminderIntervalRepeat() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_timer_reminder_interval_repeat", 0L);
  }

  public boolean getTimeTimer() {
    return getBoolean("pref_time_timer", false);
  }

  public boolean getTimeTimerText() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_timer_text", false);
  }

  public String getTimeTimerTextMessage() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_time_timer_text_message", null);
  }

  public boolean getTimeTimerEnableBluetooth() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_timer_enable_bluetooth", false);
  }

  /**
   * The timer reminder defaults to on, while the other timer switches default to off.
   */
  public boolean getTimeTimerReminder() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_timer_reminder", true);
  }

  public boolean getTimeInterval() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_interval", false);
  }

  /**
   * Interval times, ids and repeat counts all default to 0.
   */
  public long getTimeIntervalTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_interval_time", 0L);
  }

  public long getTimeIntervalTimeAlert() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_interval_time_alert", 0L);
  }

  public long getTimeIntervalCurrentIntervalId() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_interval_current_interval_id", 0L);
  }

  public int getTimeIntervalRepeat() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_time_interval_repeat", 0);
  }

  public int getTimeIntervalCurrentRepeat() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_time_interval_current_repeat", 0);
  }

  /**
   * Alert time of the interval now running, as written when the interval started; 0 when none.
   */
  public long getTimeIntervalCurrentTimeAlert() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_interval_current_time_alert", 0L);
  }

  /**
   * Start time of the interval now running; 0 when none.
   */
  public long getTimeIntervalCurrentTimeStart() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_interval_current_time_start", 0L);
  }

  public boolean getTimeStopper() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_stopper", false);
  }

  /**
   * Stopper settings have the same defaults as the timer ones: TIMER, BELL, 30 minutes before, 0
   * repeat and reminder on.
   */
  public long getTimeStopperTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_stopper_time", 0L);
  }

  public String getTimeStopperMode() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_time_stopper_mode", "TIMER");
  }

  public String getTimeStopperAlert() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_time_stopper_alert", "BELL");
  }

  public long getTimeStopperReminderIntervalBefore() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_stopper_reminder_interval_before", 30 * 60 * 1000L);
  }

  public long getTimeStopperReminderIntervalRepeat() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_time_stopper_reminder_interval_repeat", 0L);
  }

  public boolean getTimeStopperEnableBluetooth() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_stopper_enable_bluetooth", false);
  }

  public boolean getTimeStopperReminder() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_stopper_reminder", true);
  }

  public boolean getTimeStopperText() {
    return getBoolean("pref_time_stopper_text", false);
  }

  public String getTimeStopperTextMessage() {
    return getString("pref_time_stopper_text_message", null);
  }

  public boolean getTimeStopperTouch() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_stopper_touch", false);
  }

  /**
   * Returns SECOND when unset.
   */
  public String getTimeStopperTouchTimeFormat() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_time_stopper_touch_time_format", "SECOND");
  }

  public boolean getTimeStopperTouchShow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_stopper_touch_show", false);
  }

  public boolean getTimeStopperTouchRecord() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_time_stopper_touch_record", false);
  }

  /**
   * Returns true when unset, like each of the touch group getters.
   */
  public boolean getTouch() {
    return getBoolean("pref_touch", true);
  }

  public boolean getTouchMusic() {
    return getBoolean("pref_touch_music", true);
  }

  public boolean getTouchMusicHeadsetOnly() {
    return getBoolean("pref_touch_music_headset_only", false);
  }

  public boolean getTouchMusicPlyPauseLaunch() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_music_ply_pause_launch", true);
  }

  /**
   * Info choices default to NONE, except the music function info (TITLE) and the track-info info
   * (ARTIST#TITLE).
   */
  public String getTouchMusicPlyPauseInfo() {
    return getString("pref_touch_music_ply_pause_info", "NONE");
  }

  public boolean getTouchMusicSkipPreviousLaunch() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_music_skip_previous_launch", true);
  }

  public String getTouchMusicSkipPreviousInfo() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_music_skip_previous_info", "NONE");
  }

  public boolean getTouchMusicSkipNextLaunch() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_music_skip_next_launch", true);
  }

  public String getTouchMusicSkipNextInfo() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_music_skip_next_info", "NONE");
  }

  /**
   * The default "ARTIST#TITLE" is a single string; the # is returned as stored.
   */
  public String getTouchMusicVolumeTrackInfoInfo() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_music_volume_track_info_info", "ARTIST#TITLE");
  }

  /**
   * Volume step units default to 0.
   */
  public int getTouchMusicVolumeUpUnit() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_touch_music_volume_up_unit", 0);
  }

  public int getTouchMusicVolumeDownUnit() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_touch_music_volume_down_unit", 0);
  }

  public String getTouchMusicFunctionInfo() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_music_function_info", "TITLE");
  }

  public boolean getTouchMusicFunctionLaunch() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_music_function_launch", false);
  }

  public boolean getTouchCall() {
    return getBoolean("pref_touch_call", true);
  }

  public boolean getTouchCallOther() {
    return getBoolean("pref_touch_call_other", true);
  }

  public boolean getTouchOtherFunctions() {
    return getBoolean("pref_touch_other_functions", true);
  }

  public boolean getTouchTime() {
    return getBoolean("pref_touch_time", true);
  }

  public boolean getTouchOther() {
    return getBoolean("pref_touch_other", true);
  }

  /**
   * Each HTTP request slot keeps method, URL, body and pattern under separate keys. The method
   * defaults to GET, and URL, body and pattern are null when unset.
   */
  public String getTouchHttpRequest1Method() {
    return getString("pref_touch_http_request1_method", "GET");
  }

  public String getTouchHttpRequest1Url() {
    return getString("pref_touch_http_request1_url", null);
  }

  public String getTouchHttpRequest1Body() {
    return getString("pref_touch_http_request1_body", null);
  }

  public String getTouchHttpRequest1Pattern() {
    return getString("pref_touch_http_request1_pattern", null);
  }

  /**
   * Response handling defaults to on for both request slots.
   */
  public boolean getTouchHttpRequest1Response() {
    return getBoolean("pref_touch_http_request1_response", true);
  }

  public String getTouchHttpRequest2Method() {
    return getString("pref_touch_http_request2_method", "GET");
  }

  public String getTouchHttpRequest2Url() {
    return getString("pref_touch_http_request2_url", null);
  }

  public String getTouchHttpRequest2Body() {
    return getString("pref_touch_http_request2_body", null);
  }

  public String getTouchHttpRequest2Pattern() {
    return getString("pref_touch_http_request2_pattern", null);
  }

  public boolean getTouchHttpRequest2Response() {
    return getBoolean("pref_touch_http_request2_response", true);
  }

  /**
   * Broadcast action, pattern and package are null when unset.
   */
  public String getTouchBroadcast1Action() {
    return getString("pref_touch_broadcast1_action", null);
  }

  public String getTouchBroadcast1Pattern() {
    return getString("pref_touch_broadcast1_pattern", null);
  }

  public String getTouchBroadcast1Package() {
    return getString("pref_touch_broadcast1_package", null);
  }

  /**
   * There are two task-launcher slots, each with a task name and a pattern, and all are null when
   * unset.
   */
  public String getTouchTaskerTaskLauncher1Task() {
    return getString("pref_touch_tasker_task_launcher1_task", null);
  }

  public String getTouchTaskerTaskLauncher1Pattern() {
    return getString("pref_touch_tasker_task_launcher1_pattern", null);
  }

  public String getTouchTaskerTaskLauncher2Task() {
    return getString("pref_touch_tasker_task_launcher2_task", null);
  }

  public String getTouchTaskerTaskLauncher2Pattern() {
    return getString("pref_touch_tasker_task_launcher2_pattern", null);
  }

  public String getTouchAppLauncher1Package() {
    return getString("pref_touch_app_launcher1_package", null);
  }

  public String getTouchAppLauncher1Pattern() {
    return getString("pref_touch_app_launcher1_pattern", null);
  }

  /**
   * Returns true when unset.
   */
  public boolean getTouchAppLauncher1NotWakelockOnly() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_app_launcher1_not_wakelock_only", true);
  }

  /**
   * Returns an empty string rather than null when unset, unlike most string keys here.
   */
  public String getTouchCameraApp() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_camera_app", "");
  }

  /**
   * Returns FRONT when unset.
   */
  public String getTouchCameraType() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_camera_type", "FRONT");
  }

  public String getTouchCameraPattern() {
    return getString("pref_touch_camera_pattern", null);
  }

  public String getTouchTimeLaunchPattern() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_time_launch_pattern", null);
  }

  public String getTouchTimeReminderPattern() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_time_reminder_pattern", null);
  }

  /**
   * Call-out settings hold contact lookup keys and phone numbers for a first and a second entry,
   * all null when unset; speakerphone is off by default.
   */
  public String getTouchCallOutLookupKey() {
    return getString("pref_touch_call_out_lookup_key", null);
  }

  public String getTouchCallOutPhoneNumber() {
    return getString("pref_touch_call_out_phone_number", null);
  }

  public String getTouchCallOutSecondPhoneNumber() {
    return getString("pref_touch_call_out_second_phone_number", null);
  }

  public boolean getTouchCallOutSpeakerphone() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_call_out_speakerphone", false);
  }

  public String getTouchCallOutPattern() {
    return getString("pref_touch_call_out_pattern", null);
  }

  public String getTouchCallOutSecondLookupKey() {
    return getString("pref_touch_call_out_second_lookup_key", null);
  }

  /**
   * Among the weather parts, cloud cover, precipitation and wind default to on and location to
   * off.
   */
  public boolean getTouchWeatherCloudCover() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_weather_cloud_cover", true);
  }

  public boolean getTouchWeatherPrecipitation() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_weather_precipitation", true);
  }

  public boolean getTouchWeatherWind() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_weather_wind", true);
  }

  public boolean getTouchWeatherLocation() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_weather_location", false);
  }

  public String getTouchWeatherPattern() {
    return getString("pref_touch_weather_pattern", null);
  }

  /**
   * For device location, the not-muted-only flags default to true, while the press, ringtone and
   * pattern strings default to null.
   */
  public String getTouchDeviceLocationFunctionPress() {
    return getString("pref_touch_device_location_function_press", null);
  }

  public boolean getTouchDeviceLocationFunctionNotMutedOnly() {
    return getBoolean("pref_touch_device_location_function_not_muted_only", true);
  }

  public String getTouchDeviceLocationFunctionRingtone() {
    return getString("pref_touch_device_location_function_ringtone", null);
  }

  public boolean getTouchDeviceLocationNotMutedOnly() {
    return getBoolean("pref_touch_device_location_not_muted_only", true);
  }

  public String getTouchDeviceLocationSearchRingtone() {
    return getString("pref_touch_device_location_search_ringtone", null);
  }

  public String getTouchDeviceLocationPattern() {
    return getString("pref_touch_device_location_pattern", null);
  }

  public String getTouchRepeatNotifPattern() {
    return getString("pref_touch_repeat_notif_pattern", null);
  }

  public boolean getTouchRepeatNotifClearAll() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_repeat_notif_clear_all", false);
  }

  public String getTouchClearNotifPattern() {
    return getString("pref_touch_clear_notif_pattern", null);
  }

  public String getTouchFlashlightPattern() {
    return getString("pref_touch_flashlight_pattern", null);
  }

  public String getTouchGoogleAssistantPattern() {
    return getString("pref_touch_google_assistant_pattern", null);
  }

  /**
   * The press and pattern strings for answering, ending and muting calls are all null when unset.
   */
  public String getTouchCallAnswerPress() {
    return getString("pref_touch_call_answer_press", null);
  }

  public boolean getTouchCallAnswerSpeakerphone() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_touch_call_answer_speakerphone", false);
  }

  public String getTouchCallAnswerPattern() {
    return getString("pref_touch_call_answer_pattern", null);
  }

  public String getTouchCallEndPress() {
    return getString("pref_touch_call_end_press", null);
  }

  public String getTouchCallEndPattern() {
    return getString("pref_touch_call_end_pattern", null);
  }

  public String getTouchCallMutePress() {
    return getString("pref_touch_call_mute_press", null);
  }

  public String getTouchCallMutePattern() {
    return getString("pref_touch_call_mute_pattern", null);
  }

  /**
   * Both ringer modes default to 0.
   */
  public int getTouchCallMuteToggleRingerMode() {
    return getInt("pref_touch_call_mute_toggle_ringer_mode", 0);
  }

  public String getTouchCallMuteToggleRingtone() {
    return getString("pref_touch_call_mute_toggle_ringtone", null);
  }

  public String getTouchCallMuteToggleFunctionPress() {
    return getString("pref_touch_call_mute_toggle_function_press", null);
  }

  public int getTouchCallMuteToggleFunctionRingerMode() {
    return getInt("pref_touch_call_mute_toggle_function_ringer_mode", 0);
  }

  public String getTouchCallMuteToggleFunctionRingtone() {
    return getString("pref_touch_call_mute_toggle_function_ringtone", null);
  }

  public String getTouchCallMuteTogglePattern() {
    return getString("pref_touch_call_mute_toggle_pattern", null);
  }

  /**
   * Player names default to an empty string, while package names default to null.
   */
  public String getTouchMusicPlayer() {
    return getString("pref_touch_music_player", "");
  }

  public String getTouchMusicVolumeUpPattern() {
    return getString("pref_touch_music_volume_up_pattern", null);
  }

  public String getTouchMusicVolumeDownPattern() {
    return getString("pref_touch_music_volume_down_pattern", null);
  }

  public String getTouchMusicVolumeTrackInfoPattern() {
    return getString("pref_touch_music_volume_track_info_pattern", null);
  }

  public String getTouchMusicFunctionPress() {
    return getString("pref_touch_music_function_press", null);
  }

  public String getTouchMusicFunctionPackage() {
    return getString("pref_touch_music_function_package", null);
  }

  public String getTouchMusicFunctionPlayer() {
    return getString("pref_touch_music_function_player", "");
  }

  public String getTouchMusicPlyPausePattern() {
    return getString("pref_touch_music_ply_pause_pattern", null);
  }

  public String getTouchMusicPlyPausePackage() {
    return getString("pref_touch_music_ply_pause_package", null);
  }

  public String getTouchMusicSkipPreviousPattern() {
    return getString("pref_touch_music_skip_previous_pattern", null);
  }

  public String getTouchMusicSkipNextPattern() {
    return getString("pref_touch_music_skip_next_pattern", null);
  }

  /**
   * Failed-recognition vibration defaults to intensity 90, 2 times and pause 300. The succeeded
   * signal below uses 90, 1 and 100.
   */
  public int getTouchRecognitionFailedVibrationIntensity() {
    return getInt("pref_touch_recognition_failed_vibration_intensity", 90);
  }

  public int getTouchRecognitionFailedVibrationTimes() {
    return getInt("pref_touch_recognition_failed_vibration_times", 2);
  }

  public int getTouchRecognitionFailedVibrationPause() {
    return getInt("pref_touch_recognition_failed_vibration_pause", 300);
  }

  /**
   * Both recognition feedback signals default to on.
   */
  public boolean getTouchRecognitionFailed() {
    return getBoolean("pref_touch_recognition_failed", true);
  }

  public int getTouchRecognitionSucceededVibrationIntensity() {
    return getInt("pref_touch_recognition_succeeded_vibration_intensity", 90);
  }

  public int getTouchRecognitionSucceededVibrationTimes() {
    return getInt("pref_touch_recognition_succeeded_vibration_times", 1);
  }

  public int getTouchRecognitionSucceededVibrationPause() {
    return getInt("pref_touch_recognition_succeeded_vibration_pause", 100);
  }

  public boolean getTouchRecognitionSucceeded() {
    return getBoolean("pref_touch_recognition_succeeded", true);
  }

  /**
   * Returns NONE when unset.
   */
  public String getTouchRecognitionStartTrigger() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_recognition_start_trigger", "NONE");
  }

  /**
   * The default "0,500" is returned as text; turning it into numbers is left to the caller.
   */
  public String getTouchRecognitionStartTriggerPattern() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_recognition_start_trigger_pattern", "0,500");
  }

  /**
   * The default recognition time is 12000 and the default detection time below is 1200, both
   * returned as long.
   */
  public long getTouchRecognitionTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_touch_recognition_time", 12000L);
  }

  public long getTouchDetectionTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_touch_detection_time", 1200L);
  }

  /**
   * Returns PULSE when unset.
   */
  public String getTouchDetectionMethod() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_touch_detetction_method", "PULSE");
  }

  /**
   * Parses a comma-separated list of integers; for example, "200,100,200" becomes {200, 100, 200}.
   * Returns null when the key is unset or when any part fails Integer.parseInt, so one bad part
   * discards the whole pattern.
   */
  public int[] getCustomVibrationGoal() {
    String value = getString("pref_custom_vibration_goal", null);
    if (value != null) {
      try {
        // Integer.parseInt does not trim, so "200, 100" fails on " 100" and yields null. An empty
        // stored string splits into one empty part, which also fails and yields null.
        String[] parts = value.split(",");
        int[] pattern = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
          pattern[i] = Integer.parseInt(parts[i]);
        }
        return pattern;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Parses the call pattern the same way as getCustomVibrationGoal: null when unset or when any
   * part is not an integer.
   */
  public int[] getCustomVibrationCall() {
    String value = getString("pref_custom_vibration_call", null);
    if (value != null) {
      try {
        String[] parts = value.split(",");
        int[] pattern = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
          pattern[i] = Integer.parseInt(parts[i]);
        }
        return pattern;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Parses the notification pattern the same way; "300,200" gives {300, 200}.
   */
  public int[] getCustomVibrationNotification() {
    String value = getString("pref_custom_vibration_notification", null);
    if (value != null) {
      try {
        String[] parts = value.split(",");
        int[] pattern = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
          pattern[i] = Integer.parseInt(parts[i]);
        }
        return pattern;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Parses the reminder pattern the same way, with null for unset or unparsable values.
   */
  public int[] getCustomVibrationReminder() {
    String value = getString("pref_custom_vibration_reminder", null);
    if (value != null) {
      try {
        String[] parts = value.split(",");
        int[] pattern = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
          pattern[i] = Integer.parseInt(parts[i]);
        }
        return pattern;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Parses the alarm pattern the same way; a trailing comma, as in "300,", gives {300}, because
   * split drops trailing empty parts.
   */
  public int[] getCustomVibrationAlarm() {
    String value = getString("pref_custom_vibration_alarm", null);
    if (value != null) {
      try {
        String[] parts = value.split(",");
        int[] pattern = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
          pattern[i] = Integer.parseInt(parts[i]);
        }
        return pattern;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Parses the idle pattern the same way, with null for unset or unparsable values.
   */
  public int[] getCustomVibrationIdle() {
    String value = getString("pref_custom_vibration_idle", null);
    if (value != null) {
      try {
        String[] parts = value.split(",");
        int[] pattern = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
          pattern[i] = Integer.parseInt(parts[i]);
        }
        return pattern;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Returns DEFAULT when unset; this key is separate from pref_language.
   */
  public String getLanguageMiBand() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_language_mi_band", "DEFAULT");
  }

  /**
   * All pulse signal switches default to off.
   */
  public boolean getPulseSignalStart() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_signal_start", false);
  }

  public boolean getPulseSignalEnd() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_signal_end", false);
  }

  public boolean getPulseSignalEndShow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_signal_end_show", false);
  }

  public boolean getPulseSignalEndLow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_signal_end_low", false);
  }

  public boolean getPulseSignalEndLowShow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_signal_end_low_show", false);
  }

  public boolean getPulseSignalShow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_pulse_signal_show", false);
  }

  /**
   * Start signal defaults are intensity 60, 1 time and pause 1500.
   */
  public int getPulseSignalStartIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_start_intensity", 60);
  }

  public int getPulseSignalStartTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_start_times", 1);
  }

  public int getPulseSignalStartPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_start_pause", 1500);
  }

  /**
   * End signal defaults are intensity 350, 2 times, pause 1500 and value 120. The low-end signal
   * uses 350, 2, 1500 and value 60.
   */
  public int getPulseSignalEndIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_intensity", 350);
  }

  public int getPulseSignalEndTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_times", 2);
  }

  public int getPulseContinuousSignalEndPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_pause", 1500);
  }

  public int getPulseSignalEndPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_pause", 1500);
  }

  public int getPulseSignalEndLowPause() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_low_pause", 1500);
  }

  public int getPulseContinuousSignalEndLowTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_low_times", 2);
  }

  /**
   * The continuous low-end value defaults to 91, and the continuous end value below to 146.
   */
  public int getPulseContinuousSignalEndLowValue() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_low_value", 91);
  }

  public int getPulseSignalEndLowIntensity() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_low_intensity", 350);
  }

  public int getPulseContinuousSignalEndTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_times", 2);
  }

  public int getPulseContinuousSignalEndValue() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_continuous_signal_end_value", 146);
  }

  public int getPulseSignalEndLowTimes() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_low_times", 2);
  }

  public int getPulseSignalEndLowValue() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_low_value", 60);
  }

  public int getPulseSignalEndValue() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_pulse_signal_end_value", 120);
  }

  /**
   * The bounds default to 160 and 52. Nothing here checks that the max exceeds the min.
   */
  public long getPulseValueMax() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_value_max", 160L);
  }

  public long getPulseValueMin() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_pulse_value_min", 52L);
  }

  /**
   * 15 is an int literal widened to long. The repeat interval below, 120 * 60 * 1000L, is 7200000
   * ms, two hours.
   */
  public long getBatteryNotificationLevelInPercent() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_notification_level_in_percent", 15);
  }

  public long getBatteryNotificationRepeatInterval() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_notification_repeat_interval", 120 * 60 * 1000L);
  }

  public boolean getBatteryNotificationShade() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_notification_shade", true);
  }

  public boolean getBatteryNotificationShadeOngoing() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_notification_shade_ongoing", false);
  }

  public boolean getBatteryNotificationMiBand() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_notification_mi_band", false);
  }

  public boolean getBatteryPhoneLow() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_phone_low", false);
  }

  /**
   * The phone-low level defaults to 20 with a one-hour repeat (3600000 ms). The phone-full level
   * defaults to 100 with a five-minute repeat (300000 ms).
   */
  public int getBatteryPhoneLowLevelInPercent() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_battery_phone_low_level_in_percent", 20);
  }

  public long getBatteryPhoneLowRepeatInterval() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_phone_low_repeat_interval", 60 * 60 * 1000L);
  }

  public boolean getBatteryPhoneFull() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_phone_full", false);
  }

  public int getBatteryPhoneFullLevelInPercent() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_battery_phone_full_level_in_percent", 100);
  }

  public long getBatteryPhoneFullRepeatInterval() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_phone_full_repeat_interval", 5 * 60 * 1000L);
  }

  /**
   * All three charger kinds are included by default.
   */
  public boolean getBatteryPhoneFullPluggedAc() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_phone_full_plugged_ac", true);
  }

  public boolean getBatteryPhoneFullPluggedUsb() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_phone_full_plugged_usb", true);
  }

  public boolean getBatteryPhoneFullPluggedWireless() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_battery_phone_full_plugged_wireless", true);
  }

  /**
   * Returns 0.0F until a value is stored.
   */
  public float getBatteryAveragePercentPerTime() {
    MiBandPreferences prefs = this;
    return prefs.getFloat("pref_battery_average_percent_per_time", 0.0F);
  }

  /**
   * Returns 10 when unset.
   */
  public long getBatteryEstimatedLevelInPercent() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_estimated_level_in_percent", 10);
  }

  /**
   * The current and last levels are 0 when unset.
   */
  public int getBatteryLevelInPercent() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_battery_level_in_percent", 0);
  }

  public int getBatteryLastLevelInPercent() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_battery_last_level_in_percent", 0);
  }

  /**
   * Both times default to 0.
   */
  public long getBatteryLastNotificationTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_last_notification_time", 0L);
  }

  public long getBatteryLastChargeTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_battery_last_charge_time", 0L);
  }
  /**
   * Returns null until an account is stored.
   */
  public String getBackupCloudAccountEmail() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_backup_cloud_account_email", null);
  }

  /**
   * Defaults to backing up over Wi-Fi only.
   */
  public boolean getBackupCloudOnlyWifi() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_backup_cloud_only_wifi", true);
  }

  public long getBackupCloudSyncTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_backup_cloud_sync_time", 0L);
  }

  public boolean getBackupAuto() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_backup_auto", false);
  }

  /**
   * 120 * 60 * 1000L is 7200000 ms, two hours.
   */
  public long getBackupAutoTime() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_backup_auto_time", 120 * 60 * 1000L);
  }

  /**
   * The days are kept as a comma-separated string, "1,3,6" by default; splitting them is left to
   * the caller.
   */
  public String getBackupAutoDays() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_backup_auto_days", "1,3,6");
  }

  /**
   * Returns MI_FIT when unset, the same default isMiFitAuth uses.
   */
  public String getAuth() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_auth", "MI_FIT");
  }

  /**
   * Returns null until a key is stored.
   */
  public String getAuthKey() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_auth_key", null);
  }

  /**
   * Returns true when unset, as readAuthFlags does for this key.
   */
  public boolean getAuthAuthenticated() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_auth_authenticated", true);
  }

  /**
   * Returns 8000 when unset; the goal type below defaults to STEP.
   */
  public int getStepGoalDefaultValue() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_step_goal_default_value", 8000);
  }

  public String getStepGoalType() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_step_goal_type", "STEP");
  }

  /**
   * Whether reaching a step goal also alerts on the band.
   */
  public boolean getStepGoalAlert() {
    MiBandPreferences prefs = this;
    return prefs.getBoolean("pref_step_goal_alert", true);
  }

  /**
   * Name of the MiBandIntentService.AlertAction sent when a goal is reached; the vibration of
   * ALERT_VIBRATE_DEFINED comes from getCustomVibrationGoal.
   */
  public String getStepGoalAlertAction() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_step_goal_alert_action", "ALERT_VIBRATE");
  }

  /**
   * The birthday is a long in epoch milliseconds, 946684800000L when unset.
   */
  public long getUserBirthday() {
    MiBandPreferences prefs = this;
    return prefs.getLong("pref_user_birthday", 946684800000L);
  }

  public String getUserDistanceUnit() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_user_distance_unit", "METRIC");
  }

  /**
   * MALE, 170 and 70 are the values returned when nothing is stored; no unit is attached here.
   */
  public String getUserGender() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_user_gender", "MALE");
  }

  public int getUserHeight() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_user_height", 170);
  }

  public String getUserNickname() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_user_nickname", "");
  }

  public int getUserWeight() {
    MiBandPreferences prefs = this;
    return prefs.getInt("pref_user_weight", 70);
  }

  /**
   * Returns LEFT_WRIST when unset.
   */
  public String getUserWearLocation() {
    MiBandPreferences prefs = this;
    return prefs.getString("pref_user_wear_location", "LEFT_WRIST");
  }

}
