package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.StepDatabaseHelper;
import unnamed.StepGoalEntry;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /**
     * A backup to the file from the backup screen, then a restore from it, brings a lost step goal back;
     * the free user's restore keeps the premium categories (settings) switched off.
     */
    @Test
    public void backupToFileAndRestoreFromScreen() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        StepDatabaseHelper steps = new StepDatabaseHelper(app);
        steps.insertGoal(new StepGoalEntry(true, 12345));
        steps.close();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        steps.clearGoals();
        assertTrue(steps.getAllGoals().isEmpty());

        assertFalse(((android.widget.CompoundButton) activity.findViewById(R.id.restore_settings)).isChecked());
        activity.findViewById(R.id.restore_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<StepGoalEntry> goals = steps.getAllGoals();
        assertEquals(1, goals.size());
        assertEquals(12345, goals.get(0).getValue());
        steps.close();
    }
}
