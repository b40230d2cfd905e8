package unnamed;

import hu.selronia.mibandage.ui.TouchCallActivity;

/**
 * Resets the call screen state and closes the given activity.
 */
public class FinishCallRunnable implements Runnable {

    public final TouchCallActivity activity;

    public FinishCallRunnable(TouchCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Static call state is reset before the activity closes.
        TouchCallActivity.reset();
        activity.finish();
    }

}
