package unnamed;

/**
 * Applies a history row's interval bar after the short animation delay, animated, unless the
 * adapter has let go of its fragment in the meantime.
 */
public final class ProgressAnimationRunnable implements Runnable {
    public final ClickHandler.ItemHolder adapter;
    public final ClickHandler.ItemHolder.HistoryViewHolder holder;
    public final long percentage;

    public ProgressAnimationRunnable(ClickHandler.ItemHolder adapter, ClickHandler.ItemHolder.HistoryViewHolder holder, long percentage) {
        this.adapter = adapter;
        this.holder = holder;
        this.percentage = percentage;
    }

    @Override
    public final void run() {
        if (adapter.fragmentRef == null || adapter.fragmentRef.get() == null || holder.progressBar == null) {
            return;
        }
        holder.progressBar.setProgress((int) percentage, true);
    }
}
