/*
 * Runnable that reports a JobInfoSchedulerService job as done by calling jobFinished with the
 * stored parameters.
 */
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

public final class JobFinishRunnable implements Runnable
{
    public final JobInfoSchedulerService service;
    public final JobParameters jobParameters;

    public JobFinishRunnable(final JobInfoSchedulerService service, final JobParameters jobParameters) {
        this.service = service;
        this.jobParameters = jobParameters;
    }

    @Override
    public void run() {
        final JobService service = this.service;
        final JobParameters jobParameters = this.jobParameters;
        // false tells JobScheduler that this job does not need to be rescheduled.
        service.jobFinished(jobParameters, false);
    }
}
