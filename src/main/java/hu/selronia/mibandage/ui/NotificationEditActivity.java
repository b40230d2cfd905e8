/*
 * Hosts the screen that creates or edits one notification group and its text corrections, spread
 * over three fragments that a bottom navigation bar switches between. The activity owns the shared
 * working state: group, loaded by the id in the launching intent or built from defaults for the
 * bonded device, and entries, the correction list. saveFormToGroup copies every fragment's widgets
 * back into that state, and it runs before saving, testing, leaving, switching pages and stopping,
 * so each of those steps sees the latest edits. Saving writes the group and replaces its
 * corrections in the database, then returns the saved id as the activity result. The nested
 * PlayTestDialog builds a sample alert from the unsaved group and sends it to the band through
 * MiBandIntentService.
 */
package hu.selronia.mibandage.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandIntentService.AlertAction;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertIconManager;
import unnamed.AlertPackages;
import unnamed.AlertRevealRunnable;
import unnamed.BottomNavHintRunnable;
import unnamed.CorrectionEntry;
import unnamed.DeviceModel;
import unnamed.ErrorDialog;
import unnamed.ExcludedApp;
import unnamed.KeyboardVisibilityListener;
import unnamed.LayoutUtils;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.NotificationEditFragment;
import unnamed.NotificationEditFragment2;
import unnamed.NotificationFilterFragment;
import unnamed.NotificationGroupEntry;
import unnamed.NotificationSQLiteHelper;
import unnamed.RevealRunnable2;
import unnamed.ThemeAwareBaseActivity;

import static hu.selronia.mibandage.MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT;
import static hu.selronia.mibandage.MiBandIntentService.AlertAction.ALERT_NOTIFICATION;
import static hu.selronia.mibandage.MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED;
import static hu.selronia.mibandage.MiBandIntentService.AlertAction.ALERT_WECHAT;

/**
 * Activity behind the group editor. It listens to the bottom bar itself, so page switches and
 * reselections arrive in onNavigationItemSelected and onNavigationItemReselected.
 */
public final class NotificationEditActivity extends ThemeAwareBaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {

    public static final int DEFAULT_RESULT = 0;

    /**
     * Id of the group being edited, read from the launching intent. -1 means a new group, which
     * changes how canExit compares, whether saving adds default apps, and the RESULT_NEW_GROUP
     * flag. The same value is handed to each fragment in its arguments.
     */
    public long groupEntryId;
    /**
     * Platform medium animation time in milliseconds, used as the duration when
     * showBottomNavigation slides the bar back into view.
     */
    public int animationDuration;

    /**
     * showInterpolator eases the bottom bar into place in showBottomNavigation; hideInterpolator
     * is created beside it and cleared in onDestroy.
     */
    public AccelerateInterpolator hideInterpolator;
    public DecelerateInterpolator showInterpolator;

    /**
     * The three pages. saveFormToGroup reads the name, alert choice, pre-signal and text options
     * from alertFragment, the filter settings from filterFragment, and the correction switch and
     * list from editFragment.
     */
    public NotificationEditFragment2 alertFragment;
    public NotificationFilterFragment filterFragment;
    public NotificationEditFragment editFragment;

    public TextInputEditText nameInput;
    public BottomNavigationView bottomNav;

    /**
     * Working copy of the group that all pages read and write through their activity reference. It
     * is written to the database only when the save item passes validation.
     */
    public NotificationGroupEntry group;
    /**
     * Result of the settings probe-key check at creation. saveFormToGroup keeps the pre-alert and
     * prefix only when this is true.
     */
    public boolean probeKeyOk = false;
    /**
     * Working correction list. saveFormToGroup rebuilds it from the correction page's adapter, and
     * saving replaces the group's stored corrections with it.
     */
    public List<CorrectionEntry> entries = new ArrayList<>();

    /**
     * Vibration values copied into each default group. canExit compares the edited group with a
     * freshly built default, so changing these also changes what counts as an untouched new group.
     */
    public int defaultVibrationIntensity = 100;
    public int defaultVibrationPause = 500;
    public int defaultVibrationTimes = 2;
    public int defaultPreVibrationIntensity = 100;
    public int defaultPreVibrationPause = 500;
    public int defaultPreVibrationTimes = 2;

    /**
     * Keyboard visibility listener. It is attached to the container's layout observer only while
     * the activity is resumed.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new KeyboardVisibilityListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The groups are loaded before the fragments are created, so by the time the fragments
        // read them through the activity, group and entries are already filled.
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_notification_edit);
        // Read once here; later changes to the setting take effect only when the screen is opened
        // again.
        probeKeyOk = MiBandageApp.getSettings().checkProbeKey();

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here. The up arrow is replaced by a clear icon, and its press goes through canExit.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.aw_ic_clear_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        bottomNav = findViewById(R.id.bottom_navigation);

        bottomNav.setOnNavigationItemSelectedListener(this);
        bottomNav.setOnNavigationItemReselectedListener(this);

        Intent intent = getIntent();
        // A missing extra yields -1, the marker for a new group.
        groupEntryId = intent.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", -1L);

        if (groupEntryId != -1L) {
            NotificationSQLiteHelper notificationSQLiteHelper = MiBandageApp.getAppComponent();
            group = notificationSQLiteHelper.getGroup(groupEntryId);

            // An id with no stored group leaves group null, which the next check treats like a new
            // group.
            if (group != null) {
                ArrayList<CorrectionEntry> correctionEntries = notificationSQLiteHelper.getCorrectionsForGroup(group);
                entries.addAll(correctionEntries);
            }
        }

        if (group == null) {
            // The default group depends on the bonded device model; prefs comes from the base
            // activity.
            DeviceModel deviceModel = MiBandSessionState.getBondedDevice(prefs);
            group = createDefaultGroup(deviceModel);
        }

        FragmentManager fragmentManager;
        // After a configuration change the fragment manager has already restored the fragments
        // under their class-name tags. Looking them up first reuses those instances instead of
        // adding a second copy of each page.
        alertFragment = (NotificationEditFragment2) getSupportFragmentManager().findFragmentByTag(NotificationEditFragment2.class.getSimpleName());

        if (alertFragment == null) {
            NotificationEditFragment2 fragment = new NotificationEditFragment2();
            Bundle args = new Bundle();
            args.putLong("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", groupEntryId);
            fragment.setArguments(args);
            alertFragment = fragment;
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransactionBuilder = fragmentManager.beginTransaction();
            // The alert page is added visible. The filter and correction pages are added and
            // hidden in their own transactions, so the alert page is what shows first.
            fragmentTransactionBuilder.add(R.id.containerLayout, alertFragment, NotificationEditFragment2.class.getSimpleName());
            fragmentTransactionBuilder.commit();
        }

        filterFragment = (NotificationFilterFragment) getSupportFragmentManager().findFragmentByTag(NotificationFilterFragment.class.getSimpleName());

        if (filterFragment == null) {
            NotificationFilterFragment fragment = new NotificationFilterFragment();
            Bundle args = new Bundle();
            args.putLong("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", groupEntryId);
            fragment.setArguments(args);
            filterFragment = fragment;
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransactionBuilder = fragmentManager.beginTransaction();
            fragmentTransactionBuilder.add(R.id.containerLayout, filterFragment, NotificationFilterFragment.class.getSimpleName());
            fragmentTransactionBuilder.hide(filterFragment);
            fragmentTransactionBuilder.commit();
        }

        editFragment = (NotificationEditFragment) getSupportFragmentManager().findFragmentByTag(NotificationEditFragment.class.getSimpleName());

        if (editFragment == null) {
            NotificationEditFragment fragment = new NotificationEditFragment();
            Bundle args = new Bundle();
            args.putLong("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", groupEntryId);
            fragment.setArguments(args);
            editFragment = fragment;
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransactionBuilder = fragmentManager.beginTransaction();
            fragmentTransactionBuilder.add(R.id.containerLayout, editFragment, NotificationEditFragment.class.getSimpleName());
            fragmentTransactionBuilder.hide(editFragment);
            fragmentTransactionBuilder.commit();
        }

        // Duration comes from the platform resource, so the bar animation matches system timing.
        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        hideInterpolator = new AccelerateInterpolator();
        showInterpolator = new DecelerateInterpolator();

        nameInput = findViewById(R.id.nameInput);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MenuBuilder hides icons of overflow items by default; this makes them show beside the
        // item titles.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_notification_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves only when canExit finds no unsaved change; otherwise canExit has shown
                // its dialog and the event is consumed.
                if (canExit()) return super.onOptionsItemSelected(item);
                return true;
            case R.id.notification_edit_play:
                // Copies the form into group first, because the test dialog builds its sample
                // alert from group and entries rather than from the widgets.
                saveFormToGroup();

                // A second press while the dialog is open finds it by tag, so no second dialog is
                // stacked.
                if (getSupportFragmentManager().findFragmentByTag(PlayTestDialog.class.getSimpleName()) == null) {
                    PlayTestDialog playTestDialog = new PlayTestDialog();
                    Bundle args = new Bundle();
                    // Request code the dialog passes back to this activity's onActivityResult when
                    // it is dismissed.
                    args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 7);
                    playTestDialog.setArguments(args);
                    playTestDialog.show(getSupportFragmentManager(), PlayTestDialog.class.getSimpleName());
                }

                return true;
            case R.id.notification_edit_save:
                saveFormToGroup();

                boolean hasError = false;
                // The alert page's integrity check runs first; when it fails, nothing else happens
                // and the screen stays open.
                boolean allGood = NotificationEditFragment2.verifyIntegrity(this);

                if (allGood) {
                    TextInputLayout nameLayout = findViewById(R.id.nameLayout);

                    // An empty name marks the name field with the form error and moves focus to
                    // it, which stops the save; a filled name clears any earlier error.
                    if (nameInput.getText().toString().isEmpty()) {
                        hasError = true;
                        nameLayout.setErrorEnabled(true);
                        nameLayout.setError(getString(R.string.form_error));
                        nameLayout.requestFocus();
                    } else {
                        nameLayout.setErrorEnabled(false);
                        nameLayout.setError(null);
                    }

                    if (!hasError) {
                        NotificationSQLiteHelper notificationSQLiteHelper = MiBandageApp.getAppComponent();
                        long savedGroupId;

                        // An id of 0 marks a group that was never inserted, so it gets a new row;
                        // any other id updates every column of its existing row.
                        if (group.getId() == 0L) {
                            savedGroupId = notificationSQLiteHelper.insertGroup(group);
                        } else {
                            SupportSQLiteDatabase database = notificationSQLiteHelper.openHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("name", group.getName());
                            values.put("monitoring", group.isMonitoring());
                            values.put("alert", group.getAlert());
                            values.put("vibration_intensity", group.getVibrationIntensity());
                            values.put("vibration_pause", group.getVibrationPause());
                            values.put("vibration_times", group.getVibrationTimes());
                            values.put("pre_signal", group.isPreSignal());
                            // An empty pre-alert is stored as NULL rather than an empty string,
                            // the same form saveFormToGroup uses when the pre-alert is switched
                            // off.
                            values.put("pre_alert",
                                    group.getPreAlert() != null && !group.getPreAlert().isEmpty() ? group.getPreAlert() : null);
                            values.put("pre_vibration", group.isPreVibration());
                            values.put("pre_vibration_intensity", group.getPreVibrationIntensity());
                            values.put("pre_vibration_pause", group.getPreVibrationPause());
                            values.put("pre_vibration_times", group.getPreVibrationTimes());
                            // Empty prefix text is also stored as NULL.
                            values.put("prefix",
                                    group.getPrefix() != null && !group.getPrefix().isEmpty() ? group.getPrefix() : null);
                            values.put("text_app_name", group.isTextAppName());
                            values.put("text_name", group.isTextName());
                            values.put("text_title", group.isTextTitle());
                            values.put("text_content", group.isTextContent());
                            values.put("text_big_content", group.isTextBigContent());
                            values.put("text_content_slice", group.getTextContentSlice());
                            values.put("display_time", group.getDisplayTime());
                            values.put("immediate", group.isImmediate());
                            values.put("connecting", group.isConnecting());
                            values.put("reminder", group.isReminder());
                            values.put("ongoing", group.isOngoing());
                            values.put("screen_off", group.isScreenOff());
                            // Enum-valued fields are stored as their names, either through
                            // toString or through name().
                            values.put("counter", group.getCounter().toString());
                            values.put("repeat", group.getRepeat());
                            values.put("wakelock", group.isWakelock());
                            values.put("group_display", group.getGroupDisplay().name());
                            values.put("group_order", group.getGroupOrder().name());
                            values.put("remove_device", group.isRemoveDevice());
                            values.put("remove_mi_band", group.isRemoveMiBand());
                            values.put("filter", group.isFilter());
                            values.put("filter_title", group.isFilterTitle());
                            values.put("filter_content", group.isFilterContent());
                            values.put("filter_regex", group.isFilterRegex());
                            values.put("filter_contains_text", group.getFilterContainsText());
                            values.put("filter_not_contains_text", group.getFilterNotContainsText());
                            values.put("correction", group.isCorrection());
                            values.put("correction_title", group.isCorrectionTitle());
                            values.put("correction_content", group.isCorrectionContent());
                            values.put("correction_regex", group.isCorrectionRegex());
                            values.put("_order", group.getOrder());
                            // The row is matched on _id, bound as a string argument.
                            String[] whereArgs = {String.valueOf(group.getId())};
                            database.update("notification_group", 2, values, "_id = ?", whereArgs);
                            // For an update the saved id is the group's own id; for an insert it
                            // is the row id returned by insertGroup.
                            savedGroupId = group.getId();
                        }

                        // The group's corrections are replaced as a whole
                        SupportSQLiteDatabase database = notificationSQLiteHelper.openHelper.getWritableDatabase();
                        String[] whereArgs = {String.valueOf(savedGroupId)};
                        // Removes every stored correction of the group before the current list is
                        // inserted, so deleted and edited entries leave no stale rows behind.
                        database.delete("notification_correction", "group_id = ?", whereArgs);

                        SupportSQLiteDatabase correctionDatabase = notificationSQLiteHelper.openHelper.getWritableDatabase();
                        try {
                            // The inserts run in one transaction. endTransaction in the finally
                            // block commits only when setTransactionSuccessful was reached, so an
                            // exception mid-loop rolls back all the inserts.
                            correctionDatabase.beginTransactionNonExclusive();
                            ContentValues values = new ContentValues();
                            // One ContentValues object is reused; each pass overwrites the same
                            // three keys, so no value leaks from one entry to the next.
                            for (CorrectionEntry entry : entries) {
                                values.put("group_id", savedGroupId);
                                values.put("find", entry.getFind());
                                values.put("replace", entry.getReplace());
                                // The new row id is written back into the entry, keeping the
                                // in-memory list in step with the table.
                                entry.setId(correctionDatabase.insert("notification_correction", 2, values));
                            }
                            correctionDatabase.setTransactionSuccessful();
                        } finally {
                            correctionDatabase.endTransaction();
                        }

                        // Only a newly created group gets default apps attached.
                        if (groupEntryId == -1L) {
                            DeviceModel deviceModel = MiBandSessionState.getBondedDevice(prefs);

                            // MI_BAND_3 and MI_BAND_3I get no default apps.
                            if (deviceModel != DeviceModel.MI_BAND_3 && deviceModel != DeviceModel.MI_BAND_3I) {
                                PackageManager packageManager = getPackageManager();
                                // valueOf throws for a name that is not an AlertAction constant.
                                // saveFormToGroup stores alert.name(), so the value here is always
                                // a valid name.
                                AlertAction alertType = AlertAction.valueOf(group.getAlert());
                                // A message-text alert gets its default apps only on a device that
                                // supports icon text; every other alert type gets them on any
                                // device outside the two models above.
                                if (alertType != ALERT_MESSAGE_TEXT || deviceModel.isSupportIconText()) {
                                    // AlertPackages is created lazily as a shared instance on
                                    // first use.
                                    if (AlertPackages.instance == null) {
                                        AlertPackages.instance = new AlertPackages();
                                    }

                                    // A null result means the alert type has no package list, and
                                    // nothing is added.
                                    String[] packages = AlertPackages.instance.alertPackages.get(alertType);

                                    if (packages != null) {
                                        for (String packageName : packages) {
                                            try {
                                                // getPackageInfo throws NameNotFoundException for a
                                                // package that is not installed, so only installed
                                                // packages reach the insert.
                                                packageManager.getPackageInfo(packageName, 0);
                                                // A package that already has stored notification
                                                // rows is skipped, so each package is added at most
                                                // once by this step.
                                                if (notificationSQLiteHelper.getNotificationsForPackage(packageName).isEmpty()) {
                                                    notificationSQLiteHelper.insertNotification(new ExcludedApp(savedGroupId, packageName));
                                                }
                                            } catch (PackageManager.NameNotFoundException e) {
                                                // Package not installed
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Intent intent = new Intent();
                        // Tells the caller whether a new group was created, and which id was
                        // saved, before the activity closes.
                        intent.putExtra("hu.selronia.mibandage.extra.RESULT_NEW_GROUP", groupEntryId == -1L);
                        intent.putExtra("hu.selronia.mibandage.extra.RESULT_GROUP_ENTRY_ID", savedGroupId);
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                }

                return true;
        }

        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Checked because onDestroy sets the listener to null.
        if (layoutListener != null) {
            findViewById(R.id.containerLayout).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached on each resume and removed on each pause, so the listener never reacts while
        // the activity is in the background.
        findViewById(R.id.containerLayout).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {
        // The pages reload the form from group and entries when they start again, so unsaved
        // edits are copied there first.
        saveFormToGroup();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the activity's references to fragments, views, group and entries as it is
        // destroyed; entries is emptied before it is cleared.
        alertFragment = null;
        filterFragment = null;
        editFragment = null;
        bottomNav = null;
        group = null;
        entries.clear();
        entries = null;
        hideInterpolator = null;
        showInterpolator = null;
        nameInput = null;
        layoutListener = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves only when canExit allows it; otherwise the unsaved-changes dialog is shown.
        if (canExit()) super.onBackPressed();
    }

    /**
     * Builds the starting group for a new entry from the bonded device model. Every branch uses an
     * empty name, monitoring on and the default vibration values; they differ in the alert type
     * and in two other arguments. The ordinal of the model picks the branch, for example ordinal 3
     * or 4 yields an ALERT_NOTIFICATION group. Any ordinal not listed yields null.
     */
    public final NotificationGroupEntry createDefaultGroup(DeviceModel deviceModel) {
        NotificationGroupEntry groupEntry;
        NotificationGroupEntry.GroupOrder normal = NotificationGroupEntry.GroupOrder.NORMAL;
        NotificationGroupEntry.GroupDisplay auto = NotificationGroupEntry.GroupDisplay.AUTO;
        NotificationGroupEntry.CounterMode byNotification = NotificationGroupEntry.CounterMode.BY_NOTIFICATION;

        // The branch follows the enum's declaration order, so inserting or reordering DeviceModel
        // constants moves models between branches.
        switch (deviceModel.ordinal()) {
            // Message-text alert, and the only branch passing 1 where every other branch passes 0.
            case 0:
            case 1:
            case 2:
                groupEntry = new NotificationGroupEntry(
                        "", true,
                        ALERT_MESSAGE_TEXT.toString(),
                        defaultVibrationIntensity, defaultVibrationPause, defaultVibrationTimes,
                        true, null, false,
                        defaultPreVibrationIntensity, defaultPreVibrationPause, defaultPreVibrationTimes,
                        null, false, false,
                        true, true, false,
                        1, 0, true,
                        true, false, false,
                        false, byNotification, 0,
                        false, auto, normal,
                        true, true, false,
                        false, false, false,
                        "", "", false,
                        false, false, false);
                break;
            // Notification alert, otherwise the same arguments as the eighth and ninth ordinals.
            case 3:
            case 4:
                groupEntry = new NotificationGroupEntry(
                        "", true,
                        ALERT_NOTIFICATION.toString(),
                        defaultVibrationIntensity, defaultVibrationPause, defaultVibrationTimes,
                        true, null, false,
                        defaultPreVibrationIntensity, defaultPreVibrationPause, defaultPreVibrationTimes,
                        null, false, false,
                        true, true, false,
                        0, 0, true,
                        true, false, false,
                        false, byNotification, 0,
                        false, auto, normal,
                        true, true, false,
                        false, false, false,
                        "", "", false,
                        false, false, false);
                break;
            // Message-text alert, and the only branch passing true in the flag right after the
            // pre-vibration values' following null.
            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                groupEntry = new NotificationGroupEntry(
                        "", true,
                        ALERT_MESSAGE_TEXT.toString(),
                        defaultVibrationIntensity, defaultVibrationPause, defaultVibrationTimes,
                        true, null, false,
                        defaultPreVibrationIntensity, defaultPreVibrationPause, defaultPreVibrationTimes,
                        null, true, false,
                        true, true, false,
                        0, 0, true,
                        true, false, false,
                        false, byNotification, 0,
                        false, auto, normal,
                        true, true, false,
                        false, false, false,
                        "", "", false,
                        false, false, false);
                break;
            // Message-text alert with the same arguments as the tenth and eleventh ordinals.
            case 8:
            case 9:
                groupEntry = new NotificationGroupEntry(
                        "", true,
                        ALERT_MESSAGE_TEXT.toString(),
                        defaultVibrationIntensity, defaultVibrationPause, defaultVibrationTimes,
                        true, null, false,
                        defaultPreVibrationIntensity, defaultPreVibrationPause, defaultPreVibrationTimes,
                        null, false, false,
                        true, true, false,
                        0, 0, true,
                        true, false, false,
                        false, byNotification, 0,
                        false, auto, normal,
                        true, true, false,
                        false, false, false,
                        "", "", false,
                        false, false, false);
                break;
            case 10:
            case 11:
                groupEntry = new NotificationGroupEntry(
                        "", true,
                        ALERT_MESSAGE_TEXT.toString(),
                        defaultVibrationIntensity, defaultVibrationPause, defaultVibrationTimes,
                        true, null, false,
                        defaultPreVibrationIntensity, defaultPreVibrationPause, defaultPreVibrationTimes,
                        null, false, false,
                        true, true, false,
                        0, 0, true,
                        true, false, false,
                        false, byNotification, 0,
                        false, auto, normal,
                        true, true, false,
                        false, false, false,
                        "", "", false,
                        false, false, false);
                break;
            // WeChat alert, with the other arguments as in the plain message-text branches.
            case 12:
            case 13:
                groupEntry = new NotificationGroupEntry(
                        "", true,
                        ALERT_WECHAT.toString(),
                        defaultVibrationIntensity, defaultVibrationPause, defaultVibrationTimes,
                        true, null, false,
                        defaultPreVibrationIntensity, defaultPreVibrationPause, defaultPreVibrationTimes,
                        null, false, false,
                        true, true, false,
                        0, 0, true,
                        true, false, false,
                        false, byNotification, 0,
                        false, auto, normal,
                        true, true, false,
                        false, false, false,
                        "", "", false,
                        false, false, false);
                break;
            default:
                // For an unlisted model the caller receives null.
                groupEntry = null;
                break;
        }

        return groupEntry;
    }

    /**
     * Returns true when the form holds no unsaved change. Otherwise it shows the unsaved-changes
     * dialog and returns false, which keeps callers from leaving. It first copies the form into
     * group, so widget edits count. For example, typing "Mail" into the name of a new group makes
     * it differ from the default, and the dialog appears.
     */
    public final boolean canExit() {
        saveFormToGroup();

        if (groupEntryId == -1L) {
            // A new group counts as untouched only if it deep-equals a freshly built default for
            // the current bonded device and has no corrections.
            NotificationGroupEntry emptyGroup = createDefaultGroup(MiBandSessionState.getBondedDevice(prefs));

            if (group.equalsDeep(emptyGroup) && entries.isEmpty()) return true;
        } else {
            NotificationSQLiteHelper notificationSQLiteHelper = MiBandageApp.getAppComponent();
            // An existing group is reloaded from the database and compared field by field with the
            // working copy.
            NotificationGroupEntry originalGroup = notificationSQLiteHelper.getGroup(groupEntryId);
            ArrayList<CorrectionEntry> correctionEntries = notificationSQLiteHelper.getCorrectionsForGroup(originalGroup);

            if (group.equalsDeep(originalGroup)) {
                // With no corrections on either side, an equal group means nothing changed.
                if (entries.isEmpty() && correctionEntries.isEmpty()) return true;

                // With equal counts, each working entry is searched for among the stored
                // corrections by matching find and replace. hasChanges is true when a match was
                // found; the outer loop stops at the first entry with no match. The method returns
                // true only if the last entry checked matched, so every entry matched. Example:
                // working [("a","b")] and stored [("a","b")] returns true; working [("a","c")]
                // stops at once and shows the dialog. Different counts skip this block and show
                // the dialog.
                if (entries.size() == correctionEntries.size()) {
                    boolean hasChanges = false;

                    for (CorrectionEntry entry : entries) {
                        hasChanges = false;

                        for (CorrectionEntry correction : correctionEntries) {
                            if (correction.getFind().equals(entry.getFind()) && correction.getReplace().equals(entry.getReplace())) {
                                hasChanges = true;
                                break;
                            }
                        }

                        if (!hasChanges) {
                            break;
                        }
                    }

                    if (hasChanges) return true;
                }
            }
        }

        // Found by tag, so repeated back presses do not stack dialogs.
        if (getSupportFragmentManager().findFragmentByTag(ErrorDialog.class.getSimpleName()) == null) {
            // The dialog is created with no title and with code 103.
            ErrorDialog.newInstance(null, 103).show(getSupportFragmentManager(), ErrorDialog.class.getSimpleName());
        }

        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Copies the visible page's widgets into group before it is hidden, so edits from any page
        // survive the switch.
        saveFormToGroup();
        FragmentManager fragmentManager = null;
        FragmentTransaction fragmentTransactionBuilder;

        // Each case hides the other two pages and shows the chosen one in one transaction.
        // commitAllowingStateLoss lets the switch go through even after the state was saved. The
        // page's reveal runnable is posted to its view, so it runs on the UI thread after the
        // current work and after the transaction.
        switch (item.getItemId()) {
            case R.id.nav_notification_edit:
                fragmentManager = getSupportFragmentManager();
                fragmentTransactionBuilder = fragmentManager.beginTransaction();
                fragmentTransactionBuilder.hide(alertFragment);
                fragmentTransactionBuilder.hide(filterFragment);
                fragmentTransactionBuilder.show(editFragment);
                fragmentTransactionBuilder.commitAllowingStateLoss();

                editFragment.setUserVisibleHint(true);
                editFragment.getView().post(new RevealRunnable2(editFragment));
                break;
            case R.id.nav_notification_edit2:
                fragmentManager = getSupportFragmentManager();
                fragmentTransactionBuilder = fragmentManager.beginTransaction();
                fragmentTransactionBuilder.hide(alertFragment);
                fragmentTransactionBuilder.hide(editFragment);
                fragmentTransactionBuilder.show(filterFragment);
                fragmentTransactionBuilder.commitAllowingStateLoss();

                filterFragment.setUserVisibleHint(true);
                filterFragment.getView().post(new BottomNavHintRunnable(filterFragment));
                break;
            case R.id.nav_notification_edit3:
                fragmentManager = getSupportFragmentManager();
                fragmentTransactionBuilder = fragmentManager.beginTransaction();
                fragmentTransactionBuilder.hide(filterFragment);
                fragmentTransactionBuilder.hide(editFragment);
                fragmentTransactionBuilder.show(alertFragment);
                fragmentTransactionBuilder.commitAllowingStateLoss();

                alertFragment.setUserVisibleHint(true);
                alertFragment.getView().post(new AlertRevealRunnable(alertFragment));
                break;
        }

        // Returning true marks the tapped item as selected in the bar.
        return true;
    }

    /**
     * Left empty on purpose. When a reselect listener is set, BottomNavigationView sends
     * reselection of the current item here instead of to onNavigationItemSelected, so tapping the
     * open page does nothing.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {

    }

    /**
     * Copies the widgets of each existing page into group and entries; a page whose field is null
     * is skipped. Each block reaches the group through the fragment's own activity reference,
     * which is this activity, so all writes land on this.group.
     */
    public final void saveFormToGroup() {
        if (alertFragment != null) {
            NotificationEditActivity activity = (NotificationEditActivity) alertFragment.getActivity();
            NotificationGroupEntry group = activity.group;

            NotificationEditFragment2.AlertAdapter alertAdapter = (NotificationEditFragment2.AlertAdapter) alertFragment.alertList.getAdapter();
            // The adapter's selected index picks the chosen option out of
            // alertFragment.alertOptions.
            AlertAction alert = alertFragment.alertOptions[alertAdapter.selected].alert;

            group.setName(alertFragment.nameInput.getText().toString());
            group.setMonitoring(alertFragment.monitoringSwitch.isChecked());
            // Stored as the enum name, the form AlertAction.valueOf reads back when the group is
            // saved or tested.
            group.setAlert(alert.name());

            group.setPreSignal(alertFragment.preSignalCheck.isChecked());
            // The pre-alert is kept only when monitoring is on and the probe key checked out;
            // otherwise it is cleared to null.
            group.setPreAlert(alertFragment.monitoringSwitch.isChecked() && activity.probeKeyOk ? alertFragment.preAlert : null);
            group.setPreVibration(alertFragment.preVibrationCheck.isChecked());
            // The prefix follows the same gate, and empty text becomes null. For example,
            // monitoring on, key ok and prefix "SMS" stores "SMS"; with monitoring off, "SMS" is
            // dropped to null.
            group.setPrefix((alertFragment.monitoringSwitch.isChecked() && activity.probeKeyOk && alertFragment.prefixInput.getText() != null) ? (alertFragment.prefixInput.getText().toString().isEmpty() ? null : alertFragment.prefixInput.getText().toString()) : null);
            // For both vibrate alerts, the app-name text flag is forced on and the name, title,
            // content and big-content flags are forced off, whatever the checkboxes show. For
            // other alerts, each flag follows its checkbox.
            group.setTextAppName(alert == AlertAction.ALERT_VIBRATE || alert == AlertAction.ALERT_VIBRATE_DEFINED || alertFragment.appNameCheck.isChecked());
            group.setTextName(alert != AlertAction.ALERT_VIBRATE && alert != AlertAction.ALERT_VIBRATE_DEFINED && alertFragment.nameCheck.isChecked());
            group.setTextTitle(alert != AlertAction.ALERT_VIBRATE && alert != AlertAction.ALERT_VIBRATE_DEFINED && alertFragment.titleCheck.isChecked());
            group.setTextContent(alert != AlertAction.ALERT_VIBRATE && alert != AlertAction.ALERT_VIBRATE_DEFINED && alertFragment.contentCheck.isChecked());
            group.setTextBigContent(alert != AlertAction.ALERT_VIBRATE && alert != AlertAction.ALERT_VIBRATE_DEFINED && alertFragment.bigContentCheck.isChecked());
            group.setImmediate(alertFragment.immediateCheck.isChecked());
            group.setConnecting(alertFragment.connectingCheck.isChecked());
            group.setReminder(alertFragment.reminderCheck.isChecked());
            group.setOngoing(alertFragment.ongoingCheck.isChecked());
            group.setScreenOff(alertFragment.screenOffCheck.isChecked());
            group.setWakelock(alertFragment.wakelockCheck.isChecked());
            group.setRemoveDevice(alertFragment.removeDeviceCheck.isChecked());
            group.setRemoveMiBand(alertFragment.removeMiBandCheck.isChecked());

            // When editing, the group takes the fragment's id, so saving updates that row; a new
            // group keeps the id it was built with.
            if (alertFragment.groupEntryId != -1L) {
                group.setId(alertFragment.groupEntryId);
            }
        }

        if (filterFragment != null) {
            NotificationGroupEntry group = filterFragment.editActivity.group;

            group.setFilter(filterFragment.filterSwitch.isChecked());
            group.setFilterTitle(filterFragment.titleCheckBox.isChecked());
            group.setFilterContent(filterFragment.contentCheckBox.isChecked());
            group.setFilterRegex(filterFragment.regexCheckBox.isChecked());
            // buildFilterText(true) gives the must-contain text and buildFilterText(false) the
            // must-not-contain text.
            group.setFilterContainsText(filterFragment.buildFilterText(true));
            group.setFilterNotContainsText(filterFragment.buildFilterText(false));
        }

        if (editFragment != null) {
            NotificationGroupEntry group = editFragment.activity.group;

            group.setCorrection(editFragment.correctionSwitch.isChecked());
            group.setCorrectionTitle(editFragment.titleCheckBox.isChecked());
            group.setCorrectionContent(editFragment.contentCheckBox.isChecked());
            group.setCorrectionRegex(editFragment.regexCheckBox.isChecked());

            List<CorrectionEntry> entries = editFragment.activity.entries;
            // The working list is cleared and rebuilt from the adapter, so it always mirrors the
            // correction page after this call.
            entries.clear();

            NotificationEditFragment.CorrectionEntryAdapter adapter = editFragment.adapter;

            // Only entries that already have an id are kept
            ArrayList<CorrectionEntry> correctionEntries = new ArrayList<>(adapter.entries.size());
            for (int i = 0; i < adapter.entries.size(); i++) {
                CorrectionEntry entry = (CorrectionEntry) adapter.entries.get(i);
                if (entry.getId() != -1L) correctionEntries.add(entry);
            }

            entries.addAll(correctionEntries);
        }
    }

    public final void showBottomNavigation() {
        // The bar is animated back to its resting offset only when it was moved, so calls while it
        // is already shown start no animation.
        if (bottomNav.getTranslationY() != 0.0F) {
            bottomNav.animate()
                    .setDuration(animationDuration)
                    .setInterpolator(showInterpolator)
                    .translationY(0.0F);
        }
    }

    /**
     * Test dialog with title and content fields and a play button. Play sends a sample alert built
     * from the activity's working group. OK stores the typed texts as the next defaults, and any
     * dismissal reports RESULT_OK or RESULT_CANCELED to the activity through its onActivityResult,
     * using the request code from the arguments.
     */
    public static class PlayTestDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

        public TextInputEditText titleInput;
        public TextInputEditText contentInput;
        public FloatingActionButton playButton;
        public DeviceModel device;

        public AnimatedVectorDrawableCompat animatedIcon;
        /**
         * Stays true unless the OK button is pressed, so cancelling or closing the dialog another
         * way keeps the stored texts unchanged.
         */
        public boolean discardChanges = true;
        public int requestCode;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            Bundle args = getArguments();

            if (args != null) {
                // Request code from the arguments; it stays 0 when no arguments were set.
                requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
            }

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_test_notification, null);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle(getString(R.string.button_test_play));
            Drawable alertIcon = AppCompatResources.getDrawable(getContext(), R.drawable.aw_ic_alarm_24dp);
            builder.setIcon(alertIcon);
            builder.setView(view);

            // OK goes to onClick(DialogInterface, int). Cancel has no listener and simply closes
            // the dialog.
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, null);

            titleInput = view.findViewById(R.id.titleInput);
            contentInput = view.findViewById(R.id.contentInput);
            playButton = view.findViewById(R.id.playButton);
            animatedIcon = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.anim_test_notify);

            // The play button is disabled while the icon animation runs and enabled when it ends,
            // so a test cannot be started again while one is animating.
            animatedIcon.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    playButton.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    playButton.setEnabled(true);
                }
            });

            playButton.setImageDrawable(animatedIcon);
            playButton.setOnClickListener(this);

            // The stored texts from the last OK fill the fields; the string resources serve as
            // defaults on first use.
            SharedPreferences prefs = ((ThemeAwareBaseActivity) getActivity()).prefs;
            device = MiBandSessionState.getBondedDevice(prefs);
            titleInput.setText(prefs.getString("pref_notif_edit_play_title", getString(R.string.notification_edit_play_title_default)));
            contentInput.setText(prefs.getString("pref_notif_edit_play_content", getString(R.string.notification_edit_play_content_default)));

            // The icon hint is shown only when the device cannot show icon text and the chosen
            // alert is not plain message text.
            if (!device.isSupportIconText() && AlertAction.valueOf(((NotificationEditActivity) getActivity()).group.getAlert()) != ALERT_MESSAGE_TEXT) {
                MaterialTextView hintText = view.findViewById(R.id.icon_hint);
                hintText.setVisibility(View.VISIBLE);
                // Html.fromHtml calls this getter for each image tag. setBounds to the intrinsic
                // size is needed for the image to take up space in the text.
                hintText.setText(Html.fromHtml(getString(R.string.notification_edit_alert_icon_hint), new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        Drawable drawable = AlertIconManager.getDrawable(source, getContext(), device);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        return drawable;
                    }
                }, null));
            }

            Dialog dialog = builder.create();
            // A tap outside the dialog does not close it; it closes only through its buttons or
            // back.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onClick(View v) {
            // Handles the play button. The sample is built from the activity's group and entries,
            // which were copied from the form just before the dialog opened.
            final NotificationEditActivity activity = (NotificationEditActivity) getActivity();
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            NotificationGroupEntry groupEntry = activity.group;
            List<CorrectionEntry> corrections = activity.entries;

            // With no adapter or Bluetooth off, the user is asked to turn it on under request code
            // 100, and no test is sent on this press.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 100);
                return;
            }

            MiBandPreferences prefs = MiBandageApp.getSettings();
            ExcludedApp testApp = null;

            // For a saved group, the first app attached to it is used as the sample app in the
            // icon text; a new group has none.
            if (activity.groupEntryId != -1L && groupEntry.getId() >= 0L) {
                NotificationSQLiteHelper notificationSQLiteHelper = MiBandageApp.getAppComponent();
                ArrayList<ExcludedApp> excludedApps = notificationSQLiteHelper.getNotificationsForGroup(groupEntry);
                if (!excludedApps.isEmpty()) testApp = excludedApps.get(0);
            }

            String title = titleInput.getText().toString();
            String content = contentInput.getText().toString();
            final int repeat = 1;
            // Text as the band would receive it: the title only when the title flag is set, then
            // the content joined through LayoutUtils.concat with the separator marker when content
            // or big content is enabled.
            final String testText = (groupEntry.isTextTitle() ? title : "")
                    + ((groupEntry.isTextContent() || groupEntry.isTextBigContent()) ? LayoutUtils.concat("@%TEXT_SEPARATOR%@", content) : "");

            // Title and content joined by the separator marker with whitespace runs collapsed,
            // whatever the text flags. This is the text the filter checks. Example: "Hi\n there"
            // and "x" give "Hi there@%TEXT_SEPARATOR%@x".
            String rawText = (title + "@%TEXT_SEPARATOR%@" + content)
                    .replaceAll("\\s+", " ").trim();

            final String text;

            // Whitespace is shaped to the device's abilities. With newline support, runs of two or
            // more newlines become the device's line separator and single newlines stay. Without
            // it, runs collapse to one newline and each newline becomes the separator, so
            // "a\n\n\nb" becomes "a", separator, "b". Devices without icon text get every
            // whitespace run collapsed to one space.
            if (device.isSupportIconText()) {
                if (device.isSupportEnter()) {
                    text = testText
                            .replaceAll("[ \\t\\x0B\\f\\r]", " ")
                            .replaceAll("\\n{2,}", device.SEPARATOR_NEW_LINE)
                            .trim();
                } else {
                    text = testText
                            .replaceAll("[ \\t\\x0B\\f\\r]", " ")
                            .replaceAll("\\n{2,}", "\n")
                            .replaceAll("\\n", device.SEPARATOR_NEW_LINE)
                            .trim();
                }
            } else {
                text = testText
                        .replaceAll("\\s+", " ")
                        .trim();
            }

            // The animation starts even when the filter rejects the sample, so the button feedback
            // appears either way.
            animatedIcon.start();

            // When the group's filter rejects the sample text, nothing is sent to the band.
            if (AndroidNotificationListenerService.matchesFilter(groupEntry, rawText)) {
                // From here rawText holds the device-shaped text with the group's corrections
                // applied, not the filter text.
                rawText = AndroidNotificationListenerService.applyTextReplacements(text, groupEntry, corrections);

                // Optional steps run before the main alert, in this order: pre-signal,
                // pre-vibration with intensity, pause and times, then the pre-alert action. Each
                // one is a separate service start.
                if (groupEntry.isPreSignal()) {
                    MiBandIntentService.sendPreSignal(getContext(), prefs);
                }

                if (activity.group.isPreVibration()) {
                    Intent vibrateIntent = new Intent(getContext(), MiBandIntentService.class);
                    vibrateIntent.setAction(ALERT_VIBRATE_DEFINED.toString());
                    vibrateIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{groupEntry.getPreVibrationIntensity(), groupEntry.getPreVibrationPause(), groupEntry.getPreVibrationTimes()});
                    MiBandIntentService.startServiceOrForeground(getActivity(), vibrateIntent, false);
                }

                if (activity.group.getPreAlert() != null) {
                    Intent alertIntent = new Intent(getContext(), MiBandIntentService.class);
                    alertIntent.setAction(activity.group.getPreAlert().toString());
                    MiBandIntentService.startServiceOrForeground(getActivity(), alertIntent, false);
                }

                ArrayList<String> rawList = new ArrayList<>();
                // Message-text alerts on devices without icon text are split into parts at the
                // separator marker. The first part is sent whole. Later parts are cut into chunks
                // of the preferred text length, at most the slice count of them, when the slice
                // count is above 1. The prefix goes only on the first item added. Example: length
                // 10, slice 2, prefix "P:", parts "T" and "abcdefghijklmno" give "P:T",
                // "abcdefghij" and "klmno". Text beyond slice times length is dropped, and empty
                // parts add nothing.
                if (!device.isSupportIconText() && AlertAction.valueOf(groupEntry.getAlert()) == ALERT_MESSAGE_TEXT) {
                    int txtLength = prefs.getTextLength();
                    String prefix = groupEntry.getPrefix() != null ? groupEntry.getPrefix() : "";

                    final String[] slicedContent = rawText.split("@%TEXT_SEPARATOR%@");

                    for (int i = 0; i < slicedContent.length; i++) {
                        String subContent = slicedContent[i];
                        if (i > 0 && groupEntry.getTextContentSlice() > 1) {
                            int slice = 1;
                            while (!subContent.isEmpty() && slice <= groupEntry.getTextContentSlice()) {
                                String item;
                                if (subContent.length() > txtLength) {
                                    item = LayoutUtils.newBuilder(prefix).append(subContent.substring(0, txtLength)).toString();
                                    subContent = subContent.substring(txtLength);
                                } else {
                                    item = LayoutUtils.newBuilder(prefix).append(subContent.substring(0, subContent.length())).toString();
                                    subContent = "";
                                }
                                rawList.add(item);
                                slice++;
                                prefix = "";
                            }
                        } else {
                            if (!subContent.isEmpty()) {
                                rawList.add(prefix + subContent);
                                prefix = "";
                            }
                        }
                    }
                } else if (device.isSupportIconText()) {
                    // Devices with icon text get a single string built by buildMiBandText from the
                    // parts, the group and the sample app.
                    final String[] slicedContent = rawText.split("@%TEXT_SEPARATOR%@");
                    rawList.add(AndroidNotificationListenerService.buildMiBandText(getContext(), device, slicedContent, groupEntry, testApp));
                }

                Intent notifyIntent = new Intent(getContext(), MiBandIntentService.class);
                // The main alert's action is the group's alert name.
                AlertAction alertType = AlertAction.valueOf(groupEntry.getAlert());
                notifyIntent.setAction(alertType.name());

                // A defined vibration carries its intensity, pause and times. Text is attached
                // only for message-text alerts or icon-text devices, and only when some text was
                // produced.
                if (alertType == ALERT_VIBRATE_DEFINED) {
                    notifyIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{groupEntry.getVibrationIntensity(), groupEntry.getVibrationPause(), groupEntry.getVibrationTimes()});
                } else if ((alertType == ALERT_MESSAGE_TEXT || device.isSupportIconText()) && !rawList.isEmpty()) {
                    notifyIntent.putExtra("hu.selronia.mibandage.extra.TEXT_ARRAY", rawList.toArray(new String[0]));
                }

                // The sample is always sent as a single occurrence, and the whole working group
                // travels with the intent.
                notifyIntent.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", repeat);
                notifyIntent.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_GROUP_ENTRY", groupEntry);
                MiBandIntentService.startServiceOrForeground(getContext(), notifyIntent, false);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling through back counts as discarding.
            super.onCancel(dialog);
            discardChanges = true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the OK button keeps the texts; onDismiss checks this flag.
                discardChanges = false;
            }
        }

        @Override
        public void onDestroy() {
            // Releases the views and device. The icon's callbacks are removed and a running
            // animation is stopped, so nothing calls back into the released button.
            titleInput = null;
            contentInput = null;
            device = null;

            if (animatedIcon != null) {
                animatedIcon.clearAnimationCallbacks();

                if (animatedIcon.isRunning()) animatedIcon.stop();

                animatedIcon = null;
            }

            playButton.setOnClickListener(null);
            playButton = null;
            super.onDestroy();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            final NotificationEditActivity activity = (NotificationEditActivity) getActivity();

            // When the dialog is dismissed after the fragment left its activity, there is nothing
            // to save into or report to.
            if (activity == null) return;

            if (!discardChanges) {
                // The typed texts are stored only after OK, and they fill the fields the next time
                // the dialog opens.
                activity.prefs.edit().putString("pref_notif_edit_play_title", titleInput.getText().toString())
                        .putString("pref_notif_edit_play_content", contentInput.getText().toString())
                        .apply();
            }

            Intent data = new Intent();
            // Calls the activity's onActivityResult directly with the stored request code.
            // RESULT_OK follows OK, and every other dismissal reports RESULT_CANCELED.
            activity.onActivityResult(requestCode, discardChanges ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
    }
}
