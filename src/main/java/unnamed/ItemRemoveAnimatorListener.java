/*
 * When an item's removal animation ends, resets the view's alpha to 1 so a recycled view shows
 * again. It then reports the finish to the RecyclerItemAnimator, drops the holder from its
 * removeAnimations collection and lets it signal once all animations are done.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class ItemRemoveAnimatorListener extends AnimatorListenerAdapter {

	public final
	RecyclerItemAnimator adapter;
	public final
	RecyclerView.a0 viewHolder;
	public final
	ViewPropertyAnimator itemAnimator;
	public final
	View itemView;

	public ItemRemoveAnimatorListener(RecyclerItemAnimator adapter, RecyclerView.a0 viewHolder, ViewPropertyAnimator itemAnimator, View itemView) {
		this.adapter = adapter;
		this.viewHolder = viewHolder;
		this.itemAnimator = itemAnimator;
		this.itemView = itemView;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		Objects.requireNonNull(adapter);
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		// Detaching the listener first stops the view's animator from calling back here when the
		// view is animated again.
		itemAnimator.setListener(null);
		itemView.setAlpha(1.0F);
		adapter.dispatchAnimationFinished(viewHolder);
		adapter.removeAnimations.remove(viewHolder);
		adapter.dispatchFinishedWhenDone();
	}
}
