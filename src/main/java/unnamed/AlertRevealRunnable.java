package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

/**
 * Starts a circular reveal of the alert page of the notification editor from the centre of its
 * item in the bottom navigation.
 */
public class AlertRevealRunnable implements Runnable {
    public final NotificationEditFragment2 fragment;

    public AlertRevealRunnable(NotificationEditFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Posted, so the page may have left its activity by now.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.isRemoving()) {
            return;
        }
        BottomNavigationView bottomBar = fragment.getActivity().findViewById(R.id.bottom_navigation);
        View item = bottomBar.findViewById(R.id.nav_notification_edit3);
        int x = (int) (bottomBar.getX() + item.getX() + item.getWidth() / 2);
        int y = (int) (bottomBar.getY() + item.getY() + item.getHeight() / 2);
        UiUtils.circularReveal(fragment.getContext(), item, fragment.getView(), x, y, 0);
    }
}
