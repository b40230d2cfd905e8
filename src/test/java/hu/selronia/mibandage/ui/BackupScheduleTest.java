package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupScheduleTest {

    /**
     * J45 schedule: turning the automatic backup on arms the alarm for today's backup time; when that
     * time comes and the alarm rings, the backup file is written and the next day's alarm is armed.
     */
    @Test
    public void automaticBackupRunsAtItsTime() throws Exception {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        idle();
        long slot = System.currentTimeMillis() + 3000L;
        MiBandageApp.getSettings().setString("pref_backup_auto_days", "1,2,3,4,5,6,7");
        MiBandageApp.getSettings().setLong("pref_backup_auto_time", slot - midnight.getTimeInMillis());
        activity.findViewById(R.id.auto_switch).performClick();
        runEnqueuedBackupWork(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(slot, alarm.getTriggerAtMs());
        File backup = new File(Environment.getExternalStorageDirectory(), BackupActivity.backupFilePath);
        assertFalse(backup.exists());

        while (System.currentTimeMillis() < slot) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100L);
        }
        alarms.fireAlarm(alarm);
        idle();
        runEnqueuedBackupWork(app);
        assertTrue(backup.length() > 0);
        assertEquals(slot + DateUtils.DAY_IN_MILLIS, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * The job scheduler that runs JobIntentService work is not under Robolectric: the backup work
     * enqueued is run here as it would run it.
     */
    private static void runEnqueuedBackupWork(MiBandageApp app) {
        assertTrue(!app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        app.getSystemService(JobScheduler.class).cancelAll();
        DeviceIntentService.handleAction(app, new Intent("hu.selronia.mibandage.action.BACKUP_AUTO"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
