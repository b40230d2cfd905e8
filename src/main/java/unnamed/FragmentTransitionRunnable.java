/*
 * Runs a deferred step of a fragment transition. It applies transitions between the incoming and
 * outgoing fragments through ListUtils, passing false as the last argument. If a shared view was
 * given, it then writes that view's on-screen bounds into sharedBounds, the Rect the caller passed
 * in.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Contains the information necessary to complete a pending transition operation
 */
public class FragmentTransitionRunnable implements Runnable {
    public final Fragment inFragment;
    public final Fragment outFragment;
    public final boolean isPop;
    public final ActiveAnimators transitionImpl;
    public final View sharedView;
    public final FragmentTransitionHelper transitionHelper;
    public final Rect sharedBounds;

    public FragmentTransitionRunnable(
            Fragment inFragment,
            Fragment outFragment,
            boolean isPop,
            ActiveAnimators transitionImpl,
            View sharedView,
            FragmentTransitionHelper transitionHelper,
            Rect sharedBounds
    ) {
        this.inFragment = inFragment;
        this.outFragment = outFragment;
        this.isPop = isPop;
        this.transitionImpl = transitionImpl;
        this.sharedView = sharedView;
        this.transitionHelper = transitionHelper;
        this.sharedBounds = sharedBounds;
    }

    @Override
    public void run() {
        ListUtils.applyTransitions(inFragment, outFragment, isPop, transitionImpl, false);
        // A null sharedView skips the bounds step and leaves sharedBounds unchanged.
        if (sharedView != null) {
            transitionHelper.getBoundsOnScreen(sharedView, sharedBounds);
        }
    }
}
