package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.ui.PulseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


import unnamed.BandConnection;
import unnamed.MiBandPreferences;

@RunWith(RobolectricTestRunner.class)
public class PulseContinuousServiceTest {

    /** The measurement state is static, as it outlives the service; each test starts from none. */
    @Before
    @After
    public void reset() {
        BandConnection.continuousPulseMode = false;
        PulseContinuousService.startTime = 0;
        PulseContinuousService.lastNotifyTime = 0;
        PulseContinuousService.lastAlertTime = 0;
        PulseContinuousService.updateCount = 0;
        PulseContinuousService.highCount = 0;
    }

    /** Hands one heart-rate value from the band to the running service, as sendPulse does. */
    private static void send(ServiceController<PulseContinuousService> service, int value, int startId) {
        service.withIntent(new Intent(ApplicationProvider.getApplicationContext(), PulseContinuousService.class)
                .setAction("hu.selronia.mibandage.action.NOTIFICATION_PULSE_CONTINUOUS")
                .putExtra("hu.selronia.mibandage.extra.PULSE_VALUE", value)).startCommand(0, startId);
        shadowOf(service.get().looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The button on the continuous tab starts the service with both alerts switched on; once
     * five values lie above the low limit, a value at the limit alerts, a high value right after it
     * waits for the 15 s alert pause, and the ongoing notification shows the latest value.
     */
    @Test
    public void continuousMonitoringAlertsAndNotification() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PulseActivity pulse = Robolectric.buildActivity(PulseActivity.class).setup().get();
        ((TabLayout) pulse.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        pulse.findViewById(2131297521).performClick();
        pulse.findViewById(2131297518).performClick();
        pulse.findViewById(R.id.button_pulse_continuous).performClick();
        Intent start = null;
        for (Intent started : shadowOf(pulse.getApplication()).getAllStartedServices()) {
            if (PulseContinuousService.class.getName().equals(started.getComponent().getClassName())) {
                start = started;
            }
        }
        assertEquals("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ON", start.getAction());

        ServiceController<PulseContinuousService> service = Robolectric.buildService(PulseContinuousService.class, start);
        service.create().startCommand(0, 1);
        shadowOf(service.get().looper).idle();
        // the band has switched its continuous measurement on
        BandConnection.continuousPulseMode = true;
        for (int i = 0; i < 5; i++) {
            send(service, 100, 2 + i);
        }
        // five values above the low limit arm the low alert; none of them alerted
        assertEquals(5, PulseContinuousService.highCount);
        assertEquals(0, PulseContinuousService.lastAlertTime);
        MiBandPreferences settings = MiBandageApp.getSettings();
        send(service, settings.getPulseContinuousSignalEndLowValue(), 7);
        long alerted = PulseContinuousService.lastAlertTime;
        assertTrue(alerted > 0);
        send(service, settings.getPulseContinuousSignalEndValue() + 10, 8);
        assertEquals(alerted, PulseContinuousService.lastAlertTime);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        View shown = notification.contentView.apply(pulse.getApplication(), new FrameLayout(pulse.getApplication()));
        assertEquals(String.valueOf(settings.getPulseContinuousSignalEndValue() + 10), ((TextView) shown.findViewById(R.id.v)).getText().toString());
    }
}
