/*
 * Schedules the app's periodic WorkManager job, starts one extra run through the main looper, and
 * cancels the job by the same unique name. Loading the class runs the static block, which builds
 * an instance only so that its constructor sets the shared mainHandler before scheduleWork needs
 * it.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.WorkerMiB;

import java.util.concurrent.TimeUnit;

public class MiBandageWorkScheduler
{
    public static Handler mainHandler;

    public static final Runnable workerRunnable;

    static
    {
        new MiBandageWorkScheduler();
        // Calls the worker's periodic work directly with the app instance, outside WorkManager.
        workerRunnable = new Runnable()
        {
            public void run() {
                WorkerMiB.doPeriodicWork(MiBandageApp.instance);
            }
        };
    }

    public MiBandageWorkScheduler()
    {
        mainHandler = UiUtils.createHandler(Looper.getMainLooper());
    }

    public static void scheduleWork(final Context appContext) {
        // Nothing happens when the app's contentProviderAttached flag is true; otherwise the
        // stored last-run time is first reset to 0.
        if (!MiBandageApp.instance.contentProviderAttached) {
            final MiBandPreferences prefs = MiBandageApp.getSettings();
            prefs.setLong("pref_work_manager_do_work_last_time", 0L);

            if (prefs.isMiFitAuth()) {
                WorkerMiB.workIntervalMillis = 720000L; // 12 minutes
            } else {
                WorkerMiB.workIntervalMillis = 1200000L; // 20 minutes
            }

            final Constraints constraints = new Constraints.Builder()
                    .build();

            // The job repeats every 22 minutes with a 7-minute flex window, so WorkManager may run
            // it within the last 7 minutes of each period, and the first run waits at least 1
            // minute.
            final PeriodicWorkRequest work =
                    new PeriodicWorkRequest.Builder(WorkerMiB.class, 22L, TimeUnit.MINUTES, 7L, TimeUnit.MINUTES)
                    .setInitialDelay(1L, TimeUnit.MINUTES)
                    .addTag("MiBandage")
                    .setConstraints(constraints)
                    .build();

            // KEEP leaves an already enqueued job with this name untouched; only if that call
            // throws is the request retried with REPLACE, which swaps in this request.
            try {
                WorkManager.getInstance(appContext.getApplicationContext())
                        .enqueueUniquePeriodicWork("MI_BANDAGE_TAG_WORKER_PERIODIC",
                                ExistingPeriodicWorkPolicy.KEEP,
                                work);
            }
            catch(Exception e) {
                MiBandageApp.logError("WorkManagerMiB.onCreate() WorkManager.enqueueUniquePeriodicWork(): " +
                        "ExistingPeriodicWorkPolicy.KEEP" + e.getMessage(), e);
                try {
                    WorkManager.getInstance(appContext.getApplicationContext())
                            .enqueueUniquePeriodicWork("MI_BANDAGE_TAG_WORKER_PERIODIC",
                                    ExistingPeriodicWorkPolicy.REPLACE,
                                    work);
                } catch (Exception ex) {
                    MiBandageApp.logError("WorkManagerMiB.onCreate() WorkManager.enqueueUniquePeriodicWork(): " +
                            "ExistingPeriodicWorkPolicy.REPLACE" + ex.getMessage(), ex);
                }
            }

            // Run the worker once shortly after scheduling.
            mainHandler.postDelayed(new Runnable() {
                // After 10 seconds this posts workerRunnable to the same handler again, so the
                // worker runs on a later turn of that queue.
                @Override
                public void run() {
                    mainHandler.post(workerRunnable);
                }
            }, 10000L);
        }
    }

    /**
     * Uses the same unique name as scheduleWork, so it stops that job; any failure is only logged.
     */
    public static void cancelWork(final Context context)
    {
        try {
            WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork("MI_BANDAGE_TAG_WORKER_PERIODIC");
        } catch(Exception e) {
            Log.e("MiBandage", "WorkManagerMiB.onReceive() ", e);
        }
    }
}
