/*
 * Looks up the cloud backup in the Drive app data folder off the main thread and updates the
 * backup screen with the result. doInBackground builds an authorized Drive client for the
 * fragment's signed-in account, lists the folder and returns the first file or null, recording an
 * I/O failure in listFailed. onPostExecute then uses that flag and the result to keep the stored
 * sync time, replace it with the file's creation time, or clear it.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import hu.selronia.mibandage.R;

import hu.selronia.mibandage.MiBandageApp;

import java.io.IOException;
import java.util.Collections;

public class DriveBackupInfoTask extends AsyncTask<Void, Void, File> {
    public final BackupCloudFragment fragment;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private boolean listFailed;

    public DriveBackupInfoTask(BackupCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public File doInBackground(Void... voids) {
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(fragment.getContext(), Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

            credential.setSelectedAccount(fragment.signedInAccount.getAccount());
            Drive.Builder builder = new Drive.Builder(UiUtils.newHttpTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential);
            builder.setApplicationName(fragment.getContext().getString(R.string.app_name));
            UiUtils.applyDriveServer(builder);
            Drive driveService = builder.build();

            Drive.Files.List listRequest = driveService.files().list();
            listRequest.setSpaces("appDataFolder");
            // Only the fields named here are filled in; createdTime is the one onPostExecute
            // reads.
            listRequest.setFields("nextPageToken, files(id,name,createdTime,size)");

            FileList data = listRequest.execute();

            // Only the first listed file is used; an empty response or an empty file list falls
            // through to null.
            if (!data.isEmpty() && !data.getFiles().isEmpty()) {
                return (File) data.getFiles().get(0);
            }

        } catch (UserRecoverableAuthIOException e) {
            MiBandageApp.logError("BackupCloudFragment.setFileInformation.Auth()", e);
            // UserRecoverableAuthIOException extends IOException, so its clause must come first;
            // it launches the intent carried by the exception under request code 2.
            fragment.startActivityForResult(e.getIntent(), 2);
        } catch (IOException e) {
            MiBandageApp.logError("BackupCloudFragment.setFileInformation()", e);
            listFailed = true;
        }

        // Null means either no file or an error. onPostExecute clears the saved sync time only
        // when the listing succeeded without a file.
        return null;
    }

    @Override
    public void onPostExecute(File fileInfo) {
        // Both branches skip all UI work when syncTimeEdit is null.
        if (fragment.syncTimeEdit != null && listFailed) {
            // A failed listing keeps the saved time and shows it, as refresh does offline.
            long savedTime = fragment.getSettings().getBackupCloudSyncTime();
            // A failed listing with a saved time of 0 leaves the screen as it is.
            if (savedTime != 0) {
                fragment.syncTimeEdit.setText(UiUtils.formatDateTime(fragment.getContext(), savedTime));
                fragment.downloadButton.setEnabled(true);
                fragment.deleteButton.setVisibility(View.VISIBLE);
            }
        } else if (fragment.syncTimeEdit != null) {

            if (fileInfo == null) {
                fragment.getSettings().removeKey("pref_backup_cloud_sync_time");
                fragment.syncTimeEdit.setText(" ");
                fragment.downloadButton.setEnabled(false);
                // INVISIBLE hides the delete button but keeps its layout space.
                fragment.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                // The createdTime value is milliseconds since the epoch; it is both stored and
                // shown.
                fragment.getSettings().setLong("pref_backup_cloud_sync_time", fileInfo.getCreatedTime().getValue());
                fragment.syncTimeEdit.setText(UiUtils.formatDateTime(fragment.getContext(), fileInfo.getCreatedTime().getValue()));
                fragment.downloadButton.setEnabled(true);
                fragment.deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
