/*
 * When run, cancels the Future with interruption if it has neither finished nor been cancelled,
 * passes a message tagged BillingClient to zza.zzk, then runs onTimeout if that is not null.
 * Otherwise it does nothing.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zza;

import java.util.concurrent.Future;

public final class TimeoutCanceller implements Runnable {
  public final Future timeoutTask;
  public final Runnable onTimeout;

  public TimeoutCanceller(Future timeoutTask, Runnable onTimeout) {
    this.timeoutTask = timeoutTask;
    this.onTimeout = onTimeout;
  }

  @Override
  public final void run() {
    if (!timeoutTask.isDone() && !timeoutTask.isCancelled()) {
      timeoutTask.cancel(true);
      zza.zzk("BillingClient", "Async task is taking too long, cancel it!");
      Runnable onTimeout = this.onTimeout;
      if (onTimeout != null) {
        onTimeout.run();
      }
    }
  }
}
