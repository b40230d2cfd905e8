package unnamed;

/**
 * Makes the band settings tab show the stored settings once it has started.
 */
public final class ScrollToPreferenceRunnable implements Runnable {
    public final MiBandSettingsFragment fragment;

    public ScrollToPreferenceRunnable(MiBandSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.updateViews(true);
    }
}
