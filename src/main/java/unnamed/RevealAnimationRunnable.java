/*
 * Plays a reveal animation on the weather fragment's current icon. The icon is first clipped to
 * zero width and made visible. An animator set then slides it in from its own width, scales it
 * from zero to full size and widens the clip through ClipBoundsUpdater, all over 1200 ms. The set
 * is kept on the fragment.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

public final class RevealAnimationRunnable implements Runnable {
    public final WeatherFragment owner;

    public RevealAnimationRunnable(WeatherFragment weatherFragment) {
        this.owner = weatherFragment;
    }

    @Override
    public final void run() {
        WeatherFragment fragment = this.owner;
        ImageView icon = fragment.currentIcon;
        // With a null icon the run does nothing at all.
        if (icon != null) {
            // A zero-width clip keeps the icon hidden at the moment it becomes visible; the clip
            // animator's values then run from 0 to the icon width.
            icon.setClipBounds(new Rect(0, 0, 0, fragment.currentIcon.getHeight()));
            fragment.currentIcon.setVisibility(View.VISIBLE);
            // The animator set is built once and reused on later runs
            if (fragment.animatorSet == null) {
                ImageView target = fragment.currentIcon;
                // Example: for a 96 px wide icon, translationX runs from 96 to 0 while both scales
                // run from 0 to 1 at the same time.
                ObjectAnimator appear = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, (float) target.getWidth(), 0.0f), PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f, 1.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f, 1.0f));
                ValueAnimator clipAnimator = new ValueAnimator();
                // Width values are read only when the set is first built, so a later size change
                // keeps the old range in the reused animators.
                clipAnimator.setIntValues(0, fragment.currentIcon.getWidth());
                clipAnimator.addUpdateListener(new ClipBoundsUpdater(fragment));
                Utils.configureAnimators(appear, clipAnimator);
                fragment.animatorSet = new AnimatorSet();
                fragment.animatorSet.playTogether(appear, clipAnimator);
                fragment.animatorSet.setDuration(1200L);
                fragment.animatorSet.setInterpolator(new FastOutLinearInInterpolator());
                fragment.animatorSet.addListener(new VisibilityRestoreListener(fragment));
            }
            fragment.animatorSet.start();
        }
    }
}
