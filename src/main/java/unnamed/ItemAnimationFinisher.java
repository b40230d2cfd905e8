/*
 * Runnable that keeps reposting itself on the RecyclerView until it can finish a pending item
 * change. It stops without acting when the view is detached or the holder is finished, or when the
 * holder's e() returns NO_POSITION.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class ItemAnimationFinisher implements Runnable {
    public final PendingAnimationManager adapter;
    public final PendingAnimationManager.PendingChange holder;
    public final int position;

    public ItemAnimationFinisher(PendingAnimationManager adapter, PendingAnimationManager.PendingChange holder, int p_position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = p_position;
    }

    @Override
    public void run() {
        if (adapter.recyclerView != null && adapter.recyclerView.isAttachedToWindow() && !holder.finished && holder.viewHolder.e() != RecyclerView.NO_POSITION) {

            final RecyclerView.ItemAnimator animator = adapter.recyclerView.getItemAnimator();
            // If the animator's g() is true, the pending-change scan is skipped and the task
            // simply reposts.
            if (animator == null || !animator.g()) {
                // Wait while any pending change has not completed yet
                boolean changesInProgress = false;
                int size = adapter.pendingChanges.size();
                for (int i = 0; i < size; i++) {
                    // A single incomplete entry is enough to postpone finishing.
                    if (!adapter.pendingChanges.get(i).completed) {
                        changesInProgress = true;
                        break;
                    }
                }
                if (!changesInProgress) {
                    // The adapter's callback must be a SwipeCallback or this cast throws.
                    ItemSwipeHelper.SwipeListener listener = ((ItemSwipeHelper.SwipeCallback) adapter.callback).listener;
                    holder.viewHolder.f();
                    // Throws NullPointerException when no listener is set, and the return ends the
                    // repost loop.
                    Objects.requireNonNull(listener);
                    return;
                }
            }
            // Reposted until the guard above fails or every pending change is complete.
            adapter.recyclerView.post(this);
        }
    }
}
