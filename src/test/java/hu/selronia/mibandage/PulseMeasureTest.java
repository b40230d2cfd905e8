/*
 * Drives heart rate end to end against a FakeBand paired anew in setUp. A PULSE_ON broadcast must
 * make the band start measuring and set the next scheduled time; a PULSE fetch must then bring the
 * band's reading into pulse.db, and the daily tab must show its day. PULSE_OFF must stop the band
 * and remove that next time. The second test taps the measure button and expects an unsynchronized
 * local reading on the daily tab. Every wait goes through ServiceRunner with a timeout rather than
 * a fixed sleep.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import unnamed.BandCharacteristic;
import unnamed.FetchServiceHelper;
import unnamed.MiBandPreferences;
import hu.selronia.mibandage.ui.PulseActivity;

import unnamed.PulseDatabase;
import unnamed.PulseFragment;
import unnamed.PulseReading;

/** Heart rate on a phone-side schedule (PULSE_ON / PULSE_OFF) and at once through the band. */
@RunWith(RobolectricTestRunner.class)
public class PulseMeasureTest {
    /**
     * Each assertion on the band goes through this object: find searches the writes it received,
     * and data.lastMeasured gives the value it last measured.
     */
    private FakeBand band;
    private Application app;

    /**
     * Pairs the band and waits up to 40 s, so no pairing work is still pending when a test begins.
     */
    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(40000));
    }

    @After
    public void tearDown() {
        // Each setUp installs its own band, so this shuts down the one the finished test used.
        band.shutdown();
    }

    /**
     * The PULSE_ON alarm makes the band measure and arms the next alarm; the reading comes into
     * pulse.db with the next pulse fetch; PULSE_OFF stops the band's measuring and the alarm.
     */
    @Test
    public void pulseOnMeasuresAndPulseOffStops() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        // The schedule must be on and all-day for PULSE_ON to measure; 600000 ms is a 10-minute
        // interval, so the next time lands after now.
        settings.setBoolean("pref_pulse", true);
        settings.setBoolean("pref_pulse_time_all_day", true);
        settings.setLong("pref_pulse_interval", 600000L);

        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction("hu.selronia.mibandage.action.PULSE_ON"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.PULSE_START)) != null, 60000));
        // A next time later than now shows that PULSE_ON set the following measurement.
        assertTrue(settings.getLong("pref_pulse_time_set_next", 0L) > System.currentTimeMillis());
        // the band measures, then the reading waits in its history for the next fetch
        assertTrue(ServiceRunner.runUntil(() -> band.data.lastMeasured() != 0, 40000));

        Intent fetch = new Intent(app, AndroidBroadcastReceiver.class);
        fetch.setAction("hu.selronia.mibandage.action.FETCH");
        // The PULSE type limits the fetch to heart rate; request code 0 with FLAG_UPDATE_CURRENT
        // reuses any matching pending intent and replaces its extras.
        fetch.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", FetchServiceHelper.FetchType.PULSE);
        fetch.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", PendingIntent.getBroadcast(app, 0,
                new Intent("hu.selronia.mibandage.action.FETCH_RESULT").setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT));
        app.sendBroadcast(fetch);
        // latestPulse returns null until a synchronized reading exists; the 120000 ms window (two
        // minutes) rejects older readings, so only this run's fetch can pass.
        assertTrue(ServiceRunner.runUntil(() -> latestPulse() != null
                && latestPulse().getTimestamp() > System.currentTimeMillis() - 120000L, 120000));
        // The stored value must equal the value the band measured.
        assertEquals(band.data.lastMeasured(), latestPulse().getPulse());
        PulseActivity screen = Robolectric.buildActivity(PulseActivity.class).setup().get();
        assertTrue(ServiceRunner.runUntil(() -> {
            // "f0" is the tag the paging adapter gives the fragment at position 0, the daily page.
            PulseFragment daily = (PulseFragment) screen.getSupportFragmentManager().findFragmentByTag("f0");
            return daily != null && daily.adapter != null && !daily.adapter.dates.isEmpty()
                    && daily.adapter.dates.get(0).day == latestPulse().getDay();
        }, 40000));

        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction("hu.selronia.mibandage.action.PULSE_OFF"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.PULSE_STOP)) != null, 60000));
        assertTrue(ServiceRunner.settle(40000));
        // The key must be gone, not just set to zero.
        assertFalse(settings.hasKey("pref_pulse_time_set_next"));
    }

    /**
     * The scheduled tab's measure button makes the band measure at once; the measurement ends 20 s
     * later, its reading is kept in pulse.db as the phone's own, and the daily tab shows it.
     */
    @Test
    public void measureButtonEndsAndShowsTheReading() {
        PulseActivity screen = Robolectric.buildActivity(PulseActivity.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // Tab 4 is the scheduled tab that holds the measure button.
        tabs.getTabAt(4).select();
        assertTrue(ServiceRunner.settle(40000));
        screen.findViewById(R.id.fab_pulse_measure).performClick();
        // The measurement ends about 20 s after the tap, and the continuous stop write marks that
        // end.
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.PULSE_CONTINUOUS_STOP)) != null, 120000));
        PulseReading kept;
        try (PulseDatabase db = new PulseDatabase(app)) {
            kept = db.getLatestPulse();
        }
        // Not synchronized: the phone stored this reading itself rather than fetching it from the
        // band's history.
        assertFalse(kept.isSynchronized());
        // Any of the three values the sample band reports is accepted, since which one it sends
        // first is not fixed.
        assertTrue(Arrays.asList(71, 74, 77).contains(kept.getPulse()));
        tabs.getTabAt(0).select();
        assertTrue(ServiceRunner.runUntil(() -> {
            RecyclerView daily = screen.findViewById(R.id.recycler_view);
            View today = daily == null ? null : daily.getChildAt(0);
            // The non-empty check waits for the row to be bound; the kept reading may appear as
            // the day's max or its min.
            return today != null && ((TextView) today.findViewById(R.id.text_pulse_max)).getText().length() > 0
                    && (((TextView) today.findViewById(R.id.text_pulse_max)).getText().toString().equals(String.valueOf(kept.getPulse()))
                    || ((TextView) today.findViewById(R.id.text_pulse_min)).getText().toString().equals(String.valueOf(kept.getPulse())));
        }, 40000));
    }

    /**
     * Opens and closes a fresh database on each call; may return null, hence the null check in the
     * fetch wait.
     */
    private PulseReading latestPulse() {
        try (PulseDatabase db = new PulseDatabase(app)) {
            return db.getLatestSynchronizedPulse();
        }
    }
}
