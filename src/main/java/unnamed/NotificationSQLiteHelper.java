/*
 * Stores notification grouping settings in a local SQLite database through the AndroidX support
 * open-helper API and turns its rows into entry objects. The class is its own open-helper
 * callback: the constructor builds a framework helper with write-ahead logging, onCreate writes
 * the current schema, onUpgrade steps older files forward by falling through version cases, and
 * onOpen turns on foreign keys so package rows and find/replace rows are deleted along with their
 * group. Each read method runs a query, walks the cursor from its first row, builds ExcludedApp,
 * NotificationGroupEntry or CorrectionEntry objects and closes the cursor. Each insert method
 * fills ContentValues, writes with CONFLICT_ABORT and copies the new row id back into the object
 * it was given; list inserts run inside one transaction. Every call gets its database from the
 * shared openHelper, so close() belongs after the last query.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;
import android.util.LongSparseArray;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the schema callback handed to the framework open helper and as the data-access
 * object for the three tables. Callers create one instance, call the query and insert methods, and
 * release the database with close(); AutoCloseable lets that happen in try-with-resources.
 */
public class NotificationSQLiteHelper
      extends SupportSQLiteOpenHelper.Callback
      implements AutoCloseable {

  /**
   * Schema version passed to the callback's super constructor. The open helper compares it with
   * the version stored in the file to choose between onCreate and onUpgrade. Raising it needs a
   * matching case at the end of onUpgrade, keyed by the previous value, because the cases there
   * are keyed by the old version.
   */
  private static final int DATABASE_VERSION = 17;
  /**
   * File name inside the app's ordinary database directory. Every instance opens this same file,
   * so several instances share one store.
   */
  private static final String DATABASE_NAME = "notification.db";

  /**
   * Framework helper built in the constructor. Every query and insert uses it to get a readable or
   * writable database. It is public, so code elsewhere can also reach the underlying database
   * through it.
   */
  public SupportSQLiteOpenHelper openHelper;

  /**
   * Configures the database but does not open it. The framework helper opens the file lazily on
   * the first getReadableDatabase or getWritableDatabase call, and that is when onCreate,
   * onUpgrade and onOpen run.
   */
  public NotificationSQLiteHelper(Context context) {
    super(DATABASE_VERSION);

    // Java requires super(DATABASE_VERSION) to come first, so the null check follows it. A null
    // context stops construction before any helper is built.
    if (context == null) {
      throw new IllegalArgumentException(
            "Must set a non-null context to create the configuration.");
    }

    // Registers this object as the callback, so the schema methods below are the ones the helper
    // calls. noBackupDirectory(false) keeps the file in the ordinary database directory rather
    // than the no-backup one.
    SupportSQLiteOpenHelper frameworkOpenHelper = new FrameworkSQLiteOpenHelperFactory().create(
          SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(DATABASE_NAME).callback(this).noBackupDirectory(false).build());
    openHelper = frameworkOpenHelper;
    // Write-ahead logging lets readers keep reading while one writer commits. This suits the
    // non-exclusive transactions used by the batch inserts below.
    frameworkOpenHelper.setWriteAheadLoggingEnabled(true);
  }

  /**
   * Runs only when the file has no schema yet and builds the full version-17 layout directly, so a
   * fresh install never passes through onUpgrade. A column added in an upgrade case must also
   * appear here with the same type and default, and a column added here needs a matching upgrade
   * case.
   */
  @Override
  public void onCreate(SupportSQLiteDatabase db) {
    // Group table with one row of display, vibration, text, filter and correction settings per
    // group. The NOT NULL DEFAULT columns take their defaults when an insert leaves them out. Both
    // group insert methods put a value for every settings column, though prefix and pre_alert may
    // be written as NULL.
    db.execSQL(
          "CREATE TABLE notification_group ("
                + "_id INTEGER PRIMARY KEY,"
                + " name TEXT NOT NULL,"
                + " monitoring INTEGER NOT NULL,"
                + " alert TEXT ,"
                + " vibration_intensity INTEGER NOT NULL DEFAULT 100,"
                + " vibration_pause INTEGER NOT NULL DEFAULT 500,"
                + " vibration_times INTEGER NOT NULL DEFAULT 2,"
                + " pre_signal INTEGER ,"
                + "pre_alert INTEGER ,"
                + "pre_vibration INTEGER NOT NULL DEFAULT 0,"
                + " pre_vibration_intensity INTEGER NOT NULL DEFAULT 100,"
                + " pre_vibration_pause INTEGER NOT NULL DEFAULT 500,"
                + " pre_vibration_times INTEGER NOT NULL DEFAULT 2,"
                + " prefix TEXT ,"
                + " text_app_name INTEGER ,"
                + "text_name INTEGER ,"
                + "text_title INTEGER ,"
                + "text_content INTEGER ,"
                + "text_big_content INTEGER ,"
                + "text_content_slice INTEGER ,"
                + "display_time INTEGER ,"
                + "immediate INTEGER ,"
                + "connecting INTEGER ,"
                + "reminder INTEGER ,"
                + "ongoing INTEGER ,"
                + "screen_off INTEGER ,"
                + "counter TEXT ,"
                + "repeat INTEGER ,"
                + "wakelock INTEGER ,"
                + "group_display TEXT NOT NULL DEFAULT 'AUTO',"
                + "group_order TEXT NOT NULL DEFAULT 'NORMAL',"
                + "remove_device INTEGER NOT NULL DEFAULT 1,"
                + "remove_mi_band INTEGER NOT NULL DEFAULT 1,"
                + "filter INTEGER ,"
                + "filter_title INTEGER ,"
                + "filter_content INTEGER ,"
                + "filter_regex INTEGER ,"
                + "filter_contains_text TEXT ,"
                + "filter_not_contains_text TEXT ,"
                + "correction INTEGER  ,"
                + "correction_title INTEGER ,"
                + "correction_content INTEGER ,"
                + "correction_regex INTEGER ,"
                + "_order INTEGER "
                + ")");
    // Each row ties one package name to one group, and nothing stops the same package from
    // appearing in several groups. ON DELETE CASCADE removes a group's package rows when the group
    // row is deleted, but only while foreign keys are switched on, which onOpen does.
    db.execSQL(
          "CREATE TABLE notification ("
                + "_id INTEGER PRIMARY KEY,"
                + " group_id INTEGER NOT NULL REFERENCES notification_group(_id) ON DELETE CASCADE ON UPDATE CASCADE,"
                + " package TEXT NOT NULL,"
                + " _order INTEGER,"
                + " FOREIGN KEY(group_id) REFERENCES notification_group(_id)"
                + ")");
    // The index on group_id serves per-group lookups and lets the cascade find child rows without
    // scanning the table. Upgrade case 8 creates an index with the same name and definition, so
    // the two must stay in step.
    db.execSQL(
          "CREATE INDEX notification_fk_1 ON notification (group_id)");
    // Find/replace pairs owned by a group, with the same cascade rule as the package table. find
    // is required, while replace may be NULL.
    db.execSQL(
          "CREATE TABLE notification_correction ("
                + "_id INTEGER PRIMARY KEY,"
                + " group_id INTEGER NOT NULL REFERENCES notification_group(_id) ON DELETE CASCADE ON UPDATE CASCADE,"
                + " find TEXT NOT NULL ,"
                + " replace TEXT ,"
                + " FOREIGN KEY(group_id) REFERENCES notification_group(_id)"
                + ")");
    // Index on the owning group. Upgrade case 8 creates the same index, so the two must match.
    db.execSQL(
          "CREATE INDEX correction_fk_1 ON notification_correction (group_id)");
  }

  /**
   * Left empty because foreign-key enforcement is switched on in onOpen instead.
   */
  @Override
  public void onConfigure(SupportSQLiteDatabase db) {
    //do nothing
  }

  @Override
  public void onOpen(SupportSQLiteDatabase db) {
    if (!db.isReadOnly()) {
      db.execSQL("PRAGMA foreign_keys = ON;");
    }
  }

  /**
   * Brings a file written under an older schema up to the current one in place, keeping its rows.
   * The cases are keyed by the old version and have no break statements. Execution therefore
   * enters at the stored version and runs every later step in order. For example, a file at
   * version 14 runs cases 14, 15 and 16 and gains remove_device, remove_mi_band, group_display,
   * group_order and text_big_content. newVersion is not read, and an old version outside 1 to 16
   * matches no case and changes nothing.
   */
  @Override
  public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {

    switch (oldVersion) {
      // Version 1 files gain screen_off, and every existing group is set to 1 instead of being
      // left NULL.
      case 1:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN screen_off INTEGER");
        db.execSQL(
              "UPDATE notification_group SET screen_off = 1");

      // Adds the nullable prefix column. Existing groups keep NULL there, which is also what the
      // insert methods write for an empty prefix.
      case 2:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN prefix TEXT");

        // Rewrites a single alert value. execSQL binds the array in order to the two placeholders,
        // so rows whose alert equals the second string get the first one, and all other rows are
        // untouched.
        db.execSQL(
              "UPDATE notification_group SET alert = ? WHERE alert = ?",
              new String[] { "ALERT_TAOBAO", "ALERT_CHINESESIGN" });

      // Adds the pre-signal, pre-alert and two text display columns; pre_alert is not initialized
      // and stays NULL.
      case 3:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN pre_signal INTEGER");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN pre_alert INTEGER");

        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN text_title INTEGER");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN text_content INTEGER");

        // Sets every existing group to pre_signal 1, text_title 1 and text_content 0. The values
        // are bound as strings, and the INTEGER affinity of the columns stores them as numbers.
        db.execSQL(
              "UPDATE notification_group SET pre_signal = ?,"
                    + " text_title = ?,"
                    + " text_content = ?", new String[] { "1", "1", "0" });

      // Adds text_content_slice and fills it with 1 for every existing group. The readers pass
      // this column to the entry as an int, not as a flag.
      case 4:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN text_content_slice INTEGER");
        db.execSQL(
              "UPDATE notification_group SET text_content_slice = ?", new String[] { "1" });

      // Adds the filter switch and its two text columns. Only the switch is initialized (to 0), so
      // the contains and not-contains texts start as NULL.
      case 5:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN filter INTEGER");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN filter_contains_text TEXT");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN filter_not_contains_text TEXT");
        db.execSQL(
              "UPDATE notification_group SET filter = ?",
              new String[] { "0" });

      // Adds the per-field filter switches and sets both to 1 for every existing group.
      case 6:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN filter_title INTEGER");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN filter_content INTEGER");
        db.execSQL(
              "UPDATE notification_group SET filter_title = ?, filter_content = ? ",
              new String[] { "1", "1" });

      // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given. These
      // defaults fill every existing row, so no UPDATE is needed, and they match the defaults in
      // onCreate.
      case 7:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN vibration_intensity INTEGER NOT NULL DEFAULT 100");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN vibration_pause INTEGER NOT NULL DEFAULT 500");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN vibration_times INTEGER NOT NULL DEFAULT 2");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN pre_vibration INTEGER NOT NULL DEFAULT 0");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN pre_vibration_intensity INTEGER NOT NULL DEFAULT 100");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN pre_vibration_pause INTEGER NOT NULL DEFAULT 500");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN pre_vibration_times INTEGER NOT NULL DEFAULT 2");

      // Adds the three correction switches without initializing them, then creates the
      // package-table index and the whole correction table as onCreate does. CREATE INDEX and
      // CREATE TABLE here have no IF NOT EXISTS, so a file entering at or before this case must
      // not already have them.
      case 8:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN correction INTEGER ");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN correction_title INTEGER");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN correction_content INTEGER");

        db.execSQL(
              "CREATE INDEX notification_fk_1 ON notification (group_id)");
        db.execSQL(
              "CREATE TABLE notification_correction ("
                    + "_id INTEGER PRIMARY KEY,"
                    + " group_id INTEGER NOT NULL REFERENCES notification_group(_id) ON DELETE CASCADE ON UPDATE CASCADE,"
                    + " find TEXT NOT NULL ,"
                    + " replace TEXT ,"
                    + " FOREIGN KEY(group_id) REFERENCES notification_group(_id)"
                    + ")");
        db.execSQL(
              "CREATE INDEX correction_fk_1 ON notification_correction (group_id)");
      // Adds the app-name and name text flags. text_name stays NULL, while text_app_name depends
      // on the bonded device model read from the app preferences.
      case 9:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN text_app_name INTEGER ");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN text_name INTEGER ");
        // The device lookup runs inside the upgrade callback, so the app instance and its
        // preferences must be available the first time the database opens after an update.
        try {
          DeviceModel deviceModel = MiBandSessionState.getBondedDevice(
                MiBandageApp.getPreferences(MiBandageApp.instance.getApplicationContext()));
          // Groups get text_app_name 0 when the bonded device is one of the two compared models,
          // and 1 for any other result, including null.
          if (deviceModel != DeviceModel.AMAZFIT_BIP_WATCH
                && deviceModel != DeviceModel.AMAZFIT_BIP_LITE) {
            db.execSQL(
                  "UPDATE notification_group SET text_app_name = 1");
          } else {
            db.execSQL(
                  "UPDATE notification_group SET text_app_name = 0");
          }
        } catch (SQLException e) {
          // Only SQLException is caught. The fallback writes 1, the same value as the non-matching
          // branch, logs the error and lets the upgrade continue into the next case.
          db.execSQL(
                "UPDATE notification_group SET text_app_name = 1");
          MiBandageApp.logError("NotificationSQLiteHelper.onUpgrade()", e);

        }

      // Adds regex switches for filter and correction, left NULL on existing rows.
      case 10:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN filter_regex INTEGER ");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN correction_regex INTEGER ");
      // Adds ongoing and sets it to 1 for all existing groups.
      case 11:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN ongoing INTEGER ");
        db.execSQL(
              "UPDATE notification_group SET ongoing = 1");

      // Adds display_time, initialized to 0. The readers pass it through as an int.
      case 12:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN display_time INTEGER ");
        db.execSQL(
              "UPDATE notification_group SET display_time = 0");
      // Adds repeat, initialized to 0 and read back as an int rather than a flag.
      case 13:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN repeat INTEGER ");
        db.execSQL(
              "UPDATE notification_group SET repeat = 0");

      // The removal switches come with NOT NULL DEFAULT 1, which fills existing rows without an
      // UPDATE.
      case 14:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN remove_device INTEGER NOT NULL DEFAULT 1");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN remove_mi_band INTEGER NOT NULL DEFAULT 1");
      // Adds the two enum-text columns. Their defaults must be constant names of GroupDisplay and
      // GroupOrder, because the readers pass the stored text to valueOf.
      case 15:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN group_display TEXT NOT NULL DEFAULT 'AUTO'");
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN group_order TEXT NOT NULL DEFAULT 'NORMAL'");
      // Last step, reaching version 17; text_big_content is left NULL on existing rows. A step for
      // a later version goes after this one, without a break, so older files run it as well.
      case 16:
        db.execSQL(
              "ALTER TABLE notification_group ADD COLUMN text_big_content INTEGER");
    }
  }

  /**
   * Returns every package row, highest _order first, as ExcludedApp objects. An empty table gives
   * an empty list, never null.
   */
  public ArrayList<ExcludedApp> getAllNotifications() {
    Cursor c;
    ArrayList<ExcludedApp> notificationList = new ArrayList<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification");
    builder.orderBy("_order DESC");
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    // On an empty cursor, moveToFirst leaves the position after the last row, so the isAfterLast
    // check skips both the column lookups and the loop.
    c.moveToFirst();
    if (!c.isAfterLast()) {
      // Column indexes are looked up once, before the loop, because they are the same for every
      // row.
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_group_id = c.getColumnIndex("group_id");
      int columnIndex_package = c.getColumnIndex("package");
      while (!c.isAfterLast()) {
        notificationList.add(new ExcludedApp(c.getLong(columnIndex_id),
              c.getLong(columnIndex_group_id),
              c.getString(columnIndex_package)));
        c.moveToNext();
      }
    }
    c.close();

    return notificationList;
  }

  /**
   * Lists one group's package rows by its id, in no specified order because no ORDER BY is set.
   * The group must be non-null, and only its id is used.
   */
  public ArrayList<ExcludedApp> getNotificationsForGroup(
        NotificationGroupEntry groupEntry) {
    Cursor c;
    ArrayList<ExcludedApp> notificationList = new ArrayList<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification");
    // The id is bound as a string. SQLite compares it with the INTEGER group_id column using
    // numeric affinity, so group 42 matches the bound text "42".
    builder.selection("group_id = ?", new String[] { Long.toString(groupEntry.getId()) });
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_group_id = c.getColumnIndex("group_id");
      int columnIndex_package = c.getColumnIndex("package");
      while (!c.isAfterLast()) {
        notificationList.add(new ExcludedApp(c.getLong(columnIndex_id),
              c.getLong(columnIndex_group_id),
              c.getString(columnIndex_package)));
        c.moveToNext();
      }
    }
    c.close();

    return notificationList;

  }

  /**
   * Returns every row for an exact package name, one per group that lists it. The name is bound as
   * a parameter, so it is matched literally rather than as a pattern.
   */
  public ArrayList<ExcludedApp> getNotificationsForPackage(String packageName) {
    Cursor c;
    ArrayList<ExcludedApp> notificationList = new ArrayList<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification");
    builder.selection("package = ?", new String[] { packageName });
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_group_id = c.getColumnIndex("group_id");
      int columnIndex_package = c.getColumnIndex("package");
      while (!c.isAfterLast()) {
        ExcludedApp notification =
              new ExcludedApp(c.getLong(columnIndex_id),
                    c.getLong(columnIndex_group_id),
                    c.getString(columnIndex_package));
        notificationList.add(notification);
        c.moveToNext();
      }
    }
    c.close();

    return notificationList;
  }

  /**
   * Groups package rows by package name for lookup. The inner join keeps only rows whose group_id
   * matches an existing group. For example, rows (1, group 3, p) and (2, group 5, p) give p mapped
   * to a list of both, while a row pointing at a missing group 9 is dropped.
   */
  public ArrayMap<String, List<ExcludedApp>> getNotificationsByPackage() {
    Cursor c;
    ArrayMap<String, List<ExcludedApp>> notificationList = new ArrayMap<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    // Selecting notification.* limits the result to the package table's columns, so the _id read
    // below is the package row's id and not the group's.
    SupportSQLiteQuery query = new SimpleSQLiteQuery(
          "SELECT notification.* FROM notification "
                + "INNER JOIN notification_group ON notification.group_id = notification_group._id");
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_group_id = c.getColumnIndex("group_id");
      int columnIndex_package = c.getColumnIndex("package");
      while (!c.isAfterLast()) {
        String column = c.getString(columnIndex_package);
        // The first row for a package creates its list with a starting capacity of 6, and later
        // rows append to it. Each list follows cursor order, which this unordered query leaves to
        // SQLite.
        List<ExcludedApp> apps = notificationList.get(column);
        if (apps == null) {
          apps = new ArrayList<>(6);
          notificationList.put(column, apps);
        }
        apps.add(new ExcludedApp(c.getLong(columnIndex_id),
              c.getLong(columnIndex_group_id),
              column));
        c.moveToNext();
      }
    }
    c.close();

    return notificationList;
  }

  /**
   * Loads every group, highest _order first, into NotificationGroupEntry objects in the
   * constructor's argument order. The three readers of this table repeat the same mapping, so a
   * new column has to be added to all three and to both group insert methods.
   */
  public ArrayList<NotificationGroupEntry> getAllGroups() {
    Cursor c;
    ArrayList<NotificationGroupEntry> groupList = new ArrayList<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification_group");
    builder.orderBy("_order DESC");
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      // Integer columns that act as switches become booleans through != 0 below, so any non-zero
      // value reads as true, not only 1.
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_name = c.getColumnIndex("name");
      int columnIndex_monitoring = c.getColumnIndex("monitoring");
      int columnIndex_alert = c.getColumnIndex("alert");
      int columnIndex_vibration_intensity = c.getColumnIndex("vibration_intensity");
      int columnIndex_vibration_pause = c.getColumnIndex("vibration_pause");
      int columnIndex_vibration_times = c.getColumnIndex("vibration_times");
      int columnIndex_pre_signal = c.getColumnIndex("pre_signal");
      int columnIndex_pre_alert = c.getColumnIndex("pre_alert");
      int columnIndex_pre_vibration = c.getColumnIndex("pre_vibration");
      int columnIndex_pre_vibration_intensity = c.getColumnIndex("pre_vibration_intensity");
      int columnIndex_pre_vibration_pause = c.getColumnIndex("pre_vibration_pause");
      int columnIndex_pre_vibration_times = c.getColumnIndex("pre_vibration_times");
      int columnIndex_prefix = c.getColumnIndex("prefix");
      int columnIndex_text_app_name = c.getColumnIndex("text_app_name");
      int columnIndex_text_name = c.getColumnIndex("text_name");
      int columnIndex_text_title = c.getColumnIndex("text_title");
      int columnIndex_text_content = c.getColumnIndex("text_content");
      int columnIndex_text_big_content = c.getColumnIndex("text_big_content");
      int columnIndex_text_content_slice = c.getColumnIndex("text_content_slice");
      int columnIndex_display_time = c.getColumnIndex("display_time");
      int columnIndex_immediate = c.getColumnIndex("immediate");
      int columnIndex_connecting = c.getColumnIndex("connecting");
      int columnIndex_reminder = c.getColumnIndex("reminder");
      int columnIndex_ongoing = c.getColumnIndex("ongoing");
      int columnIndex_screen_off = c.getColumnIndex("screen_off");
      int columnIndex_counter = c.getColumnIndex("counter");
      int columnIndex_repeat = c.getColumnIndex("repeat");
      int columnIndex_wakelock = c.getColumnIndex("wakelock");
      int columnIndex_group_display = c.getColumnIndex("group_display");
      int columnIndex_group_order = c.getColumnIndex("group_order");
      int columnIndex_remove_device = c.getColumnIndex("remove_device");
      int columnIndex_remove_mi_band = c.getColumnIndex("remove_mi_band");
      int columnIndex_filter = c.getColumnIndex("filter");
      int columnIndex_filter_title = c.getColumnIndex("filter_title");
      int columnIndex_filter_content = c.getColumnIndex("filter_content");
      int columnIndex_filter_regex = c.getColumnIndex("filter_regex");
      int columnIndex_filter_contains_text =
            c.getColumnIndex("filter_contains_text");
      int columnIndex_filter_not_contains_text =
            c.getColumnIndex("filter_not_contains_text");
      int columnIndex_correction = c.getColumnIndex("correction");
      int columnIndex_correction_title =
            c.getColumnIndex("correction_title");
      int columnIndex_correction_content =
            c.getColumnIndex("correction_content");
      int columnIndex_correction_regex =
            c.getColumnIndex("correction_regex");

      while (!c.isAfterLast()) {
        // counter, group_display and group_order must hold constant names. Enum.valueOf throws
        // IllegalArgumentException for unknown text and NullPointerException for NULL, and either
        // aborts the whole load.
        groupList.add(
              new NotificationGroupEntry(c.getLong(columnIndex_id),
                    c.getString(columnIndex_name),
                    c.getInt(columnIndex_monitoring) != 0,
                    c.getString(columnIndex_alert),
                    c.getInt(columnIndex_vibration_intensity),
                    c.getInt(columnIndex_vibration_pause),
                    c.getInt(columnIndex_vibration_times),
                    c.getInt(columnIndex_pre_signal) != 0,
                    c.getString(columnIndex_pre_alert),
                    c.getInt(columnIndex_pre_vibration) != 0,
                    c.getInt(columnIndex_pre_vibration_intensity),
                    c.getInt(columnIndex_pre_vibration_pause),
                    c.getInt(columnIndex_pre_vibration_times),
                    c.getString(columnIndex_prefix),
                    c.getInt(columnIndex_text_app_name)!=0,
                    c.getInt(columnIndex_text_name)!=0,
                    c.getInt(columnIndex_text_title) != 0,
                    c.getInt(columnIndex_text_content) != 0,
                    c.getInt(columnIndex_text_big_content) != 0,
                    c.getInt(columnIndex_text_content_slice),
                    c.getInt(columnIndex_display_time),
                    c.getInt(columnIndex_immediate) != 0,
                    c.getInt(columnIndex_connecting) != 0,
                    c.getInt(columnIndex_reminder) != 0,
                    c.getInt(columnIndex_ongoing) != 0,
                    c.getInt(columnIndex_screen_off) != 0,
                    NotificationGroupEntry.CounterMode.valueOf(
                          c.getString(columnIndex_counter)),
                    c.getInt(columnIndex_repeat),
                    c.getInt(columnIndex_wakelock)!= 0,
                    NotificationGroupEntry.GroupDisplay.valueOf(c.getString(
                          columnIndex_group_display)),
                    NotificationGroupEntry.GroupOrder.valueOf(c.getString(
                          columnIndex_group_order)),
                    c.getInt(columnIndex_remove_device) != 0,
                    c.getInt(columnIndex_remove_mi_band) != 0,
                    c.getInt(columnIndex_filter) != 0,
                    c.getInt(columnIndex_filter_title) != 0,
                    c.getInt(columnIndex_filter_content) != 0,
                    c.getInt(columnIndex_filter_regex) != 0,
                    c.getString(columnIndex_filter_contains_text),
                    c.getString(columnIndex_filter_not_contains_text),
                    c.getInt(columnIndex_correction) != 0,
                    c.getInt(columnIndex_correction_title) != 0,
                    c.getInt(columnIndex_correction_content) != 0,
                    c.getInt(columnIndex_correction_regex) != 0));
        c.moveToNext();
      }
    }
    c.close();

    return groupList;
  }

  /**
   * Uses the same mapping as getAllGroups but keys each entry by group id, for direct lookup by
   * the group_id of package and correction rows. Iteration follows ascending id, because
   * LongSparseArray keeps its keys sorted, and not the _order of the query.
   */
  public LongSparseArray<NotificationGroupEntry> getGroupsById() {
    Cursor c;
    LongSparseArray<NotificationGroupEntry> groupList =
          new LongSparseArray<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification_group");
    builder.orderBy("_order DESC");
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_name = c.getColumnIndex("name");
      int columnIndex_monitoring = c.getColumnIndex("monitoring");
      int columnIndex_alert = c.getColumnIndex("alert");
      int columnIndex_vibration_intensity =
            c.getColumnIndex("vibration_intensity");
      int columnIndex_vibration_pause =
            c.getColumnIndex("vibration_pause");
      int columnIndex_vibration_times =
            c.getColumnIndex("vibration_times");
      int columnIndex_pre_signal =
            c.getColumnIndex("pre_signal");
      int columnIndex_pre_alert = c.getColumnIndex("pre_alert");
      int columnIndex_pre_vibration =
            c.getColumnIndex("pre_vibration");
      int columnIndex_pre_vibration_intensity =
            c.getColumnIndex("pre_vibration_intensity");
      int columnIndex_pre_vibration_pause =
            c.getColumnIndex("pre_vibration_pause");
      int columnIndex_pre_vibration_times =
            c.getColumnIndex("pre_vibration_times");
      int columnIndex_prefix = c.getColumnIndex("prefix");
      int columnIndex_text_app_name =
            c.getColumnIndex("text_app_name");
      int columnIndex_text_name = c.getColumnIndex("text_name");
      int columnIndex_text_title = c.getColumnIndex("text_title");
      int columnIndex_text_content = c.getColumnIndex("text_content");
      int columnIndex_text_big_content =
            c.getColumnIndex("text_big_content");
      int columnIndex_text_content_slice =
            c.getColumnIndex("text_content_slice");
      int columnIndex_display_time =
            c.getColumnIndex("display_time");
      int columnIndex_immediate = c.getColumnIndex("immediate");
      int columnIndex_connecting = c.getColumnIndex("connecting");
      int columnIndex_reminder = c.getColumnIndex("reminder");
      int columnIndex_ongoing = c.getColumnIndex("ongoing");
      int columnIndex_screen_off = c.getColumnIndex("screen_off");
      int columnIndex_counter = c.getColumnIndex("counter");
      int columnIndex_repeat = c.getColumnIndex("repeat");
      int columnIndex_group_display =
            c.getColumnIndex("group_display");
      int columnIndex_group_order = c.getColumnIndex("group_order");
      int columnIndex_wakelock = c.getColumnIndex("wakelock");
      int columnIndex_remove_device =
            c.getColumnIndex("remove_device");
      int columnIndex_remove_mi_band =
            c.getColumnIndex("remove_mi_band");
      int columnIndex_filter = c.getColumnIndex("filter");
      int columnIndex_filter_title =
            c.getColumnIndex("filter_title");
      int columnIndex_filter_content =
            c.getColumnIndex("filter_content");
      int columnIndex_filter_regex =
            c.getColumnIndex("filter_regex");
      int columnIndex_filter_contains_text =
            c.getColumnIndex("filter_contains_text");
      int columnIndex_filter_not_contains_text =
            c.getColumnIndex("filter_not_contains_text");
      int columnIndex_correction = c.getColumnIndex("correction");
      int columnIndex_correction_title =
            c.getColumnIndex("correction_title");
      int columnIndex_correction_content =
            c.getColumnIndex("correction_content");
      int columnIndex_correction_regex =
            c.getColumnIndex("correction_regex");
      while (!c.isAfterLast()) {
        // The id is read once and serves as both the key and the entry's id. A key cannot repeat
        // because _id is the primary key.
        long id = c.getLong(columnIndex_id);
        groupList.put(id, new NotificationGroupEntry(id,
              c.getString(columnIndex_name),
              c.getInt(columnIndex_monitoring) != 0,
              c.getString(columnIndex_alert),
              c.getInt(columnIndex_vibration_intensity),
              c.getInt(columnIndex_vibration_pause),
              c.getInt(columnIndex_vibration_times),
              c.getInt(columnIndex_pre_signal) != 0,
              c.getString(columnIndex_pre_alert),
              c.getInt(columnIndex_pre_vibration) != 0,
              c.getInt(columnIndex_pre_vibration_intensity),
              c.getInt(columnIndex_pre_vibration_pause),
              c.getInt(columnIndex_pre_vibration_times),
              c.getString(columnIndex_prefix),
              c.getInt(columnIndex_text_app_name)!=0,
              c.getInt(columnIndex_text_name) != 0,
              c.getInt(columnIndex_text_title) != 0,
              c.getInt(columnIndex_text_content) != 0,
              c.getInt(columnIndex_text_big_content) != 0,
              c.getInt(columnIndex_text_content_slice),
              c.getInt(columnIndex_display_time),
              c.getInt(columnIndex_immediate) != 0,
              c.getInt(columnIndex_connecting) != 0,
              c.getInt(columnIndex_reminder) != 0,
              c.getInt(columnIndex_ongoing) != 0,
              c.getInt(columnIndex_screen_off) != 0,
              NotificationGroupEntry.CounterMode.valueOf(
                    c.getString(columnIndex_counter)),
              c.getInt(columnIndex_repeat),
              c.getInt(columnIndex_wakelock)!= 0,
              NotificationGroupEntry.GroupDisplay.valueOf(c.getString(
                    columnIndex_group_display)),
              NotificationGroupEntry.GroupOrder.valueOf(c.getString(
                    columnIndex_group_order)),
              c.getInt(columnIndex_remove_device) != 0,
              c.getInt(columnIndex_remove_mi_band) != 0,
              c.getInt(columnIndex_filter) != 0,
              c.getInt(columnIndex_filter_title) != 0,
              c.getInt(columnIndex_filter_content) != 0,
              c.getInt(columnIndex_filter_regex) != 0,
              c.getString(columnIndex_filter_contains_text),
              c.getString(columnIndex_filter_not_contains_text),
              c.getInt(columnIndex_correction) != 0,
              c.getInt(columnIndex_correction_title) != 0,
              c.getInt(columnIndex_correction_content) != 0,
              c.getInt(columnIndex_correction_regex) != 0));
        c.moveToNext();
      }
    }
    c.close();

    return groupList;
  }

  /**
   * Loads one group by primary key, or returns null when no row has that id, so callers must
   * handle null.
   */
  public NotificationGroupEntry getGroup(long groupId) {
    Cursor c;
    NotificationGroupEntry entry = null;

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification_group");
    builder.selection("_id = ?", new String[] { Long.toString(groupId) });
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    c.moveToFirst();
    // isFirst is true only when moveToFirst found a row, so an empty result skips the mapping and
    // entry stays null. At most one row can match because _id is the primary key.
    if (c.isFirst()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_name = c.getColumnIndex("name");
      int columnIndex_monitoring = c.getColumnIndex("monitoring");
      int columnIndex_alert = c.getColumnIndex("alert");
      int columnIndex_vibration_intensity =
            c.getColumnIndex("vibration_intensity");
      int columnIndex_vibration_pause =
            c.getColumnIndex("vibration_pause");
      int columnIndex_vibration_times =
            c.getColumnIndex("vibration_times");
      int columnIndex_pre_signal =
            c.getColumnIndex("pre_signal");
      int columnIndex_pre_alert = c.getColumnIndex("pre_alert");
      int columnIndex_pre_vibration =
            c.getColumnIndex("pre_vibration");
      int columnIndex_pre_vibration_intensity =
            c.getColumnIndex("pre_vibration_intensity");
      int columnIndex_pre_vibration_pause =
            c.getColumnIndex("pre_vibration_pause");
      int columnIndex_pre_vibration_times =
            c.getColumnIndex("pre_vibration_times");
      int columnIndex_prefix = c.getColumnIndex("prefix");
      int columnIndex_text_app_name =
            c.getColumnIndex("text_app_name");
      int columnIndex_text_name = c.getColumnIndex("text_name");
      int columnIndex_text_title = c.getColumnIndex("text_title");
      int columnIndex_text_content = c.getColumnIndex("text_content");
      int columnIndex_text_big_content =
            c.getColumnIndex("text_big_content");
      int columnIndex_text_content_slice =
            c.getColumnIndex("text_content_slice");
      int columnIndex_display_time =
            c.getColumnIndex("display_time");
      int columnIndex_immediate = c.getColumnIndex("immediate");
      int columnIndex_connecting = c.getColumnIndex("connecting");
      int columnIndex_reminder = c.getColumnIndex("reminder");
      int columnIndex_ongoing = c.getColumnIndex("ongoing");
      int columnIndex_screen_off = c.getColumnIndex("screen_off");
      int columnIndex_counter = c.getColumnIndex("counter");
      int columnIndex_repeat = c.getColumnIndex("repeat");
      int columnIndex_wakelock = c.getColumnIndex("wakelock");
      int columnIndex_group_display =
            c.getColumnIndex("group_display");
      int columnIndex_group_order = c.getColumnIndex("group_order");
      int columnIndex_remove_device =
            c.getColumnIndex("remove_device");
      int columnIndex_remove_mi_band =
            c.getColumnIndex("remove_mi_band");
      int columnIndex_filter = c.getColumnIndex("filter");
      int columnIndex_filter_title =
            c.getColumnIndex("filter_title");
      int columnIndex_filter_content =
            c.getColumnIndex("filter_content");
      int columnIndex_filter_regex =
            c.getColumnIndex("filter_regex");
      int columnIndex_filter_contains_text =
            c.getColumnIndex("filter_contains_text");
      int columnIndex_filter_not_contains_text =
            c.getColumnIndex("filter_not_contains_text");
      int columnIndex_correction = c.getColumnIndex("correction");
      int columnIndex_correction_title =
            c.getColumnIndex("correction_title");
      int columnIndex_correction_content =
            c.getColumnIndex("correction_content");
      int columnIndex_correction_regex =
            c.getColumnIndex("correction_regex");
      // Same argument order as the list readers. The enum columns follow the same valueOf rule, so
      // a bad stored name throws here instead of returning null.
      entry = new NotificationGroupEntry(
            c.getLong(columnIndex_id),
            c.getString(columnIndex_name),
            c.getInt(columnIndex_monitoring) != 0,
            c.getString(columnIndex_alert),
            c.getInt(columnIndex_vibration_intensity),
            c.getInt(columnIndex_vibration_pause),
            c.getInt(columnIndex_vibration_times),
            c.getInt(columnIndex_pre_signal) != 0,
            c.getString(columnIndex_pre_alert),
            c.getInt(columnIndex_pre_vibration) != 0,
            c.getInt(columnIndex_pre_vibration_intensity),
            c.getInt(columnIndex_pre_vibration_pause),
            c.getInt(columnIndex_pre_vibration_times),
            c.getString(columnIndex_prefix),
            c.getInt(columnIndex_text_app_name) !=0,
            c.getInt(columnIndex_text_name) != 0,
            c.getInt(columnIndex_text_title) != 0,
            c.getInt(columnIndex_text_content) != 0,
            c.getInt(columnIndex_text_big_content)!= 0,
            c.getInt(columnIndex_text_content_slice),
            c.getInt(columnIndex_display_time),
            c.getInt(columnIndex_immediate) != 0,
            c.getInt(columnIndex_connecting) != 0,
            c.getInt(columnIndex_reminder) != 0,
            c.getInt(columnIndex_ongoing) != 0,
            c.getInt(columnIndex_screen_off) != 0,
            NotificationGroupEntry.CounterMode.valueOf(
                  c.getString(columnIndex_counter)),
            c.getInt(columnIndex_repeat),
            c.getInt(columnIndex_wakelock) != 0,
            NotificationGroupEntry.GroupDisplay.valueOf(c.getString(
                  columnIndex_group_display)),
            NotificationGroupEntry.GroupOrder.valueOf(c.getString(
                  columnIndex_group_order)),
            c.getInt(columnIndex_remove_device) != 0,
            c.getInt(columnIndex_remove_mi_band) != 0,
            c.getInt(columnIndex_filter) != 0,
            c.getInt(columnIndex_filter_title) != 0,
            c.getInt(columnIndex_filter_content) != 0,
            c.getInt(columnIndex_filter_regex) != 0,
            c.getString(columnIndex_filter_contains_text),
            c.getString(columnIndex_filter_not_contains_text),
            c.getInt(columnIndex_correction) != 0,
            c.getInt(columnIndex_correction_title) != 0,
            c.getInt(columnIndex_correction_content) != 0,
            c.getInt(columnIndex_correction_regex) != 0);
    }
    c.close();

    // Returns null when the id matched nothing.
    return entry;
  }

  /**
   * Writes one package row, stores the new row id back into the entry and returns it. A zero id
   * counts as unset.
   */
  public long insertNotification(ExcludedApp entry) {
    long rowid = 0;

    SupportSQLiteDatabase db = openHelper.getWritableDatabase();

    ContentValues initialValues = new ContentValues();
    // Leaving _id out lets SQLite choose the row id, because an INTEGER PRIMARY KEY column is the
    // row id. A non-zero id is written as given, so reinserting a saved entry keeps its id. For
    // example, id 0 on an empty table yields 1, and id 12 yields 12.
    if (entry.getId() != 0) {
      initialValues.put("_id", entry.getId());
    }
    initialValues.put("group_id", entry.getGroupId());
    initialValues.put("package", entry.getPackageName());
    initialValues.put("_order", entry.getOrder());

    // CONFLICT_ABORT cancels this statement when the explicit id already exists, or when group_id
    // names no group while foreign keys are on. Rows already in the table stay as they are.
    rowid = db.insert("notification", SQLiteDatabase.CONFLICT_ABORT,
          initialValues);
    // The entry now carries the id the database actually used.
    entry.setId(rowid);

    return rowid;
  }

  /**
   * Writes one group row with every settings column and returns the new row id, which is also
   * copied into the entry. A zero id is left out so SQLite assigns one, as in insertNotification.
   */
  public long insertGroup(NotificationGroupEntry entry) {
    long rowid = 0;

    SupportSQLiteDatabase db = openHelper.getWritableDatabase();

    ContentValues initialValues = new ContentValues();
    if (entry.getId() != 0) {
      initialValues.put("_id", entry.getId());
    }
    initialValues.put("name", entry.getName());
    // Boolean getters go into ContentValues as Boolean values, which the framework binds as 1 or
    // 0. This matches the != 0 reads.
    initialValues.put("monitoring",
          entry.isMonitoring());

    initialValues.put("alert", entry.getAlert());

    initialValues.put("vibration_intensity",
          entry.getVibrationIntensity());

    initialValues.put("vibration_pause",
          entry.getVibrationPause());

    initialValues.put("vibration_times",
          entry.getVibrationTimes());

    initialValues.put("pre_signal", entry.isPreSignal());
    // An empty pre_alert is stored as NULL, so empty and absent look the same in the table.
    initialValues.put("pre_alert",
          (entry.getPreAlert() == null ||
                entry.getPreAlert().isEmpty())
                ? null
                : entry.getPreAlert());
    initialValues.put("pre_vibration", entry.isPreVibration());
    initialValues.put("pre_vibration_intensity",
          entry.getPreVibrationIntensity());

    initialValues.put("pre_vibration_pause",
          entry.getPreVibrationPause());

    initialValues.put("pre_vibration_times",
          entry.getPreVibrationTimes());

    // Same empty-to-NULL rule for prefix.
    initialValues.put("prefix", (entry.getPrefix() == null ||
          entry.getPrefix().isEmpty())
          ? null
          : entry.getPrefix());
    initialValues.put("text_app_name", entry.isTextAppName());
    initialValues.put("text_name", entry.isTextName());
    initialValues.put("text_title", entry.isTextTitle());
    initialValues.put("text_content", entry.isTextContent());
    initialValues.put("text_big_content", entry.isTextBigContent());
    initialValues.put("text_content_slice",
          entry.getTextContentSlice());

    initialValues.put("display_time",
          entry.getDisplayTime());

    initialValues.put("immediate", entry.isImmediate());
    initialValues.put("connecting", entry.isConnecting());
    initialValues.put("reminder", entry.isReminder());
    initialValues.put("ongoing", entry.isOngoing());
    initialValues.put("screen_off", entry.isScreenOff());
    // counter is written with toString(), while the two enums below use name(). The readers call
    // valueOf, so counter's toString must return the constant name for the row to load again.
    initialValues.put("counter", entry.getCounter().toString());
    initialValues.put("repeat", entry.getRepeat());
    initialValues.put("wakelock", entry.isWakelock());
    initialValues.put("group_display",
          entry.getGroupDisplay().name());
    initialValues.put("group_order",
          entry.getGroupOrder().name());
    initialValues.put("remove_device",
          entry.isRemoveDevice());
    initialValues.put("remove_mi_band",
          entry.isRemoveMiBand());
    initialValues.put("filter", entry.isFilter());
    initialValues.put("filter_title", entry.isFilterTitle());
    initialValues.put("filter_content", entry.isFilterContent());
    initialValues.put("filter_regex", entry.isFilterRegex());
    initialValues.put("filter_contains_text",
          entry.getFilterContainsText());
    initialValues.put("filter_not_contains_text",
          entry.getFilterNotContainsText());
    initialValues.put("correction", entry.isCorrection());

    initialValues.put("correction_title",
          entry.isCorrectionTitle());
    initialValues.put("correction_content",
          entry.isCorrectionContent());
    initialValues.put("correction_regex",
          entry.isCorrectionRegex());
    initialValues.put("_order", entry.getOrder());

    // The returned id goes into the entry, so package and correction rows can later use it as
    // their group_id.
    rowid = db.insert("notification_group", SQLiteDatabase.CONFLICT_ABORT,
          initialValues);
    entry.setId(rowid);

    return rowid;
  }

  /**
   * Inserts a batch of package rows in one transaction, so either all are written or none. Each
   * assigned id is written back into its entry. Ids already on the entries are not written, so
   * every row gets a new id.
   */
  public void insertNotifications(List<ExcludedApp> newEntries) {
    SupportSQLiteDatabase db = openHelper.getWritableDatabase();

    try {
      // Non-exclusive mode lets other connections keep reading under write-ahead logging while the
      // batch runs.
      db.beginTransactionNonExclusive();

      // One ContentValues is reused. Each pass overwrites the same three keys, so no value from an
      // earlier entry carries over.
      ContentValues initialValues = new ContentValues();
      for (ExcludedApp newEntry : newEntries) {

        initialValues.put("group_id", newEntry.getGroupId());
        initialValues.put("package", newEntry.getPackageName());
        initialValues.put("_order", newEntry.getOrder());
        long rowid = db.insert("notification", SQLiteDatabase.CONFLICT_ABORT,
              initialValues);
        newEntry.setId(rowid);
      }
      // Marks the batch for commit. If any insert throws, this line is skipped and endTransaction
      // rolls back every row, though ids already set on earlier entries stay set in memory.
      db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction. It commits or rolls back depending on whether the transaction
      // was marked successful.
      db.endTransaction();
    }
  }

  /**
   * Batch version of insertGroup inside one transaction. Unlike insertGroup, _id is always
   * written, so entries keep their ids. A zero id is stored as 0 rather than assigned by SQLite,
   * and a repeated id aborts the statement and rolls back the whole batch.
   */
  public void insertGroups(List<NotificationGroupEntry> newEntries) {
    SupportSQLiteDatabase db = openHelper.getWritableDatabase();

    try {
      db.beginTransactionNonExclusive();

      ContentValues initialValues = new ContentValues();
      for (NotificationGroupEntry newEntry : newEntries) {

        // Every key is put on each pass, so the reused ContentValues never carries a field over
        // from the previous entry.
        initialValues.put("_id", newEntry.getId());
        initialValues.put("name", newEntry.getName());
        initialValues.put("monitoring",
              newEntry.isMonitoring());
        initialValues.put("alert", newEntry.getAlert());

        initialValues.put("vibration_intensity",
              newEntry.getVibrationIntensity());

        initialValues.put("vibration_pause",
              newEntry.getVibrationPause());

        initialValues.put("vibration_times",
              newEntry.getVibrationTimes());

        initialValues.put("pre_signal", newEntry.isPreSignal());
        initialValues.put("pre_alert",
              (newEntry.getPreAlert() == null ||
                    newEntry.getPreAlert().isEmpty())
                    ? null
                    : newEntry.getPreAlert());
        initialValues.put("pre_vibration", newEntry.isPreVibration());
        initialValues.put("pre_vibration_intensity",
              newEntry.getPreVibrationIntensity());

        initialValues.put("pre_vibration_pause",
              newEntry.getPreVibrationPause());

        initialValues.put("pre_vibration_times",
              newEntry.getPreVibrationTimes());

        initialValues.put("prefix", (newEntry.getPrefix() == null ||
              newEntry.getPrefix().isEmpty())
              ? null
              : newEntry.getPrefix());
        initialValues.put("text_app_name", newEntry.isTextAppName());
        initialValues.put("text_name", newEntry.isTextName());
        initialValues.put("text_title", newEntry.isTextTitle());
        initialValues.put("text_content", newEntry.isTextContent());
        initialValues.put("text_big_content", newEntry.isTextBigContent());
        initialValues.put("text_content_slice",
              newEntry.getTextContentSlice());

        initialValues.put("display_time",
              newEntry.getDisplayTime());

        initialValues.put("immediate", newEntry.isImmediate());
        initialValues.put("connecting", newEntry.isConnecting());
        initialValues.put("reminder", newEntry.isReminder());
        initialValues.put("ongoing", newEntry.isOngoing());
        initialValues.put("screen_off", newEntry.isScreenOff());
        initialValues.put("counter", newEntry.getCounter().toString());
        initialValues.put("repeat", newEntry.getRepeat());
        initialValues.put("wakelock", newEntry.isWakelock());
        initialValues.put("group_display",
              newEntry.getGroupDisplay().name());
        initialValues.put("group_order",
              newEntry.getGroupOrder().name());
        initialValues.put("remove_device",
              newEntry.isRemoveDevice());
        initialValues.put("remove_mi_band",
              newEntry.isRemoveMiBand());
        initialValues.put("filter", newEntry.isFilter());
        initialValues.put("filter_title", newEntry.isFilterTitle());
        initialValues.put("filter_content", newEntry.isFilterContent());
        initialValues.put("filter_regex", newEntry.isFilterRegex());
        initialValues.put("filter_contains_text",
              newEntry.getFilterContainsText());
        initialValues.put("filter_not_contains_text",
              newEntry.getFilterNotContainsText());
        initialValues.put("correction", newEntry.isCorrection());

        initialValues.put("correction_title",
              newEntry.isCorrectionTitle());
        initialValues.put("correction_content",
              newEntry.isCorrectionContent());
        initialValues.put("correction_regex",
              newEntry.isCorrectionRegex());

        initialValues.put("_order", newEntry.getOrder());

        // Because _id was written explicitly, the returned row id equals the entry's own id. It is
        // still copied back into the entry.
        long rowid =
              db.insert("notification_group", SQLiteDatabase.CONFLICT_ABORT,
                    initialValues);
        newEntry.setId(rowid);
      }
      // Reached only if every group inserted without throwing.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes every group in one statement. With foreign keys on, the cascade also removes the
   * package and correction rows that point at those groups.
   */
  public void deleteAllGroups() {
    openHelper.getWritableDatabase().delete("notification_group",
          null,
          null);
  }

  /**
   * Deletes every package row and leaves groups and corrections untouched.
   */
  public void deleteAllNotifications() {
    openHelper.getWritableDatabase().delete("notification",
          null,
          null);
  }

  /**
   * Counts groups that are monitored and have at least one of immediate, connecting or reminder
   * set. For example, a group with monitoring 1, immediate 0 and connecting 1 is counted, but one
   * with monitoring 0 and all three set is not.
   */
  public int getActiveGroupCount() {
    Cursor c;
    int count = 0;

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification_group");
    // Only the aggregate column is selected, so the result has a single column holding the count,
    // read below by position 0.
    builder.columns(new String[] { " COUNT(notification_group._id)" });
    // The "1" arguments are text, but the INTEGER affinity of these columns makes SQLite compare
    // them as numbers.
    builder.selection("monitoring = ? "
          + "AND (immediate = ? OR connecting = ? OR reminder = ?)", new String[] { "1", "1", "1", "1" });
    SupportSQLiteQuery query = builder.create();

    c = db.query(query);

    c.moveToFirst();
    // An aggregate without GROUP BY always returns one row, so count is set from it even when no
    // group matches, giving 0.
    if (c.isFirst()) {
      count = c.getInt(0);
    }
    c.close();

    return count;
  }

  /**
   * Returns all find/replace rows of all groups, in no specified order. An empty table gives an
   * empty list.
   */
  public ArrayList<CorrectionEntry> getAllCorrections() {
    Cursor c;
    ArrayList<CorrectionEntry> correctionList =
          new ArrayList<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("notification_correction").create();
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_group_id = c.getColumnIndex("group_id");
      int columnIndex_find = c.getColumnIndex("find");
      int columnIndex_replace = c.getColumnIndex("replace");
      while (!c.isAfterLast()) {
        correctionList.add(new CorrectionEntry(c.getLong(
              columnIndex_id),
              c.getLong(columnIndex_group_id),
              c.getString(columnIndex_find),
              c.getString(columnIndex_replace)));
        c.moveToNext();
      }
    }
    c.close();

    return correctionList;
  }

  /**
   * Returns one group's find/replace pairs sorted by find text ascending. SQLite's default binary
   * collation compares bytes, so uppercase letters sort before lowercase ones.
   */
  public ArrayList<CorrectionEntry> getCorrectionsForGroup(
        NotificationGroupEntry groupEntry) {
    Cursor c;
    ArrayList<CorrectionEntry> correctionList =
          new ArrayList<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification_correction");
    builder.selection("group_id = ?", new String[] {
          Long.toString(groupEntry.getId())});
    builder.orderBy("find ASC");
    SupportSQLiteQuery query = builder.create();
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_group_id = c.getColumnIndex("group_id");
      int columnIndex_find = c.getColumnIndex("find");
      int columnIndex_replace = c.getColumnIndex("replace");
      while (!c.isAfterLast()) {
        correctionList.add(new CorrectionEntry(c.getLong(
              columnIndex_id),
              c.getLong(columnIndex_group_id),
              c.getString(columnIndex_find),
              c.getString(columnIndex_replace)));
        c.moveToNext();
      }
    }
    c.close();

    return correctionList;
  }

  /**
   * Builds a map from every group id to its corrections. A group with no corrections gets an empty
   * list rather than a missing key.
   */
  public LongSparseArray<List<CorrectionEntry>>
  getCorrectionsByGroup() {
    Cursor c;
    LongSparseArray<List<CorrectionEntry>> correctionMap =
          new LongSparseArray<>();

    SupportSQLiteDatabase db = openHelper.getReadableDatabase();

    // The LEFT JOIN returns each group at least once; a group without corrections gives one row
    // whose correction columns are all NULL. The group id is renamed in the select so it does not
    // clash with the correction table's _id and group_id columns.
    SupportSQLiteQuery query = new SimpleSQLiteQuery(
          "SELECT notification_group._id AS notification_group_GROUP_ID,"
                + " notification_correction.* " +
                " FROM notification_group " +
                "LEFT JOIN notification_correction " +
                "ON notification_correction.group_id = notification_group._id");
    c = db.query(query);

    c.moveToFirst();
    if (!c.isAfterLast()) {
      // The alias is read instead of group_id, because group_id is NULL on the row of a group
      // without corrections.
      int columnIndex_group_id =
            c.getColumnIndex("notification_group_GROUP_ID");
      int columnIndex_id = c.getColumnIndex("_id");
      int columnIndex_find = c.getColumnIndex("find");
      int columnIndex_replace = c.getColumnIndex("replace");
      while (!c.isAfterLast()) {
        long group_id = c.getLong(columnIndex_group_id);
        // A NULL correction _id marks the placeholder row of a group with no corrections. For
        // example, group 5 with none gives one row (5, NULL, …), so 5 maps to an empty list; group
        // 7 with two pairs gives two rows and a list of two.
        boolean hasCorrection = !c.isNull(columnIndex_id);
        List<CorrectionEntry> corrections = correctionMap.get(group_id);
        if (corrections == null) {
          // The list starts with capacity 0 for a placeholder row, since nothing will be added for
          // it, and 6 otherwise.
          corrections =
                new ArrayList<>(hasCorrection ? 6 : 0);
          correctionMap.put(group_id, corrections);
        }
        if (hasCorrection) {
          corrections.add(new CorrectionEntry(c.getLong(
                columnIndex_id),
                group_id,
                c.getString(columnIndex_find),
                c.getString(columnIndex_replace)));
        }
        c.moveToNext();
      }
    }
    c.close();

    return correctionMap;
  }

  /**
   * Inserts correction pairs in one transaction. SQLite assigns every id, and each is written back
   * into its entry. Any failing insert rolls back the whole batch.
   */
  public void insertCorrections(List<CorrectionEntry> newEntries) {
    SupportSQLiteDatabase db = openHelper.getWritableDatabase();

    try {
      db.beginTransactionNonExclusive();

      // The reused ContentValues has all three keys overwritten for each entry. A NULL replace is
      // stored as NULL, while a NULL find breaks the NOT NULL rule and aborts the batch.
      ContentValues initialValues = new ContentValues();
      for (CorrectionEntry newEntry : newEntries) {

        initialValues.put("group_id", newEntry.getGroupId());
        initialValues.put("find", newEntry.getFind());
        initialValues.put("replace", newEntry.getReplace());
        long rowid = db.insert(
              "notification_correction", SQLiteDatabase.CONFLICT_ABORT,
              initialValues);
        newEntry.setId(rowid);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes every correction pair; groups and package rows are not affected.
   */
  public void deleteAllCorrections() {
    openHelper.getWritableDatabase()
          .delete("notification_correction", null, null);
  }

  /**
   * Closes the database held by the helper. synchronized serializes close calls on this instance
   * only; the query and insert methods are not synchronized, so none of them should run during
   * close.
   */
  @Override
  public synchronized void close() {
    openHelper.close();
  }
}
