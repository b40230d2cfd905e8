/*
 * Exercises the goal tab of StepActivity end to end. A stored band address and today's step row
 * are set up before the screen opens. The add button and a row tap each open the goal dialog,
 * which enterGoal fills and confirms, and goals() reads the stored goals back after each step. The
 * row's goal_status view follows whether today's 12000 steps reach the goal, and the delete button
 * empties both the table and the list.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.PrefsHelper;
import unnamed.StepDatabaseHelper;
import unnamed.StepEntry;
import unnamed.StepGoalEntry;
import unnamed.StepGoalFragment;

@RunWith(RobolectricTestRunner.class)
public class StepGoalTest {

    @Before
    public void runTasksAtOnce() {
        // AsyncTask bodies run inline, so the list's loads finish within settle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Types a value into the open goal dialog and confirms it. */
    private static void enterGoal(StepActivity step, String value) {
        // The dialog is shown through a fragment transaction, so the looper must run before
        // findFragmentByTag can find it.
        SleepActivityTest.settle();
        StepGoalFragment.StepGoalDialogFragment dialog = (StepGoalFragment.StepGoalDialogFragment)
                step.getSupportFragmentManager().findFragmentByTag("StepGoalDialogFragment");
        dialog.goalValueInput.setText(value);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling again lets the save and the list refresh after it finish before the caller
        // checks.
        SleepActivityTest.settle();
    }

    private static List<StepGoalEntry> goals() {
        // A fresh helper on each call reads what the screen has stored, and it is closed before
        // returning.
        StepDatabaseHelper db = new StepDatabaseHelper(ApplicationProvider.getApplicationContext());
        List<StepGoalEntry> all = db.getAllGoals();
        db.close();
        return all;
    }

    /**
     * With a band paired, a goal is added with the button, edited from its row and deleted;
     * its row shows the goal as reached once today's steps pass it.
     */
    @Test
    public void addEditDeleteGoal() throws Exception {
        // commit() writes the address at once, so the screen built below already sees a paired
        // band.
        PrefsHelper.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                .putString("pref_mi_band_mac_address", "C8:0F:10:11:12:13").commit();
        Calendar now = GregorianCalendar.getInstance();
        StepDatabaseHelper steps = new StepDatabaseHelper(ApplicationProvider.getApplicationContext());
        // One row stamped now with 12000 steps puts today's total between the two goals used
        // later.
        steps.insertStep(new StepEntry(now.getTimeInMillis(), now.get(Calendar.YEAR), now.get(Calendar.WEEK_OF_YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), 12000, 9000, 500, 8000, 80));
        steps.close();
        StepActivity step = Robolectric.buildActivity(StepActivity.class).setup().get();
        ((TabLayout) step.findViewById(R.id.step_tabLayout)).getTabAt(3).select();
        SleepActivityTest.settle();

        step.findViewById(R.id.fab).performClick();
        enterGoal(step, "10000");
        assertEquals(1, goals().size());
        assertEquals(10000, goals().get(0).getValue());
        RecyclerView list = step.findViewById(R.id.step_goal_recycler);
        StepActivityTest.show(list);
        View row = list.getChildAt(0);
        // The row's visible texts are only the position label and the goal with its unit.
        assertEquals("1.  | 10000 steps | ", StepActivityTest.texts(row));
        // Today's 12000 steps pass the 10000 goal, so its status view is shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.goal_status).getVisibility());

        // Tapping a row opens the same dialog to edit that goal.
        row.performClick();
        enterGoal(step, "15000");
        assertEquals(15000, goals().get(0).getValue());
        StepActivityTest.show(list);
        // 15000 is more than today's 12000 steps, so the status becomes invisible, not gone.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.goal_status).getVisibility());

        // Delete removes the goal from the table and from the adapter, with no confirm step
        // between the click and the checks.
        list.getChildAt(0).findViewById(R.id.step_goal_delete).performClick();
        assertEquals(0, goals().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
