/*
 * onActivityCreated binds seven switches through bindSwitch, which puts each one's preference key
 * in its tag, so one shared onCheckedChanged can store any of them. The restore button first
 * checks read access to external storage and asks for it with request code 103 when it is missing.
 * A grant leads to showRestoreDialog, and so does an existing grant. showRestoreDialog builds the
 * list of items to restore and hands it to an ActionProgressDialog that targets this fragment with
 * request code 1.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.BackupActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Restore page of the backup screen. The switches choose which parts of the backup are put back
 * (saved as pref_backup_restore_*); activity, pulse and reminder data are always restored. The
 * restore runs in ActionProgressDialog.
 */
public final class BackupRestoreFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public SwitchMaterial notificationSwitch;
    public SwitchMaterial touchSwitch;
    public SwitchMaterial timeSwitch;
    public SwitchMaterial weatherSwitch;
    public SwitchMaterial alarmSwitch;
    public SwitchMaterial agentSwitch;
    public SwitchMaterial settingsSwitch;
    public FloatingActionButton restoreButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup_restore, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notificationSwitch = bindSwitch(R.id.restore_notification, "pref_backup_restore_notification");
        touchSwitch = bindSwitch(R.id.restore_touch, "pref_backup_restore_touch");
        timeSwitch = bindSwitch(R.id.restore_time, "pref_backup_restore_time");
        weatherSwitch = bindSwitch(R.id.restore_weather, "pref_backup_restore_weather");
        alarmSwitch = bindSwitch(R.id.restore_alarm, "pref_backup_restore_alarm");
        agentSwitch = bindSwitch(R.id.restore_agent, "pref_backup_restore_agent");
        settingsSwitch = bindSwitch(R.id.restore_settings, "pref_backup_restore_settings");
        restoreButton = getView().findViewById(R.id.restore_fab);
        restoreButton.setOnClickListener(this);
    }

    /**
     * Shows the stored choice before the listener is attached, so binding writes nothing back.
     */
    public final SwitchMaterial bindSwitch(int id, String key) {
        SwitchMaterial switchView = getView().findViewById(id);
        // The tag carries the key, which onCheckedChanged reads back with a cast to String.
        switchView.setTag(key);
        // Nothing stored yet reads as false, so every optional part starts off.
        switchView.setChecked(getSharedPrefs().getBoolean(key, false));
        switchView.setOnCheckedChangeListener(this);
        return switchView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply writes the change in the background without waiting.
        getSharedPrefs().edit().putBoolean((String) buttonView.getTag(), isChecked).apply();
        // Without premium, each change calls applyPremiumAbsent(false) on the host, which must be
        // a MainActivity2 or the cast fails.
        if (!MainActivity2.premium) {
            ((MainActivity2) getActivity()).applyPremiumAbsent(false);
        }
    }

    @Override
    public void onClick(View v) {
        // With the permission already granted, the dialog opens at once.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showRestoreDialog();
        } else {
            // The fragment's own requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Exactly one granted result is needed; a denial or another request code does nothing.
        if (requestCode == 103 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showRestoreDialog();
        }
    }

    /**
     * Names the chosen items in enum order and hands them to the restore dialog; without a backup
     * file only a snackbar is shown.
     */
    public final void showRestoreDialog() {
        // The backup path is taken relative to the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
        if (!file.exists()) {
            Snackbar.make(getView(), R.string.backup_not_found, Snackbar.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> items = new ArrayList<>();
        // Activity and pulse data are always in the list, first, and reminders always come after
        // the time item.
        items.add(RestoreProgressTask.RestoreItem.RESTORE_ACTIVITY.toString());
        items.add(RestoreProgressTask.RestoreItem.RESTORE_PULSE.toString());
        if (notificationSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_NOTIFICATION.toString());
        }
        if (touchSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_TOUCH.toString());
        }
        if (timeSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_TIME.toString());
        }
        items.add(RestoreProgressTask.RestoreItem.RESTORE_REMINDER.toString());
        if (weatherSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_WEATHER.toString());
        }
        if (alarmSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_ALARM.toString());
        }
        if (agentSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_AGENT.toString());
        }
        if (settingsSwitch.isChecked()) {
            items.add(RestoreProgressTask.RestoreItem.RESTORE_SETTINGS.toString());
        }

        ActionProgressDialog dialog = new ActionProgressDialog();
        Bundle arguments = new Bundle();
        // Request code 1 goes both into the arguments and into the target fragment link.
        arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 1);
        // Each item goes in as its enum's toString text.
        arguments.putStringArray("hu.selronia.mibandage.extra.ARGUMENT_PARAMS", items.toArray(new String[0]));
        dialog.setArguments(arguments);
        dialog.setTargetFragment(this, 1);
        // The dialog is shown under the tag RestoreDialogFragment in the activity's fragment
        // manager.
        dialog.show(getActivity().getSupportFragmentManager(), "RestoreDialogFragment");
    }

    @Override
    public void onDestroy() {
        // Listeners are removed so the button and switches no longer point to this fragment.
        restoreButton.setOnClickListener(null);
        restoreButton = null;
        notificationSwitch.setOnCheckedChangeListener(null);
        touchSwitch.setOnCheckedChangeListener(null);
        timeSwitch.setOnCheckedChangeListener(null);
        weatherSwitch.setOnCheckedChangeListener(null);
        alarmSwitch.setOnCheckedChangeListener(null);
        agentSwitch.setOnCheckedChangeListener(null);
        settingsSwitch.setOnCheckedChangeListener(null);
        super.onDestroy();
    }
}
