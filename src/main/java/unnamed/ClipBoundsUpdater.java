/*
 * Reveals the fragment's current icon from its left edge by clipping it, on each animation frame,
 * to a width taken from the animator.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.widget.ImageView;

public class ClipBoundsUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final WeatherFragment fragment;
    
    public ClipBoundsUpdater(WeatherFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ImageView currentIcon = fragment.currentIcon;
        if (currentIcon != null) {
            // The animator must produce Integer values; each becomes the visible width in pixels,
            // e.g. 40 shows the icon's leftmost 40 pixels at full height.
            Rect clipBounds = new Rect(0, 0, (Integer) animation.getAnimatedValue(), fragment.currentIcon.getHeight());
            currentIcon.setClipBounds(clipBounds);
        }
    }
}
