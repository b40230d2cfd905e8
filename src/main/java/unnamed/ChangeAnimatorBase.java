/*
 * Turns a RecyclerView change into either a plain move or a queued cross-fade between an old and a
 * new holder. animateChange picks the start and end points and hands them to changeImpl, which
 * casts this to ChangeAnimator, so every subclass must be one. changeImpl presets both views and
 * adds an AnimationInfo to the shared pendingChanges list for a later runner to animate.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base item animator that implements change animations; moves are handled by {@link #animateMove}.
 */
public abstract class ChangeAnimatorBase extends RecyclerView.ItemAnimator {

    public boolean changeAnimationsEnabled = true;

    @Override
    public boolean animateChange(final RecyclerView.ViewHolder oldHolder,
                                 final RecyclerView.ViewHolder newHolder,
                                 final RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                                 final RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        final int fromLeft = preInfo.left;
        final int fromTop = preInfo.top;
        final int toLeft;
        final int toTop;
        // When newHolder.v() is true the end point equals the start point, so the offsets computed
        // below reduce to the old view's current translation.
        if (newHolder.v()) {
            toLeft = preInfo.left;
            toTop = preInfo.top;
        } else {
            toLeft = postInfo.left;
            toTop = postInfo.top;
        }
        
        return changeImpl(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
    }

    private boolean changeImpl(RecyclerView.ViewHolder oldHolder,
                               RecyclerView.ViewHolder newHolder,
                               int fromLeft,
                               int fromTop,
                               int toLeft,
                               int toTop) {
        ChangeAnimator animator = (ChangeAnimator) this;

        if (oldHolder == newHolder) {
            // the same holder only moves
            return animator.animateMove(oldHolder, fromLeft, fromTop, toLeft, toTop);
        }

        // These values are read before resetAnimation and restored after it, so the old view keeps
        // its on-screen offset and alpha whatever the reset does to them.
        final float prevTranslationX = oldHolder.itemView.getTranslationX();
        final float prevTranslationY = oldHolder.itemView.getTranslationY();
        final float prevAlpha = oldHolder.itemView.getAlpha();

        animator.resetAnimation(oldHolder);

        oldHolder.itemView.setTranslationX(prevTranslationX);
        oldHolder.itemView.setTranslationY(prevTranslationY);
        oldHolder.itemView.setAlpha(prevAlpha);

        animator.resetAnimation(newHolder);

        // Offsets the new view so it first appears where the old view now shows; e.g. fromTop 100,
        // toTop 300, old translationY 20 gives -(300-100-20) = -180, placing it at 120. The int
        // cast drops any fraction.
        newHolder.itemView.setTranslationX(-(int)(toLeft - fromLeft - prevTranslationX));
        newHolder.itemView.setTranslationY(-(int)(toTop - fromTop - prevTranslationY));
        newHolder.itemView.setAlpha(0);
        animator.pendingChanges.add(new ChangeAnimator.AnimationInfo(oldHolder,
                newHolder,
                fromLeft,
                fromTop,
                toLeft,
                toTop));
        
        // Returning true asks RecyclerView to call runPendingAnimations later, where the queued
        // change runs.
        return true;
    }

    public abstract boolean animateMove(final RecyclerView.ViewHolder holder, final int fromX, final int fromY, final int toX, final int toY);
}
