package hu.selronia.mibandage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.ui.PulseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import unnamed.BandConnection;
import unnamed.MiBandPreferences;

@RunWith(RobolectricTestRunner.class)
public class PulseContinuousServiceTest {

    @After
    public void reset() {
        BandConnection.continuousPulseMode = false;
    }

    /** The band-side actions the service asked MiBandIntentService for, in order. */
    private static List<Intent> bandRequests() {
        List<Intent> requests = new ArrayList<>();
        for (Intent broadcast : shadowOf((Application) ApplicationProvider.getApplicationContext()).getBroadcastIntents()) {
            Bundle relayed = broadcast.getBundleExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE");
            if (relayed != null) {
                requests.add(relayed.getParcelable("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE"));
            }
        }
        return requests;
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
     * J26: the button on the continuous tab starts the service with both alerts switched on; once
     * five values lie above the low limit, a value at the limit vibrates the band with the low
     * pattern, a high value right after it waits for the 15 s alert pause, and the ongoing
     * notification shows the latest value.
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
        assertTrue(bandRequests().stream().noneMatch(r -> r.getAction().startsWith("ALERT")));
        MiBandPreferences settings = MiBandageApp.getSettings();
        send(service, settings.getPulseContinuousSignalEndLowValue(), 7);
        send(service, settings.getPulseContinuousSignalEndValue() + 10, 8);
        List<Intent> alerts = new ArrayList<>();
        for (Intent request : bandRequests()) {
            if (request.getAction().equals("ALERT_VIBRATE_DEFINED")) {
                alerts.add(request);
            }
        }
        assertEquals(1, alerts.size());
        assertArrayEquals(new int[]{settings.getPulseContinuousSignalEndLowIntensity(), settings.getPulseContinuousSignalEndLowPause(),
                settings.getPulseContinuousSignalEndLowTimes()}, alerts.get(0).getIntArrayExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE"));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        View shown = notification.contentView.apply(pulse.getApplication(), new FrameLayout(pulse.getApplication()));
        assertEquals(String.valueOf(settings.getPulseContinuousSignalEndValue() + 10), ((TextView) shown.findViewById(R.id.v)).getText().toString());
    }
}
