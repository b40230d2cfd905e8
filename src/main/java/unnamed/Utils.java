package unnamed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Animation helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Sets up the two animators of an icon reveal, which is started again on every refresh: the
     * icon's animator cancels a run still going on the same icon, and neither repeats.
     */
    public static void configureAnimators(ObjectAnimator appear, ValueAnimator clip) {
        appear.setAutoCancel(true);
        appear.setRepeatCount(0);
        clip.setRepeatCount(0);
    }
}
