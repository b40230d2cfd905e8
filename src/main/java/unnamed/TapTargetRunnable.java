/*
 * Spotlights the band tab of the bottom navigation for a MiBandCallSettingsFragment. The run exits
 * at once if the activity is missing, destroyed or finishing, or if the fragment is being removed,
 * so a delayed run does nothing once the screen is going away.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

public class TapTargetRunnable implements Runnable {
    public final MiBandCallSettingsFragment fragment;

    public TapTargetRunnable(MiBandCallSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.getActivity() != null
                && !this.fragment.getActivity().isDestroyed()
                && !this.fragment.getActivity().isFinishing()
                && !this.fragment.isRemoving()) {
            BottomNavigationView navigationView = this.fragment.getActivity().findViewById(R.id.navigation);
            View tabButtonView = navigationView.findViewById(R.id.item_band);

            // centre of the tab button in the coordinates of the navigation view's parent
            int x = (int) (navigationView.getX() + tabButtonView.getX() + tabButtonView.getWidth() / 2);
            int y = (int) (navigationView.getY() + tabButtonView.getY() + tabButtonView.getHeight() / 2);

            UiUtils.showHighlight(this.fragment.getContext(), tabButtonView, this.fragment.getView(), x, y, this.fragment.accentColor);
        }
    }
}
