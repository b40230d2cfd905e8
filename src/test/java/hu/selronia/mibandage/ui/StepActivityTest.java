/*
 * Checks the step screens against the same five seeded days the sleep test writes. The drawer
 * opens StepActivity, whose daily, weekly and monthly tabs show the sums; a day's menu button
 * opens StepDetailsActivity; and the export menu writes the minutes that have steps. Screen
 * contents are compared as text. texts() walks the visible views depth first and joins every
 * non-empty TextView with " | ", so assertions match a run of labels in layout order. show()
 * combines the sleep test's settle and layout so lists and their nested views are bound before
 * they are read.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.StepDatabaseHelper;
import unnamed.StepEntry;

@RunWith(RobolectricTestRunner.class)
public class StepActivityTest {

    @Before
    public void runTasksAtOnce() {
        // As in the sleep test, AsyncTask bodies run inline; this is set before each test builds
        // its screens.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The texts of the visible views under a view, in layout order. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // A view that is not visible hides its whole subtree, so neither it nor any of its
        // children is read.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so a blank label leaves no extra separator; two labels "A"
        // and "B" give "A | B | ".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Lays a screen's part out and lets its loads finish. */
    static void show(View v) {
        // The first layout binds rows whose loads post more results, and after settling, the
        // second layout binds what those results added.
        SleepActivityTest.settle();
        SleepActivityTest.layout(v);
        SleepActivityTest.settle();
        SleepActivityTest.layout(v);
    }

    /** Five synced days: 16 hours of walking a day (19200 steps) and the band's day totals. */
    static void writeDays() {
        // These are the same minute rows as the sleep test: 960 walking minutes a day at 20 steps,
        // giving 19200 steps.
        SleepActivityTest.writeNights(2024, 3, 4, 5);
        StepDatabaseHelper steps = new StepDatabaseHelper(ApplicationProvider.getApplicationContext());
        for (int day = 4; day <= 8; day++) {
            // Following the sleep test's note, 14400 m and 1200 kcal are 0.75 m and 1/16 kcal for
            // each of the 19200 steps.
            steps.insertStep(new StepEntry(new GregorianCalendar(2024, 2, day, 23, 59).getTimeInMillis(),
                    2024, 10, 3, day, 23, 59, 19200, 14400, 1200, 8000, 90));
        }
        steps.close();
    }

    /**
     * The synced days show as daily cards, a weekly and a monthly sum; a day's details list
     * its walk with the distance and calories of that day's totals; the export writes each minute
     * with steps.
     */
    @Test
    public void stepHistoryDetailsAndExport() throws Exception {
        writeDays();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_activity, 0);
        StepActivity step = Robolectric.buildActivity(StepActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView daily = step.findViewById(R.id.stepDailyChart);
        show(daily);
        // There is one card for each seeded day, newest first, so child 0 is March 8.
        assertEquals(5, daily.getAdapter().getItemCount());
        // The 16h 0m of active time is the 960 walking minutes.
        assertTrue(texts(daily.getChildAt(0)).startsWith("Fri, Mar 8 | 19200 steps | Active time | 16h 0m"));

        TabLayout tabs = step.findViewById(R.id.step_tabLayout);
        tabs.getTabAt(1).select();
        show(step.findViewById(R.id.container));
        // 96000 is 5 × 19200, the five days summed in the weekly view.
        assertTrue(texts(step.findViewById(R.id.stepWeeklyChart)).contains("2024 | 19200 steps | 19200 steps | 96000 steps"));
        tabs.getTabAt(2).select();
        show(step.findViewById(R.id.container));
        // The monthly view sums the same five March days to 96000.
        assertTrue(texts(step.findViewById(R.id.stepMonthlyChart)).contains("March 2024 | 19200 steps | 19200 steps | 96000 steps"));

        // After switching back to the daily tab, the list is laid out again so child 0 is bound
        // before its menu button is tapped.
        tabs.getTabAt(0).select();
        show(daily);
        daily.getChildAt(0).findViewById(R.id.button_menu).performClick();
        Intent details = shadowOf(step).getNextStartedActivity();
        assertEquals(StepDetailsActivity.class.getName(), details.getComponent().getClassName());
        StepDetailsActivity detailsScreen = Robolectric.buildActivity(StepDetailsActivity.class, details).setup().get();
        show(detailsScreen.getWindow().getDecorView());
        // The details show the day's walk with the distance and calories from its totals row.
        assertTrue(texts(detailsScreen.getWindow().getDecorView()).contains("| 16h 0m | 19200 steps | 14400 m | 1200 kcal"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(step.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(step).clickMenuItem(R.id.export));
        File[] exported = new File(Environment.getExternalStorageDirectory(), "MiBandage/Step").listFiles();
        List<String> rows = Files.readAllLines(exported[0].toPath());
        // Only minutes with steps are exported: 960 walking minutes a day over five days is 4800
        // lines, with the sleeping minutes left out.
        assertEquals(5 * 960, rows.size());
        // A walking minute at noon on March 4, with its 20 steps.
        assertTrue(rows.contains("03-04-2024 12:00:00,20,1"));
    }
}
