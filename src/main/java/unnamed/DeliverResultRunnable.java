/*
 * When run, copies the result code into a Config builder's priority and the message into its
 * label, then passes the built Config to the dispatcher listener's onResponse.
 */
package unnamed;

public final class DeliverResultRunnable
    implements Runnable {
  
  public final PurchaseHistoryCallable dispatcher;
  public final int resultCode;
  public final String message;
  
  public DeliverResultRunnable(PurchaseHistoryCallable dispatcher,
      int result, String message) {
    this.dispatcher = dispatcher;
    this.resultCode = result;
    this.message = message;
  }
  
  @Override
  public final void run() {
    Config.Builder builder = Config.newBuilder();
    builder.priority = resultCode;
    builder.label = message;
    dispatcher.listener.onResponse(builder.build());
  }
}
