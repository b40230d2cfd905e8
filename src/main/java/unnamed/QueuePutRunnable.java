/*
 * Puts one request onto the dispatcher's queue when run; if interrupted during put, it restores
 * the thread's interrupt flag and the request is not queued.
 */
package unnamed;

public class QueuePutRunnable implements Runnable {

  public final CacheDispatcher dispatcher;
  public final Request request;

  public QueuePutRunnable(final CacheDispatcher dispatcher, final Request request) {
    this.dispatcher = dispatcher;
    this.request = request;
  }

  @Override
  public void run() {
    try {
      dispatcher.queue.put(request);
    } catch (final InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }
}
