/*
 * Tracks the animation of one removed RecyclerView item for its ItemAnimator owner. A cancel puts
 * back the translation on each axis that was being animated; the end detaches the listener,
 * reports the removal to the owner and drops the holder from pendingRemoves.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class RemoveAnimatorListener extends AnimatorListenerAdapter
{

public final RecyclerView.a0 holder;
public final int dx;
public final View view;
public final int dy;
public final ViewPropertyAnimator animator;
public final ItemAnimator owner;

    public RemoveAnimatorListener(
            ItemAnimator owner,
            RecyclerView.a0 holder,
            int dx,
            View view,
            int dy,
            ViewPropertyAnimator animator ) {

        super();
        this.owner = owner;
        this.holder = holder;
        this.dx = dx;
        this.view = view;
        this.dy = dy;
        this.animator = animator;
    }


    @Override
    public void onAnimationStart (Animator animation)
    {
        Objects.requireNonNull (owner);
    }

    @Override
    public void onAnimationCancel (Animator animation)
    {
        // Only axes with a nonzero offset were animated, so only those are reset to zero.
        if (dx != 0) {
            view.setTranslationX(0.0F);
        }

        if (dy != 0) {
            view.setTranslationY(0.0F);
        }

    }

    @Override
    public void onAnimationEnd (Animator animation)
    {
        // A view's ViewPropertyAnimator is shared, so clearing the listener keeps later animations
        // on this view from calling back here.
        animator.setListener (null);
        owner.onRemoveFinished (holder);
        // The holder leaves pendingRemoves before dispatchFinishedIfDone so that check no longer
        // counts this removal.
        owner.pendingRemoves.remove (holder);
        owner.dispatchFinishedIfDone ();
    }
}
