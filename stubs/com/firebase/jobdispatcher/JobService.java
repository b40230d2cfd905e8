/*
 * Stand-in for com.firebase.jobdispatcher.JobService of the Firebase JobDispatcher library
 * (firebase-jobdispatcher), which no registry serves. Only what the app uses: a Service whose
 * subclass implements onStartJob and onStopJob.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that runs one job each time it is started: onStartJob runs on the main thread, and a
 * job that reports it finished (false) ends the service's start. Stopping the service before such
 * a job finished calls onStopJob.
 */
public abstract class JobService extends Service {
    private final JobParameters job = new JobParameters() {
    };
    private boolean running;

    /** Runs the job; true means the work goes on after this returns. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is stopped before it finished; true asks for it to run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = onStartJob(job);
        if (!running) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            onStopJob(job);
        }
        super.onDestroy();
    }

    /** No dispatcher binds to the job here: jobs start through startService. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
