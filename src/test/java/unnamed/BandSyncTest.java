/*
 * Tests history download from a paired FakeBand. setUp installs and pairs the band and waits for
 * the services to settle. Each test sends FETCH broadcasts, then polls activity.db and pulse.db
 * through short-lived database handles until the expected minute appears. One test then builds
 * StepActivity and PulseActivity and waits until their first page lists yesterday. The other
 * cancels a fetch and checks that nothing was stored until a second fetch runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.ui.PulseActivity;
import hu.selronia.mibandage.ui.StepActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The FETCH action downloads the band's activity and heart-rate history; the screens show the days. */
@RunWith(RobolectricTestRunner.class)
public class BandSyncTest {
    /**
     * Recreated by every setUp and shut down by every tearDown.
     */
    private FakeBand band;
    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(40000));
    }

    @After
    public void tearDown() {
        band.shutdown();
    }

    /**
     * The fetches StepActivity and PulseActivity send (past their signature gate) fill activity.db
     * and pulse.db with the band's minutes and readings; both screens then list yesterday.
     */
    @Test
    public void fetchStoresHistoryAndScreensShowTheDays() {
        StepActivity.sendFetchBroadcast(app);
        // Waits up to 120 s for a stored minute from the last 3 minutes (180,000 ms); a record
        // from an earlier run would be older and would not count.
        assertTrue(ServiceRunner.runUntil(() -> latestActivity() != null
                && latestActivity().getTimestamp() > System.currentTimeMillis() - 3 * 60000L, 120000));
        // Yesterday at 07:45:00.000; the query below spans 07:45:00 to 07:45:59 of that day, so it
        // can match only that minute.
        Calendar yesterday = GregorianCalendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 7);
        yesterday.set(Calendar.MINUTE, 45);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        // Try-with-resources closes the database even when an assert throws.
        try (ActivityDatabase db = new ActivityDatabase(app)) {
            ArrayList<StepRecord> minute = db.getActivitiesBetween(yesterday.getTimeInMillis(), yesterday.getTimeInMillis() + 59000L);
            assertEquals(1, minute.size());
            assertEquals(96, minute.get(0).getSteps());
            assertEquals(104, minute.get(0).getHeartRate());
        }

        // The pulse fetch is built by hand, explicit to AndroidBroadcastReceiver, with a
        // PendingIntent for the result broadcast limited to the app's package.
        Intent fetch = new Intent(app, AndroidBroadcastReceiver.class);
        fetch.setAction("hu.selronia.mibandage.action.FETCH");
        fetch.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", FetchServiceHelper.FetchType.PULSE);
        fetch.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", PendingIntent.getBroadcast(app, 0,
                new Intent("hu.selronia.mibandage.action.FETCH_RESULT").setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT));
        app.sendBroadcast(fetch);
        // The lambda below captures this same Calendar, so the move to 12:15 has to come before
        // the wait.
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        yesterday.set(Calendar.MINUTE, 15);
        assertTrue(ServiceRunner.runUntil(() -> pulsesOn(yesterday).size() == 1, 120000));
        assertEquals(88, pulsesOn(yesterday).get(0).getPulse());

        // Calendar.MONTH counts from 0, so 1 is added; March is 2 in Calendar and 3 here.
        DailyPeriod day = new DailyPeriod(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.WEEK_OF_YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
        StepActivity steps = Robolectric.buildActivity(StepActivity.class).setup().get();
        assertTrue(ServiceRunner.runUntil(() -> {
            // The first page fragment has the tag f0; it and its adapter are null until the
            // activity has created them.
            StepChartFragment daily = (StepChartFragment) steps.getSupportFragmentManager().findFragmentByTag("f0");
            return daily != null && daily.adapter != null && contains(daily.adapter.days, day);
        }, 40000));
        PulseActivity pulse = Robolectric.buildActivity(PulseActivity.class).setup().get();
        assertTrue(ServiceRunner.runUntil(() -> {
            PulseFragment daily = (PulseFragment) pulse.getSupportFragmentManager().findFragmentByTag("f0");
            return daily != null && daily.adapter != null && contains(daily.adapter.dates, day);
        }, 40000));
    }

    /** A fetch the user cancels stores nothing; the fetch after it stores the band's minutes. */
    @Test
    public void fetchAfterCancelledFetchStoresHistory() {
        // The cancel goes out right after the fetch, before the services run, and settle then lets
        // both finish.
        StepActivity.sendFetchBroadcast(app);
        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction("hu.selronia.mibandage.action.FETCH_CANCEL"));
        assertTrue(ServiceRunner.settle(40000));
        // Null means the database holds no activity minute at all.
        assertNull(latestActivity());

        StepActivity.sendFetchBroadcast(app);
        assertTrue(ServiceRunner.runUntil(() -> latestActivity() != null, 120000));
    }

    /**
     * Opens and closes a database handle on each call, since the lambdas poll it repeatedly;
     * returns null while nothing is stored.
     */
    private StepRecord latestActivity() {
        try (ActivityDatabase db = new ActivityDatabase(app)) {
            return db.getLatestActivity();
        }
    }

    private ArrayList<PulseReading> pulsesOn(Calendar at) {
        ArrayList<PulseReading> found = new ArrayList<>();
        try (PulseDatabase db = new PulseDatabase(app)) {
            // The date query takes a month counted from 1; hour and minute are then compared, so
            // only readings of that exact minute count.
            for (PulseReading r : db.getPulsesOnDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH))) {
                if (r.getHour() == at.get(Calendar.HOUR_OF_DAY) && r.getMinute() == at.get(Calendar.MINUTE)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /**
     * Matches on year, month and day only; the week field is not compared. The loop reads a copy
     * of the list.
     */
    private static boolean contains(java.util.List<DailyPeriod> days, DailyPeriod day) {
        for (DailyPeriod d : new ArrayList<>(days)) {
            if (d.year == day.year && d.month == day.month && d.day == day.day) {
                return true;
            }
        }
        return false;
    }
}
