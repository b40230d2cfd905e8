package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.QueuedWork;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import unnamed.BandConnection;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * A notification listener left running by an earlier test of this JVM would take the app's
     * service intents; on a phone this process has none.
     */
    @org.junit.Before
    public void noListenerLeftOver() throws Exception {
        java.lang.reflect.Field field = hu.selronia.mibandage.AndroidNotificationListenerService.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * JobIntentService keeps the work enqueuer of the first test that used it, with that test's job
     * scheduler, in a static map; on a phone the process starts without one.
     */
    @org.junit.Before
    public void noJobEnqueuerLeftOver() throws Exception {
        java.lang.reflect.Field field = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        field.setAccessible(true);
        ((java.util.Map<?, ?>) field.get(null)).clear();
    }

    private static final String MAC = "C8:0F:10:11:12:13";

    /**
     * Switched on in the disconnection settings with the user's text, the abandoned-phone alarm
     * arms when the band goes away, rings with the text while the band is still away, and is gone
     * once the band is back.
     */
    @Test
    public void abandonedPhoneAlarm() {
        Application app = ApplicationProvider.getApplicationContext();
        FakeBand band = FakeBand.install(app, MAC, null, FakeBand.SAMPLE);
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(app, DeviceIntentService.class);
        try {
            band.pairWithApp();
            band.setInRange(true);
            assertTrue(ServiceRunner.runUntil(band::isConnected, 60000));

            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            for (String key : new String[]{"pref_screen_disconnected", "pref_screen_disconnected_signals"}) {
                ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main_holder)).findPreference(key).performClick();
                ShadowLooper.idleMainLooper();
            }
            PreferenceFragmentCompat signals = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main_holder);
            signals.findPreference("pref_abandoned").performClick();
            signals.findPreference("pref_abandoned_notif_text").performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText("Your phone stayed here");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            band.setInRange(false);
            // the service's own context (its locale's) holds the alarms and notifications it makes
            Context service = ServiceRunner.service(DeviceIntentService.class);
            ShadowAlarmManager alarms = shadowOf(service.getSystemService(AlarmManager.class));
            assertTrue(ServiceRunner.runUntil(() -> abandonedAlarm(alarms) != null, 60000));
            alarms.fireAlarm(abandonedAlarm(alarms));
            ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));
            assertTrue(ServiceRunner.runUntil(() -> notifications.getNotification("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995) != null, 60000));
            Notification notification = notifications.getNotification("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995);
            assertEquals("Your phone stayed here", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
            assertTrue(ServiceRunner.runUntil(() -> abandonedAlarm(alarms) != null, 60000));

            band.setInRange(true);
            assertTrue(ServiceRunner.runUntil(() -> notifications.getNotification("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995) == null, 60000));
        } finally {
            BandConnection.disconnect();
            band.shutdown();
        }
    }

    /** The armed abandoned-phone alarm, or null. */
    private static ShadowAlarmManager.ScheduledAlarm abandonedAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "hu.selronia.mibandage.action.ABANDONED_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * When the stored band connects, the app's own scheduler queues WorkerMiB as the unique
     * periodic work.
     */
    @Test
    public void bandConnectSchedulesPeriodicWork() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        MiBandageApp.getServicePreferences(context).edit().putString("pref_mi_band_mac_address", MAC).commit();
        MiBandageApp.getPreferences(context).edit().putString("pref_mi_band_mac_address", MAC).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent connected = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        context.sendBroadcast(connected);
        ShadowLooper.idleMainLooper();
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("MI_BANDAGE_TAG_WORKER_PERIODIC").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(WorkerMiB.class.getName()));
        assertFalse(work.get(0).getState().isFinished());
    }
}
