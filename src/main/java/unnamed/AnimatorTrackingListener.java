/*
 * Keeps the host Transition's runningAnimators in step with each animation. An animation is added
 * when it starts. When it ends, it is removed from that list and also from the given
 * ActiveAnimators.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorTrackingListener extends AnimatorListenerAdapter {
    public final Transition host;
    public final ActiveAnimators animatorSet;

    public AnimatorTrackingListener(final Transition host, final ActiveAnimators animatorSet) {
        this.host = host;
        this.animatorSet = animatorSet;
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        host.runningAnimators.add(animation);
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        animatorSet.remove(animation);
        host.runningAnimators.remove(animation);
    }
}
