/*
 * Robolectric tests of the heart-rate screens on readings written by writePulses straight into
 * PulseDatabase. One renders the daily tab natively and counts accent-coloured pixels inside the
 * first chart; the other opens the screen from the drawer and checks the daily, weekly and monthly
 * tabs, the details screen, deleting a day and the CSV export. AsyncTasks run synchronously in
 * every test, so data loads are done before assertions. After the deletion, 96 of the 144 readings
 * remain, and that count is checked in the database and again in the export.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.Launch;
import hu.selronia.mibandage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.PulseDatabase;
import unnamed.PulseReading;
import unnamed.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class PulseActivityTest {

    @Before
    public void runTasksAtOnce() {
        // Every AsyncTask runs on the calling thread at once, so work the screens start in the
        // background is done by the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Heart-rate readings of three days, every half hour, as the sync stores them: 60 to 80 bpm. */
    static void writePulses() {
        ArrayList<PulseReading> readings = new ArrayList<>();
        Calendar c = new GregorianCalendar(2024, 2, 4, 0, 0, 0);
        // 3 days of 48 half-hour steps give 144 readings.
        for (int i = 0; i < 3 * 48; i++) {
            readings.add(new PulseReading(c.getTimeInMillis(), c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), 60 + (c.get(Calendar.HOUR_OF_DAY) % 5) * 5, true));
            c.add(Calendar.MINUTE, 30);
        }
        PulseDatabase db = new PulseDatabase(ApplicationProvider.getApplicationContext());
        for (PulseReading reading : readings) {
            db.insertPulse(reading);
        }
        // Closed before a screen opens its own PulseDatabase on the same data.
        db.close();
    }

    /**
     * As the page is seen, in the picture of the daily tab, the first day's chart draws its
     * readings as points (the accent colour).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void dailyChartDrawsTheReadings() {
        writePulses();
        PulseActivity pulse = Robolectric.buildActivity(PulseActivity.class).setup().get();
        // Runs one second of main-looper time so loading and first layout finish before the chart
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first row of the daily list holds the chart that is checked.
        View chart = ((RecyclerView) pulse.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.view_pulse_chart);
        int[] at = new int[2];
        // The chart's position in the window matches the page bitmap, so pixels are read from the
        // chart's own rectangle.
        chart.getLocationInWindow(at);
        Bitmap page = Launch.picture(pulse);
        int accent = UiUtils.getAccentColor(pulse);
        int points = 0;
        // the part of the chart inside the window
        for (int x = Math.max(0, at[0]); x < Math.min(page.getWidth(), at[0] + chart.getWidth()); x++) {
            // Both ranges are clamped to the bitmap, so a chart partly outside the window is
            // counted only where it shows.
            for (int y = Math.max(0, at[1]); y < Math.min(page.getHeight(), at[1] + chart.getHeight()); y++) {
                points += page.getPixel(x, y) == accent ? 1 : 0;
            }
        }
        // More than 192 accent pixels, 4 per reading of one 48-reading day, are required.
        assertTrue(String.valueOf(points), points > 48 * 4);
    }

    /**
     * The synced readings show as daily cards with lowest, average and highest, a weekly and
     * a monthly average; a day is deleted from its card's menu; the details screen closes behind
     * its integrity check (an unsigned build); the export writes every reading left.
     */
    @Test
    public void pulseHistoryDeleteAndExport() throws Exception {
        writePulses();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_pulse, 0);
        PulseActivity pulse = Robolectric.buildActivity(PulseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View pager = pulse.findViewById(R.id.pager);
        StepActivityTest.show(pager);
        RecyclerView daily = pulse.findViewById(R.id.recycler_view);
        // One card per stored day: 3.
        assertEquals(3, daily.getAdapter().getItemCount());
        // The newest day comes first. Per day the lowest is 60 and the highest is 80; the exact
        // mean is 230 / 24 above 60, about 69.6, and the card shows 69.
        assertEquals("Wed, Mar 6 | Lowest | 60 | Average | 69 | Highest | 80 | ", StepActivityTest.texts(daily.getChildAt(0)));
        TabLayout tabs = pulse.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        StepActivityTest.show(pager);
        // Every day has the same values, so the week's figures are all 69.
        assertTrue(StepActivityTest.texts(pager).contains("2024 | 69 | 69 | 69 | "));
        tabs.getTabAt(2).select();
        StepActivityTest.show(pager);
        // The month's figures are all 69 as well.
        assertTrue(StepActivityTest.texts(pager).contains("March 2024 | 69 | 69 | 69 | "));

        tabs.getTabAt(0).select();
        StepActivityTest.show(pager);
        daily.getChildAt(0).findViewById(R.id.button_menu).performClick();
        Intent details = shadowOf(pulse).getNextStartedActivity();
        assertEquals(PulseDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The intent started by the card's button builds the details screen, which is already
        // finishing right after setup.
        assertTrue(Robolectric.buildActivity(PulseDetailsActivity.class, details).setup().get().isFinishing());

        daily.getChildAt(0).findViewById(R.id.card).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called with the delete item directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        StepActivityTest.show(pager);
        assertEquals(2, daily.getAdapter().getItemCount());
        PulseDatabase db = new PulseDatabase(ApplicationProvider.getApplicationContext());
        // The deleted day is the newest one, the first card, and no readings for it remain.
        assertEquals(0, db.getPulsesOnDate(2024, 3, 6).size());
        // 144 minus that day's 48 leaves 96.
        assertEquals(96, db.getAllPulses().size());
        db.close();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The export writes under external storage, so the storage is mounted and write permission
        // granted before the menu item is clicked.
        shadowOf(pulse.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(pulse).clickMenuItem(R.id.menu_pulse_export));
        File[] exported = new File(Environment.getExternalStorageDirectory(), "MiBandage/Pulse").listFiles();
        List<String> rows = Files.readAllLines(exported[0].toPath());
        // One line for each of the 96 remaining readings, with no header line.
        assertEquals(96, rows.size());
        // The first day's 01:00 reading: 60 + (1 % 5) * 5 = 65.
        assertTrue(rows.contains("03-04-2024 01:00:00,65"));
    }
}
