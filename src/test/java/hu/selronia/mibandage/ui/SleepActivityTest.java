/*
 * Seeds activity.db with five days of per-minute rows and the step table with each day's totals,
 * then walks through the sleep screens. The drawer opens SleepActivity, a card in its list of
 * nights opens SleepDetailsActivity, the second tab builds weekly charts, and the export menu
 * writes a file. Background loads run inline through the overridden AsyncTask executor, but their
 * posted results still need settle() on the main looper. Lists need layout() before any row
 * exists. StepActivityTest and StepGoalTest reuse writeNights, settle and layout.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.ActivityDatabase;
import unnamed.StepDatabaseHelper;
import unnamed.StepEntry;
import unnamed.StepRecord;

@RunWith(RobolectricTestRunner.class)
public class SleepActivityTest {

    /**
     * Writes whole days of per-minute rows to activity.db the way the sync stores them: asleep from
     * 23:00 to 06:59 (kind 112, still and restless half hours), walking the rest of the day.
     */
    static void writeNights(int year, int month, int firstDay, int days) {
        // One row per minute, so days * 1440 rows, for example 7200 for the five days used here.
        ArrayList<StepRecord> rows = new ArrayList<>();
        // Calendar months count from zero, hence month - 1; adding one minute at a time then rolls
        // over midnight and month ends by itself.
        Calendar c = new GregorianCalendar(year, month - 1, firstDay, 0, 0, 0);
        for (int i = 0; i < days * 1440; i++) {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Hours 23 and 0 to 6 are asleep, which is 480 minutes a night. The other 960 minutes
            // of each day walk at 20 steps a minute, which makes the 19200 daily steps seen in the
            // step tests.
            boolean asleep = hour >= 23 || hour < 7;
            // Within a sleeping hour the first half is still (intensity 0) and the second half
            // restless (5); awake minutes use 60.
            int intensity = asleep ? (minute < 30 ? 0 : 5) : 60;
            rows.add(new StepRecord(c.getTimeInMillis(), c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), hour, minute,
                    asleep ? 112 : 1, intensity, asleep ? 0 : 20, asleep ? 55 : 80));
            c.add(Calendar.MINUTE, 1);
        }
        // All rows go in with one insert call, and the helper is closed before the screens read
        // the data.
        ActivityDatabase db = new ActivityDatabase(ApplicationProvider.getApplicationContext());
        db.insertActivities(rows);
        db.close();
    }

    /** The screens' AsyncTasks run at once on the calling thread, so each test sees them done. */
    @Before
    public void runTasksAtOnce() {
        // overrideExecutor makes AsyncTask bodies run on the calling thread, while their results
        // still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the main looper until the posted results of the screens' loads are handled. */
    static void settle() {
        // Several passes are needed because handling one posted result can post further work, such
        // as a list refresh after a load.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays a list out on a phone-sized area so that its rows are bound. */
    static void layout(View view) {
        // Robolectric lays nothing out by itself. An exact 1080 by 6000 area is tall enough for
        // every card checked here to be bound as a child, so getChildAt finds it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Five synced days open from the drawer as four nights; a night's card opens its details,
     * the weekly tab charts the nights, and the export writes every activity row.
     */
    @Test
    public void sleepHistoryDetailsWeeklyAndExport() throws Exception {
        // Days March 4 to 8, 2024.
        writeNights(2024, 3, 4, 5);
        StepDatabaseHelper steps = new StepDatabaseHelper(ApplicationProvider.getApplicationContext());
        // The totals rows are stamped 23:59 of each day, and their distance and calories feed the
        // per-minute values in the export checked at the end.
        for (int day = 4; day <= 8; day++) {
            // the day's totals as the band reports them: 0.75 m and 1/16 kcal a step
            steps.insertStep(new StepEntry(new GregorianCalendar(2024, 2, day, 23, 59).getTimeInMillis(),
                    2024, 10, 3, day, 23, 59, 19200, 14400, 1200, 8000, 90));
        }
        steps.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sleep, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class, started).setup().get();
        // The first settle lets the nights load, and the second one, after layout, lets the bound
        // rows finish.
        settle();
        RecyclerView list = sleep.findViewById(R.id.activity_recycler_view);
        layout(list);
        settle();
        // the oldest day only gives the bedtime of the night after it
        assertEquals(4, list.getAdapter().getItemCount());
        // The first child is the newest night, titled by the morning it ends on: 23:00 on March 7
        // to 06:59 on March 8.
        View night = list.getChildAt(0);
        assertEquals("Fri, Mar 8", text(night, R.id.title_time));
        assertEquals("11:00 PM", text(night, R.id.text_go_to_bed_time));
        assertEquals("6:59 AM", text(night, R.id.text_go_up_time));
        // From 23:00 to the end of the 06:59 minute is 480 minutes.
        assertEquals("8h 0m", text(night, R.id.text_time_range));
        assertEquals("4h 0m", text(night, R.id.text_sleep_sum));
        assertEquals("3h 30m", text(night, R.id.text_activity_sum));
        assertEquals("7h 30m", text(night, R.id.title_light_and_deep));

        // Tapping the card starts the details screen, which is then built from that intent.
        night.findViewById(R.id.card).performClick();
        Intent details = shadowOf(sleep).getNextStartedActivity();
        assertEquals(SleepDetailsActivity.class.getName(), details.getComponent().getClassName());
        SleepDetailsActivity detailsScreen = Robolectric.buildActivity(SleepDetailsActivity.class, details).setup().get();
        settle();
        View page = detailsScreen.findViewById(R.id.containerContent);
        assertEquals("Fri, Mar 8", text(page, R.id.sleep_date));
        assertEquals("7h 30m", text(page, R.id.sleep_details_total_value));
        assertEquals("8h 0m", text(page, R.id.sleep_details_in_bed_value));
        RecyclerView periods = page.findViewById(R.id.sleep_details_list);
        // The alternating still and restless half hours give more than two periods.
        assertTrue(periods.getAdapter().getItemCount() > 2);

        // Tab 1 is the weekly view.
        sleep.tabLayout.getTabAt(1).select();
        settle();
        RecyclerView weeks = sleep.findViewById(R.id.sleep_week_list);
        // The first layout binds the week rows and only then do their charts load, so the list is
        // settled and laid out again before the chart is read.
        layout(weeks);
        settle();
        layout(weeks);
        assertTrue(weeks.getAdapter().getItemCount() > 0);
        SleepWeeklyChartsView chart = weeks.getChildAt(0).findViewById(R.id.sleep_chart);
        assertTrue(chart.sleepDataByDay.size() > 0);
        // "PHASE" is the mode the weekly chart opens in.
        assertEquals("PHASE", chart.mode);

        // Mounted storage and the write permission are both granted so the export can write under
        // MiBandage/Sleep.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(sleep.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(sleep).clickMenuItem(R.id.action_sleep_export));
        File[] exported = new File(Environment.getExternalStorageDirectory(), "MiBandage/Sleep").listFiles();
        assertEquals(1, exported.length);
        List<String> rows = Files.readAllLines(exported[0].toPath());
        // Every minute of the five days is written, asleep or not: 5 × 1440 = 7200 lines.
        assertEquals(5 * 1440, rows.size());
        // At noon on March 4 the row holds 20 steps. It also holds 15.0 = 20 × 14400 / 19200
        // metres and 1.25 = 20 × 1200 / 19200 kcal, taken from that day's totals, then the stored
        // 80.
        assertTrue(rows.contains("03-04-2024 12:00:00,20,15.0,1.25,80"));
        // An asleep minute has zero steps, so its distance and calories are zero too, followed by
        // the stored 55.
        assertTrue(rows.contains("03-05-2024 02:00:00,0,0.0,0.0,55"));
    }
}
