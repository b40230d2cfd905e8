/*
 * Runs a circular reveal on the notification filter fragment's view, starting from the center of
 * one bottom navigation item, and passes the fragment's filter mode along. As a Runnable it can be
 * posted to run later, so it first checks that the screen is still alive.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

public class BottomNavHintRunnable implements Runnable {
    public final NotificationFilterFragment fragment;

    public BottomNavHintRunnable(NotificationFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The runnable may fire after the user has left the screen, and the view lookups below
        // then have no live activity to search, so it returns without doing anything.
        if (fragment.getActivity() == null
                || fragment.getActivity().isDestroyed()
                || fragment.getActivity().isFinishing()
                || fragment.isRemoving()
        ) {
            return;
        }
        BottomNavigationView bottomNavigationView
                = fragment.getActivity().findViewById(R.id.bottom_navigation);
        View menuItemRawApp = bottomNavigationView.findViewById(R.id.nav_notification_edit2);
        // Center of the menu item in the coordinates of the navigation view's parent
        int x = (int) (menuItemRawApp.getX() + bottomNavigationView.getX()
                + menuItemRawApp.getWidth() / 2);
        int y = (int) (menuItemRawApp.getY() + bottomNavigationView.getY()
                + menuItemRawApp.getHeight() / 2);
        UiUtils.circularReveal(fragment.getContext(), menuItemRawApp, fragment.getView(), x, y,
                fragment.filterMode);
    }
}
