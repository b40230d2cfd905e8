/*
 * Passes each animation frame's value to a CircularProgressDrawable. The ring colour is updated,
 * then the ring transformation is applied with the same value, and finally the drawable is
 * invalidated so the frame is redrawn.
 */
package unnamed;

import android.animation.ValueAnimator;

public class DrawableAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CircularProgressDrawable drawable;
    public final CircularProgressDrawable.RingState state;

    public DrawableAnimatorUpdateListener(CircularProgressDrawable drawable,
                                          CircularProgressDrawable.RingState state) {
        this.drawable = drawable;
        this.state = state;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        drawable.updateRingColor(value, state);
        drawable.applyTransformation(value, state, false);
        drawable.invalidateSelf();
    }
}
