/*
 * When run, it finds the music item in the activity's bottom navigation and passes its centre
 * point and the fragment's theme to UiUtils.showHighlight.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

public class HighlightRunnable implements Runnable {
    public final MiBandMenuFragment fragment;

    public HighlightRunnable(MiBandMenuFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        // Does nothing once the activity is missing, finishing or destroyed, or the fragment is
        // being removed.
        if ((fragment.getActivity() != null) && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()  && !fragment.isRemoving()) {
            final BottomNavigationView bottomNavigation = fragment.getActivity().findViewById(R.id.navigation);
            final View itemMiBand = bottomNavigation.findViewById(R.id.item_music);
            // The centre is the navigation offset plus the item offset plus half its size, e.g. 0
            // + 200 + 100/2 = 250.
            final int x = (int) (bottomNavigation.getX() + itemMiBand.getX() + itemMiBand.getWidth() / 2);
            final int y = (int) (bottomNavigation.getY() + itemMiBand.getY() + itemMiBand.getHeight() / 2);
            UiUtils.showHighlight(fragment.getContext(), itemMiBand, fragment.getView(), x, y, fragment.themeId);
        }
    }
}
