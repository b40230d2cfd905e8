/*
 * Robolectric test of the cloud backup path against a local DriveServer. The app's cloud server
 * setting points at the server's port, QueuedWork runs DeviceIntentService's work, and AsyncTask
 * runs inline. The test makes a local backup, signs in on the cloud tab, switches on automatic
 * backup and leaves the screen. A Wi-Fi connectivity broadcast should then upload the file.
 * Finally the test deletes the local file, renames the reminder, downloads the file from the cloud
 * tab and restores from it.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import drive.DriveServer;

import fakeband.ServiceRunner;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import signin.GoogleSignInStandIn;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class BackupCloudTest {

    /**
     * The server is stopped after each test along with ServiceRunner.reset, so no state carries
     * over into the next test.
     */
    private final DriveServer server = new DriveServer();

    @After
    public void stopServer() {
        server.stop();
        ServiceRunner.reset();
    }

    /**
     * Signed in on the cloud tab, automatic backup switched on after that and Backup left,
     * the backup file goes up to the Drive app-data folder when the phone gets on Wi-Fi; Backup opened
     * again shows the account, its cloud tab's download brings the file back in place, and restoring
     * from it brings back the name of a reminder made in the app and renamed since.
     */
    @Test
    public void driveUploadAndRestore() throws Exception {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // start(0) is called with port 0, and the value it returns becomes the port in the
        // host:port setting.
        PrefsHelper.getDefaultSharedPreferences(app).edit()
                .putString("pref_backup_cloud_server", "127.0.0.1:" + server.start(0)).commit();
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(app, DeviceIntentService.class);

        long reminder = BackupActivityTest.makeReminder("Dentist");
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        BackupActivity activity = screen.get();
        idle();
        activity.findViewById(R.id.btn_restore).performClick();
        idle();
        File backup = new File(Environment.getExternalStorageDirectory(), BackupActivity.backupFilePath);
        // made holds the exact bytes of the local backup, which are later compared with both the
        // uploaded and the downloaded copy.
        byte[] made = Files.readAllBytes(backup.toPath());

        // Page 2 of the pager is the cloud tab with the sign-in button, and page 0 holds the
        // automatic backup switch.
        activity.pager.setCurrentItem(2, false);
        idle();
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                GoogleSignInStandIn.signIn(app, signIn, "ada@example.com", "Ada"));
        idle();
        assertEquals("ada@example.com", MiBandageApp.getSettings().getBackupCloudAccountEmail());
        activity.pager.setCurrentItem(0, false);
        idle();
        activity.findViewById(R.id.auto_switch).performClick();
        // Turning the switch on queues service work, and settle waits up to 20 s for it to finish.
        assertTrue(ServiceRunner.settle(20000));
        idle();
        screen.pause().stop().destroy();

        // A connectivity broadcast of Wi-Fi type, sent after the screen is gone, is what starts
        // the upload.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        idle();
        List<DriveServer.StoredFile> stored = server.files("ada@example.com");
        assertEquals(1, stored.size());
        // The file is stored in the app-data space under the signed-in account.
        assertEquals("appDataFolder", stored.get(0).space);
        assertArrayEquals(made, stored.get(0).content);
        // The stored sync time must equal the creation time the server recorded for the upload.
        assertEquals(stored.get(0).createdTime, MiBandageApp.getSettings().getBackupCloudSyncTime());

        // The local file is deleted, and the assertion checks that it existed, so only the
        // download can bring the file back.
        assertTrue(backup.delete());
        BackupActivityTest.rename(reminder, "Barber");
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        activity.pager.setCurrentItem(2, false);
        idle();
        assertEquals("ada@example.com", ((TextView) activity.findViewById(R.id.account_email)).getText().toString());
        // The restore button is enabled with the saved account, without signing in again.
        assertTrue(activity.findViewById(R.id.restore_button).isEnabled());
        activity.findViewById(R.id.restore_button).performClick();
        idle();
        // The downloaded file is byte for byte the backup that was uploaded.
        assertArrayEquals(made, Files.readAllBytes(backup.toPath()));
        activity.findViewById(R.id.restore_fab).performClick();
        idle();
        // Dentist comes back even though the reminder was renamed to Barber before the download.
        assertEquals("Dentist", BackupActivityTest.reminderTitle(reminder));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
