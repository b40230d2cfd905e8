/*
 * Delivers Actions.DEFAULT_CONFIG to the stored callback when run; run casts the callback to
 * AppBillingCallback, so any other callback type throws ClassCastException.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {
    public final BillingCallback callback;

    public CallbackRunnable(BillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        final Config config = Actions.DEFAULT_CONFIG;
        ((AppBillingCallback) callback).onResponse(config);
    }
}
