/*
 * Runnable that delivers a stored Config to the callback's listener. It reads and calls the
 * listener while holding the callback's lock, and drops the result when no listener is set.
 */
package unnamed;

public final class ResultDispatcher implements Runnable {
   public final Config result;
   public final TaskCallbacks.ScheduledTask callback;

   public ResultDispatcher(TaskCallbacks.ScheduledTask callback, Config result) {
      this.callback = callback;
      this.result = result;
   }

   @Override
   public final void run() {
      synchronized (this.callback.lock) {
         CompletionListener listener = this.callback.listener;
         if (listener != null) {
            listener.onComplete(this.result);
         }
      }
   }
}
