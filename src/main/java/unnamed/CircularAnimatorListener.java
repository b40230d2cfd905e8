/*
 * Animator listener that sets view field b_3 to zero on start. On each repeat it calls
 * view.a(1.0f, state, true) and copies state fields a_8, b_4 and c_4 into e, f and g. It then
 * steps the state's index cyclically through a_5. When the view flag b_4 is set, it restarts the
 * animator at 1332 ms instead of adding one to b_3.
 */
package unnamed;

import android.animation.Animator;

public class CircularAnimatorListener implements Animator.AnimatorListener {

    public final sl view;
    public final sl.a state;

    public CircularAnimatorListener(sl view, sl.a state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.view.b_3 = 0.0f;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    }

    // On each repeat, keep the current trim and rotation and move on to the next color.
    @Override
    public void onAnimationRepeat(Animator animator) {
        this.view.a(1.0f, this.state, true);
        this.state.e = this.state.a_8;
        this.state.f = this.state.b_4;
        this.state.g = this.state.c_4;
        // The modulo wraps the index: with a_5 of length 4, index 3 becomes 0.
        this.state.a((this.state.a + 1) % this.state.a_5.length);
        // The flag is cleared before restarting so later repeats count again; start() fires
        // onAnimationStart, which resets b_3 to zero.
        if (this.view.b_4) {
            this.view.b_4 = false;
            animator.cancel();
            animator.setDuration(1332);
            animator.start();
            this.state.b(false);
            return;
        }
        this.view.b_3 += 1.0f;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }
}
