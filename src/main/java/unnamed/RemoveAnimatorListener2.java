/*
 * Cleans up after an item-view animation run by ItemAnimator. When the animation ends, it detaches
 * itself from the ViewPropertyAnimator and restores the view's alpha and translations. It then
 * reports the holder as finished, removes it from changeAnimations and lets the animator check
 * whether all its animations are done.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class RemoveAnimatorListener2 extends AnimatorListenerAdapter {
    public final ItemAnimator.AnimationInfo holder;
    public final ViewPropertyAnimator viewAnimator;
    public final View itemView;

    public final ItemAnimator itemAnimator;

    public RemoveAnimatorListener2(ItemAnimator itemAnimator, ItemAnimator.AnimationInfo holder, ViewPropertyAnimator viewAnimator, View itemView) {
        this.itemAnimator = itemAnimator;
        this.holder = holder;
        this.viewAnimator = viewAnimator;
        this.itemView = itemView;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // the start hook does nothing beyond checking the owner
        ItemAnimator owner = itemAnimator;
        RecyclerView.ViewHolder item = holder.viewHolder;
        Objects.requireNonNull(owner);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Clearing the listener first stops a reused ViewPropertyAnimator from calling back here
        // for later animations of the same view.
        viewAnimator.setListener(null);
        itemView.setAlpha(1);
        itemView.setTranslationX(0);
        itemView.setTranslationY(0);
        // The holder is reported finished before it leaves changeAnimations, so
        // dispatchFinishedWhenDone sees the list without it.
        itemAnimator.dispatchFinished(holder.viewHolder);
        itemAnimator.changeAnimations.remove(holder.viewHolder);
        itemAnimator.dispatchFinishedWhenDone();
    }
}
