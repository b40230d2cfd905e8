/*
 * Walks one do-not-disturb window through its whole life on the screen reached from the main
 * drawer. Adding opens a name dialog and leaves an unsaved row in edit mode, and saving writes the
 * row to the time database. Editing turns one weekday off, and deleting removes the window from
 * both the database and the list. After each step the database is read through a fresh helper, so
 * the assertions check what was stored and not only what the adapter holds.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AlarmListFragment;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeDndEntry;

/**
 * Do-not-disturb windows added, edited and deleted on DnDActivity, opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class DnDActivityTest {

    /**
     * Opens its own helper on the application context, reads every stored period and closes the
     * helper, so each call sees the database as it is at that moment.
     */
    private static List<TimeDndEntry> stored() {
        TimeDatabaseHelper database = new TimeDatabaseHelper(ApplicationProvider.<Context>getApplicationContext());
        List<TimeDndEntry> periods = database.getAllDndPeriods();
        database.close();
        return periods;
    }

    /**
     * Runs posted work first so the adapter's latest change is applied, then lays the list out at
     * 1000×3000 so a holder exists for position, and returns the view with the given id inside
     * that row. Measuring with 0, 0 passes unspecified specs, and the explicit layout then fixes
     * the size.
     */
    private static View row(AlarmListFragment fragment, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 1000, 3000);
        RecyclerView.ViewHolder holder = fragment.recyclerView.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(id);
    }

    @Test
    public void windowAddedEditedAndDeleted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_dnd, 0);
        // The drawer item only records the start intent; the activity is built from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DnDActivity.class.getName(), started.getComponent().getClassName());
        DnDActivity activity = Robolectric.buildActivity(DnDActivity.class, started).setup().get();
        AlarmListFragment fragment = (AlarmListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);

        // Add: the name dialog, then the new row waits in edit mode until it is saved.
        activity.findViewById(R.id.applyFab).performClick();
        // Lets the dialog fragment be committed before it is looked up by its class's simple name.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((AlarmListFragment.AlarmLabelDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlarmListFragment.AlarmLabelDialogFragment.class.getSimpleName())).getDialog();
        ((EditText) dialog.findViewById(R.id.text_input_edit_text)).setText("Night");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is already in the list while the database is still empty, because nothing is
        // stored until the row is saved.
        assertEquals(1, fragment.adapter.getItemCount());
        assertTrue(stored().isEmpty());
        // In edit mode, clicking removeButton stores the window enabled and under the typed name.
        row(fragment, 0, R.id.removeButton).performClick();
        List<TimeDndEntry> periods = stored();
        assertEquals(1, periods.size());
        assertEquals("Night", periods.get(0).getTitle());
        assertTrue(periods.get(0).getEnabled());

        // Edit: switch one day off in edit mode and save.
        row(fragment, 0, R.id.snoozeButton).performClick();
        row(fragment, 0, R.id.sundayToggle).performClick();
        row(fragment, 0, R.id.removeButton).performClick();
        TimeDndEntry edited = stored().get(0);
        // Counts the enabled weekdays: with Sunday switched off, the other six remain on.
        int days = 0;
        for (boolean day : new boolean[]{edited.getDaySunday(), edited.getDayMonday(), edited.getDayTuesday(),
                edited.getDayWednesday(), edited.getDayThursday(), edited.getDayFriday(), edited.getDaySaturday()}) {
            days += day ? 1 : 0;
        }
        assertEquals(6, days);

        // Delete.
        row(fragment, 0, R.id.deleteButton).performClick();
        assertTrue(stored().isEmpty());
        assertEquals(0, fragment.adapter.getItemCount());
    }
}
