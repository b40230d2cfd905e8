/*
 * Shows and edits backup settings: the backup folder, when the last backup was made, a restore
 * action, and an automatic-backup schedule made of weekdays plus a time of day. On creation the
 * schedule is read from settings and drawn onto seven day toggles and a time field. Every change
 * is written back to settings, and the device service is then sent the auto-backup action. The
 * last backup time is read from the encrypted backup archive on external storage, so it appears
 * only once read permission is held. Permission results come back under request codes 101 and 102,
 * and dialog results under 1 (restore) and 2 (time picker).
 */
package unnamed;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.BackupActivity;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * One listener method handles clicks on the restore button and the time field, and another handles
 * check changes on the auto-backup switch and the day toggles; each picks its case by view id.
 */
public final class BackupSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public TextInputEditText lastBackupText;
    /**
     * Used as a cursor that walks one week to label the day toggles; after onActivityCreated it
     * has been moved forward seven days.
     */
    public Calendar calendar;
    /**
     * The device's time format (12- or 24-hour, per system setting), used to display the stored
     * backup time.
     */
    public DateFormat timeFormat;
    public SwitchMaterial autoBackupSwitch;
    public View autoBackupContainer;
    /**
     * The toggles run in week order starting at the locale's first day. Each toggle's tag holds
     * its Calendar.DAY_OF_WEEK number (1 = Sunday … 7 = Saturday), and that number is what gets
     * stored in settings.
     */
    public ToggleButton dayToggle1;
    public ToggleButton dayToggle2;
    public ToggleButton dayToggle3;
    public ToggleButton dayToggle4;
    public ToggleButton dayToggle5;
    public ToggleButton dayToggle6;
    public ToggleButton dayToggle7;
    public TextInputEditText backupTimeText;
    public FloatingActionButton restoreButton;

    public BackupSettingsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup_settings, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());
        lastBackupText = getView().findViewById(R.id.fragment_backup_settings_last_backup);
        // A single space is the placeholder. It stays if read permission is missing, the archive
        // is absent, or the archive cannot be read.
        lastBackupText.setText(" ");
        showLastBackupTime();

        calendar = GregorianCalendar.getInstance();
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

        autoBackupSwitch = getView().findViewById(R.id.auto_switch);
        autoBackupContainer = getView().findViewById(R.id.auto_backup_container);

        backupTimeText = getView().findViewById(R.id.backup_time);
        // Replaced by the formatted stored time in updateAutoBackupUi further down.
        backupTimeText.setText(" ");
        backupTimeText.setOnClickListener(this);

        dayToggle1 = getView().findViewById(R.id.toggle_day_1);
        dayToggle1.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle2 = getView().findViewById(R.id.toggle_day_2);
        dayToggle2.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle3 = getView().findViewById(R.id.toggle_day_3);
        dayToggle3.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle4 = getView().findViewById(R.id.toggle_day_4);
        dayToggle4.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle5 = getView().findViewById(R.id.toggle_day_5);
        dayToggle5.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle6 = getView().findViewById(R.id.toggle_day_6);
        dayToggle6.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle7 = getView().findViewById(R.id.toggle_day_7);
        dayToggle7.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));

        // Stored days are a comma-separated list of DAY_OF_WEEK numbers, e.g. "2,4" becomes the
        // set {2, 4}. An empty string leaves the set empty, so no toggle is checked.
        String daysStr = getSettings().getBackupAutoDays();
        ArraySet<Integer> daysSet = new ArraySet<>(7);
        if (!daysStr.isEmpty()) {
            String[] days = daysStr.split(",");
            if (days.length > 0) {
                for (String day : days) {
                    daysSet.add(Integer.valueOf(day));
                }
            }
        }

        // Moves the calendar to the locale's first weekday in the current week. Toggle 1 therefore
        // always shows that day, e.g. Monday where weeks start on Monday.
        final int firstDayOfWeek = calendar.getFirstDayOfWeek();
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));

        // Each pass labels toggle i with the short name of the calendar's current day, tags it
        // with that day's number, checks it if the number is in the stored set, and then advances
        // one day. With a Monday start, toggles 1–7 get tags 2, 3, 4, 5, 6, 7, 1.
        for (int i = 1; i <= 7; i++) {
            String day = UiUtils.getShortDayName(calendar);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            switch (i) {
                case 1: {
                    dayToggle1.setTag(dayOfWeek);
                    dayToggle1.setText(day);
                    dayToggle1.setTextOn(day);
                    dayToggle1.setTextOff(day);
                    // Checked state is restored before any listener is attached, so loading does
                    // not write settings back or send the service action.
                    dayToggle1.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
                case 2: {
                    dayToggle2.setTag(dayOfWeek);
                    dayToggle2.setText(day);
                    dayToggle2.setTextOn(day);
                    dayToggle2.setTextOff(day);
                    dayToggle2.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
                case 3: {
                    dayToggle3.setTag(dayOfWeek);
                    dayToggle3.setText(day);
                    dayToggle3.setTextOn(day);
                    dayToggle3.setTextOff(day);
                    dayToggle3.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
                case 4: {
                    dayToggle4.setTag(dayOfWeek);
                    dayToggle4.setText(day);
                    dayToggle4.setTextOn(day);
                    dayToggle4.setTextOff(day);
                    dayToggle4.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
                case 5: {
                    dayToggle5.setTag(dayOfWeek);
                    dayToggle5.setText(day);
                    dayToggle5.setTextOn(day);
                    dayToggle5.setTextOff(day);
                    dayToggle5.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
                case 6: {
                    dayToggle6.setTag(dayOfWeek);
                    dayToggle6.setText(day);
                    dayToggle6.setTextOn(day);
                    dayToggle6.setTextOff(day);
                    dayToggle6.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
                case 7: {
                    dayToggle7.setTag(dayOfWeek);
                    dayToggle7.setText(day);
                    dayToggle7.setTextOn(day);
                    dayToggle7.setTextOff(day);
                    dayToggle7.setChecked(daysSet.contains(dayOfWeek));
                    break;
                }
            }
            // Adding to DAY_OF_WEEK moves the date forward a day and crosses into the next week,
            // so after Saturday (7) comes Sunday (1).
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        dayToggle1.setOnCheckedChangeListener(this);
        dayToggle2.setOnCheckedChangeListener(this);
        dayToggle3.setOnCheckedChangeListener(this);
        dayToggle4.setOnCheckedChangeListener(this);
        dayToggle5.setOnCheckedChangeListener(this);
        dayToggle6.setOnCheckedChangeListener(this);
        dayToggle7.setOnCheckedChangeListener(this);

        // Also restores the switch before attaching its listener, for the same reason as the
        // toggles.
        updateAutoBackupUi();

        TextInputEditText path = getView().findViewById(R.id.path);
        path.setText(BackupActivity.backupFolderPath);

        restoreButton = getView().findViewById(R.id.btn_restore);
        restoreButton.setOnClickListener(this);

        // If either storage permission is missing, both are requested under code 101. On grant,
        // the result handler reloads the last backup time.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            this.requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared before references are dropped, so these views no longer call back
        // into this fragment.
        lastBackupText = null;
        timeFormat = null;
        autoBackupContainer = null;
        autoBackupSwitch.setOnCheckedChangeListener(null);
        autoBackupSwitch = null;
        dayToggle1.setOnCheckedChangeListener(null);
        dayToggle1 = null;
        dayToggle2.setOnCheckedChangeListener(null);
        dayToggle2 = null;
        dayToggle3.setOnCheckedChangeListener(null);
        dayToggle3 = null;
        dayToggle4.setOnCheckedChangeListener(null);
        dayToggle4 = null;
        dayToggle5.setOnCheckedChangeListener(null);
        dayToggle5 = null;
        dayToggle6.setOnCheckedChangeListener(null);
        dayToggle6 = null;
        dayToggle7.setOnCheckedChangeListener(null);
        dayToggle7 = null;
        backupTimeText.setOnClickListener(null);
        backupTimeText = null;
        restoreButton.setOnClickListener(null);
        restoreButton = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Code 2 comes from the time picker opened in onClick, and code 1 from the restore dialog
        // targeted at this fragment in showRestoreDialog.
        switch (requestCode) {
            case 2 :
                // Any result other than cancel is taken as a chosen time. The long extra is stored
                // as the auto-backup time, the field is redrawn, and the service is sent the
                // auto-backup action.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Bundle extras = data.getExtras();
                    long timeValue = extras.getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
                    getSettings().setLong("pref_backup_auto_time", timeValue);
                    updateAutoBackupUi();
                    startAutoBackupService();
                }
                break;
            case 1:
                // The last backup time is reloaded whatever the restore dialog returned.
                showLastBackupTime();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_restore : {
                // Restore needs write permission. Without it, the permission is requested under
                // code 102, and the restore continues from onRequestPermissionsResult only if it
                // is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showRestoreDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            102);
                }
                break;
            }
            case R.id.backup_time : {
                // Opens the time picker under request code 2, using the field's hint as its title
                // and the stored time as its starting value. The chosen time arrives in
                // onActivityResult.
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(
                        requireActivity().getSupportFragmentManager(),
                        this,
                        2,
                        backupTimeText.getHint().toString(),
                        getSettings().getBackupAutoTime()
                );
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // restoreButton is set only between onActivityCreated and onDestroy, so nothing runs here
        // before the views are wired or after they are released.
        if (restoreButton != null) {
            showLastBackupTime();
            // Delayed by the platform's medium animation duration.
            restoreButton.postDelayed(new FabActionRunnable(this), getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 101 follows the request made at creation and reloads the last backup time on grant. 102
        // follows a restore click and opens the restore dialog on grant. A denied result does
        // nothing.
        switch (requestCode) {
            case 101: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showLastBackupTime();
                }
                return;
            }
            case 102: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showRestoreDialog();
                }
                return;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.auto_switch : {
                // The schedule controls show only while the switch is on. The flag is saved, and
                // the service gets the auto-backup action whether the switch turned on or off.
                autoBackupContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                getSettings().setBoolean("pref_backup_auto", isChecked);
                startAutoBackupService();
                if (isChecked) {
                    // A separate animator is loaded for each toggle instead of sharing one
                    // instance between views.
                    StateListAnimator stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle1.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle2.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle3.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle4.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle5.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle5.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle6.setStateListAnimator(stateListAnimator);
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(getContext(), R.animator.toggle_btn_anim);
                    dayToggle7.setStateListAnimator(stateListAnimator);
                }
                break;
            }
            // The string is built in toggle position order from each toggle's Calendar.DAY_OF_WEEK
            // tag, the same numbers the toggles are checked by. For example, Monday and Wednesday
            // checked give ",2,4", which becomes "2,4". No toggle checked leaves "".
            case R.id.toggle_day_1 : case R.id.toggle_day_2 : case R.id.toggle_day_3 : case R.id.toggle_day_4 : case R.id.toggle_day_5 : case R.id.toggle_day_6 : case R.id.toggle_day_7 : {
                String daysStr = LayoutUtils.newBuilder(
                        LayoutUtils.newBuilder(
                                LayoutUtils.newBuilder(
                                        LayoutUtils.newBuilder(
                                                LayoutUtils.newBuilder(
                                                        LayoutUtils.newBuilder(
                                                                LayoutUtils.newBuilder("")
                                                                        .append(dayToggle1.isChecked() ? "," + dayToggle1.getTag() : "").toString())
                                                                .append(dayToggle2.isChecked() ? "," + dayToggle2.getTag() : "").toString())
                                                        .append(dayToggle3.isChecked() ? "," + dayToggle3.getTag() : "").toString())
                                                .append(dayToggle4.isChecked() ? "," + dayToggle4.getTag() : "").toString())
                                        .append(dayToggle5.isChecked() ? "," + dayToggle5.getTag() : "").toString())
                                .append(dayToggle6.isChecked() ? "," + dayToggle6.getTag() : "").toString())
                        .append(dayToggle7.isChecked() ? "," + dayToggle7.getTag() : "").toString();
                if (!daysStr.isEmpty()) {
                    daysStr = daysStr.substring(1);
                }
                getSettings().setString("pref_backup_auto_days", daysStr);
                startAutoBackupService();
                break;
            }
        }
    }

    /**
     * Needs an attached activity and read permission. It opens the backup archive under the
     * external storage root, decrypts it with AES keyed from BandConnection.developerSignature,
     * reads it as a zip, and shows the first entry's time. Any failure leaves the text as it was.
     */
    public final void showLastBackupTime() {
        if (getActivity() != null && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
            if (file.exists()) {
                Cipher cipher = null;
                try {
                    SecretKeySpec keySpec = new SecretKeySpec(BandConnection.developerSignature, "AES");
                    // "AES" without a mode uses the provider's default transformation.
                    cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, keySpec);

                } catch (Exception ignored) {}

                // cipher is still null if building the key or the cipher threw.
                if (cipher != null) {
                    // try-with-resources closes the zip stream, and with it the cipher and file
                    // streams, on every path.
                    try (CipherInputStream is = new CipherInputStream(new FileInputStream(file), cipher);
                        ZipInputStream zis = new ZipInputStream(is)) {

                        // Only the first entry's timestamp is used. ZipEntry.getTime gives -1 when
                        // the entry carries no time.
                        ZipEntry entry = zis.getNextEntry();
                        if (entry != null) {
                            lastBackupText.setText(UiUtils.formatDateTime(getContext(), entry.getTime()));
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * When external storage is mounted, creates the backup folder if it is missing; the result of
     * mkdirs is not checked. It then opens the progress dialog with request code 1 and the action
     * names as arguments.
     */
    public final void showRestoreDialog() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFolderPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        ActionTask.ActionType[] actions = ActionTask.ActionType.values();

        ActionProgressDialogFragment fragment = new ActionProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 1);
        String[] actionNames = new String[11];
        // Names are the ActionType constants' toString values, in declaration order.
        for (int i = 0; i < actions.length; i++) {
            actionNames[i] = actions[i].toString();
        }
        arguments.putStringArray("hu.selronia.mibandage.extra.ARGUMENT_PARAMS", actionNames);
        fragment.setArguments(arguments);
        // Targets this fragment with code 1, so closing the dialog leads to onActivityResult
        // reloading the last backup time.
        fragment.setTargetFragment(this, 1);
        fragment.show(getActivity().getSupportFragmentManager(), "BackupDialogFragment");
    }

    public final void startAutoBackupService() {
        // Uses the application context, so the service start does not depend on this fragment's
        // context.
        Intent intent = new Intent(getContext().getApplicationContext(), DeviceIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.BACKUP_AUTO");
        DeviceIntentService.startServiceOrStartForegroundService(getContext().getApplicationContext(), intent);
    }

    /**
     * setChecked runs before the listener is attached, so loading does not trigger a save. On
     * later calls the listener is already attached, but setChecked with an unchanged value does
     * not fire it.
     */
    public final void updateAutoBackupUi() {
        boolean backupEnabled = getSettings().getBackupAuto();

        autoBackupSwitch.setChecked(backupEnabled);
        autoBackupContainer.setVisibility(autoBackupSwitch.isChecked() ? View.VISIBLE : View.GONE);
        autoBackupSwitch.setOnCheckedChangeListener(this);

        // The stored time value is converted to a Date and formatted in the device's time format.
        backupTimeText.setText(timeFormat.format(UiUtils.toDate(getSettings().getBackupAutoTime())));
    }
}
