package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

/**
 * Reveals the tab's content from its bottom navigation item once the tab has been switched to.
 */
public class AuthSettingsRunnable implements Runnable {
    public final AuthSettingsFragment fragment;

    public AuthSettingsRunnable(AuthSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Posted, so the fragment may be leaving by the time it runs.
        if (fragment.getActivity() != null && !fragment.getActivity().isDestroyed()
                && !fragment.getActivity().isFinishing() && !fragment.isRemoving()) {
            BottomNavigationView navigation = fragment.getActivity().findViewById(R.id.navigation);
            View item = navigation.findViewById(R.id.item_auth);
            int x = (int) (navigation.getX() + item.getX() + item.getWidth() / 2);
            int y = (int) (navigation.getY() + item.getY() + item.getHeight() / 2);
            UiUtils.showHighlight(fragment.getContext(), item, fragment.getView(), x, y, fragment.themeMode);
        }
    }
}
