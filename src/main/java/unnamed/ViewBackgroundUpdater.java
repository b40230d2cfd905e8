/*
 * Sets a view's background color on each animation frame; the animator must produce Integer values
 * or the cast fails.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public class ViewBackgroundUpdater implements ValueAnimator.AnimatorUpdateListener {
	public final View view;

	public ViewBackgroundUpdater(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		view.setBackgroundColor((Integer) animation.getAnimatedValue());
	}

}
