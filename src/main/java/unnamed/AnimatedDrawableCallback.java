package unnamed;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

/**
 * Empty default callbacks, so subclasses override only what they need.
 */
public abstract class AnimatedDrawableCallback {

	public Animatable2.AnimationCallback callback;

	/**
	 * Called when an animation starts. Gives you the Drawable that is animating.
	 *
	 * @param drawable The drawable that is starting to animate.
	 */
	public void onAnimationStart(Drawable drawable) {
	}

	/**
	 * Called when an animation ends. Gives you the Drawable that has finished animating.
	 *
	 * @param drawable The drawable that finished animating.
	 */
	public void onAnimationEnd(Drawable drawable) {
	}
}
