package hu.selronia.mibandage.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.BandCharacteristic;
import unnamed.PulseDatabase;
import unnamed.PulseReading;

@RunWith(RobolectricTestRunner.class)
public class PulseWidgetProviderTest {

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
     * The pulse widget shows the latest reading of pulse.db, and its tap starts a heart-rate
     * measurement on the band that ends 20 s later.
     */
    @Test
    public void showsLatestPulseAndTapMeasures() {
        Context context = ApplicationProvider.getApplicationContext();
        Calendar now = Calendar.getInstance();
        PulseDatabase database = new PulseDatabase(context);
        database.insertPulse(new PulseReading(now.getTimeInMillis() - 60000L, now.get(Calendar.YEAR), now.get(Calendar.WEEK_OF_YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 72));
        database.close();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(PulseWidgetProvider.class, R.layout.widget_pulse_small);
        View view = widgets.getViewFor(widgetId);
        assertEquals("72", ((TextView) view.findViewById(R.id.widget_pulse_lastvalue)).getText().toString());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        view.findViewById(R.id.widget_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_ON", startedActions().get(0));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(startedActions().contains("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_OFF"));
    }

    /**
     * The band's reading of a measurement started by the widget's tap shows on
     * the widget once the measurement ends.
     */
    @Test
    public void tapShowsTheBandsReading() {
        Context context = ApplicationProvider.getApplicationContext();
        // A phone hands the widget's explicit update broadcast to its own provider only; Robolectric
        // hands it to every provider taking the action, which would draw their layouts in its place.
        for (BroadcastReceiver other : shadowOf((Application) context).getReceiversForIntent(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) {
            if (!(other instanceof PulseWidgetProvider)) {
                context.unregisterReceiver(other);
            }
        }
        FakeBand band = FakeBand.install(context, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        try {
            band.pairWithApp();
            assertTrue(ServiceRunner.settle(40000));
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
            int widgetId = widgets.createWidget(PulseWidgetProvider.class, R.layout.widget_pulse_small);
            widgets.getViewFor(widgetId).findViewById(R.id.widget_container).performClick();
            assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.PULSE_CONTINUOUS_STOP)) != null, 120000));
            String shown = ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_pulse_lastvalue)).getText().toString();
            assertTrue(shown, Arrays.asList("71", "74", "77").contains(shown));
        } finally {
            band.shutdown();
        }
    }

    /** The actions of the services started since the last call, in order. */
    private static List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(ApplicationProvider.<Application>getApplicationContext()).getNextStartedService()) != null) {
            actions.add(started.getAction());
        }
        return actions;
    }
}
