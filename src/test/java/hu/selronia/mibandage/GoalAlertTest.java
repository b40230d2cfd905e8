package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.StepDatabaseHelper;
import unnamed.StepGoalEntry;

/** The step goal alert: the band is told once when the day's steps pass a goal. */
@RunWith(RobolectricTestRunner.class)
public class GoalAlertTest {
    private FakeBand band;
    private final TimeZone machine = TimeZone.getDefault();

    /** The test's clock reads 20:xx (a time zone it sets): the band's steps of today lie between the two goals. */
    @Before
    public void evening() {
        long hourUtc = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(new SimpleTimeZone((int) ((20 - hourUtc + 36) % 24 - 12) * 3600000, "evening"));
    }

    @After
    public void tearDown() {
        BandConnection.disconnect();
        band.shutdown();
        TimeZone.setDefault(machine);
    }

    private static int goalRowOfToday(Application app) {
        Calendar now = GregorianCalendar.getInstance();
        try (StepDatabaseHelper db = new StepDatabaseHelper(app)) {
            return db.getTopStepForDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)).getGoal();
        }
    }

    /**
     * The band's step count read after it passed the lower of two goals: the band shows the steps
     * reached, today's row keeps goal row 1, and the next read does not alert again.
     */
    @Test
    public void goalPassedAlertsTheBandOnce() {
        Application app = ApplicationProvider.getApplicationContext();
        try (StepDatabaseHelper db = new StepDatabaseHelper(app)) {
            db.insertGoal(new StepGoalEntry(0, true, 5000));
            db.insertGoal(new StepGoalEntry(0, true, 20000));
        }
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C5", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
        Intent read = new Intent(app, AndroidBroadcastReceiver.class).setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER");
        app.sendBroadcast(read);
        assertTrue(ServiceRunner.runUntil(() -> !band.writes(BandCharacteristic.Gatt.ALERT).isEmpty(), 30000));
        assertTrue(ServiceRunner.settle(30000));
        long steps = MiBandageApp.getSettings().getLong("pref_tracker_step", 0L);
        assertTrue(steps >= 5000 && steps < 20000);
        assertEquals(1, band.writes(BandCharacteristic.Gatt.ALERT).size());
        assertNotNull(band.find(w -> w.text != null && w.text.contains("Tracking: " + steps + " steps")));
        assertEquals(1, goalRowOfToday(app));

        app.sendBroadcast(read);
        assertTrue(ServiceRunner.settle(30000));
        assertEquals(1, band.writes(BandCharacteristic.Gatt.ALERT).size());
    }
}
