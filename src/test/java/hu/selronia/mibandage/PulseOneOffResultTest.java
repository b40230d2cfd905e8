package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.core.app.ApplicationProvider;

import fakeband.ServiceRunner;

import hu.selronia.mibandage.widget.PulseWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PulseOneOffResultTest {

    @After
    public void tearDown() {
        ServiceRunner.reset();
    }

    /**
     * Taps the pulse widget, lets its measurement end 20 s later (PULSE_CONTINUOUS_ONE_OFF, as
     * stopPulseContinuous sends it) and returns the result the stop reported.
     */
    private static boolean measureOnWidget() {
        Context context = ApplicationProvider.getApplicationContext();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getBooleanExtra("hu.selronia.mibandage.extra.REMINDER_SYNC_RESULT", false));
            }
        };
        context.registerReceiver(receiver, new IntentFilter("hu.selronia.mibandage.action.PULSE_RESULT"));
        try {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
            int widgetId = widgets.createWidget(PulseWidgetProvider.class, R.layout.widget_pulse_small);
            widgets.getViewFor(widgetId).findViewById(R.id.widget_container).performClick();
            // the start's result, then the stop's once the widget ends the measurement
            assertTrue(ServiceRunner.runUntil(() -> results.size() == 1, 30000));
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            assertTrue(ServiceRunner.runUntil(() -> results.size() == 2, 30000));
            return results.get(1);
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * The one-shot stop reports what happened: no band to tell is a failure, while a measurement
     * left on for the continuous monitoring is not.
     */
    @Test
    public void oneOffStopReportsWhatHappened() {
        assertEquals(false, measureOnWidget());
        PulseContinuousService.running = true;
        try {
            assertEquals(true, measureOnWidget());
        } finally {
            PulseContinuousService.running = false;
        }
    }
}
