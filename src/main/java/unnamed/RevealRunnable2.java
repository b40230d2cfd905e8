/*
 * Runs a circular reveal of the notification-edit fragment's view. The reveal is centred on the
 * notification-edit item of the activity's bottom navigation bar and uses the fragment's theme
 * color.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

public class RevealRunnable2 implements Runnable {
    public final NotificationEditFragment fragment;

    public RevealRunnable2(NotificationEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Skips the reveal when the fragment is detached or has no view, for example when this
        // runs after teardown.
        if (fragment.getActivity() == null || fragment.getView() == null) {
            return;
        }
        FrameLayout bottomBar = (BottomNavigationView) fragment.getActivity().findViewById(R.id.bottom_navigation);
        View actionButton = bottomBar.findViewById(R.id.nav_notification_edit);

        // Centre is bar position plus the item's offset from its parent plus half its size, with
        // integer halving: bar x 0, item x 270 and width 135 give 337.
        final int x = (int) (bottomBar.getX() + actionButton.getX() + actionButton.getWidth() / 2);
        final int y = (int) (bottomBar.getY() + actionButton.getY() + actionButton.getHeight() / 2);

        UiUtils.circularReveal(fragment.getContext(), actionButton, fragment.getView(), x, y, fragment.themeColor);
    }
}
