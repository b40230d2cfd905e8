/*
 * Shows the Google account linked for cloud backup and lets the user sign in or out, set a
 * Wi-Fi-only option, restore a backup from the Drive app data folder to external storage, or
 * delete the cloud copies. Views are looked up in onActivityCreated and shared through fields.
 * updateUi runs on each resume and after each Drive task; it switches between the signed-in and
 * signed-out layouts and either starts a DriveBackupInfoTask or shows the saved sync time. Delete
 * and restore first check storage permissions and connectivity, then run their Drive calls on an
 * AsyncTask that hides the buttons, shows the progress bar and restores the UI in onPostExecute.
 * Sign-in and recoverable auth results come back through onActivityResult with request code 2, and
 * permission grants come back through onRequestPermissionsResult, which repeats the last pressed
 * action using permissionForDelete.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import hu.selronia.mibandage.R;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.ui.BackupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public final class BackupCloudFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Account from the last sign-in, or null. When it is null, updateUi shows the signed-out
	 * layout, and sign-out, delete and restore do nothing.
	 */
	public GoogleSignInAccount signedInAccount;
    public MaterialTextView accountNameText;
    public MaterialTextView accountEmailText;
    public SwitchMaterial wifiOnlySwitch;
    public TextInputEditText syncTimeEdit;
    public MaterialButton signInButton;
    public MaterialButton signOutButton;
    public AppCompatImageButton deleteButton;
    public FloatingActionButton downloadButton;
    public ContentLoadingProgressBar progressBar;
    /**
     * The info task started by updateUi, kept so that a later refresh or onDestroy can cancel it.
     * The delete and restore tasks are not stored here.
     */
    public AsyncTask<Void, Void, com.google.api.services.drive.model.File> backupTask;
    public TextInputLayout syncTimeLayout;
    public static final int DEFAULT_STATE = 0;
    /**
     * Records which action last asked for storage permissions: true for delete, false for restore.
     * After a grant, onRequestPermissionsResult repeats that same action.
     */
    private boolean permissionForDelete;
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This method only inflates the layout; the views are looked up in onActivityCreated, once
        // getView() returns the inflated layout.
        return inflater.inflate(R.layout.fragment_backup_cloud, container, false);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
				
        // Each view is cached in a field, and this fragment is registered as the click and check
        // listener, so onClick and onCheckedChanged tell the views apart by id.
        this.accountNameText 		= getView().findViewById(R.id.account_name);
        this.accountEmailText 		= getView().findViewById(R.id.account_email);
        this.signInButton 			= getView().findViewById(R.id.sign_in_button);
        this.signInButton.setOnClickListener(this);
        this.signOutButton 			= getView().findViewById(R.id.sign_out_button);
        this.signOutButton.setOnClickListener(this);
        // Read here, before the first onResume, so the updateUi call there already knows which
        // layout to show.
        this.signedInAccount 		= GoogleSignIn.getLastSignedInAccount(this.getContext());
        this.wifiOnlySwitch 		= getView().findViewById(R.id.wifi_only_switch);
        this.wifiOnlySwitch.setOnCheckedChangeListener(this);
        this.syncTimeLayout 		= getView().findViewById(R.id.sync_time_layout);
        this.syncTimeEdit 			= getView().findViewById(R.id.sync_time_edit);
		this.deleteButton 			= getView().findViewById(R.id.delete_button);
        this.deleteButton.setOnClickListener(this);
        this.downloadButton 		= getView().findViewById(R.id.restore_button);
        this.downloadButton.setOnClickListener(this);
        this.progressBar 			= getView().findViewById(R.id.progress_bar);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is used both for the sign-in intent and for the recovery intents of
        // UserRecoverableAuthIOException, so both kinds of result arrive here. Only an OK result
        // that carries data is parsed, and the account or the failure goes to the listeners.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            task.addOnSuccessListener(new SignInSuccessListener(this))
                    .addOnFailureListener(SignInFailureListener.INSTANCE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                // Sign-in starts only when the connectivity check passes. The chosen account comes
                // back through onActivityResult.
                if (MiBandageUtils.checkInternetConnection(getActivity(), true)) {
                    startActivityForResult(this.createSignInClient().getSignInIntent(), 2);
                }
                break;
            case R.id.sign_out_button:
                // The client is built with the same options as sign-in, and the success listener
                // also receives that client.
                if (this.signedInAccount != null) {
                    final GoogleSignInClient client = this.createSignInClient();
                    client.signOut()
                            .addOnSuccessListener(new GoogleRevokeSuccessListener(this, client))
                            .addOnFailureListener(SignOutFailureListener.INSTANCE);
                }
                break;
            case R.id.delete_button:
                // This is set before any check, so a permission prompt raised below is repeated as
                // a delete.
                this.permissionForDelete = true;
                if (this.signedInAccount != null) {
                    // Both storage permissions are required. If either is missing, both are
                    // requested with code 102 and the click stops here; it resumes in
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        break;
                    }

                    if (MiBandageUtils.checkInternetConnection(getActivity(), true)) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                // Runs on the main thread before the background work. It hides the
                                // actions and shows progress while the Drive calls run.
                                downloadButton.hide();
                                deleteButton.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // The credential is limited to the app data scope and bound to
                                    // the signed-in account. The restore task builds the same
                                    // Drive client again.
                                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                            BackupCloudFragment.this.getContext(),
                                            Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                                    credential.setSelectedAccount(BackupCloudFragment.this.signedInAccount.getAccount());

                                    Drive.Builder driveBuilder = new Drive.Builder(
                                            UiUtils.newHttpTransport(),
                                            JacksonFactory.getDefaultInstance(),
                                            credential);
                                    driveBuilder.setApplicationName(BackupCloudFragment.this.getContext().getString(R.string.app_name));
                                    UiUtils.applyDriveServer(driveBuilder);

                                    Drive drive = driveBuilder.build();

                                    Drive.Files.List listRequest = drive.files().list();
                                    // Only the hidden appDataFolder space is listed. The listing
                                    // returns the fields the code reads: id for delete and
                                    // download, and createdTime for the sync time.
                                    listRequest.setSpaces("appDataFolder");
                                    listRequest.setFields("nextPageToken, files(id,name,createdTime,size)");

                                    FileList fileList = listRequest.execute();
                                    if (!fileList.isEmpty()) {
                                        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                            // Each listed file is deleted with its own request. If
                                            // one request throws, the loop stops and the remaining
                                            // files stay in the cloud.
                                            drive.files().delete(file.getId()).execute();
                                        }
                                    }

                                } catch (UserRecoverableAuthIOException e) {
                                    // When the account needs the user's consent, the recovery
                                    // intent is started with code 2 so that its result reaches
                                    // onActivityResult. The delete itself is not repeated here.
                                    MiBandageApp.logError("BackupCloudFragment.delete.Auth()", e);
                                    BackupCloudFragment.this.startActivityForResult(e.getIntent(), 2);
                                } catch (IOException e) {
                                    MiBandageApp.logError("BackupCloudFragment.delete()", e);
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // onPostExecute runs after every outcome because doInBackground
                                // catches its errors, so the stored sync time is cleared even if
                                // some deletes failed.
                                if (BackupCloudFragment.this.getSettings() != null) {
                                    BackupCloudFragment.this.getSettings().removeKey("pref_backup_cloud_sync_time");
                                }

                                // The views are null after onDestroy, so the UI is updated only
                                // while they still exist. With the sync time removed, the saved
                                // time is 0, and updateUi then starts a new info task even when
                                // offline.
                                if (BackupCloudFragment.this.progressBar != null && BackupCloudFragment.this.downloadButton != null) {
                                    BackupCloudFragment.this.progressBar.setVisibility(View.GONE);
                                    BackupCloudFragment.this.downloadButton.show();

                                    BackupCloudFragment.this.updateUi();
                                }
                            }
                        }.execute();
                    }
                }
                break;
            case R.id.restore_button:
                // False makes restore the action that is repeated after a permission grant.
                this.permissionForDelete = false;
                if (this.signedInAccount != null) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        break;
                    }

                    if (MiBandageUtils.checkInternetConnection(getActivity(), true)) {
                        // When external storage is mounted, the backup folder is created if it is
                        // missing, before the download starts.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            File backupDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFolderPath);
                            if (!backupDir.exists()) {
                                backupDir.mkdirs();
                            }
                        }

                        new AsyncTask<Void, Void, com.google.api.services.drive.model.File>() {
                            @Override
                            protected void onPreExecute() {
                                BackupCloudFragment.this.downloadButton.hide();
                                BackupCloudFragment.this.deleteButton.setVisibility(View.INVISIBLE);
                                BackupCloudFragment.this.progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected com.google.api.services.drive.model.File doInBackground(Void... params) {
                                // result stays null when nothing is listed or a call fails.
                                // onPostExecute then leaves the stored sync time unchanged.
                                com.google.api.services.drive.model.File result = null;

                                try {
                                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                            BackupCloudFragment.this.getContext(),
                                            Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                                    credential.setSelectedAccount(BackupCloudFragment.this.signedInAccount.getAccount());

                                    Drive.Builder driveBuilder = new Drive.Builder(
                                            UiUtils.newHttpTransport(),
                                            JacksonFactory.getDefaultInstance(),
                                            credential);
                                    driveBuilder.setApplicationName(BackupCloudFragment.this.getContext().getString(R.string.app_name));
                                    UiUtils.applyDriveServer(driveBuilder);

                                    Drive drive = driveBuilder.build();

                                    Drive.Files.List listRequest = drive.files().list();
                                    listRequest.setSpaces("appDataFolder");
                                    listRequest.setFields("nextPageToken, files(id,name,createdTime,size)");

                                    FileList fileList = listRequest.execute();
                                    // A download happens only when the listing holds at least one
                                    // file.
                                    if (!fileList.isEmpty() && !fileList.getFiles().isEmpty()) {
                                        File outFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
                                        // An existing local backup is kept by renaming it with a
                                        // minute-resolution timestamp, with a counter added when
                                        // that name is already taken.
                                        if (outFile.exists()) {
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH-mm");
                                            String stamp = dateFormat.format(new Date());
                                            File newNameFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFolderPath + File.separator + stamp + ".bak");
                                            // If stamp.bak is taken, stamp_1.bak is tried next,
                                            // then stamp_2.bak, and so on until an unused name is
                                            // found.
                                            for (int i = 1; newNameFile.exists(); i++) {
                                                newNameFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFolderPath + File.separator + stamp + "_" + i + ".bak");
                                            }
                                            // The IOException is caught below, so nothing is
                                            // downloaded and the existing file keeps its name.
                                            if (!outFile.renameTo(newNameFile)) {
                                                throw new IOException("Could not keep the existing backup");
                                            }
                                            // outFile again points at the fixed backup path, which
                                            // is now free for the download.
                                            outFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
                                        }

                                        // Takes the first listed file; the list request does not
                                        // set any ordering.
                                        result = (com.google.api.services.drive.model.File) fileList.getFiles().get(0);

                                        outFile.createNewFile();

                                        // try-with-resources closes the stream even when the
                                        // download throws.
                                        try (FileOutputStream outStream = new FileOutputStream(outFile)) {
                                            drive.files().get(result.getId()).executeMediaAndDownloadTo(outStream);
                                        }
                                        // The local file's modified time becomes the cloud file's
                                        // creation time in milliseconds. onPostExecute stores the
                                        // same value as the sync time.
                                        outFile.setLastModified(result.getCreatedTime().getValue());
                                        return result;
                                    }

                                } catch (UserRecoverableAuthIOException e) {
                                    MiBandageApp.logError("BackupCloudFragment.download.Auth()", e);
                                    BackupCloudFragment.this.startActivityForResult(e.getIntent(), 2);
                                } catch (IOException e) {
                                    MiBandageApp.logError("BackupCloudFragment.download()", e);
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(com.google.api.services.drive.model.File result) {
                                // The sync time is stored only after a successful download.
                                if (result != null && BackupCloudFragment.this.getSettings() != null) {
                                    BackupCloudFragment.this.getSettings().setLong("pref_backup_cloud_sync_time", result.getCreatedTime().getValue());
                                }

                                // The download button is not shown directly here; updateUi shows
                                // it again whenever an account is set.
                                if (BackupCloudFragment.this.progressBar != null && BackupCloudFragment.this.downloadButton != null) {
                                    BackupCloudFragment.this.progressBar.setVisibility(View.GONE);

                                    BackupCloudFragment.this.updateUi();
                                }
                            }
                        }.execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BackupActivity activity = (BackupActivity) this.getActivity();
        switch (buttonView.getId()) {
            case R.id.wifi_only_switch:
                // The value goes straight to settings, and updateUi reads it back through
                // getBackupCloudOnlyWifi. If updateUi changes the switch state, this listener runs
                // and writes that same value again.
                this.getSettings().setBoolean("pref_backup_cloud_only_wifi", isChecked);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both grants must succeed, in the order they were requested. The retry goes through
        // the button that asked for them.
        if (requestCode == 102 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // callOnClick sends the click through onClick again, which checks permissions and
            // connectivity once more before it starts the task.
            if (this.permissionForDelete) {
                this.deleteButton.callOnClick();
            } else {
                this.downloadButton.callOnClick();
            }
        }
    }

    @Override
    public void onDestroy() {
        // References are dropped and listeners detached. The Drive tasks check progressBar and
        // downloadButton for null before touching the UI after this point.
        this.signedInAccount = null;

        this.accountNameText = null;
        this.accountEmailText = null;

        if (this.wifiOnlySwitch != null) {
            this.wifiOnlySwitch.setOnCheckedChangeListener(null);
            this.wifiOnlySwitch = null;
        }

        if (this.signInButton != null) {
            this.signInButton.setOnClickListener(null);
            this.signInButton = null;
        }

        if (this.signOutButton != null) {
            this.signOutButton.setOnClickListener(null);
            this.signOutButton = null;
        }

        if (this.downloadButton != null) {
            this.downloadButton.setOnClickListener(null);
            this.downloadButton = null;
        }

        if (this.progressBar != null) {
            this.progressBar = null;
        }

        // Only the info task is cancelled here. cancel(true) may also interrupt its background
        // thread.
        if (this.backupTask != null) {
            this.backupTask.cancel(true);
            this.backupTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, which also covers returning from the sign-in and permission
        // screens.
        this.updateUi();
    }

    public final void updateUi() {
        // Task callbacks also call this, and they may finish after the fragment has left its
        // activity.
        if (this.getActivity() == null) {
            return;
        }

        if (this.signedInAccount != null) {
            this.accountNameText.setText(this.signedInAccount.getDisplayName());
            this.accountEmailText.setText(this.signedInAccount.getEmail());
            this.accountNameText.setVisibility(View.VISIBLE);
            this.accountEmailText.setVisibility(View.VISIBLE);
            this.signInButton.setVisibility(View.GONE);
            this.signOutButton.setVisibility(View.VISIBLE);
            this.wifiOnlySwitch.setVisibility(View.VISIBLE);
            this.syncTimeLayout.setVisibility(View.VISIBLE);
            this.downloadButton.show();

            final boolean hasNet = MiBandageUtils.checkInternetConnection(this.getActivity(), false);

            // Until the info task or the saved time fills them in, the time field is blank,
            // restore is disabled and delete is hidden.
            this.syncTimeEdit.setText(" ");
            this.downloadButton.setEnabled(false);
            this.deleteButton.setVisibility(View.INVISIBLE);

            final long savedTime = this.getSettings().getBackupCloudSyncTime();

            // Online, or whenever no time is saved (0), a new info task replaces any running one.
            // Offline with a saved time, that time is shown and restore and delete become
            // available at once. For example, offline with 0 saved still starts the task.
            if (hasNet || savedTime == 0) {
                if (this.backupTask != null) {
                    this.backupTask.cancel(true);
                }

                this.backupTask = new DriveBackupInfoTask(this);
                this.backupTask.execute();
            } else {
                if (savedTime != 0) {
                    this.syncTimeEdit.setText(UiUtils.formatDateTime(this.getContext(), savedTime));
                    this.downloadButton.setEnabled(true);
                    this.deleteButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The signed-out layout hides the account and backup controls and leaves only the
            // sign-in button.
            this.accountNameText.setVisibility(View.GONE);
            this.accountEmailText.setVisibility(View.GONE);
            this.signInButton.setVisibility(View.VISIBLE);
            this.signOutButton.setVisibility(View.GONE);
            this.wifiOnlySwitch.setVisibility(View.GONE);
            this.syncTimeLayout.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);

            this.downloadButton.hide();
        }

        // The switch state is set from settings in both layouts.
        final boolean cloudOnlyWifi = this.getSettings().getBackupCloudOnlyWifi();
        this.wifiOnlySwitch.setChecked(cloudOnlyWifi);
    }


    /**
     * Sign-in and sign-out use the same options: the email plus the Drive appdata and file scopes.
     * The tasks' credential uses the appdata scope.
     */
    public final GoogleSignInClient createSignInClient() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(
                        new Scope("https://www.googleapis.com/auth/drive.appdata"),
                        new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        return GoogleSignIn.getClient(this.getContext(), signInOptions);
    }

}
