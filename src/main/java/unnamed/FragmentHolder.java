package unnamed;

/**
 * Holds the stopwatch page for the listeners of its views (TimeStopperClickListener).
 */
public final class FragmentHolder {
    private final TimeStopperFragment fragment;

    public FragmentHolder(TimeStopperFragment fragment) {
        this.fragment = fragment;
    }

    public TimeStopperFragment getFragment() {
        return fragment;
    }
}
