/*
 * Robolectric test of the automatic backup schedule. It sets every day of the week and a backup
 * time three seconds from now, then turns the switch on and reads the armed alarm from the
 * service's AlarmManager. It waits in real time until that moment passes, fires the alarm, and
 * checks that the file was written and the next day's alarm armed.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import fakeband.ServiceRunner;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupScheduleTest {

    @After
    public void tearDown() {
        ServiceRunner.reset();
    }

    /**
     * Turning the automatic backup on arms the alarm for today's backup time; when that
     * time comes and the alarm rings, the backup file is written and the next day's alarm is armed.
     */
    @Test
    public void automaticBackupRunsAtItsTime() throws Exception {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Local midnight today is the base that the backup time is measured from.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(app, DeviceIntentService.class);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        idle();
        // The stored time is in milliseconds since local midnight; for example, at 10:00:00.000
        // the slot is 10:00:03 and the stored value is 36,003,000.
        long slot = System.currentTimeMillis() + 3000L;
        MiBandageApp.getSettings().setString("pref_backup_auto_days", "1,2,3,4,5,6,7");
        MiBandageApp.getSettings().setLong("pref_backup_auto_time", slot - midnight.getTimeInMillis());
        activity.findViewById(R.id.auto_switch).performClick();
        assertTrue(ServiceRunner.settle(20000));
        // the service's own context (its locale's) holds the alarms it arms
        ShadowAlarmManager alarms = shadowOf(ServiceRunner.service(DeviceIntentService.class).getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is armed at exactly the slot time.
        assertEquals(slot, alarm.getTriggerAtMs());
        File backup = new File(Environment.getExternalStorageDirectory(), BackupActivity.backupFilePath);
        // No backup file exists before the alarm fires.
        assertFalse(backup.exists());

        // The loop advances the main looper and sleeps until the real clock passes the slot, so
        // the alarm fires at or after its time.
        while (System.currentTimeMillis() < slot) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100L);
        }
        alarms.fireAlarm(alarm);
        assertTrue(ServiceRunner.settle(20000));
        assertTrue(backup.length() > 0);
        // The next alarm is one day later, slot plus 86,400,000 ms.
        assertEquals(slot + DateUtils.DAY_IN_MILLIS, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
