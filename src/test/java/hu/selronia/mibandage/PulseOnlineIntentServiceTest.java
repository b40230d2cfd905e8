/*
 * Stores two readings, 70 and 90, five minutes apart on today's date, then turns the schedule and
 * the shade switch on in the pulse settings tab. The test then reads the notification
 * PulseOnlineIntentService posts. That notification must show 90 as the last reading and 80 as the
 * average, and switching the shade off must remove it and clear the setting. shade() returns null
 * until the service has run.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.PulseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unnamed.PulseDatabase;
import unnamed.PulseReading;

@RunWith(RobolectricTestRunner.class)
public class PulseOnlineIntentServiceTest {

    /**
     * With the phone's measuring schedule on (all day) and the shade switch on in the pulse
     * settings, the shade shows today's last reading and the day's average; switched off there, the
     * shade is gone.
     */
    @Test
    public void heartRateInTheShade() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Calendar c = GregorianCalendar.getInstance();
        // both readings on today's date, also in the first minutes after midnight
        if (c.get(Calendar.HOUR_OF_DAY) > 0 || c.get(Calendar.MINUTE) >= 10) {
            // The readings fall 10 and 5 minutes ago, e.g. 14:20 and 14:25 at 14:30; in the first
            // 10 minutes after midnight they stay at now and now+5, e.g. 00:04 and 00:09, so
            // neither moves to yesterday.
            c.add(Calendar.MINUTE, -10);
        }
        PulseDatabase db = new PulseDatabase(context);
        for (int value : new int[]{70, 90}) {
            // Calendar.MONTH counts from 0, so 1 is added for a 1-based month.
            db.insertPulse(new PulseReading(c.getTimeInMillis(), c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), value));
            c.add(Calendar.MINUTE, 5);
        }
        // Closed before the service runs so its reads see both rows.
        db.close();

        // the system's job scheduler runs the work the app gives PulseOnlineIntentService
        QueuedWork.take(context, PulseOnlineIntentService.class);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PulseActivity pulse = Robolectric.buildActivity(PulseActivity.class).setup().get();
        ((TabLayout) pulse.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The schedule and the all-day switch must both be on before the shade switch takes
        // effect, and getPulseInTime confirms they were applied.
        pulse.findViewById(R.id.switch_pulse).performClick();
        pulse.findViewById(R.id.switch_pulse_all_day).performClick();
        assertTrue(ServiceRunner.runUntil(() -> MiBandageApp.getSettings().getPulseInTime(), 30000));
        pulse.findViewById(R.id.switch_pulse_notification_shade).performClick();
        assertTrue(MiBandageApp.getSettings().getPulseNotificationShade());
        assertTrue(ServiceRunner.runUntil(() -> shade() != null, 30000));
        View shown = shade().contentView.apply(context, new FrameLayout(context));
        // 90 is the later reading; 80 is the mean of 70 and 90.
        assertEquals("90", ((TextView) shown.findViewById(2131297205)).getText().toString());
        assertEquals("80", ((TextView) shown.findViewById(2131297200)).getText().toString());

        // The same switch, tapped again, turns the shade off.
        pulse.findViewById(R.id.switch_pulse_notification_shade).performClick();
        assertTrue(ServiceRunner.runUntil(() -> shade() == null, 30000));
        assertEquals(false, MiBandageApp.getSettings().getPulseNotificationShade());
    }

    /** The pulse notification the service shows in the shade, or null. */
    private static Notification shade() {
        Context service = ServiceRunner.service(PulseOnlineIntentService.class);
        // Null until ServiceRunner has started the service, so the waits keep polling.
        if (service == null) {
            return null;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shade notification is looked up by its tag together with id 9998; absent, this
        // returns null.
        return shadowOf(manager).getNotification("NOTIFICATION_PULSE_ONLINE", 9998);
    }
}
