package unnamed;

/**
 * Makes the auth tab show the stored mode, profile and key once it has started.
 */
public final class DeferredInitRunnable implements Runnable {
    public final AuthSettingsFragment fragment;

    public DeferredInitRunnable(AuthSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.updateViews(true);
    }
}
