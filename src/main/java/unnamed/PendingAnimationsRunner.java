/*
 * Starts the animations for every change queued by ChangeAnimatorBase, then empties the queue. For
 * each entry the old view slides by the layout distance and fades out, while the new view slides
 * from its preset offset back to zero and fades in. Both holders are added to changeAnimations and
 * each animation gets its own listener.
 */
package unnamed;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A proxy Runnable for handling the pending change animations.
 */
public class PendingAnimationsRunner implements Runnable {

    public final ChangeAnimator animator;
    public final ArrayList<ChangeAnimator.AnimationInfo> pendingChanges;

    public PendingAnimationsRunner(final ChangeAnimator animator, final ArrayList<ChangeAnimator.AnimationInfo> pendingChanges) {
        this.animator = animator;
        this.pendingChanges = pendingChanges;
    }

    @Override
    public void run() {
        for (final ChangeAnimator.AnimationInfo change : pendingChanges) {
            RecyclerView.ViewHolder oldHolder = change.oldHolder;
            View newView = null;
            View oldView;
            if (oldHolder == null) {
                oldView = null;
            } else {
                oldView = oldHolder.itemView;
            }
            RecyclerView.ViewHolder newHolder = change.newHolder;
            if (newHolder != null) {
                newView = newHolder.itemView;
            }
            if (oldView != null) {
                ViewPropertyAnimator oldViewAnimation = oldView.animate().setDuration(((RecyclerView.ItemAnimator) animator).d);
                animator.changeAnimations.add(change.oldHolder);
                // Relative to its layout position; e.g. fromY 100 and toY 300 move it 200 down to
                // the new spot.
                oldViewAnimation.translationX(change.toX - change.fromX);
                oldViewAnimation.translationY(change.toY - change.fromY);
                oldViewAnimation.alpha(0.0F).setListener(new OldViewChangeListener(animator, change, oldViewAnimation, oldView)).start();
            }
            if (newView != null) {
                ViewPropertyAnimator newViewAnimation = newView.animate();
                animator.changeAnimations.add(change.newHolder);
                // Ends at zero offset and full alpha, undoing the offset and alpha 0 set in
                // changeImpl.
                newViewAnimation.translationX(0.0F).translationY(0.0F).setDuration(((RecyclerView.ItemAnimator) animator).d).alpha(1.0F)
                        .setListener(new NewViewChangeListener(animator, change, newViewAnimation, newView)).start();
            }
        }
        // Emptied after the loop, not inside it, since clearing during the for-each would throw
        // ConcurrentModificationException.
        pendingChanges.clear();
        animator.pendingMoves.remove(pendingChanges);
    }
}
