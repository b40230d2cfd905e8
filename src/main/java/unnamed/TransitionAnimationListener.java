/*
 * Completes a view transition in a container once an animation ends. When the animation ends, it
 * posts a task to the container that ends the view's transition and then notifies the callback.
 * Start and repeat events do nothing, and the transition argument is not stored.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class TransitionAnimationListener implements Animation.AnimationListener {
    public final FragmentTransition.TransitionCallback callback;
    public final ViewGroup container;
    public final View view;

    public TransitionAnimationListener(FragmentTransition transition, ViewGroup container, View view, FragmentTransition.TransitionCallback callback) {
        this.container = container;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting moves the work to the container's message queue instead of running it inside the
        // animation callback.
        this.container.post(new Runnable() {
            @Override
            public void run() {
                // endViewTransition runs before the callback, so the callback sees the view's
                // transition already ended.
                TransitionAnimationListener.this.container.endViewTransition(TransitionAnimationListener.this.view);
                TransitionAnimationListener.this.callback.onTransitionEnd();
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
