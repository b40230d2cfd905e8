/*
 * Highlights the auth item of the activity's bottom navigation when run, and does nothing if the
 * activity is gone or finishing or the fragment is being removed. It finds the item's center by
 * adding the navigation bar's position, the item's position and half the item's size. It then
 * passes that point, the item, the fragment's root view and its themeMode to
 * UiUtils.showHighlight.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

/**
 * Runnable that highlights an item of the bottom navigation
 */
public class TutorialHighlightRunnable implements Runnable {
    public final AuthSettingsFragment fragment;

    public TutorialHighlightRunnable(AuthSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() == null
                || fragment.getActivity().isDestroyed()
                || fragment.getActivity().isFinishing()
                || fragment.isRemoving()
                ) {
            return;
        }

        BottomNavigationView navBar = fragment.getActivity().findViewById(R.id.navigation);
        View profileNavItem = navBar.findViewById(R.id.item_auth);

        // Center of the navigation item
        int targetX = (int) (
                navBar.getX() + profileNavItem.getX() + profileNavItem.getWidth() / 2);
        // For example, a bar at x 0 and an item at x 240 that is 120 px wide give a targetX of
        // 300; targetY is worked out the same way from y and height.
        int targetY = (int) (
                navBar.getY() + profileNavItem.getY() + profileNavItem.getHeight() / 2);

        UiUtils.showHighlight(
                fragment.getContext(),
                profileNavItem,
                fragment.getView(),
                targetX,
                targetY,
                fragment.themeMode);
    }
}
