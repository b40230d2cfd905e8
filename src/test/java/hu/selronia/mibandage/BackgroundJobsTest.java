package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.MiBandPreferences;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static final String MAC = "C8:0F:10:11:12:13";

    /**
     * J8: when the band goes away the abandoned-phone alarm is armed; when it rings while the band
     * is still away it posts its notification and re-arms; the band's return dismisses it.
     */
    @Test
    public void abandonedPhoneAlarm() {
        Context context = ApplicationProvider.getApplicationContext();
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_abandoned", true);
        settings.setString("pref_abandoned_notif_interval", "30");
        settings.setString("pref_abandoned_notif_text", "Your phone stayed here");

        long before = System.currentTimeMillis();
        DeviceIntentService.handleAction(context, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= before + 30000L);

        DeviceIntentService.handleAction(context, new Intent("hu.selronia.mibandage.action.ABANDONED_ALARM"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995);
        assertEquals("Your phone stayed here", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertNotNull(alarms.getNextScheduledAlarm());

        DeviceIntentService.handleAction(context, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertNull(shadowOf(notifications).getNotification("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995));
    }

    /**
     * J30: an unplugged phone at or below the set level sends the low-battery text to the band and
     * arms the repeat; above the level nothing is sent.
     */
    @Test
    public void phoneBatteryLowAlert() {
        Context context = ApplicationProvider.getApplicationContext();
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_battery_phone_low", true);
        settings.setInt("pref_battery_phone_low_level_in_percent", 15);

        DeviceIntentService.handleAction(context, battery(40));
        assertTrue(serviceIntents(context).isEmpty());

        DeviceIntentService.handleAction(context, battery(12));
        assertTrue(MiBandageApp.getServicePreferences(context).contains("pref_battery_phone_last_notification_time"));
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        List<Intent> sent = serviceIntents(context);
        assertEquals(1, sent.size());
        assertEquals(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.name(), sent.get(0).getAction());
        assertEquals(context.getString(R.string.battery_phone_low_message, 12), sent.get(0).getStringExtra("hu.selronia.mibandage.extra.TEXT"));
        ShadowLooper.idleMainLooper();
    }

    /**
     * J51: when the stored band connects, the app's own scheduler queues WorkerMiB as the unique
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
        new AndroidBroadcastReceiver().onReceive(context, connected);
        ShadowLooper.idleMainLooper();
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("MI_BANDAGE_TAG_WORKER_PERIODIC").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(WorkerMiB.class.getName()));
        assertFalse(work.get(0).getState().isFinished());
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    /** The intents for MiBandIntentService sent since the last call, unwrapped from the relay to the service process. */
    private static List<Intent> serviceIntents(Context context) {
        List<Intent> intents = new ArrayList<>();
        Intent started;
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            intents.add(started);
        }
        for (Intent broadcast : shadowOf((Application) context).getBroadcastIntents()) {
            Bundle relayed = broadcast.getBundleExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE");
            if (relayed != null) {
                intents.add((Intent) relayed.getParcelable("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE"));
            }
        }
        shadowOf((Application) context).clearBroadcastIntents();
        return intents;
    }
}
