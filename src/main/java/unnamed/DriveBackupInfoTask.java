package unnamed;

import android.os.AsyncTask;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import hu.selronia.mibandage.R;

import hu.selronia.mibandage.MiBandageApp;

import java.io.IOException;
import java.util.Collections;

/**
 * Looks up the backup file in the Drive app-data folder and shows its creation time. If none is
 * found, it clears the shown and saved time.
 */
public class DriveBackupInfoTask extends AsyncTask<Void, Void, DriveFile> {
    public final BackupCloudFragment fragment;

    public DriveBackupInfoTask(BackupCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public DriveFile doInBackground(Void... voids) {
        try {
            // The drive.appdata scope reaches only the app's hidden folder, which matches the
            // appDataFolder space below.
            DriveAccountCredential credential = DriveAccountCredential.create(fragment.getContext(), Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

            credential.setSelectedAccount(fragment.signedInAccount.getAccount());
            DriveService.Builder builder = new DriveService.Builder(DateUtils2.getHttpTransport(),
                    DriveJsonFactory.InstanceHolder.INSTANCE,
                    credential);
            builder.applicationName = fragment.getContext().getString(R.string.app_name);
            DriveService driveService = new DriveService(builder);

            DriveService.Files.ListRequest listRequest = driveService.new Files().list();
            listRequest.setSpaces("appDataFolder");
            // The field mask limits the response to these fields, and createdTime is the one used
            // in onPostExecute.
            listRequest.setFields("nextPageToken, files(id,name,createdTime,size)");

            DriveFileList data = listRequest.execute();

            // Only the first file of the first page is used. Further pages are never requested.
            if (!data.isEmpty() && !data.getFiles().isEmpty()) {
                return (DriveFile) data.getFiles().get(0);
            }

        } catch (UserRecoverableAuthIOException e) {
            MiBandageApp.logError("BackupCloudFragment.setFileInformation.Auth()", e);
            // A recoverable auth error launches the consent intent, and its result returns to the
            // fragment with request code 2.
            fragment.startActivityForResult(e.c(), 2);
        } catch (IOException e) {
            MiBandageApp.logError("BackupCloudFragment.setFileInformation()", e);
        }

        // Null means either no file or an error, and onPostExecute treats both alike by clearing
        // the saved sync time.
        return null;
    }

    @Override
    public void onPostExecute(DriveFile fileInfo) {
        // The fragment's views may be gone by the time the task finishes, so nothing is updated
        // then.
        if (fragment.syncTimeEdit != null) {

            if (fileInfo == null) {
                fragment.getSettings().remove("pref_backup_cloud_sync_time");
                fragment.syncTimeEdit.setText(" ");
                fragment.downloadButton.setEnabled(false);
                fragment.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                fragment.getSettings().putString("pref_backup_cloud_sync_time", fileInfo.getCreatedTime().getValue());
                fragment.syncTimeEdit.setText(DateUtils2.formatDateTime(fragment.getContext(), fileInfo.getCreatedTime().getValue()));
                fragment.downloadButton.setEnabled(true);
                fragment.deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
