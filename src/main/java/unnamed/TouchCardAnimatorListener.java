/*
 * Finishes a touch-pattern recording when the fragment's progress animation ends. If the fragment
 * is recording and its receiver holds touch times, it saves them, formatted with the touch mode,
 * as the start-trigger pattern setting, plays the reverse background transition and hides the card
 * after a delay; otherwise it hides the card at once. Then, while the activity is alive, it
 * re-enables touch, unregisters and drops the receiver, and, if the fragment still has a view,
 * dismisses the snackbar, hides the progress bar and re-enables both buttons.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.TouchActivity;

public class TouchCardAnimatorListener implements Animator.AnimatorListener {
    public final TouchSettingFragment fragment;
    public final MaterialCardView card;
    public final Snackbar snackbar;
    public final ProgressBar progressBar;

    public TouchCardAnimatorListener(TouchSettingFragment fragment,
                              MaterialCardView card,
                              Snackbar snackbar,
                              ProgressBar progressBar) {
        this.fragment = fragment;
        this.card = card;
        this.snackbar = snackbar;
        this.progressBar = progressBar;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // do nothing
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Cleared first so the fragment drops this finished animator whichever branch follows.
        fragment.progressAnimator = null;
        if (fragment.touchReceiver != null &&
                fragment.touchReceiver.touchTimes != null &&
                !fragment.touchReceiver.touchTimes.isEmpty() &&
                fragment.recording) {
            String pattern = BandConnection.formatTimestamps(
                    fragment.touchMode, fragment.touchReceiver.touchTimes);
            fragment.getSettings().setString(
                    "pref_touch_recognition_start_trigger_pattern", pattern);
            card.setBackground(fragment.reverseTransition);
            fragment.reverseTransition.startTransition(300);
            // Cleared after formatting so the saved times are not used again.
            fragment.touchReceiver.touchTimes.clear();
            // The 1500 ms delay outlasts the 300 ms transition, so the card stays visible while it
            // plays.
            card.postDelayed(new Runnable() {
                @Override
                public void run() {
                    card.setVisibility(View.GONE);
                }
            }, 1500);
        } else {
            card.setVisibility(View.GONE);
        }
        TouchActivity activity = (TouchActivity) fragment.getActivity();
        // A missing or destroyed activity skips all further cleanup, including unregistering the
        // receiver.
        if (activity != null && !activity.isDestroyed()) {
            activity.enableTouch();
            if (fragment.touchReceiver != null) {
                fragment.getActivity().unregisterReceiver(fragment.touchReceiver);
                fragment.touchReceiver = null;
            }
            if (fragment.getView() != null) {
                snackbar.dismiss();
                progressBar.setVisibility(View.INVISIBLE);
                fragment.recordButton.setEnabled(true);
                fragment.testButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // do nothing
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // do nothing
    }
}
