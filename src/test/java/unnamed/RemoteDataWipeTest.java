package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.ui.MainActivity;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataWipeTest {

    /**
     * The start screen's Remote Config check wipes the stored data only on the launch whose
     * fetched config turns the clear_data flag from true to false; not while it stays true, nor on a
     * later launch where it stays false.
     */
    @Test
    public void wipeOnlyWhenTheFlagTurnsOff() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        MiBandageApp.getFirebaseAnalytics();
        StepDatabaseHelper steps = new StepDatabaseHelper(app);
        steps.insertGoal(new StepGoalEntry(true, 8000));

        launchWithFetched(app, 1, "true");
        assertEquals(1, steps.getAllGoals().size());

        launchWithFetched(app, 2, "false");
        assertTrue(steps.getAllGoals().isEmpty());

        steps.insertGoal(new StepGoalEntry(true, 9000));
        launchWithFetched(app, 3, "false");
        assertEquals(1, steps.getAllGoals().size());
        steps.close();
    }

    /**
     * Stands in for the Remote Config server (not rebuilt): the config a fetch of launch run brought
     * is put in the library's fetched-config store with its fetch time, so the start screen's fetch
     * answers from it. Then the start screen is launched and its check is let run to its end.
     */
    private static void launchWithFetched(Context app, int run, String clearData) throws Exception {
        String appId = FirebaseApp.getInstance().getOptions().getApplicationId();
        Map<String, String> values = new HashMap<>();
        values.put(MainActivity2.CLEAR_DATA_FLAG, clearData);
        values.put("run", String.valueOf(run));
        Date fetchTime = new Date(System.currentTimeMillis() - 60000L + run);
        ConfigContainer fetched = ConfigContainer.newBuilder().replaceConfigsWith(values).withFetchTime(fetchTime).build();
        Task<ConfigContainer> stored = ConfigCacheClient.getInstance(Executors.newSingleThreadExecutor(),
                ConfigStorageClient.getInstance(app, "frc_" + appId + "_firebase_fetch.json")).put(fetched);
        while (!stored.isComplete()) {
            Thread.sleep(10L);
        }
        app.getSharedPreferences("frc_" + appId + "_firebase_settings", Context.MODE_PRIVATE).edit()
                .putLong("last_fetch_time_in_millis", fetchTime.getTime()).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 30000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20L);
        } while ((!String.valueOf(run).equals(FirebaseRemoteConfig.getInstance().getString("run")) || listenerRunning())
                && System.currentTimeMillis() < end);
    }

    /** Whether a thread is in RemoteConfigCompleteListener (the activation and the wipe). */
    private static boolean listenerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(RemoteConfigCompleteListener.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
