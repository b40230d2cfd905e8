/*
 * Builds the app's encrypted backup on a background thread, one action per kind of data followed
 * by a finishing step. For each action it looks up the database files the matching restore item
 * reads, checkpoints each database and streams it into a zip that is encrypted as it is written.
 * Progress goes to an optional dialog through publishProgress events, and the views are dropped
 * when the task ends or is cancelled. The finishing step closes the zip and moves the temporary
 * file over the backup path, so nothing replaces the old backup before then.
 */
package unnamed;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.BackupActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the backup file: the database files of the chosen actions go into a zip that is
 * AES-encrypted with the same key and transformation BackupSettingsFragment and
 * RestoreProgressTask read it back with. The zip is written next to the backup and replaces it
 * only in the last action, so a cancelled backup keeps the previous one.
 */
public class ActionTask extends AsyncTask<ActionTask.ActionType, Integer, Void> {

    /**
     * A weak reference, so a running task does not keep a closed dialog alive; it stays null when
     * the task runs without a dialog.
     */
    public WeakReference<ActionProgressDialogFragment> dialogRef;
    public ContentLoadingProgressBar progressBar;
    public AppCompatImageView imageView;
    public MaterialTextView statusText;
    /**
     * The action now running, set on the background thread before its progress events;
     * onProgressUpdate reads its icon and title.
     */
    public ActionType item;
    public Context context;

    /**
     * Runs without a dialog, as the automatic backup does; no progress is shown.
     */
    public ActionTask(Context context) {
        // The application context outlives any screen that starts the automatic backup.
        this.context = context.getApplicationContext();
    }

    public ActionTask(ActionProgressDialogFragment dialog, View contentView) {
        dialogRef = new WeakReference<>(dialog);
        context = dialog.getContext().getApplicationContext();
        progressBar = contentView.findViewById(R.id.progress_bar);
        imageView = contentView.findViewById(R.id.icon);
        statusText = contentView.findViewById(R.id.status_text);
    }

    @Override
    public Void doInBackground(ActionType... actions) {
        backup(actions);
        return null;
    }

    @Override
    public void onPreExecute() {
        if (progressBar != null) {
            // The bar spins until the first action's start event sets a real maximum.
            progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onProgressUpdate(Integer... integers) {
        // Same events as RestoreProgressTask: 0 starts an action with the given max, -1 fills the
        // bar, any other value is added.
        if (!isCancelled() && dialogRef != null && progressBar != null) {
            // A start event carries the step count in integers[1]: the number of table rows for a
            // data action, 1 for the finishing step.
            if (integers[0] == 0) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
                progressBar.setMax(integers[1]);
                imageView.setImageResource(item.drawable);
            } else if (integers[0] == -1) {
                progressBar.setProgress(progressBar.getMax());
            } else {
                progressBar.incrementProgressBy(integers[0]);
            }
            ActionProgressDialogFragment dialog = dialogRef.get();
            if (dialog != null && dialog.isResumed()) {
                // The title is a format string that takes the percentage; with 2 of 3 steps done
                // it gets 2 * 100 / 3 = 66.66…, cut to 66.
                statusText.setText(dialog.getString(item.title, (int) ((double) progressBar.getProgress() * 100 / progressBar.getMax())));
            }
        }
    }

    @Override
    public void onCancelled(Void aVoid) {
        // Views and the dialog are dropped, so progress events still queued change nothing.
        dialogRef = null;
        imageView = null;
        progressBar = null;
        statusText = null;
        item = null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // The dialog may already be gone or never have existed; it is dismissed only if it still
        // shows a dialog.
        ActionProgressDialogFragment dialog = dialogRef != null ? dialogRef.get() : null;
        if (dialog != null && dialog.getDialog() != null) {
            dialog.getDialog().dismiss();
        }
        dialogRef = null;
        imageView = null;
        progressBar = null;
        statusText = null;
        item = null;
    }

    /**
     * Adds the database files of each action to the encrypted zip, each file once, and moves the
     * finished zip over the backup file in BACKUP_FINISH.
     */
    public void backup(ActionType... actions) {
        File backupFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
        // Everything is written to the backup path plus ".tmp", for example "backup" becomes
        // "backup.tmp".
        File tempFile = new File(backupFile.getPath() + ".tmp");
        // Several restore items can list the same database file; this list keeps each file to one
        // zip entry.
        ArrayList<String> added = new ArrayList<>();
        ZipOutputStream zip = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BandConnection.developerSignature, "AES"));
            // The zip writes into the cipher stream, which writes into the file, so only encrypted
            // bytes ever reach storage.
            zip = new ZipOutputStream(new CipherOutputStream(new FileOutputStream(tempFile), cipher));
            for (ActionType action : actions) {
                // Cancelling is seen only between actions; the rest are skipped, the finishing
                // step too, so the temp file is deleted and the old backup stays.
                if (isCancelled()) {
                    break;
                }
                item = action;
                if (action.restoreItem == null) {
                    publishProgress(0, 1);
                    // Closing the zip here flushes its last data and the final cipher block before
                    // the file is moved; setting it to null keeps finally from closing it twice.
                    zip.close();
                    zip = null;
                    // If the plain rename fails, the old backup is deleted and the rename is tried
                    // once more.
                    if (!tempFile.renameTo(backupFile)) {
                        backupFile.delete();
                        tempFile.renameTo(backupFile);
                    }
                    publishProgress(-1);
                    continue;
                }
                // Each row names a database in its first element, which getDatabasePath turns into
                // the file to copy.
                String[][] tables = RestoreProgressTask.tables(action.restoreItem);
                publishProgress(0, tables.length);
                for (String[] table : tables) {
                    File dbFile = context.getDatabasePath(table[0]);
                    if (!added.contains(table[0]) && dbFile.exists()) {
                        added.add(table[0]);
                        // Recent writes wait in the write-ahead log; the checkpoint puts them in the file.
                        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                            DatabaseUtils.longForQuery(db, "PRAGMA wal_checkpoint(FULL)", null);
                        }
                        // The entry is named with the bare database name, without any folder.
                        zip.putNextEntry(new ZipEntry(table[0]));
                        try (InputStream in = new FileInputStream(dbFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                zip.write(buffer, 0, read);
                            }
                        }
                        zip.closeEntry();
                    }
                    // Each row moves the bar by one, copied or skipped, so the bar reaches exactly
                    // the maximum set for the action.
                    publishProgress(1);
                }
                publishProgress(-1);
            }
        } catch (Exception e) {
            // An error is logged, not thrown, and any file still unmoved is deleted below.
            MiBandageApp.logError("ActionTask.backup()", e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {}
            }
            // After a successful rename the temp file no longer exists and this does nothing;
            // otherwise it removes the partial zip.
            tempFile.delete();
        }
    }

    /**
     * The steps of a backup, in the order they run. Each data step saves the files its restore
     * item reads back; BACKUP_FINISH puts the new file in place.
     */
    public enum ActionType {
        BACKUP_ACTIVITY(R.string.backup_activity, R.drawable.vd_backup_restore, RestoreProgressTask.RestoreItem.RESTORE_ACTIVITY),
        BACKUP_PULSE(R.string.backup_pulse, R.drawable.vd_pulse, RestoreProgressTask.RestoreItem.RESTORE_PULSE),
        BACKUP_NOTIFICATION(R.string.backup_notification, R.drawable.vd_notifications, RestoreProgressTask.RestoreItem.RESTORE_NOTIFICATION),
        BACKUP_TOUCH(R.string.backup_touch, R.drawable.vd_touch, RestoreProgressTask.RestoreItem.RESTORE_TOUCH),
        BACKUP_TIME(R.string.backup_time, R.drawable.vd_time, RestoreProgressTask.RestoreItem.RESTORE_TIME),
        BACKUP_REMINDER(R.string.backup_reminder, R.drawable.vd_alarm, RestoreProgressTask.RestoreItem.RESTORE_REMINDER),
        BACKUP_WEATHER(R.string.backup_weather, R.drawable.vd_weather, RestoreProgressTask.RestoreItem.RESTORE_WEATHER),
        BACKUP_ALARM(R.string.backup_alarm, R.drawable.vd_alarm_on, RestoreProgressTask.RestoreItem.RESTORE_ALARM),
        BACKUP_AGENT(R.string.backup_agent, R.drawable.vd_extension, RestoreProgressTask.RestoreItem.RESTORE_AGENT),
        BACKUP_SETTINGS(R.string.backup_settings, R.drawable.vd_settings, RestoreProgressTask.RestoreItem.RESTORE_SETTINGS),
        BACKUP_FINISH(R.string.backup_finish, R.drawable.vd_backup_restore, null);
        /**
         * A string resource with a placeholder for the percentage, shown while the action runs.
         */
        public int title;
        public int drawable;
        public RestoreProgressTask.RestoreItem restoreItem;

        ActionType(int title, int drawable, RestoreProgressTask.RestoreItem restoreItem) {
            this.title = title;
            this.drawable = drawable;
            this.restoreItem = restoreItem;
        }
    }
}
