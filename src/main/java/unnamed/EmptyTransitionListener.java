package unnamed;

/**
 * Listener whose callbacks do nothing, so that subclasses override only the ones they need.
 */
public class EmptyTransitionListener implements cm.d {
    /**
     * Each callback ignores its transition argument and returns at once.
     */
    @Override
    public void a(cm transition) {
    }

    @Override
    public void b(cm transition) {
    }

    @Override
    public void c(cm transition) {
    }

    @Override
    public void e(cm transition) {
    }
}
